package com.mivorio.dev662530.app834156;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the statistics of a live stream from its server's status page, /7.html on the stream's
 * host and port, whose body is one line "currentlisteners,status,peak,max,unique,bitrate,songtitle"
 * (the song title may hold commas).
 *
 * A failure reports the stream's address with ERROR_CONNECTION or ERROR_FORMAT, and then delivers
 * ShoutcastInfo.empty() so that the dialog opens without statistics; the screens remember an
 * address that failed so and do not ask it again. A cancelled fetch reports ERROR_CANCELLED only.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface DownloadListener2 {
        void onTrackLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    /** The page could not be read. */
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_CANCELLED = -2;
    /** The page is not a status page. */
    static final int ERROR_FORMAT = -3;

    private static final String[] FIELDS = {
        "currentlisteners", "status", "peak", "max", "unique", "bitrate", "songtitle"};
    /** More than a status page holds; a server that sends its stream instead is not read on. */
    private static final int MAX_PAGE = 4096;

    private final DownloadListener2 listener;
    private String url;
    private int error;

    MetadataFetchTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = read(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", FIELDS.length);
        if (values.length < FIELDS.length) {
            error = ERROR_FORMAT;
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < FIELDS.length; i++) {
            fields.put(FIELDS[i], values[i]);
        }
        try {
            return new ShoutcastInfo(fields);
        } catch (NumberFormatException e) {
            error = ERROR_FORMAT;
            return null;
        }
    }

    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // The server answers with its stream instead of the page unless asked by a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (text.length() < MAX_PAGE && (count = in.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackLoaded(info);
    }

    @Override
    protected void onCancelled(ShoutcastInfo info) {
        listener.onError(url, ERROR_CANCELLED);
    }
}
