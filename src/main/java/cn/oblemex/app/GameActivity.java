/*
 * Runs a 30-second tapping round whose view tree is built in code. onCreate shows the first status
 * and posts tick a second later, each tick reposts itself until left reaches 0, and collect counts
 * taps only while time remains. starlight and left are the state that update renders, and
 * onDestroy drops any pending tick.
 */
package cn.oblemex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * 星光小屋, the built-in offline demo: a 30-second round of tapping the star to collect starlight.
 * It calls no service and saves nothing; the back key and the 返回 button finish it.
 */
public class GameActivity extends Activity {
  final int ink = 0xFF41486A, muted = 0xFF626984;
  final Handler timer = new Handler(Looper.getMainLooper());
  final Random random = new Random();
  /**
   * left only falls from 30 to 0, one step per tick, and stops there because the last tick posts
   * no successor.
   */
  int starlight, left = 30;
  TextView status, star;

  /**
   * Rounds to the nearest pixel: 22 dp at density 2.0 gives (int) 44.5 = 44.
   */
  int dp(float v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

  @Override public void onCreate(Bundle state){
    super.onCreate(state); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFE8EDF7); root.setPadding(dp(22),dp(22),dp(22),dp(22));
    TextView title=new TextView(this); title.setText("✦  星光小屋"); title.setTextSize(24); title.setTextColor(ink); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); root.addView(title);
    status=new TextView(this); status.setTextSize(16); status.setTextColor(muted); root.addView(status);
    // Height 0 with weight 1 gives the field all the space between the status line and the back
    // button.
    FrameLayout field=new FrameLayout(this); root.addView(field,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    // Centered, so collect's random shift of at most half the free width or height in either
    // direction keeps the star inside the field.
    star=new TextView(this); star.setText("✦"); star.setTextSize(48); star.setTextColor(ink); star.setOnClickListener(v->collect()); field.addView(star,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.CENTER));
    TextView back=new TextView(this); back.setText("返回"); back.setTextSize(15); back.setTextColor(Color.WHITE); back.setBackgroundColor(ink); back.setGravity(Gravity.CENTER); back.setPadding(0,dp(14),0,dp(14)); back.setOnClickListener(v->finish()); root.addView(back);
    // update runs first, so 30 seconds shows at once.
    setContentView(root); update(); timer.postDelayed(this::tick,1000);
  }

  /** Counts a tap and moves the star to a random place in its field; after the round, taps no longer count. */
  void collect(){ if(left==0)return; starlight++; View field=(View)star.getParent(); star.setTranslationX((random.nextFloat()-0.5f)*(field.getWidth()-star.getWidth())); star.setTranslationY((random.nextFloat()-0.5f)*(field.getHeight()-star.getHeight())); update(); }
  void tick(){ left--; if(left>0)timer.postDelayed(this::tick,1000); update(); }
  void update(){ status.setText(left>0?"星光 "+starlight+"  ·  剩余 "+left+" 秒":"时间到！本局收集星光 "+starlight+" 颗"); }

  @Override protected void onDestroy(){ timer.removeCallbacksAndMessages(null); super.onDestroy(); }
}
