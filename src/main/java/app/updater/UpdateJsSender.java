/*
 * Sends update-state JSON to the page by calling window.officeUpdate, when it is defined, with the
 * JSON inlined as its argument; the script's result is discarded.
 */
package app.updater;

import app.obviro.weidong.MainActivity;

import java.util.function.Consumer;

public final class UpdateJsSender implements Consumer<String> {
    public final MainActivity activity;

    public UpdateJsSender(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(String json) {
        // Only forward while there is a page, the overlay is not showing and the activity is alive.
        if (activity.webView == null || activity.isOverlayShowing() || activity.isDestroyed()) return;
        // JSON is a JavaScript literal once U+2028 and U+2029 are escaped.
        String literal = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        activity.webView.evaluateJavascript("window.officeUpdate && window.officeUpdate(" + literal + ")", null);
    }
}
