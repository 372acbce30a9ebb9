/*
 * Ends a check or download job on the main thread, unless a newer job has replaced it: a failure
 * becomes the error (a 429 also stores "retryAt" and shows the wait), a finished download the
 * package state, and a verified file is handed to the package installer.
 */
package app.updater;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class OutcomeStep implements Runnable {
    public final UpdateManager manager;
    public final UpdateDownloader task;
    public final Throwable failure;
    public final boolean fromCheck;
    public final boolean verifyOnly;
    public final ApkMetadata release;

    /**
     * Used for jobs that end with a failure; verifyOnly stays false, so this outcome never opens
     * the installer.
     */
    public OutcomeStep(UpdateManager manager, UpdateDownloader task, Throwable failure, boolean fromCheck) {
        this.manager = manager;
        this.task = task;
        this.failure = failure;
        this.fromCheck = fromCheck;
        this.verifyOnly = false;
        this.release = null;
    }

    /**
     * Used for a finished download or verify pass; failure stays null and fromCheck stays false.
     */
    public OutcomeStep(UpdateManager manager, UpdateDownloader task, boolean verifyOnly, ApkMetadata release) {
        this.manager = manager;
        this.task = task;
        this.failure = null;
        this.fromCheck = false;
        this.verifyOnly = verifyOnly;
        this.release = release;
    }

    @Override
    public final void run() {
        // A result from a job that a newer task has replaced changes nothing.
        if (manager.task != task) return;
        manager.task = null;
        // retryAfter is above zero only after a 429; a wait of 120000 ms stores "retryAt" as now +
        // 120000.
        if (failure != null && task.retryAfter > 0) {
            manager.prefs.edit().putLong("retryAt", System.currentTimeMillis() + task.retryAfter).apply();
            manager.error = manager.rateLimitMessage();
        } else if (failure != null) {
            // A failure without a message shows its class name; an InvalidResponseException, for
            // example, shows "InvalidResponseException".
            manager.error = failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
        }
        if (fromCheck) {
            // Every check, including a failed one, pushes the next check 900,000 ms (15 minutes)
            // ahead.
            manager.prefs.edit().putLong("nextCheck", System.currentTimeMillis() + 900_000L).apply();
            if (manager.manifest == null) manager.phase = "idle";
        }
        if (manager.manifest != null) manager.refreshPackageState();
        // verifying is cleared before the installer is started, so the installer opens only once
        // for each verification.
        if (failure == null && verifyOnly && manager.verifying) {
            manager.verifying = false;
            File file = manager.installer.fileFor(release, true);
            // The provider uses only the last path segment, such as "12.apk", to find the file in
            // its folder.
            Uri uri = Uri.parse("content://" + manager.activity.getPackageName() + ".updates/" + file.getName());
            manager.activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        manager.publishState();
        // Only the end of a check reschedules the next one.
        if (fromCheck) manager.scheduleCheck();
    }
}
