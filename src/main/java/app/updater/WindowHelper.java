/*
 * Static wrappers for newer window APIs: an overlay-type window context for a display, turning off
 * decor fitting of system windows, and setting the light status and navigation bar flags.
 */
package app.updater;

import android.content.Context;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public abstract class WindowHelper {
    public static Context windowContextOf(Context displayContext) {
        return displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
        // Only the two light-bar bits are in the mask, so other appearance flags stay untouched.
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
