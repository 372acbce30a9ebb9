/*
 * Follows the page title: the quiet word switches the page to the quiet colour and dark bars, any
 * other title to the launch colour and light bars. The colours are left alone while the strip shows.
 */
package app.updater;

import android.os.Build;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.obviro.weidong.MainActivity;
import app.obviro.weidong.R;

public final class ThemeChromeClient extends WebChromeClient {
    public static final String QUIET = "quiet";
    public final MainActivity activity;

    public ThemeChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        activity.quietMode = QUIET.equals(title);
        if (activity.isOverlayShowing()) return;
        int color = activity.getColor(activity.quietMode ? R.color.quiet : R.color.launch);
        view.setBackgroundColor(color);
        activity.rootLayout.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.setBarsAppearance(activity.getWindow().getInsetsController(), activity.quietMode ? 0
                    : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }
}
