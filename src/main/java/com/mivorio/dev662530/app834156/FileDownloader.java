/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread, and
 * reports each stage as a local broadcast carrying the request's extras. onHandleIntent reads the
 * extras, and downloadFile resolves the target file and holds a Wi-Fi lock. It opens the
 * connection through NetworkUtils and saves it with a DownloadProgressListener that posts progress
 * broadcasts. A cancel arrives through onStartCommand on the main thread, which sets the volatile
 * cancelled flags on the service and the current listener; reportProgress hands that flag back to
 * NetworkUtils. When downloadFile returns, onHandleIntent sends a cancelled or downloaded
 * broadcast, while IOExceptions send an error broadcast.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Action acted on in onStartCommand rather than as queued work; EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP on it choose which download to stop.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev662530.app834156.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev662530.app834156.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev662530.app834156.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev662530.app834156.extra.OVERWRITE";
    /**
     * Sent with BROADCAST_PROGRESS together with EXTRA_TOTAL_BYTES, which stays zero until
     * NetworkUtils calls setTotalBytes.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev662530.app834156.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev662530.app834156.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev662530.app834156.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev662530.app834156.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Request time compared in onStartCommand so a cancel stamped before the running request is
     * ignored; zero turns that check off.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev662530.app834156.extra.TIMESTAMP";

    /**
     * Each broadcast helper below copies the request's extras into its intent first, then puts
     * EXTRA_FROM_URI and its own fields over them, so receivers can match a broadcast to their
     * request.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev662530.app834156.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev662530.app834156.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev662530.app834156.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev662530.app834156.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev662530.app834156.FileDownloader.broadcast.ERROR";

	/**
	 * URI of the download being handled: written on the worker thread, read by onStartCommand on
	 * the main thread, hence volatile.
	 */
	private volatile String fromUri;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadFile returns
     * to choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can stop its progress
     * reports; null before the first download.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is no download of its own.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can compare an incoming cancel against the download now
        // running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so an existing file is replaced unless the caller passes false.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing URI or target path gives an error broadcast, in which fromUri may itself be
		// null.
		if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file result because downloadFile returns the local file whenever
            // no IOException is thrown, cancelled or not.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (localFile != null) {
                broadcastDownloaded(fromUri, localFile, intent);
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean timestampOk = true;
                // A cancel stamped earlier than the running request is stale: a cancel at 100
                // against a download at 200 leaves timestampOk false, while a zero on either side
                // skips the check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampOk = false;
                }

                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reported at once, with the running download's URI rather than the cancel's;
                    // if downloadFile later returns, onHandleIntent reports the cancellation
                    // again.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued through IntentService, and onHandleIntent returns at
        // once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects NetworkUtils.saveToFile to progress broadcasts; its cancelled flag is set from the
     * main thread and returned to the caller on each report.
     */
    private final class DownloadProgressListener implements NetworkUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            int i = (int) (totalBytes * 0.05);
            // With 100,000,000 total bytes, 5% is 5,000,000 and is returned; with 10,000,000 it is
            // 500,000, so the 2,097,152-byte floor wins, as it does while the total is still zero.
            if (i < 2097152) {
                return 2097152;
            } else {
                return i;
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File localFile = new File(toPath);
        // A directory target gets a file name guessed from the URL by URLUtil.
        if (localFile.isDirectory()) {
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName != null) {
                localFile = new File(localFile, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // The existing file is returned as if downloaded, so onHandleIntent broadcasts it as
        // downloaded with no downloading broadcast before it.
        if (!overwrite && localFile.exists()) {
            //Skip if existing file shouldn't be overwritten
            return localFile;
        }

        // A full-mode Wi-Fi lock keeps Wi-Fi active during the transfer; with reference counting
        // off, one release undoes any number of acquires.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String localPath = localFile.getAbsolutePath();

            // Sent before connecting, with the resolved absolute path rather than the path from
            // the request.
            broadcastDownloading(fromUri, localPath, originalIntent);

            // Field and local name the same listener: the field lets onStartCommand and onDestroy
            // cancel it, and the copied intent gives its broadcasts the request's extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = NetworkUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips saving, but the file is still returned and reported as
            // downloaded.
            if (connection != null) {
                // A response whose content type is listed as unacceptable is dropped;
                // FileNotFoundException is an IOException, so it ends in the error broadcast
                // below.
                if (unacceptableMimeTypes != null && NetworkUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkUtils.saveToFile(connection, localFile, listener);
            }

            return localFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The message may be null; returning null afterwards stops onHandleIntent from also
            // broadcasting a download.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Released on every exit path, including the throw for an unacceptable content type.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloaded(String fromUri, File toFile, Intent originalIntent) {
        final String toPath = toFile.getAbsolutePath();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The absolute path of the file actually written replaces any path copied from the request
        // extras.
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying is skipped when the request has no extras, as a bare cancel intent may carry
        // none.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        // This can be null when a cancel arrives before any download has set the field.
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
