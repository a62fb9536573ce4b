package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per track URL. Saved as a JSON array in a file of the app's
 * files (AudioCacheSaver, AudioCacheUpdater) and read back by AudioCacheLoader. Every change is
 * told to statusListener; copies deleted while merging are told to deleteCallback.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String Path, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService never attaches its listeners to it.
     */
    public static final AudioCacheMap defaultCacheMap = new AudioCacheMap(null);

    /**
     * The cache folder, set by AudioCacheService when it starts. Items store only names inside it.
     */
    private static String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteCallback deleteCallback;
    StatusListener statusListener;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * "audio_cache" in the app's external files, or in its own files while no external storage
     * is mounted.
     */
    static void setDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        directory = new File(base != null ? base : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public boolean containsItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * CacheItem.empty() for a URL the map does not hold.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).fileFlag;
    }

    /**
     * Full path of the copy of a URL the map holds. Any other value is taken as a name inside the
     * cache folder, as the screens pass CacheItem.path.
     */
    public String getPath(String fromUriOrName) {
        if (fromUriOrName == null) {
            return "";
        }
        CacheItem item = items.get(fromUriOrName);
        return new File(directory, item != null ? item.path : fromUriOrName).getAbsolutePath();
    }

    /**
     * The name guessed from the URL, for example "track.mp3", or "track-1.mp3", "track-2.mp3" …
     * while the name is taken by a file in the cache folder or by another URL's item.
     */
    public String generateFilename(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isTaken(name, fromUri); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isTaken(String name, String fromUri) {
        if (new File(directory, name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && name.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, item.state);
        }
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (fromUri != null && status != null) {
            CacheItem item = obtain(fromUri);
            if (item.state != status) {
                item.state = status;
                changed(fromUri, item);
            }
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        if (fromUri != null) {
            CacheItem item = obtain(fromUri);
            if (item.fileFlag != downloaded) {
                item.fileFlag = downloaded;
                changed(fromUri, item);
            }
        }
    }

    public void setFilename(String fromUri, String filename) {
        if (fromUri != null && filename != null) {
            CacheItem item = obtain(fromUri);
            if (!filename.equals(item.path)) {
                item.path = filename;
                changed(fromUri, item);
            }
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (fromUri != null) {
            CacheItem item = obtain(fromUri);
            if (item.position != progress) {
                item.position = progress;
                changed(fromUri, item);
            }
        }
    }

    /**
     * Takes in the other map's items; theirs win, except over an item of ours that keeps a copy
     * when theirs keeps none. An own copy replaced by a different one is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(fromUri);
            if (ours != null && ours.fileFlag) {
                if (!theirs.fileFlag) {
                    continue;
                }
                if (!ours.path.equals(theirs.path)) {
                    String path = getPath(fromUri);
                    File file = new File(path);
                    boolean success = !file.exists() || file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(fromUri, path, success);
                    }
                }
            }
            items.put(fromUri, theirs);
            changed(fromUri, theirs);
        }
    }

    /**
     * Reads a map saved by save. A download cut off when the app ended is queued again.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.fileFlag = json.getBoolean("fileFlag");
            item.path = json.getString("path");
            item.position = json.getInt("position");
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }

    /**
     * Written to a temporary file that then replaces the old one, so a failed save leaves the old
     * index whole.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("state", item.state.name())
                    .put("fileFlag", item.fileFlag)
                    .put("path", item.path)
                    .put("position", item.position));
        }
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }
}
