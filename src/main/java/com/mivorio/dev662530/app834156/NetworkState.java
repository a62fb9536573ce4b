package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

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
     * The shared storage that holds the cache folder is mounted, so copies there can be used.
     */
    public static boolean isCacheAllowed() {
        return context != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
