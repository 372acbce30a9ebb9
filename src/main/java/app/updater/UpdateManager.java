/*
 * Runs the update lifecycle from the main thread and does network and file work on one background
 * executor. check queues a FetchStep and download queues a DownloadStep. onFetched and
 * downloadAndVerify do the blocking work, then post their outcome back through the main-looper
 * handler. The task field marks the single job in flight, and cancelCheck clears it and flags the
 * old downloader. phase, error and bytes describe the current state, persisted values live in the
 * "android_updates" preferences, and publishState sends a JSON snapshot to the listener only while
 * enabled and foreground are both true.
 */
package app.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.json.MetadataJson;
import app.obviro.weidong.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Checks for, downloads and verifies app updates, and publishes their state to the page.
public final class UpdateManager {
    public final MainActivity activity;
    public final UpdateJsSender listener;
    public final SharedPreferences prefs;
    /**
     * Results from the executor are posted here, so the outcome runnables run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued jobs one at a time, in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final InstallPermissionChecker installer;
    /**
     * Every post of this runnable is preceded by removeCallbacks, so at most one delayed check is
     * pending.
     */
    public final TaskAction checkTask = new TaskAction(0, this);
    /**
     * Non-null while a check or download is in flight; check returns early and scheduleCheck does
     * nothing while it is set.
     */
    public UpdateDownloader task;
    public ApkMetadata manifest;
    /**
     * Values set in this class: idle, checking, ready, permission, paused, available, verifying
     * and downloading; the constructor may also restore a saved "result".
     */
    public String phase = "idle";
    public String error = "";
    public long bytes;
    public boolean enabled;
    public boolean foreground;
    public boolean forced;
    public boolean verifying;

    public UpdateManager(MainActivity activity, UpdateJsSender listener) {
        this.activity = activity;
        this.listener = listener;
        installer = new InstallPermissionChecker(activity);
        prefs = activity.getSharedPreferences("android_updates", Context.MODE_PRIVATE);
        // When the stored build code differs from 11, the cached manifest, schedule, last-check
        // time and result are dropped and 11 is recorded, so state cached by another build is not
        // reused.
        if (prefs.getInt("installed", 0) != 11) {
            prefs.edit().putInt("installed", 11)
                    .remove("manifest").remove("nextCheck").remove("checked").remove("result").apply();
        }
        try {
            ApkMetadata parsed = MetadataJson.parseMetadata(prefs.getString("manifest", null));
            // A stored manifest is kept only if its code is above 11, so only a newer release is
            // offered; with none, phase comes from the saved "result" and defaults to "idle".
            manifest = parsed != null && parsed.code > 11 ? parsed : null;
            if (manifest != null) refreshPackageState(); else phase = prefs.getString("result", "idle");
        } catch (InvalidResponseException ignored) {
            // An unparsable cached manifest is removed together with its schedule, and phase stays
            // "idle".
            prefs.edit().remove("manifest").remove("nextCheck").apply();
        }
    }

    public void scheduleCheck() {
        handler.removeCallbacks(checkTask);
        // Removing the pending check first means that returning here also cancels any scheduled
        // check. The automatic setting defaults to true.
        if (!enabled || !foreground || !prefs.getBoolean("automatic", true) || task != null) {
            return;
        }
        long nextTime = prefs.getLong("nextCheck", 0L);
        long now = System.currentTimeMillis();
        long fifteenMinutes = 900_000L;
        // The delay is the larger of the rate-limit wait and the wait until nextCheck, which
        // MetadataJson computes with a 15-minute bound; a zero delay means the check is due and
        // runs at once.
        long delay = Math.max(getRetryDelay(), MetadataJson.positiveDifferenceWithin(nextTime, now, fifteenMinutes));
        if (delay > 0) {
            handler.postDelayed(checkTask, delay);
        } else {
            check(false);
        }
    }

