/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports results as local broadcasts. The action of each request Intent picks the
 * branch in onHandleIntent. LOAD and SAVE go through a Playlist.PlaylistLoader, while EXPAND
 * builds a new playlist from string-array resources through a Playlist.PlaylistExpander. setStatus
 * keeps progress in status and mirrors it to shared preferences, so the static query methods can
 * answer without a service instance. The working playlist lives in the static currentPlaylist, and
 * a CANCEL is acted on early, in onStartCommand on the main thread, by flagging the worker's
 * loader and expander.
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

public class Audio369864_PlaylistManager extends IntentService
    {
    /**
     * The worker thread replaces the loader and expander for each request, and onStartCommand and
     * onDestroy read them from the main thread to cancel them, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status set by setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156.Audio369864.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The action prefix without its trailing dot, used as the shared preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts only reach receivers in this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted instead of applying the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename)
        {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369864_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        }

    public Audio369864_PlaylistManager()
        {
        super("Audio369864_PlaylistManager");
        }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found only a stale
     * copy or threw; every one of those paths except cancel and silent failure also records a
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
        {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            {
            try
               {
               // The time is taken before loading, so age is measured from the start of the
               // request.
               long now = System.currentTimeMillis();
               loader.load(this, filename);
               if (loader.isCancelled() || loader.hasFailed())
                    {
                    // No status is set here, so a silent failure leaves status at LOADING;
                    // onHandleIntent checks for cancellation itself afterwards.
                    return playlist;
                    }
               long age = now - loader.timestamp;
               // A non-positive max age disables the check; otherwise a timestamp in the future or
               // one older than the limit counts as stale. With the one-day default of 86,400,000
               // ms and a file saved 90,000,000 ms ago, age exceeds the limit, so STALE is
               // recorded and null is returned.
               if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))
                    {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                    }
               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
               }
            catch (FileNotFoundException fnfe)
                {
                // FileNotFoundException is an IOException, so this handler must come before the
                // general one below for NOT_FOUND to be recorded instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException ioe)
                {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return playlist;
        }

    /**
     * Reads the persisted status, so it reflects the last setStatus call from any instance, or
     * UNKNOWN when nothing was stored. The stored text must be a PlaylistStatus constant name,
     * which is how setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
        {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            {
            if (prefs.contains(PREF_STATUS))
                {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
            }
        return status;
        }

    public static String getActionPrefix()
        {
        return ACTION_PREFIX;
        }

    /**
     * Replaces the playlist that EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
        {
        currentPlaylist = playlist;
        }

    /**
     * Saves by wrapping the playlist in a fresh loader, which also makes that loader the target of
     * a CANCEL. Success records SAVED and broadcasts the filename. A null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
        {
        if (playlist != null && filename != null && !"".equals(filename))
            {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                {
                try
                    {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps the error reporting below for the failure paths only.
                    return;
                    }
                catch (IOException ioe)
                    {
                    ioe.printStackTrace();
                    }
                }
            }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }

    /**
     * Updates the field and writes the name synchronously with commit, so a static status query
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
        {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
                }
            }
        }

    /**
     * Receivers tell failures apart by the EXTRA_STATUS value, so callers set the status first;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
        {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            {
            intent.putExtra(EXTRA_FILENAME, filename);
            }
        if (playlistId != null)
            {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * These static checks read shared preferences rather than the status field, so they work from
     * any context without a running service.
     */
    static boolean isExpanding(ContextWrapper context)
        {
        return getStatus(context) == PlaylistStatus.EXPANDING;
        }

    static Playlist getCurrentPlaylist()
        {
        return currentPlaylist;
        }

    static boolean isLoadingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

    static boolean isSavingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        // Must be ready before onHandleIntent can broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }
        
    @Override
    public void onDestroy()
        {
        // While a save is in progress the loader is left running; any other running or pending
        // loader, and any active expander, is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING)
            {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            {
            expander.cancel();
            }
        super.onDestroy();
        }

    /**
     * Runs on the worker thread, one queued intent at a time, and picks the branch by action.
     */
    @Override
    protected void onHandleIntent(Intent intent)
        {
        if (intent != null)
            {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
                {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));  // default one day
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                    {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during the load, through the flag or the loader, or a
                    // cancelled expander from an earlier request, is reported as CANCELLED_LOADING
                    // instead of a result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                        {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                        }
                    if (playlist != null)
                        {
                        if (playlist != null)
                            {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one that later EXPAND and SAVE
                            // requests use.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    else
                        {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// still in place after a silent loader failure.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                else
                    {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                }
            else if (ACTION_EXPAND.equals(action))
                {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist newPlaylist = null;
                String filename = null;
                boolean savePlaylist = false;
                String newPlaylistId;
                Resources res = this.getResources();
                // Each ID must name a string-array resource; a missing extra gives 0.
                int files_resId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titles_resId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int track_types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                // Expansion starts from the current playlist; if there is none, the request fails
                // with ERROR_EXPANDING.
                playlist = currentPlaylist;	
                if (playlist != null)
                    {
                    // Assigned only on this branch; the other branch returns, so the later uses
                    // compile.
                    newPlaylistId = playlist.id;

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                        {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                        }
                    if (cancelled)
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        }
                    else if (playlist != null && res != null)
                        {
                        // The new expander keeps the current playlist's ID and name and copies its
                        // description, folder, author and image URL.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                            {
                            String[] files = res.getStringArray(files_resId);
                            String[] titles = res.getStringArray(titles_resId);
                            String[] descriptions = res.getStringArray(descriptions_resId);
                            String[] track_types = res.getStringArray(track_types_resId);
                            expander.description = playlist.description;
                            expander.path = playlist.folder;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            newPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    else
                        {
                        newPlaylist = null;
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                    }

                // Checked after building, since a cancel from onStartCommand can land while
                // expand runs.
                if (expander != null && expander.isCancelled())
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    return;
                    }

                if (newPlaylist != null)
                    {
                    // EXPANDED is set and AudioService is notified before the broadcast, and the
                    // expanded playlist replaces the current one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null)
                        {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        }
                    // Saving afterwards moves the status on to SAVED or ERROR_SAVING.
                    if (savePlaylist)
                        {
                        savePlaylist(newPlaylist, filename);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    }
                }
            else if (ACTION_SAVE.equals(action))
                {
                // savePlaylist sets SAVING again once its arguments pass the check; with no
                // current playlist it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                }
            else if (ACTION_CANCEL.equals(action))
                {
                // cancellation is handled in onStartCommand
                }
            }
        }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * loader or expander the worker is busy with. The CANCEL intent is still passed to super and
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        if (intent != null)
            {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
                {
                cancelled = true;
                if (loader != null)
                    {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                if (expander != null)
                    {
                    expander.cancel();
                    }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
                }
            }
        return super.onStartCommand(intent, flags, startId);
        }

    /**
     * Static, so it is shared by all instances and outlives a destroyed service within the
     * process.
     */
    private static Playlist currentPlaylist = null;
    }
