package com.mivorio.dev662530.app834156;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
public final class NetworkUtils {

    /**
     * Told the size before a transfer and the bytes so far every getChunkSize() bytes, at the
     * start and at the end; reportProgress returns true to stop the transfer.
     */
    public interface ProgressListener {
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    private NetworkUtils() {
    }

    /**
     * Connects and checks the response: an HTTP error status or a URL that is not HTTP throws.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /**
     * Compares the response's MIME type, without parameters such as "; charset=…", ignoring case.
     * A response without a type is accepted.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. When the listener stops the transfer, or the transfer
     * fails or ends short of the announced length, the partial file is deleted; a failure throws.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        long totalBytes = connection.getContentLengthLong();
        listener.setTotalBytes(totalBytes);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            if (listener.reportProgress(0)) {
                return;
            }
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes - reported >= listener.getChunkSize()) {
                    reported = bytes;
                    if (listener.reportProgress(bytes)) {
                        return;
                    }
                }
            }
            if (totalBytes > 0 && bytes < totalBytes) {
                throw new IOException("Connection closed after " + bytes + " of " + totalBytes + " bytes");
            }
            complete = !listener.reportProgress(bytes);
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
