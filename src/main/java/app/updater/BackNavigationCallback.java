/*
 * Evaluates a script whose !! forces a boolean result and passes that result to BackResultCallback
 * kind 0; without a WebView the activity finishes at once.
 */
package app.updater;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import app.obviro.weidong.MainActivity;

// Offers back to the page first; the activity finishes if the page does not handle it.
public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        WebView webView = activity.webView;
        if (webView == null) {
            activity.finish();
            return;
        }
        webView.evaluateJavascript("!!(window.officeBack && window.officeBack())",
                new BackResultCallback(activity, 0));
    }
}
