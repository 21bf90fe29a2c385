/*
 * Builds a single-activity app whose four bottom tabs (discover, game library, downloads, account)
 * are laid out in code. Each tab rebuilds the whole screen through show, which creates a fresh
 * content column that the page builders fill with cards and buttons. The account, library and
 * redeem screens call a remote service through request: one call at a time runs on a background
 * thread, and the JSON result comes back to a callback on the UI thread. The service address,
 * login token and account name are kept in shared preferences, and a fetched games list is cached
 * in memory.
 */
package cn.oblemex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Colours are ARGB ints with a full alpha byte (0xFF), so every colour is opaque.
   */
  final int ink = 0xFF302A29, muted = 0xFF8C7B75, red = 0xFFE94832, cream = 0xFFFFF8F2;
  /**
   * A single worker thread runs service calls one after another, off the UI thread. It is shut
   * down in onDestroy.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  SharedPreferences prefs;
  LinearLayout root, content, nav;
  /**
   * Set by show to the name of the tab currently displayed.
   */
  String page = "发现";
  /**
   * Cached library from the last fetch. It can become null when a response has no "games" array,
   * because optJSONArray returns null, so games() checks for null.
   */
  JSONArray library = new JSONArray();
  /**
   * True while a request is running. It is only read and written on the UI thread, which keeps
   * service calls to one at a time.
   */
  boolean busy;
  /**
   * Callback for a successful request; request invokes it on the UI thread with the parsed
   * response.
   */
  interface Result{ void done(JSONObject data); }

  /**
   * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(18) is 18 × 2.75 +
   * 0.5 = 50.0, giving 50 px.
   */
  int dp(float v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
  GradientDrawable bg(int color, int radius){ GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
  /**
   * setTextSize with no unit takes scaled pixels, so sizes follow the user's font scale. Every
   * label also gets 5 dp of vertical padding.
   */
  TextView text(String value, int size, int color, boolean bold){ TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setPadding(0,dp(5),0,dp(5)); return t; }
  LinearLayout column(){ LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
  /**
   * Appends to the current content column, so it only works after show has built the page.
   */
  LinearLayout card(){ LinearLayout c = column(); c.setPadding(dp(18),dp(14),dp(18),dp(16)); c.setBackground(bg(Color.WHITE,22)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.bottomMargin=dp(14); content.addView(c,p); return c; }
  /**
   * A primary button is white text on red, and a secondary one is red text on a pale fill. Each
   * button fills the parent's width with 10 dp above it and runs the action on click.
   */
  void button(LinearLayout parent,String label,boolean primary,Runnable action){ TextView b=text(label,15,primary?Color.WHITE:red,true); b.setGravity(Gravity.CENTER); b.setPadding(dp(14),dp(14),dp(14),dp(14)); b.setBackground(bg(primary?red:0xFFFFEDE6,14)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=dp(10); parent.addView(b,p); b.setOnClickListener(v->action.run()); }

  /**
   * Seeds the service address when none is stored, so the login guard in auth passes on first
   * launch, then opens the first tab.
   */
  @Override public void onCreate(Bundle state){ super.onCreate(state); prefs=getSharedPreferences("oblemex",MODE_PRIVATE); if(prefs.getString("base","").isEmpty()) prefs.edit().putString("base","https://app.example").apply(); show("发现"); }

  void show(String name){
    // Each call discards the previous view tree and replaces root, content and nav, so card()
    // always appends to the page being built now.
    page=name; root=column(); root.setBackgroundColor(cream);
    // Pads the root by the system bar insets and consumes them, so the header and nav bar are not
    // drawn under the status or navigation bars.
    root.setOnApplyWindowInsetsListener((v,i)->{ v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); });
    LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(22),dp(12),dp(22),dp(10)); ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.brand); header.addView(logo,new LinearLayout.LayoutParams(dp(46),dp(46))); header.addView(text("  老吃家",24,ink,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); header.addView(text("一起好好玩",12,muted,false)); root.addView(header);
    // A height of 0 with weight 1 lets the scroll area take the leftover height, which keeps the
    // nav bar pinned at the bottom.
    ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); content=column(); content.setPadding(dp(20),dp(10),dp(20),dp(20)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    String[] names={"发现","游戏库","下载","我的"}; nav=new LinearLayout(this); nav.setPadding(dp(8),dp(8),dp(8),dp(8)); nav.setBackgroundColor(Color.WHITE);
    // The tab whose name equals the requested page is drawn bold, red and highlighted. Tapping any
    // tab, including the current one, rebuilds the screen through show.
    for(String item:names){ TextView tab=text(item,15,item.equals(name)?red:muted,item.equals(name)); tab.setGravity(Gravity.CENTER); tab.setPadding(0,dp(12),0,dp(12)); if(item.equals(name))tab.setBackground(bg(0xFFFFEDE6,14)); nav.addView(tab,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); tab.setOnClickListener(v->show(item)); }
    root.addView(nav); setContentView(root);
    // Any name other than the first three falls through to the account page.
    if(name.equals("发现"))home(); else if(name.equals("游戏库"))games(); else if(name.equals("下载"))downloads(); else account();
  }

  void home(){
    LinearLayout hero=card(); hero.setBackground(bg(0xFFFFE4D4,24));
    hero.addView(text("LAO CHI JIA  /  PLAY TOGETHER",11,red,true)); hero.addView(text("下一段故事，\n从这里开始。",31,ink,true)); hero.addView(text("收藏喜欢的游戏，让每一次打开都有期待。",14,muted,false)); button(hero,"打开我的游戏库  →",true,()->show("游戏库"));
    LinearLayout exchange=card(); exchange.addView(text("已有激活码？",19,ink,true)); exchange.addView(text("登录后兑换，游戏将永久加入你的账号游戏库。",14,muted,false)); button(exchange,"兑换游戏",false,()->redeem());
    content.addView(text("先来玩一局",22,ink,true)); demo();
    content.addView(text("正在准备的游戏",22,ink,true)); content.addView(text("已登记游戏资料，运行器与资源尚在接入。",13,muted,false));
    String[][] catalog={{"吉原彼岸花 · 久远之契","吉里吉里 · 视觉小说"},{"This Game Is Not Real","RPG Maker MZ"},{"A Whisper of Blue","Ren’Py · 视觉小说"},{"在墓园约会","Ren’Py · 视觉小说"}};
    // Each lambda captures its own game row, so each dialog shows the title of the card that was
    // tapped.
    for(String[] game:catalog){ LinearLayout item=card(); item.addView(text(game[0],18,ink,true)); item.addView(text(game[1]+"  ·  准备中",13,muted,false)); button(item,"查看接入状态",false,()->new AlertDialog.Builder(this).setTitle(game[0]).setMessage("已识别游戏引擎。后续会逐个接入、验证运行与存档；当前版本暂不可下载或游玩。").setPositiveButton("知道了",null).show()); }
  }

  /**
   * The built-in demo card opens GameActivity with no network access, so it appears whether or not
   * the user is logged in.
   */
  void demo(){ LinearLayout d=card(); d.setBackground(bg(0xFFE8EDF7,22)); d.addView(text("✦  星光小屋",22,0xFF41486A,true)); d.addView(text("内置体验 · 离线可玩 · 30 秒收集星光\n用于体验游戏库和返回流程。",14,0xFF626984,false)); button(d,"开始体验",true,()->startActivity(new Intent(this,GameActivity.class))); }
  /**
   * Without a token, it shows a login prompt and returns before any refresh or library cards are
   * added. Refresh stores the fetched array and rebuilds the tab. Entries that are not JSON
   * objects are skipped.
   */
  void games(){ content.addView(text("我的游戏库",27,ink,true)); demo(); if(token().isEmpty()){LinearLayout c=card(); c.addView(text("让游戏有个家",20,ink,true)); c.addView(text("登录并兑换激活码后，在这里查看拥有的游戏。",14,muted,false)); button(c,"登录 / 注册",true,()->auth(false)); return;} button(content,"刷新我的游戏",false,()->request("/v1/library",null,d->{library=d.optJSONArray("games");show("游戏库");})); button(content,"兑换激活码",true,()->redeem()); if(library==null||library.length()==0) content.addView(text("还没有同步到游戏，点击刷新或兑换激活码。",14,muted,false)); if(library!=null) for(int i=0;i<library.length();i++){ JSONObject game=library.optJSONObject(i); if(game==null)continue; LinearLayout c=card(); c.addView(text(game.optString("title"),20,ink,true)); c.addView(text("永久使用权 · "+game.optString("engine"),13,muted,false)); c.addView(text("资源与运行器准备中，接入后开放下载。",14,muted,false)); }
  }

  void downloads(){ content.addView(text("下载中心",27,ink,true)); LinearLayout c=card(); c.addView(text("暂时没有下载任务",21,ink,true)); c.addView(text("游戏资源接入后，可从游戏库下载。\n内置「星光小屋」无需下载，直接打开即可体验。",15,muted,false)); button(c,"去游戏库",true,()->show("游戏库")); }
  /**
   * Returns an empty string when logged out. Emptiness is the login test used throughout.
   */
  String token(){ return prefs.getString("token",""); }
  /**
   * Logging out removes the token and account name and clears the cached library. In the codes
   * dialog, the labels are built in the same order as the cards array, so the tapped index selects
   * the matching code to copy to the clipboard.
   */
  void account(){ content.addView(text("我的",27,ink,true)); LinearLayout c=card(); c.addView(text(token().isEmpty()?"欢迎来到老吃家":prefs.getString("account","已登录"),22,ink,true)); c.addView(text("兑换游戏、管理游戏库，从这里开始。",14,muted,false)); if(token().isEmpty()){button(c,"登录",true,()->auth(false));button(c,"注册账号",false,()->auth(true));}else button(c,"退出登录",false,()->{prefs.edit().remove("token").remove("account").apply();library=new JSONArray();show("我的");}); button(content,"兑换激活码",false,()->redeem()); button(content,"我的卡密（点击复制）",false,()->{ if(token().isEmpty()){auth(false);return;} request("/v1/cards",null,res->{ JSONArray cards=res.optJSONArray("cards"); if(cards==null||cards.length()==0){notice("暂无卡密。兑换激活码后，可在这里查看和复制。");return;} String[] labels=new String[cards.length()]; for(int i=0;i<cards.length();i++){ JSONObject item=cards.optJSONObject(i); labels[i]=item.optString("title")+"\n"+item.optString("code"); } new AlertDialog.Builder(this).setTitle("我的卡密 · 点选复制").setItems(labels,(dialog,index)->{ JSONObject selected=cards.optJSONObject(index); ClipboardManager clip=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); clip.setPrimaryClip(ClipData.newPlainText("老吃家卡密",selected.optString("code"))); Toast.makeText(this,"卡密已复制，请打开对应游戏粘贴",Toast.LENGTH_LONG).show(); }).setNegativeButton("关闭",null).show(); }); }); button(content,"账号服务设置",false,()->settings()); button(content,"账号与隐私说明",false,()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://app.example/privacy.html")))); LinearLayout about=card(); about.addView(text("老吃家  0.1.2",18,ink,true)); about.addView(text("首版基础体验\n• 原生导航与游戏库\n• 独立账号与激活码服务接口\n• 内置离线体验\n\n游戏导入、支付及下载功能后续逐步接入。",14,muted,false)); about.addView(text(prefs.getString("base","").isEmpty()?"账号服务尚未连接":"服务地址："+prefs.getString("base",""),12,muted,false)); }
  /**
   * Each field is single-line and 54 dp tall. The secret flag applies password input masking.
   */
  EditText input(LinearLayout parent,String hint,boolean secret){ EditText e=new EditText(this); e.setTextSize(15); e.setHint(hint); e.setSingleLine(true); if(secret)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); parent.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(54))); return e; }
  /**
   * The save handler is attached after the dialog is shown, replacing the default one that would
   * dismiss it. An invalid address (validBase returns empty) keeps the dialog open with an error.
   * Saving a different address signs out and clears the library; saving the same address keeps the
   * session.
   */
  void settings(){ LinearLayout layout=column(); layout.setPadding(dp(20),0,dp(20),0); layout.addView(text("独立服务上线后填写 HTTPS 地址。\n更换地址会退出当前账号。",14,muted,false)); EditText base=input(layout,"https://你的子域名",false); base.setText(prefs.getString("base","")); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("账号服务").setView(layout).setNegativeButton("取消",null).setPositiveButton("保存",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ String value=Api.validBase(base.getText().toString()); if(value.isEmpty()){base.setError("请输入有效 HTTPS 域名，不包含路径");return;} if(!value.equals(prefs.getString("base",""))){ prefs.edit().putString("base",value).remove("token").remove("account").apply(); library=new JSONArray(); } dialog.dismiss(); show("我的"); })); dialog.show(); }
  /**
   * JSONObject.put declares a checked JSONException, hence the try. The dialog only closes on
   * success, after the token and trimmed email are stored, so a failed login leaves the entered
   * values in place.
   */
  void auth(boolean register){ if(prefs.getString("base","").isEmpty()){notice("账号服务尚未连接，独立服务上线后可注册和兑换。");return;} LinearLayout layout=column(); layout.setPadding(dp(20),0,dp(20),0); EditText email=input(layout,"邮箱",false); EditText password=input(layout,"密码（至少 10 位）",true); if(register)layout.addView(text("邮箱仅作登录账号，暂未提供邮件验证及找回密码。点击注册表示你已阅读「我的」页面中的账号与隐私说明。",12,muted,false)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(register?"注册老吃家":"登录老吃家").setView(layout).setNegativeButton("取消",null).setPositiveButton(register?"注册":"登录",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ JSONObject body=new JSONObject(); try{body.put("email",email.getText().toString().trim());body.put("password",password.getText().toString());}catch(Exception ignored){} request(register?"/v1/register":"/v1/login",body,data->{ prefs.edit().putString("token",data.optString("token")).putString("account",email.getText().toString().trim()).apply(); dialog.dismiss(); show("游戏库"); }); })); dialog.show(); }
  /**
   * Redeeming requires a token; otherwise it opens login first. On success it chains a library
   * fetch. This works because request clears busy before running the success callback.
   */
  void redeem(){ if(token().isEmpty()){auth(false);return;} LinearLayout layout=column(); layout.setPadding(dp(20),0,dp(20),0); EditText code=input(layout,"填写随游戏获得的激活码",false); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("兑换游戏").setView(layout).setNegativeButton("取消",null).setPositiveButton("确认兑换",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ JSONObject body=new JSONObject(); try{body.put("code",code.getText().toString().trim());}catch(Exception ignored){} request("/v1/redeem",body,data->{ dialog.dismiss(); notice("兑换成功，游戏已加入账号。"); request("/v1/library",null,list->{library=list.optJSONArray("games");show("游戏库");}); }); })); dialog.show(); }
  // Results are dropped if the service address or login changed while the call was running.
  void request(String route,JSONObject body,Result success){ if(busy){notice("正在处理，请稍等");return;} busy=true; String base=prefs.getString("base",""), auth=token(); Toast.makeText(this,"正在连接…",Toast.LENGTH_SHORT).show(); worker.execute(()->{ try{JSONObject data=Api.call(base,auth,route,body);runOnUiThread(()->{busy=false;if(!isDestroyed()&&base.equals(prefs.getString("base",""))&&auth.equals(token()))success.done(data);});}catch(Exception e){runOnUiThread(()->{busy=false;if(!isDestroyed())notice(e instanceof IOException?e.getMessage():"连接失败，请检查网络与服务地址");});} }); }
  void notice(String message){ new AlertDialog.Builder(this).setTitle("老吃家").setMessage(message).setPositiveButton("知道了",null).show(); }
  /**
   * shutdown lets an in-flight call finish. The isDestroyed checks in request then keep its result
   * from opening dialogs on the finished activity.
   */
  @Override protected void onDestroy(){ worker.shutdown(); super.onDestroy(); }
}
