package com.mivorio.dev662530.app834156;

import java.util.Map;

/**
 * The statistics of a live stream, as its server's status page gives them (see MetadataFetchTask).
 * empty() is the one instance that stands for "no statistics"; the screens compare it by reference.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the server has a source on the air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo() {
        online = currentListeners = uniqueListeners = peakListeners = maxListeners = bitrate = 0;
        songTitle = "";
    }

    /**
     * From the fields of a status page, keyed by MetadataFetchTask's field names; throws
     * NumberFormatException when a figure is not a number.
     */
    ShoutcastInfo(Map<String, String> fields) {
        currentListeners = Integer.parseInt(fields.get("currentlisteners").trim());
        online = Integer.parseInt(fields.get("status").trim());
        peakListeners = Integer.parseInt(fields.get("peak").trim());
        maxListeners = Integer.parseInt(fields.get("max").trim());
        uniqueListeners = Integer.parseInt(fields.get("unique").trim());
        bitrate = Integer.parseInt(fields.get("bitrate").trim());
        songTitle = fields.get("songtitle").trim();
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song on the air; "" when there is none. */
    String getName() {
        return songTitle;
    }
}
