/*
 * Step 0 runs the manifest fetch on the executor; step 1 is posted to the main thread once the
 * APK bytes have arrived and shows that they are being verified.
 */
package app.updater;

public final class FetchStep implements Runnable {
    public final UpdateManager manager;
    public final UpdateDownloader task;
    public final int step;

    public FetchStep(UpdateManager manager, UpdateDownloader task, int step) {
        this.manager = manager;
        this.task = task;
        this.step = step;
    }

    @Override
    public final void run() {
        if (step == 0) {
            manager.onFetched(task, manager.manifest);
        } else if (manager.task == task) {
            manager.phase = "verifying";
            manager.publishState();
        }
    }
}
