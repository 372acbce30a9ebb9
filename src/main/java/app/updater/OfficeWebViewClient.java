/*
 * Takes the page's weidong: commands (overlay and update/...) and keeps every other navigation in
 * the page. When the page has loaded, the update manager goes to the foreground and schedules its
 * check.
 */
package app.updater;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.obviro.weidong.MainActivity;

public final class OfficeWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public OfficeWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // It returns true for every URL, so the WebView itself never navigates; only weidong: URLs
        // run a command, and every other link is dropped.
        if ("weidong".equals(url.getScheme())) run(url);
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Each finished page load marks the manager as in the foreground, shows its state to the
        // page and schedules the next check.
        UpdateManager manager = activity.updateManager;
        manager.foreground = true;
        manager.publishState();
        manager.scheduleCheck();
    }

    public final void run(Uri url) {
        UpdateManager manager = activity.updateManager;
        // This package: URI points each settings screen at this app.
        Uri app = Uri.parse("package:" + activity.getPackageName());
        // Only the first "?" splits: "update/automatic?on=true" gives the command
        // "update/automatic" and the argument "on=true".
        String[] command = url.getSchemeSpecificPart().split("\\?", 2);
        switch (command[0]) {
            case "overlay":
                if (!Settings.canDrawOverlays(activity)) {
                    // The flag is set before leaving for the overlay settings screen.
                    activity.pendingPermissionCheck = true;
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app),
                            MainActivity.REQUEST_CODE);
                } else if (!activity.ready) {
                    // ready is set before the script runs, so a second overlay command does not
                    // call officeStrip again.
                    activity.ready = true;
                    activity.webView.evaluateJavascript("window.officeStrip ? window.officeStrip() : 0",
                            new BackResultCallback(activity, 1));
                }
                // Like the default case, this returns without publishing update state.
                return;
            case "update/check":
                manager.check(true);
                break;
            case "update/download":
                manager.download(false);
                break;
            case "update/install":
                // In the "permission" phase, install opens the unknown-sources screen instead of
                // starting the download.
                if ("permission".equals(manager.phase)) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app));
                } else {
                    manager.download(true);
                }
                break;
            case "update/ignore":
                if (manager.manifest != null) {
                    // The version code is stored narrowed to int.
                    manager.prefs.edit().putInt("ignored", (int) manager.manifest.code).apply();
                }
                break;
            case "update/snooze":
                if (manager.manifest != null) {
                    // A snooze lasts 86,400,000 ms, which is 24 hours.
                    manager.prefs.edit().putInt("snoozed", (int) manager.manifest.code)
                            .putLong("until", System.currentTimeMillis() + 86_400_000L).apply();
                }
                break;
            case "update/automatic":
                manager.prefs.edit().putBoolean("automatic",
                        command.length > 1 && command[1].equals("on=true")).apply();
                // The check schedule is rebuilt because it depends on this setting.
                manager.scheduleCheck();
                break;
            default:
                return;
        }
        // Only the update commands reach this line.
        manager.publishState();
    }
}
