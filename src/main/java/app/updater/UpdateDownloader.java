/*
 * One update job's network side: fetches the manifest from the URL in the weidong.update.url
 * setting, and appends the APK beside it to the partial file, resuming with a Range request. An
 * HTTP 429 records its Retry-After in retryAfter. cancelled stops the copy, and activeConnection
 * lets another thread disconnect it.
 */
package app.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class UpdateDownloader {
    public static final String DEFAULT_URL = "http://localhost:8765/update.json";

    public volatile boolean cancelled;
    public volatile HttpURLConnection activeConnection;
    /**
     * The wait in milliseconds that the server asked for with its last 429, 0 when none.
     */
    public volatile long retryAfter;

    public static URL manifestUrl() throws IOException {
        return new URL(System.getProperty("weidong.update.url", DEFAULT_URL));
    }

    public String fetchManifest() throws IOException {
        HttpURLConnection connection = open(manifestUrl(), 0);
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public void download(ApkMetadata release, File file, DownloadProgressListener listener) throws IOException {
        long length = file.length();
        HttpURLConnection connection = open(new URL(manifestUrl(), "update.apk"), length);
        // A server that ignores the Range header sends the whole file, which then starts over.
        boolean append = length > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(file, append)) {
            long total = append ? length : 0;
            byte[] buffer = new byte[65536];
            int count;
            while (!cancelled && (count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
                listener.accept(total);
            }
        } finally {
            connection.disconnect();
        }
    }

    public HttpURLConnection open(URL url, long from) throws IOException {
        if (cancelled) throw new IOException("Cancelled");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        activeConnection = connection;
        int status = connection.getResponseCode();
        if (status == 429) {
            long seconds = connection.getHeaderFieldLong("Retry-After", 60);
            retryAfter = Math.max(1, seconds) * 1000L;
        }
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }
        return connection;
    }
}
