/*
 * Takes byte counts from the downloader thread and posts them to the main thread, where they are
 * published while this download is still the current task.
 */
package app.updater;

public final class DownloadProgressListener implements Runnable {
    public final UpdateManager manager;
    public final long[] downloaded;
    public final ApkMetadata release;
    public final UpdateDownloader task;

    public DownloadProgressListener(UpdateManager manager, long[] downloaded, ApkMetadata release, UpdateDownloader task) {
        this.manager = manager;
        this.downloaded = downloaded;
        this.release = release;
        this.task = task;
    }

    // Called on the executor with the length of the partial file so far.
    public void accept(long bytes) {
        downloaded[0] = bytes;
        manager.handler.post(this);
    }

    @Override
    public final void run() {
        if (manager.task != task) return;
        manager.bytes = Math.min(release.size, downloaded[0]);
        manager.publishState();
    }
}
