/*
 * Tests the rules the update jobs and the floating strip depend on, running the app under
 * Robolectric with PageShadow answering the page's scripts. It covers strict parsing of the
 * manifest, the rate-limit message and its one-day cut-off, and that outcomes from replaced jobs
 * leave the manager untouched. It also covers the bounds of the packed strip code, and the
 * clamping and edge snapping of a dragged strip, which it drives through Start's command player.
 */
package app.obviro.weidong;

import static org.junit.Assert.*;

import app.json.MetadataJson;
import app.updater.ApkMetadata;
import app.updater.FetchedResult;
import app.updater.InvalidResponseException;
import app.updater.OutcomeStep;
import app.updater.RestoreStrip;
import app.updater.StripState;
import app.updater.UpdateDownloader;
import app.updater.UpdateManager;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

// The rules the page, strip and update jobs rest on.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class RulesTest {
  /**
   * A manifest with every field once; each rejected body below changes exactly one thing in it.
   */
  static final String VALID = "{\"package_name\":\"p\",\"version_code\":12,\"version_name\":\"0.9.0\","
      + "\"size\":5,\"sha256\":\"ab\",\"notes\":\"n\"}";

  @Before
  public void noServer() {
    // Points the update URL at port 1 on localhost, so no real update server is contacted.
    System.setProperty("weidong.update.url", "http://localhost:1/update.json");
    ShadowSettings.setCanDrawOverlays(true);
  }

  @Test
  public void metadataIsReadStrictly() throws Exception {
    ApkMetadata parsed = MetadataJson.parseMetadata(VALID);
    assertEquals(12, parsed.code);
    assertEquals("ab", parsed.id);
    assertNull(MetadataJson.parseMetadata(null));
    // The rejected bodies are a duplicate key, an unknown key, trailing data, a leading zero, a
    // negative code, a quoted number, 32 KiB of notes and an empty body.
    String[] rejected = {
      VALID.replace("\"notes\":\"n\"", "\"notes\":\"n\",\"notes\":\"m\""),
      VALID.replace("\"notes\"", "\"extra\""),
      VALID + "{}",
      VALID.replace("12", "012"),
      VALID.replace("12", "-12"),
      VALID.replace("12", "\"12\""),
      VALID.replace("\"n\"", "\"" + "n".repeat(32 * 1024) + "\""),
      "",
    };
    for (String body : rejected) {
      try {
        MetadataJson.parseMetadata(body);
        fail(body);
      } catch (InvalidResponseException expected) {
      }
    }
  }

  @Test
  public void rateLimitWaitsWholeMinutesWithinADay() throws Exception {
    // Launches the app and waits until its first update job has ended, so that job cannot
    // overwrite the values set below.
    Start.play("wait");
    UpdateManager manager = Start.activity().updateManager;
    manager.prefs.edit().putLong("retryAt", System.currentTimeMillis() + 61_000).commit();
    // 61 seconds is shown rounded up to whole minutes, as 2.
    assertTrue(manager.rateLimitMessage().contains(" 2 分钟"));
    manager.prefs.edit().putLong("retryAt", System.currentTimeMillis() + 2 * 86_400_000L).commit();
    // A wait of two days is beyond the one-day limit, so it counts as no delay.
    assertEquals(0, manager.getRetryDelay());
  }

  @Test
  public void staleOutcomesChangeNothing() throws Exception {
    Start.play("wait");
    UpdateManager manager = Start.activity().updateManager;
    UpdateDownloader current = new UpdateDownloader();
    manager.task = current;
    manager.error = "";
    // Each outcome carries a fresh UpdateDownloader that is not manager.task, so both must return
    // at once.
    new OutcomeStep(manager, new UpdateDownloader(), new IOException("old"), true).run();
    new FetchedResult(manager, new UpdateDownloader(),
        new ApkMetadata("app.obviro.weidong", 12, "0.9.0", 5, "ab", ""), VALID, null).run();
    assertSame(current, manager.task);
    assertEquals("", manager.error);
    assertNull(manager.manifest);
  }

  @Test
  public void layoutCodesFollowApplyModesRule() {
    // 2085 is mode 2 at 85 %, 72 is mode 0 at 72 %, and 3100 is mode 3 at 100 %.
    for (String valid : new String[] {"2085", "72", "3100"}) {
      assertEquals(Integer.parseInt(valid), StripState.parseLayoutCode(valid));
    }
    // 4085 has mode 4, 2071 has scale 71, 2101 has scale 101 and -85 has scale -85; "abc" and null
    // fail to parse.
    for (String invalid : new String[] {"4085", "2071", "2101", "abc", null, "-85"}) {
      assertEquals(0, StripState.parseLayoutCode(invalid));
    }
  }

  @Test
  public void dragIsClampedAndPinnedStripSnapsToNearerEdge() throws Exception {
    // A drag of 5000 pixels overshoots the screen, so the strip stops at maxX and maxY.
    Start.play("strip=2085 weidong:overlay drag=5000,5000");
    RestoreStrip strip = Start.activity().overlayController;
    assertTrue(strip.layout.maxX > 0);
    assertEquals(strip.layout.maxX, strip.params.x);
    assertEquals(strip.layout.maxY, strip.params.y);
    Start.run("drag=-5000,-5000");
    assertEquals(0, strip.params.x);

    Start.play("strip=3085 weidong:overlay drag=-5000,0");
    strip = Start.activity().overlayController;
    StripState state = strip.layout;
    assertEquals(state.edgeMargin, strip.params.x);
    // Moving from edgeMargin by half of maxX passes the middle, so the strip snaps to the right
    // edge.
    Start.run("drag=" + (state.maxX / 2) + ",0");
    assertEquals(state.maxX - state.edgeMargin, strip.params.x);
    // With maxX 1000 and margin 20, the strip moves from 980 by 460 to 520, which is still right
    // of the middle, so it snaps back to 980.
    Start.run("drag=-" + (state.maxX / 2 - 2 * state.edgeMargin) + ",0");
    assertEquals(state.maxX - state.edgeMargin, strip.params.x);
  }
}