    public void cancelCheck() {
        // task is cleared before the old job is flagged, so a new check or download can start
        // immediately. The open connection is handed to a TaskAction on its own "update-cancel"
        // thread.
        UpdateDownloader active = task;
        task = null;
        if (active == null) return;
        active.cancelled = true;
        HttpURLConnection connection = active.activeConnection;
        if (connection != null) {
            new Thread(new TaskAction(2, connection), "update-cancel").start();
        }
    }

    public void check(boolean manual) {
        // Only one job may run at a time.
        if (task != null) return;
        // While rate-limited, a manual check only shows the wait message, and in both cases a
        // retry is scheduled instead of a fetch.
        if (getRetryDelay() > 0) {
            if (manual) {
                error = rateLimitMessage();
                publishState();
            }
            scheduleRetry();
            return;
        }
        forced = manual;
        handler.removeCallbacks(checkTask);
        phase = "checking";
        error = "";
        publishState();
        // A fresh downloader identifies this job and is stored in task before it is queued.
        UpdateDownloader currentTask = new UpdateDownloader();
        task = currentTask;
        executor.execute(new FetchStep(this, currentTask, 0));
    }

    /**
     * Fetches and parses the manifest body, then posts the parsed and cached metadata to the
     * handler. Any IOException or RuntimeException is posted as an OutcomeStep with the flag set
     * to true instead.
     */
    public void onFetched(UpdateDownloader currentTask, ApkMetadata cached) {
        try {
            String body = currentTask.fetchManifest();
            ApkMetadata fetched = MetadataJson.parseMetadata(body);
            handler.post(new FetchedResult(this, currentTask, fetched, body, cached));
        } catch (IOException | RuntimeException failure) {
            handler.post(new OutcomeStep(this, currentTask, failure, true));
        }
    }

    public void refreshPackageState() {
        // If the complete file exists, the state is "ready" when installs may be requested and
        // "permission" otherwise. Without it, a partial file of 4 MB for a 10 MB release gives
        // bytes = 4 MB and "paused", and no partial file gives "available".
        File complete = installer.fileFor(manifest, true);
        if (complete.isFile()) {
            boolean permission;
            try {
                permission = activity.getPackageManager().canRequestPackageInstalls();
            } catch (SecurityException ignored) {
                // A SecurityException is treated the same as a missing install permission.
                permission = false;
            }
            phase = permission ? "ready" : "permission";
            bytes = manifest.size;
            return;
        }
        File file = installer.fileFor(manifest, false);
        bytes = Math.min(manifest.size, file.length());
        phase = bytes > 0 ? "paused" : "available";
    }

    public void persistState() {
        prefs.edit().putString("result", phase).apply();
    }

    public void publishState() {
        // Nothing is sent while disabled or in the background.
        if (!enabled || !foreground) return;
        try {
            JSONObject state = new JSONObject().put("current", "0.8.0")
                    .put("code", 11).put("automatic", prefs.getBoolean("automatic", true))
                    .put("checked", prefs.getLong("checked", 0)).put("phase", phase).put("bytes", bytes)
                    .put("error", error);
            if (manifest != null) {
                // A prompt is shown for a positive version code that is neither ignored nor under
                // an active snooze. The snooze counts as active while MetadataJson reports a
                // nonzero remainder of "until" within one day.
                boolean ignoredVersion = manifest.code == prefs.getInt("ignored", 0);
                boolean snoozedVersion = manifest.code == prefs.getInt("snoozed", 0);
                boolean snoozeActive = MetadataJson.positiveDifferenceWithin(
                        prefs.getLong("until", 0), System.currentTimeMillis(), 86_400_000L) != 0;
                boolean prompt = manifest.code > 0 && !ignoredVersion && !(snoozedVersion && snoozeActive);
                state.put("prompt", prompt).put("next", new JSONObject().put("code", manifest.code)
                        .put("version", manifest.version).put("size", manifest.size)
                        .put("id", manifest.id).put("notes", manifest.notes));
            }
            listener.accept(state.toString());
        } catch (JSONException ignored) {
            // Update state is plain owned data; serialisation cannot fail in normal operation.
        }
    }

