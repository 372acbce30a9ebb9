/*
 * Applies a fetched manifest on the main thread, unless a newer job has replaced this one. A
 * release of this package above build 11 becomes the offered update and its body is cached; with
 * none, the old offer is dropped and the idle result saved. A manual check shows an ignored or
 * snoozed release again.
 */
package app.updater;

import android.content.SharedPreferences;

public final class FetchedResult implements Runnable {
    public final UpdateManager manager;
    public final UpdateDownloader task;
    public final ApkMetadata fetched;
    public final String body;
    public final ApkMetadata cached;

    public FetchedResult(UpdateManager manager, UpdateDownloader task, ApkMetadata fetched, String body, ApkMetadata cached) {
        this.manager = manager;
        this.task = task;
        this.fetched = fetched;
        this.body = body;
        this.cached = cached;
    }

    @Override
    public final void run() {
        if (manager.task != task) return;
        manager.task = null;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = manager.prefs.edit()
                .putLong("checked", now).putLong("nextCheck", now + 900_000L);
        if (fetched != null && manager.activity.getPackageName().equals(fetched.packageName) && fetched.code > 11) {
            manager.manifest = fetched;
            edit.putString("manifest", body);
            if (manager.forced) edit.remove("ignored").remove("snoozed");
            edit.apply();
            manager.refreshPackageState();
        } else {
            if (cached != null) manager.manifest = null;
            edit.remove("manifest").apply();
            manager.phase = "idle";
            manager.persistState();
        }
        manager.publishState();
        manager.scheduleCheck();
    }
}
