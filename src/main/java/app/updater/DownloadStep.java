/*
 * Runs a download (kind 1) or a verify-only pass over the complete file (kind 0) on the executor.
 */
package app.updater;

public final class DownloadStep implements Runnable {
    public final UpdateManager manager;
    public final UpdateDownloader task;
    public final ApkMetadata release;
    public final int kind;

    public DownloadStep(UpdateManager manager, UpdateDownloader task, ApkMetadata release, int kind) {
        this.manager = manager;
        this.task = task;
        this.release = release;
        this.kind = kind;
    }

    @Override
    public final void run() {
        manager.downloadAndVerify(task, release, kind == 0);
    }
}
