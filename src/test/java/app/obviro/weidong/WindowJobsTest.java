/*
 * Plays command scripts through Start to check how the app's window reacts: the appearance meta
 * tag from saved preferences, back handling, pause and resume, the theme chosen by page title, the
 * overlay permission and the floating strip. Assertions read the echoed output, where each command
 * appears as a line starting with "> ", and the activity's fields. Before each test, the update
 * URL points at localhost port 1, where no server is started here, and overlay drawing is denied
 * until a script runs allow-overlay.
 */
package app.obviro.weidong;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowInsetsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

// The page and strip jobs, played through the start as the app runs them.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class WindowJobsTest {
  @Before
  public void noServer() {
    System.setProperty("weidong.update.url", "http://localhost:1/update.json");
    ShadowSettings.setCanDrawOverlays(false);
  }

  @Test
  public void launchShowsSavedAppearanceOrError() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // A string saved under appearance.v1 is expected to reach the page head as the weidong-strip
    // meta content.
    context.getSharedPreferences("strip_position", 0).edit().putString("appearance.v1", "1090").commit();
    assertTrue(Start.play("").contains("<head><meta name=\"weidong-strip\" content=\"1090\">"));
    // The same key holding an int instead is expected to show the web error text.
    context.getSharedPreferences("strip_position", 0).edit().putInt("appearance.v1", 1090).commit();
    assertTrue(Start.play("").contains("shown: " + context.getString(R.string.web_error)));
  }

  @Test
  public void backAsksThePageFirst() throws Exception {
    String out = Start.play("back=true back back-gesture");
    // When the page claims back, both the back key and the gesture should reach the page's
    // officeBack(), and the activity stays open.
    assertEquals(2, out.split("officeBack\\(\\)").length - 1);
    assertFalse(out.contains("finished"));
    // When the page answers false, either kind of back finishes the activity.
    assertTrue(Start.play("back=false back-gesture").endsWith("finished\n"));
    assertTrue(Start.play("back=false back").endsWith("finished\n"));
  }

  @Test
  public void pauseStopsPageAndTimers() throws Exception {
    String out = Start.play("pause");
    assertTrue(out.endsWith("js: window.officePause && window.officePause()\n"));
    // Pausing also switches the update manager off until resume.
    assertFalse(Start.activity().updateManager.enabled);
    Start.run("resume");
    assertTrue(Start.activity().updateManager.enabled);
  }

  @Test
  public void titleSetsTheme() throws Exception {
    Start.play("title=quiet");
    MainActivity activity = Start.activity();
    int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    assertTrue(activity.quietMode);
    assertEquals(activity.getColor(R.color.quiet), ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
    // The light status bar flag is cleared for the quiet title and set again for launch.
    assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
    Start.run("title=launch");
    assertFalse(activity.quietMode);
    assertEquals(activity.getColor(R.color.launch), ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
    assertEquals(light, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
  }

  @Test
  public void overlayPermissionIsAskedAndReported() throws Exception {
    String out = Start.play("weidong:overlay pause resume weidong:overlay allow-overlay pause resume");
    assertTrue(out.contains("started: android.settings.action.MANAGE_OVERLAY_PERMISSION package:app.obviro.weidong"));
    // The first return from settings without the grant reports denied; after allow-overlay, the
    // next resume reports granted.
    assertTrue(out.contains("officeOverlay('denied')"));
    assertTrue(out.endsWith("officeOverlay('granted')\n"));
  }

  @Test
  public void stripFloatsCollapsesAndReturns() throws Exception {
    String out = Start.play("allow-overlay strip=2085 weidong:overlay hold tap drag=50,300 pause resume restart");
    // The strip value 2085 from the page expands the strip; hold collapses it and pauses the page,
    // and tap expands it again.
    assertTrue(out.contains("> weidong:overlay\njs: window.officeStrip ? window.officeStrip() : 0\nstrip: expanded"));
    assertTrue(out.contains("> hold\njs: window.officePause && window.officePause()\nstrip: collapsed"));
    assertTrue(out.contains("> tap\nstrip: expanded"));
    assertTrue(out.contains("officeOverlay('return')"));
    assertTrue(out.contains("> restart\n<head><meta name=\"weidong-strip\" content=\"2085\">"));
    // .24f doubles as the default, so this fails both when nothing was saved and when the drag
    // left the stored position at .24.
    assertNotEquals(.24f, Start.activity().getSharedPreferences("strip_position", 0).getFloat("tall.y", .24f), 0f);

    // A strip value of 0 shows no strip, and a non-number reports unavailable.
    assertFalse(Start.play("allow-overlay strip=0 weidong:overlay").contains("strip:"));
    assertTrue(Start.play("allow-overlay strip=\"x\" weidong:overlay").endsWith("officeOverlay('unavailable')\n"));
  }

  @Test
  public void screenOffClosesTheStrip() throws Exception {
    String out = Start.play("allow-overlay strip=85 weidong:overlay screen-off");
    // Turning the screen off closes the strip and tells the page it was closed.
    assertTrue(out.endsWith("> screen-off\njs: window.officeOverlay && window.officeOverlay('closed')\n"));
    assertFalse(Start.activity().isOverlayShowing());
  }
}
