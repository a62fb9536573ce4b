/*
 * Works through each request on the IntentService's worker thread: it reads the track, folder and
 * type from the intent, copies the track into the media store, and only then makes the copy the
 * system default for that type. Every request ends in exactly one local broadcast, whatever the
 * outcome. Within copyTrack, the media store entry is created before any byte is written. An
 * IOException while copying deletes that entry again, so it does not linger with partial content.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager): copies it into the media store, in the matching shared folder, and points the
 * system setting at the copy. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type the request is treated as a ringtone. A type other than 1, 2 or 4 still
        // reaches copyTrack: it goes to the Ringtones folder with none of the three IS_ flags set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item or a failure in either step below leaves it
        // unchanged.
        String result = BROADCAST_ERROR;
        if (item != null) {
            try {
                Uri uri = copyTrack(item, folder, type);
                // Runs only after copyTrack has returned the URI of a fully written copy, so the
                // setting never points at a partial file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // Because of this category, a receiver's filter must list CATEGORY_DEFAULT to match, as
        // the test helpers' filters do.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Registers the copy with the media store, flagged for its use, and writes the track into it.
     * The copy is named after the track's title with the extension of its url and goes to the
     * shared Ringtones, Notifications or Alarms folder. Asset tracks are read from the playlist's
     * folder, others are downloaded.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        // The extension is "" when the URL has none. The name then gets no dot, the MIME lookup
        // finds nothing, and the type falls back to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
        // A null or empty title falls back to the last path segment of the URL.
        String name = item.title != null && item.title.length() > 0 ? item.title : Uri.parse(item.url).getLastPathSegment();
        // Each of \ / : * ? " < > | becomes an underscore. For example, the title "Bell: Morning?"
        // with URL extension mp3 gives "Bell_ Morning_.mp3".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.length() > 0 ? "." + extension : "");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For types 1, 2 and 4 exactly one of these three flags is true. IS_MUSIC is always false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // From API 29 the media store places the file itself; before, the app names the path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
        } else {
            // Before API 29 the folder must exist on shared storage before the store is given the
            // full file path through DATA.
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
        }

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            int status = connection.getResponseCode();
            // Any status other than 200 is a failure. The connection is closed here because the
            // finally that closes it below has not been entered yet.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        Uri uri = null;
        // Closes the source whether the copy succeeds or fails.
        try (InputStream source = in) {
            // The entry is inserted only once a readable source exists, so a failed open or HTTP
            // error leaves nothing in the store.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return uri;
        } catch (IOException e) {
            // Deletes the entry when the copy breaks off partway, so no entry with partial content
            // remains in the media store.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            throw e;
        } finally {
            // Runs on success and on failure, so the HTTP connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The returned name serves two purposes: it is the RELATIVE_PATH from API 29 on, and the
     * public directory before that. Ringtones is used for TYPE_RINGTONE and for any unknown type.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
