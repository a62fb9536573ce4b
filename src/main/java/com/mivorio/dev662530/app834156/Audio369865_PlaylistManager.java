/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so static
 * helpers such as readStatus and isLoadingOrExpanding can report progress from any component. A
 * static currentPlaylist links the actions: a successful load or expansion stores it, and expand
 * and save read it, so a load, an expansion or setCurrentPlaylist must come first. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the loader or expander that the
 * worker checks afterwards.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369865_PlaylistManager extends IntentService {
    /**
     * Request actions matched in onHandleIntent and onStartCommand; of these, only LOAD has a
     * factory method in this class.
     */
    private final static String ACTION_LOAD = "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.CANCEL";

    /**
     * Used both on incoming requests and on outgoing broadcasts, so receivers learn which file a
     * result belongs to.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast action below starts with this prefix, which getActionPrefix exposes so
     * receivers can match them.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.";

    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the private preferences file; setStatus stores the status enum's name there under
     * SHARED_PREF_STATUS, so it stays readable after this service instance is destroyed.
     */
    private static final String PREFS_STATE = "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager";
    static final String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
    static final String SHARED_PREF_STATUS = "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS_UNKNOWN = "UNKNOWN";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; once set, it
     * stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcasts read its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is replaced on a successful load, a
     * successful expansion or a setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;

    public Audio369865_PlaylistManager() {
        super("Audio369865_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio369865_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved file of any age; a load intent without
        // this extra gets the 86400000 ms (24 hour) default in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file's age is acceptable; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the caller's LOADING left in place when the loader failed or was
     * cancelled without throwing.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent reading the file is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long dateCreatedMillis = playlistLoader.timestamp;
                    long ageMillis = now - dateCreatedMillis;
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms
                        // before now, ageMillis is 90000000, so the playlist is STALE; a stamp
                        // later than now gives a negative age and is STALE too.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context whether or
     * not the service is running; an absent key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String playlistStatusName = STATUS_UNKNOWN;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
            playlistStatusName = prefs.getString(SHARED_PREF_STATUS, playlistStatusName);
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save request operates on, without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * without any I/O. Otherwise a new loader wrapping the playlist replaces playlistLoader, so a
     * cancel arriving now targets the save loader; on success the status becomes SAVED and
     * PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value; blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREF_STATUS, playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers compare the persisted status, so they answer correctly from an activity
     * or another service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is in progress, so
        // an ongoing write is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; the branches are chosen by
     * action string, and unknown actions do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals counts, including an expander left cancelled
                    // by an earlier expand request, and the result becomes CANCELLED_LOADING even
                    // when a playlist was loaded.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE
                        // versus NOT_FOUND.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before broadcasting, so a receiver that calls
                                // getCurrentPlaylist already gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from currentPlaylist; the intent supplies only resource
                // ids, a filename and the save flag.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                }
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Each id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the save extra is set and the filename is not the empty
                    // string; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts with the original id and name; description,
                                // folder (as path), author and image URL are copied over before
                                // expanding.
                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] audioUrls = resources.getStringArray(filesResId);
                                    String[] audioTitles = resources.getStringArray(titlesResId);

                                    String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.path = originalPlaylist.folder;
                                    playlistExpander.author = originalPlaylist.author;
                                    playlistExpander.imageUrl = originalPlaylist.imageUrl;

                                    // The four arrays are passed in parallel, in the order files,
                                    // titles, descriptions, track types.
                                    expandedPlaylist = playlistExpander.expand(audioUrls, audioTitles, audioDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during expand or build wins over the built
                    // playlist.
                    if (playlistExpander != null && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order after success: status EXPANDED, AudioService notified,
                            // currentPlaylist replaced and PLAYLIST_EXPANDED sent, then the
                            // optional save moves the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted even when currentPlaylist is null, and savePlaylist then
                // changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel checks on the loader and
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
