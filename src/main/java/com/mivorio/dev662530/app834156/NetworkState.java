package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the offline cache can be used and downloads can run now. AudioCacheService hands over
 * the application context when it starts; until then there is no network and no cache.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void setContext(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network connection of any kind is up: a download asked for now can start.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads may go on by themselves only over Wi-Fi.
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The storage that holds the cache folder can be used: the folder is there, or can be made,
     * and can be written.
     */
    public static boolean isCacheAllowed() {
        String directory = AudioCacheMap.defaultCacheMap.getDirectory();
        File folder = new File(directory);
        return directory.length() > 0 && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }
}
