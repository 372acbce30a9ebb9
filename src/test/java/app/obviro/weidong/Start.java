/*
 * The start: runs the app in Robolectric, which stands in for the device. It starts MainActivity,
 * prints the loaded page's head (or the error text), lets the page finish loading and plays the
 * commands in the weidong.commands property, printing the JavaScript the page received, the
 * activities the app started and whether it finished. Commands: weidong:... page URLs, back,
 * back-gesture, pause, resume, restart, screen-off, title=<word>, back=<page answer>,
 * strip=<page's packed code>, allow-overlay, allow-install, hold, tap, drag=<dx>,<dy>, wait.
 */
package app.obviro.weidong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class Start {
  /**
   * Replaced on each launch; kept static so RulesTest can reach the activity through activity().
   */
  public static ActivityController<MainActivity> app;
  public static StringBuilder out;
  /**
   * How many recorded scripts have already been printed, so report prints each script only once.
   */
  public static int shown;

  @Test
  public void start() throws Exception {
    // An empty property prints only what the launch shows.
    System.out.print(play(System.getProperty("weidong.commands", "")));
  }

  public static MainActivity activity() {
    return app.get();
  }

  public static String play(String commands) throws Exception {
    out = new StringBuilder();
    launch();
    // trim keeps leading spaces from producing an empty first word; an empty command string still
    // yields one empty word, which is skipped.
    for (String command : commands.trim().split("\\s+")) {
      if (command.isEmpty()) continue;
      out.append("> ").append(command).append('\n');
      run(command);
      report();
    }
    return out.toString();
  }

  public static void launch() {
    // Both are static and outlive a restart, so they are reset on each launch.
    PageShadow.scripts.clear();
    shown = 0;
    // setup takes the activity through create, start and resume.
    app = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = activity();
    // Robolectric gives the activity a non-UI context; on a device it is an activity context (2).
    ReflectionHelpers.setField(activity.getBaseContext(), "mContextType", 2);
    // Without a WebView, the activity showed a text view as the first child of rootLayout; that
    // text is printed and nothing else runs.
    if (activity.webView == null) {
      out.append("shown: ").append(((TextView) activity.rootLayout.getChildAt(0)).getText()).append('\n');
      return;
    }
    String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    // This prints from "<head>" up to, but not including, "<title>".
    out.append(html, html.indexOf("<head>"), html.indexOf("<title>")).append('\n');
    // Robolectric loads no page, so page-finished is called by hand; that puts the update manager
    // in the foreground and schedules its check.
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, html);
    report();
  }

  public static void run(String command) throws Exception {
    MainActivity activity = activity();
    // The split happens at the first "=" only; "drag=5,5" gives "drag" and "5,5". A URL such as
    // "weidong:update/automatic?on=true" falls to the default case, which passes on the whole
    // command.
    String[] word = command.split("=", 2);
    switch (word[0]) {
      // "back" alone presses back; "back=true" sets the page's answer to officeBack.
      case "back": if (word.length > 1) PageShadow.back = word[1]; else activity.onBackPressed(); break;
      case "back-gesture": new app.updater.BackNavigationCallback(activity).onBackInvoked(); break;
      case "strip": PageShadow.strip = word[1]; break;
      case "pause": app.pause(); break;
      case "resume": app.resume(); break;
      // Relaunching also clears the printed scripts.
      case "restart": app.pause().stop().destroy(); launch(); break;
      case "screen-off": activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); break;
      case "title": shadowOf(activity.webView).getWebChromeClient().onReceivedTitle(activity.webView, word[1]); break;
      case "allow-overlay": ShadowSettings.setCanDrawOverlays(true); break;
      case "allow-install": shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); break;
      // Holds the finger down at 10,10 while the main looper's clock moves 600 ms ahead; no
      // ACTION_UP is sent.
      case "hold": touch(MotionEvent.ACTION_DOWN, 10, 10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); break;
      case "tap": activity.overlayController.restoreButton.performClick(); break;
      case "drag": {
        String[] by = word[1].split(",");
        // The drag goes from (10,10) to (10+dx,10+dy) in a single move and lifts at the same
        // point; "drag=5,-3" ends at (15,7).
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 10 + Integer.parseInt(by[0]), 10 + Integer.parseInt(by[1]));
        touch(MotionEvent.ACTION_UP, 10 + Integer.parseInt(by[0]), 10 + Integer.parseInt(by[1]));
        break;
      }
      case "wait":
        // Waits at most 500 × 20 ms, which is 10 seconds, for the job to end, idling the main
        // looper each round so the job's posted results can run.
        for (int i = 0; i < 500 && activity.updateManager.task != null; i++) {
          Thread.sleep(20);
          shadowOf(Looper.getMainLooper()).idle();
        }
        break;
      default:
        // Any other word is treated as a URL the page opened, such as "weidong:update/check".
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(command));
    }
    // Idling after each command runs the posted callbacks, PageShadow's answers among them, before
    // report reads the state.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    // Sent straight to the strip's controller, so this needs the strip to be showing.
    activity().overlayController.dispatchTouchEvent(event);
    event.recycle();
  }

  public static void report() {
    for (; shown < PageShadow.scripts.size(); shown++) {
      out.append("js: ").append(PageShadow.scripts.get(shown)).append('\n');
    }
    Application application = RuntimeEnvironment.getApplication();
    // Draining the queue of started activities prints each one only once.
    for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
      out.append("started: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
    }
    MainActivity activity = activity();
    // The strip's form and position are printed only while the overlay is showing.
    if (activity.isOverlayShowing()) {
      out.append("strip: ").append(activity.overlayController.collapsed ? "collapsed" : "expanded").append(' ')
          .append(activity.overlayController.params.x).append(',').append(activity.overlayController.params.y).append('\n');
    }
    if (activity.isFinishing()) out.append("finished\n");
  }

  public static WebResourceRequest request(String url) {
    // The URL is the only part of this request that carries the command; every other method
    // returns a fixed value.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
