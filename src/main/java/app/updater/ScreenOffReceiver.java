/*
 * Closes the floating strip when the screen turns off; the page then gets the "closed" event.
 */
package app.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.obviro.weidong.MainActivity;

public final class ScreenOffReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public ScreenOffReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.dismissOverlay(false);
    }
}
