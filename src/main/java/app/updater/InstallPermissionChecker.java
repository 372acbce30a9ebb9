/*
 * Keeps the downloaded APKs in one folder under the app's files, named by version code with
 * ".part" until complete, and checks a finished download's size and sha256 before it becomes the
 * complete file.
 */
package app.updater;

import app.obviro.weidong.MainActivity;
import app.provider.BaseFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class InstallPermissionChecker {
    /**
     * The same updates folder under the app's files that BaseFileProvider serves, so a file kept
     * here can be opened by its name through that provider.
     */
    public final File folder;

    public InstallPermissionChecker(MainActivity activity) {
        folder = new File(activity.getFilesDir(), BaseFileProvider.FOLDER);
    }

    /**
     * Names come from the version code alone: code 12 gives "12.apk.part" while bytes are still
     * arriving and "12.apk" once verified.
     */
    public File fileFor(ApkMetadata release, boolean complete) {
        return new File(folder, release.code + (complete ? ".apk" : ".apk.part"));
    }

    // Makes the folder and removes the files of other versions.
    public void prepare(ApkMetadata release) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // The prefix "12." keeps both the partial and the complete file of this release, so a
            // resumed download keeps its bytes; any other file, such as "11.apk", is deleted, and
            // a failed delete is ignored.
            if (!file.getName().startsWith(release.code + ".")) file.delete();
        }
    }

    public void finishDownload(UpdateDownloader task, ApkMetadata release, File file) throws IOException {
        // Checked before hashing, so a cancelled job never promotes its file.
        if (task.cancelled) throw new IOException("Cancelled");
        // The length is compared first, so a file of the wrong size is never hashed; the hex
        // comparison ignores case.
        if (file.length() != release.size || !sha256(file).equalsIgnoreCase(String.valueOf(release.id))) {
            throw new InvalidResponseException();
        }
        File complete = fileFor(release, true);
        // A verify-only pass already holds the complete file, so nothing is renamed; otherwise a
        // failed rename ends the job with an IOException.
        if (!file.equals(complete) && !file.renameTo(complete)) throw new IOException("Cannot keep " + complete);
    }

    public static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is read in 64 KiB chunks, so it is never held in memory whole.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", giving 64
            // characters in all.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            // The missing algorithm is wrapped, so callers handle a single IOException type.
            throw new IOException(missing);
        }
    }
}
