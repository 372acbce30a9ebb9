/*
 * Runs the app's update jobs under Robolectric against a local HTTP server that serves a copy of
 * target/resources.ap_ and a manifest built from it, with the app pointed there through the
 * weidong.update.url system property. Each test calls serve first, then plays command scripts
 * through Start and checks the last officeUpdate( report in the output along with the update
 * manager's fields and preferences. Installs from unknown sources start out refused, so a finished
 * download is expected to stop at the permission phase. The server is shut down after each test.
 */
package app.obviro.weidong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;

import app.updater.UpdateManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.UpdateServer;

// The update jobs, played through the start against the update server stand-in on a free port.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdateJobsTest {
  /**
   * Null until serve runs, and replaced when a test calls serve a second time, so stop only shuts
   * the latest one.
   */
  UpdateServer server;
  Path apk;

  /**
   * Port 0 lets the OS pick a free port, which is read back for the URL; code is the advertised
   * version code, and interval is the number of seconds within which a repeated manifest request
   * gets 429.
   */
  void serve(long code, long interval) throws Exception {
    apk = Files.createTempFile("update", ".apk");
    // REPLACE_EXISTING is needed because createTempFile has already made the file, and a plain
    // copy would throw FileAlreadyExistsException.
    Files.copy(Path.of("target/resources.ap_"), apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    server = new UpdateServer(0, apk, "app.obviro.weidong", code, "0.9.0", "Faster strip", interval);
    System.setProperty("weidong.update.url", "http://localhost:" + server.server.getAddress().getPort() + "/update.json");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
  }

  @After
  public void stop() {
    // Also called in the middle of checkReportsEachState; the null check covers a test that failed
    // before serve assigned the server.
    if (server != null) server.server.stop(0);
  }

  /**
   * Keeps only the text from the last officeUpdate( onward, so the asserts judge the final report;
   * with no such call, lastIndexOf gives -1 and substring throws.
   */
  static String last(String out) {
    return out.substring(out.lastIndexOf("officeUpdate("));
  }

  @Test
  public void checkReportsEachState() throws Exception {
    serve(12, 60);
    String out = Start.play("wait");
    assertTrue(last(out).contains("\"phase\":\"available\",\"bytes\":0,\"error\":\"\",\"prompt\":true,"
        + "\"next\":{\"code\":12,\"version\":\"0.9.0\",\"size\":" + Files.size(apk)));
    assertTrue(last(out).contains("\"notes\":\"Faster strip\""));
    // Asked again within the server's interval: 429, then the wait message with no new request.
    Start.run("weidong:update/check");
    Start.run("wait");
    SharedPreferences prefs = Start.activity().updateManager.prefs;
    // The server answered 429 with Retry-After rounded up to whole seconds: a repeat 0.3 s after
    // the first request gives a wait of 59,700 ms and Retry-After 60, so retryAt lies about a
    // minute ahead.
    assertTrue(prefs.getLong("retryAt", 0) > System.currentTimeMillis() + 50_000);
    out = Start.play("weidong:update/check");
    assertTrue(last(out).contains("\"phase\":\"available\",\"bytes\":0,\"error\":\"检查过于频繁，请在 1 分钟后重试。\""));
    // No checking phase means the app answered from retryAt without sending a request.
    assertFalse(out.contains("\"phase\":\"checking\""));
    stop();

    // Clears the hold left by the 429 so that the checks against the new server are sent.
    Start.activity().updateManager.prefs.edit().remove("retryAt").commit();
    serve(11, 0);
    // With version code 11, the check is expected to end idle with no error.
    assertTrue(last(Start.play("weidong:update/check wait")).contains("\"phase\":\"idle\",\"bytes\":0,\"error\":\"\"})"));
    System.setProperty("weidong.update.url", "http://localhost:" + server.server.getAddress().getPort() + "/update.apk");
    // The APK path returns a body that is not a manifest, and the error is reported by exception
    // name.
    assertTrue(last(Start.play("weidong:update/check wait")).contains("\"phase\":\"idle\",\"bytes\":0,\"error\":\"InvalidResponseException\""));
    System.setProperty("weidong.update.url", "http://localhost:" + server.server.getAddress().getPort() + "/none");
    // The JDK server answers 404 for a path that no context matches.
    assertTrue(last(Start.play("weidong:update/check wait")).contains("\"error\":\"HTTP 404\""));
  }

  @Test
  public void downloadPausesResumesAndRejectsBadFiles() throws Exception {
    serve(12, 0);
    Start.play("wait");
    UpdateManager manager = Start.activity().updateManager;
    File part = manager.installer.fileFor(manager.manifest, false);
    byte[] bytes = Files.readAllBytes(apk);
    part.getParentFile().mkdirs();
    // Seeds a partial download with the first 1000 real bytes.
    Files.write(part.toPath(), Arrays.copyOf(bytes, 1000));
    // Leaving the app while the download waits its turn pauses it and keeps the bytes.
    CountDownLatch busy = new CountDownLatch(1);
    // Occupies the manager's executor so that the download queues behind this task and the pause
    // arrives before it runs; countDown then releases it.
    manager.executor.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) { } });
    Start.run("weidong:update/download");
    Start.run("pause");
    busy.countDown();
    assertEquals("paused", manager.phase);
    assertEquals(1000, manager.bytes);
    assertEquals("paused", manager.prefs.getString("result", ""));
    // A wrong start of the partial file shows that the rest came with Range; the digest rejects it.
    Files.write(part.toPath(), new byte[1000]);
    String out = Start.play("weidong:update/download wait");
    assertTrue(last(out).contains("\"phase\":\"available\",\"bytes\":0,\"error\":\"InvalidResponseException\""));
    assertFalse(part.exists());
    // With the bad part deleted, the download starts from zero and, because installs are refused,
    // ends at the permission phase.
    out = Start.play("weidong:update/download wait");
    assertTrue(out.contains("\"phase\":\"downloading\",\"bytes\":" + bytes.length));
    assertTrue(last(out).contains("\"phase\":\"permission\",\"bytes\":" + bytes.length));
  }

  @Test
  public void installOpensSettingsThenInstaller() throws Exception {
    serve(12, 0);
    String out = Start.play("wait weidong:update/download wait weidong:update/install");
    // Because installs are refused, install first opens the unknown-sources settings page for the
    // package.
    assertTrue(out.endsWith("started: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:app.obviro.weidong\n"));
    out = Start.play("allow-install pause resume weidong:update/install wait");
    // After allow-install and a pause and resume, install opens the APK through a content URI
    // named after version code 12.
    assertTrue(out.contains("started: android.intent.action.VIEW content://app.obviro.weidong.updates/12.apk\n"));
    try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver()
        .openInputStream(Uri.parse("content://app.obviro.weidong.updates/12.apk"))) {
      assertArrayEquals(Files.readAllBytes(apk), input.readAllBytes());
    }
  }

  @Test
  public void choicesHideThePromptAndStick() throws Exception {
    serve(12, 0);
    assertTrue(last(Start.play("wait weidong:update/ignore")).contains("\"prompt\":false"));
    // After ignore, a fresh check brings the prompt back for the same version code 12.
    assertTrue(last(Start.play("weidong:update/check wait")).contains("\"prompt\":true"));
    String out = last(Start.play("weidong:update/snooze"));
    assertTrue(out.contains("\"prompt\":false"));
    long until = Start.activity().updateManager.prefs.getLong("until", 0) - System.currentTimeMillis();
    // 86,400,000 ms is 24 hours; the lower bound leaves 400 s for the time spent since the snooze.
    assertTrue(until > 86_000_000L && until <= 86_400_000L);
    out = Start.play("weidong:update/automatic?on=false restart");
    assertTrue(last(out).contains("\"automatic\":false"));
    // Only the output after the restart command is searched, so no check should start at launch
    // once automatic is off.
    assertFalse(out.substring(out.indexOf("> restart")).contains("checking"));
  }
}
