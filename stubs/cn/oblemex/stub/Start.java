/*
 * Finds the launcher activity through the package manager rather than naming a class, prints texts
 * with a depth-first walk, and draws the decor view into a bitmap.
 */
package cn.oblemex.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start, standing in for a device: it starts the account service stand-in,
 * points the app's "base" setting at it, launches the manifest's launcher activity under
 * Robolectric, prints the first screen's texts and saves it as target/start.png. Not a test: run it
 * with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    HttpsServer service = AccountService.start(0);
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("oblemex", 0).edit().putString("base", "https://localhost:" + service.getAddress().getPort()).commit();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    View screen = activity.getWindow().getDecorView();
    print(screen);
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screenshot: target/start.png");
    service.stop(0);
  }

  static void print(View view) {
    if (view instanceof TextView) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
