/*
 * Runs one of three deferred actions on the target given at construction: 0 an automatic update
 * check, 1 closing the overlay, 2 disconnecting a connection off the main thread.
 */
package app.updater;

import app.obviro.weidong.MainActivity;

import java.net.HttpURLConnection;

public final class TaskAction implements Runnable {
    public final int action;
    public final Object target;

    public TaskAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ((UpdateManager) target).check(false);
                break;
            case 1:
                ((MainActivity) target).dismissOverlay(false);
                break;
            default:
                ((HttpURLConnection) target).disconnect();
        }
    }
}
