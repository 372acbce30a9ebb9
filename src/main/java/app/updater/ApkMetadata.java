/*
 * One release as the update manifest describes it; id is the APK's sha256.
 */
package app.updater;

public final class ApkMetadata {
    public final String packageName;
    public final long code;
    public final String version;
    public final long size;
    public final String id;
    public final String notes;

    public ApkMetadata(String packageName, long code, String version, long size, String sha256, String notes) {
        this.packageName = packageName;
        this.code = code;
        this.version = version;
        this.size = size;
        this.id = sha256;
        this.notes = notes;
    }
}