    /**
     * Zero means not rate-limited; otherwise this is the remaining wait until "retryAt", as
     * computed by MetadataJson with a one-day bound.
     */
    public long getRetryDelay() {
        return MetadataJson.positiveDifferenceWithin(prefs.getLong("retryAt", 0),
                System.currentTimeMillis(), 86_400_000L);
    }

    public String rateLimitMessage() {
        // Rounds up to whole minutes with a minimum of 1: a 61 s delay gives (61000 + 59999) /
        // 60000 = 2, and a zero delay gives 1.
        long minutes = Math.max(1, (getRetryDelay() + 59_999) / 60_000L);
        return "检查过于频繁，请在 " + minutes + " 分钟后重试。";
    }

    /**
     * Unlike scheduleCheck, this ignores an in-flight task.
     */
    public void scheduleRetry() {
        handler.removeCallbacks(checkTask);
        if (!enabled || !foreground || !prefs.getBoolean("automatic", true)) return;
        long scheduledTime = prefs.getLong("nextCheck", 0L);
        long now = System.currentTimeMillis();
        long fifteenMinutes = 900_000L;
        long scheduled = MetadataJson.positiveDifferenceWithin(scheduledTime, now,
                fifteenMinutes);
        // The delay is at least one second, so a retry is never immediate even when nothing is
        // pending.
        long delay = Math.max(1_000L, Math.max(scheduled, getRetryDelay()));
        handler.postDelayed(checkTask, delay);
    }

    public void download(boolean verifyAfterFetch) {
        // Only a real download is rate-limited; verifying the completed file uses no network and
        // goes ahead.
        if (!verifyAfterFetch && getRetryDelay() > 0) {
            error = rateLimitMessage();
            publishState();
            return;
        }
        handler.removeCallbacks(checkTask);
        verifying = verifyAfterFetch;
        error = "";
        phase = verifyAfterFetch ? "verifying" : "downloading";
        // The release is captured now, so this job keeps working on it even if manifest is
        // replaced later.
        ApkMetadata release = manifest;
        UpdateDownloader currentTask = new UpdateDownloader();
        task = currentTask;
        publishState();
        if (verifyAfterFetch) {
            executor.execute(new DownloadStep(this, currentTask, release, 0));
        } else {
            executor.execute(new DownloadStep(this, currentTask, release, 1));
        }
    }

    /**
     * A verify-only run checks the complete file. Otherwise the partial file is downloaded with
     * progress reports, a FetchStep is posted, and finishDownload runs on the result. Success is
     * then posted as an OutcomeStep.
     */
    public void downloadAndVerify(UpdateDownloader currentTask, ApkMetadata release, boolean verifyOnly) {
        File file;
        if (verifyOnly) {
            file = installer.fileFor(release, true);
        } else {
            file = installer.fileFor(release, false);
        }
        try {
            installer.prepare(release);
            if (!verifyOnly) {
                // A one-element array serves as a mutable byte counter shared with the progress
                // listener.
                long[] downloaded = new long[]{0};
                currentTask.download(release, file, new DownloadProgressListener(this, downloaded, release, currentTask));
                handler.post(new FetchStep(this, currentTask, 1));
            }
            installer.finishDownload(currentTask, release, file);
            handler.post(new OutcomeStep(this, currentTask, verifyOnly, release));
        } catch (IOException | RuntimeException failure) {
            // Only an InvalidResponseException deletes the file; after other failures the partial
            // file stays, and refreshPackageState later reports its length as "paused". If
            // deleting fails, that failure is reported instead of the original one.
            boolean corrupt = failure instanceof InvalidResponseException;
            if (corrupt && file.isFile() && !file.delete()) {
                handler.post(new OutcomeStep(this, currentTask, new IOException("Cannot discard damaged cache"), false));
                return;
            }
            handler.post(new OutcomeStep(this, currentTask, failure, false));
        }
    }
}
