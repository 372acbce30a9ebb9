/*
 * Receives script results for two requests chosen by kind: 0 for back handling, any other kind for
 * an overlay request.
 */
package app.updater;

import android.webkit.ValueCallback;

import app.obviro.weidong.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final int kind;

    public BackResultCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        switch (kind) {
            case 0: // Back: finish unless the page handled it.
                if (!"true".equals(value)) activity.finish();
                break;
            default: // Overlay request: any value but "0" is a packed overlay mode.
                // ready is cleared whatever the page answered.
                activity.ready = false;
                if (!"0".equals(value)) {
                    // Overlay is tried only while the activity is resumed and not finishing or
                    // destroyed. One controller is created, with TaskAction(1) as its restore
                    // action, and reused. A value such as "2085" goes to applyMode; a non-numeric
                    // value throws NumberFormatException, an IllegalArgumentException, and is
                    // caught.
                    if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                        try {
                            if (activity.overlayController == null) {
                                activity.overlayController = new RestoreStrip(activity.rootLayout, activity.webView, new TaskAction(1, activity));
                            }
                            activity.overlayController.applyMode(Integer.parseInt(value));
                            // Returns only when the overlay attached and the task moved to the
                            // back; any other path detaches and reports "unavailable".
                            if (activity.overlayController.attach() && activity.moveTaskToBack(true)) {
                                return;
                            }
                        } catch (IllegalStateException | IllegalArgumentException | SecurityException ignored) {
                        }
                    }
                    RestoreStrip overlay = activity.overlayController;
                    if (overlay != null) overlay.detach();
                    activity.sendOverlayEvent("unavailable");
                }
                break;
        }
    }
}
