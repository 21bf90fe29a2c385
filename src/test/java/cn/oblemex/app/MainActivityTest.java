/*
 * Drives MainActivity under Robolectric against a fresh HTTPS account service per test on a free
 * port, so each test starts with no accounts. Tests find views by their visible text, fill dialogs
 * by the order of their fields, and wait for service results by polling while idling the main
 * looper. Setup writes the base into app.prefs after the activity is built, and logIn puts a token
 * there for tests that need a signed-in user.
 */
package cn.oblemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.oblemex.stub.AccountService;
import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  HttpsServer service;
  MainActivity app;
  String base;

  @Before public void open() throws Exception {
    // Port 0 lets the system pick a free port, which is read back on the next line to build the
    // base.
    service = AccountService.start(0);
    base = "https://localhost:" + service.getAddress().getPort();
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // commit() writes synchronously, so the base is in place before any click.
    app.prefs.edit().putString("base", base).commit();
  }

  @After public void close() { service.stop(0); }

  /**
   * Depth-first walk that adds every TextView under view, including subclasses such as EditText
   * and Button.
   */
  static List<TextView> texts(View view, List<TextView> found) {
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  static TextView find(View root, String text) {
    // Returns the first match in tree order, or null, so clicking a missing text fails with
    // NullPointerException.
    for (TextView view : texts(root, new ArrayList<>())) if (view.getText().toString().equals(text)) return view;
    return null;
  }

  /**
   * In Robolectric's paused looper mode, posted work waits until the looper is idled, so clicks
   * and polls call this.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  void click(String text) { find(app.root, text).performClick(); idle(); }

  /**
   * The latest dialog may already be dismissed, so tests check isShowing where it matters.
   */
  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  static List<TextView> fields() {
    List<TextView> fields = texts(dialog().getWindow().getDecorView(), new ArrayList<>());
    fields.removeIf(view -> !(view instanceof EditText));
    return fields;
  }

  /** Fills the latest dialog's fields in order and presses its positive button. */
  static void fill(String... values) {
    // Passing more values than there are fields throws IndexOutOfBoundsException; fields beyond
    // the values keep their text.
    for (int i = 0; i < values.length; i++) fields().get(i).setText(values[i]);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Checks first, then idles and sleeps 20 ms per round; after 500 rounds it gives up, after
    // about 10 seconds of sleep.
    for (int tries = 0; !done.getAsBoolean(); tries++, Thread.sleep(20)) {
      assertTrue("timed out", tries < 500);
      idle();
    }
  }

  static void awaitNotice(String message) throws InterruptedException {
    // String.valueOf turns a null message into "null", which never equals the expected text, so
    // waiting continues.
    await(() -> message.equals(String.valueOf(shadowOf(dialog()).getMessage())));
  }

  void logIn() throws Exception {
    JSONObject account = new JSONObject().put("email", "player@example.cn").put("password", "secret-12345");
    // The email is fixed, so this works once per service; a second call gets 409 and throws
    // IOException.
    app.prefs.edit().putString("token", Api.call(base, "", "/v1/register", account).getString("token")).commit();
  }

  @Test public void opensOnDiscoverWithLogoAndFourTabs() {
    assertEquals("发现", app.page);
    ImageView logo = (ImageView) ((ViewGroup) app.root.getChildAt(0)).getChildAt(0);
    assertEquals(R.drawable.brand, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertEquals(4, app.nav.getChildCount());
  }

  @Test public void tabsAndLinksOpenTheirPages() {
    String[][] pages = {{"游戏库", "我的游戏库"}, {"下载", "下载中心"}, {"我的", "账号服务设置"}, {"发现", "先来玩一局"}};
    for (int i = 0; i < 4; i++) {
      // (i + 1) % 4 visits tabs 1, 2, 3 and then 0, matching the rows of pages.
      app.nav.getChildAt((i + 1) % 4).performClick();
      assertEquals(pages[i][0], app.page);
      assertNotNull(find(app.content, pages[i][1]));
    }
    click("打开我的游戏库  →");
    assertEquals("游戏库", app.page);
    app.show("下载");
    click("去游戏库");
    assertEquals("游戏库", app.page);
  }

  @Test public void statusDialogIsTitledWithTheGame() {
    click("查看接入状态");
    assertEquals("吉原彼岸花 · 久远之契", shadowOf(dialog()).getTitle());
  }

  @Test public void settingsSavesValidAddressesOnly() {
    // Token and account act as markers: saving the same base again keeps them, and saving a new
    // base must clear both.
    app.prefs.edit().putString("token", "t").putString("account", "a").commit();
    app.show("我的");
    click("账号服务设置");
    // A trailing slash normalizes to the stored base, so the login survives.
    fill(base + "/");
    assertEquals("t", app.token());
    click("账号服务设置");
    for (String invalid : new String[] {"https://other.example/v1", "http://other.example", ""}) {
      fill(invalid);
      assertTrue(dialog().isShowing());
      assertEquals("请输入有效 HTTPS 域名，不包含路径", fields().get(0).getError().toString());
    }
    // The host is lowercased and the port kept, as in Api.validBase.
    fill("https://Other.example:8443");
    assertFalse(dialog().isShowing());
    assertEquals("https://other.example:8443", app.prefs.getString("base", ""));
    assertEquals("", app.token());
    assertFalse(app.prefs.contains("account"));
  }

  @Test public void registerThenLogIn() throws Exception {
    app.show("我的");
    click("注册账号");
    fill("new@example.cn", "long-password");
    await(() -> app.page.equals("游戏库"));
    assertNotNull(find(app.content, "刷新我的游戏"));
    app.prefs.edit().remove("token").commit();
    app.show("我的");
    click("登录");
    fill("new@example.cn", "wrong-password");
    awaitNotice("邮箱或密码错误");
    app.show("我的");
    click("登录");
    // Passes only if the spaces are trimmed before sending, since the service matches the email
    // exactly.
    fill(" new@example.cn ", "long-password");
    await(() -> app.page.equals("游戏库"));
    app.show("我的");
    assertNotNull(find(app.content, "new@example.cn"));
  }

  @Test public void refreshLoadsTheLibraryFromTheService() throws Exception {
    logIn();
    // A stale entry shows that refresh replaces the list; the service always answers with no
    // games.
    app.library = new JSONArray().put(new JSONObject().put("title", "Old"));
    app.show("游戏库");
    click("刷新我的游戏");
    await(() -> app.library != null && app.library.length() == 0);
    assertNotNull(find(app.content, "还没有同步到游戏，点击刷新或兑换激活码。"));
  }

  @Test public void redeemAsksToLogInThenSendsTheCode() throws Exception {
    // With no token, this opens the login dialog instead of calling the service.
    click("兑换游戏");
    assertEquals("登录老吃家", shadowOf(dialog()).getTitle());
    logIn();
    app.show("游戏库");
    click("兑换激活码");
    fill("CODE-0001");
    // The service refuses every code, so this notice is the only possible outcome.
    awaitNotice("激活码无效或已被使用");
  }

  @Test public void cardsAskToLogInThenShowNone() throws Exception {
    app.show("我的");
    click("我的卡密（点击复制）");
    assertEquals("登录老吃家", shadowOf(dialog()).getTitle());
    logIn();
    click("我的卡密（点击复制）");
    awaitNotice("暂无卡密。兑换激活码后，可在这里查看和复制。");
  }

  @Test public void logOutClearsLoginAndLibrary() throws Exception {
    app.prefs.edit().putString("token", "t").putString("account", "a").commit();
    app.library.put(new JSONObject());
    app.show("我的");
    click("退出登录");
    assertEquals("", app.token());
    assertFalse(app.prefs.contains("account"));
    assertEquals(0, app.library.length());
  }

  @Test public void privacyOpensThePage() {
    app.show("我的");
    click("账号与隐私说明");
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://app.example/privacy.html", intent.getDataString());
  }

  @Test public void unreachableServiceAndSecondCallAreReported() throws Exception {
    service.stop(0);
    app.show("我的");
    click("登录");
    fill("a@example.cn", "long-password");
    // A second press while the first request is still pending must show the busy notice.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("正在处理，请稍等", shadowOf(dialog()).getMessage());
    awaitNotice("连接失败，请检查网络与服务地址");
  }

  @Test public void starlightGameCountsTapsForThirtySeconds() {
    click("开始体验");
    Intent intent = shadowOf(app).getNextStartedActivity();
    GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    for (int i = 0; i < 3; i++) game.star.performClick();
    assertEquals("星光 3  ·  剩余 30 秒", game.status.getText().toString());
    // Runs all 30 ticks, so the next tap is ignored and the count stays at 3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    game.star.performClick();
    assertEquals("时间到！本局收集星光 3 颗", game.status.getText().toString());
    find(game.getWindow().getDecorView(), "返回").performClick();
    assertTrue(game.isFinishing());
  }
}
