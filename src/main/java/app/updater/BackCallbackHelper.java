/*
 * Registers the back callback on the given dispatcher at priority 0, the default priority.
 */
package app.updater;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
