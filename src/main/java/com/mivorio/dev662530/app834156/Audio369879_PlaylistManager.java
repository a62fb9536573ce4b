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

/**
 * Background service that loads, expands and saves playlists one intent at a time on its worker
 * thread; CANCEL is acted on in onStartCommand instead. Each step's status is persisted so other
 * components can read it through getStatus.
 */
public class Audio369879_PlaylistManager extends IntentService {

   /**
    * The current status of the playlist manager.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Flag used to signal that we should cancel any current activity.
    */
   private volatile boolean cancelled;

   /**
    * The current playlist.
    */
   private static Playlist currentPlaylist;

   /**
    * Used to load and save playlists.
    */
   private volatile Playlist.PlaylistLoader store;

   /**
    * Used to expand playlists if required.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * The local broadcast manager used for sending broadcasts within the application.
    */
   private LocalBroadcastManager broadcastManager;





   /**
    * Helper method to create an intent to trigger the loading of a playlist.
    * The extras associated with the intents created by this are used
    * to determine the filename to load.
    *
    * @param context the context creating the intent.
    * @param fileName The filename to load.
    * @return an intent which can be passed as an argument to Context.startService()
    */
   static Intent createLoadIntent(final Context context, final String fileName) {
      final Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.LOAD", null, context, Audio369879_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the staleness check in loadPlaylist, so a loaded file is always
      // used however old it is.
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
      return intent;
   }





   /**
    * This method either returns the fresh playlist which is loaded from
    * the specified file or null. It can return null if it is not able
    * to create a playlist from the supplied filename, or if an error
    * occurs.
    *
    * @param fileName The name of the audio playlist file to load.
    * @param maxAgeMilliseconds The length of time the playlist is to
    *    be considered valid. At the end of this period the playlist will
    *    be considered 'stale' and will not be used even if it could be
    *    loaded.
    * @return A fresh playlist or null.
    */
   private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
      Playlist freshPlaylist = null;
      try {
         final Playlist.PlaylistLoader store = new Playlist.PlaylistLoader();
         this.store = store;
         if (store != null) {
            final long timeStart = System.currentTimeMillis();
            store.load(this, fileName);
            // A cancelled or failed load sets no status here and returns null, so the status stays
            // LOADING.
            if ((!store.isCancelled()) && (!store.hasFailed())) {
               // The load succeeded.
               boolean stale = false;
               // Age is measured from the start of this load. For example, a playlist stored
               // 90,000,000 ms before timeStart is stale against the one-day default of 86,400,000
               // ms. A negative age means its timestamp is in the future.
               final long ageMilliseconds = timeStart - store.timestamp;
               // A max age of zero or less disables the check.
               if (maxAgeMilliseconds > 0) {
                  // If the age of the playlist is unknown or outside the range
                  // of allowable ages then it is considered stale.
                  stale = (ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds);
               }
               if (!stale) {
                  freshPlaylist = store.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // Tell the audio service about the loaded playlist.
                  AudioService.onPlaylistLoaded(freshPlaylist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
         }
      } catch(FileNotFoundException e) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return freshPlaylist;
   }




   /**
    * Reads the stored status of the playlist manager.
    *
    * @param context The context asking for the status of the playlist manager.
    * @return The stored status, or UNKNOWN if none is stored.
    */
   static PlaylistStatus getStatus(final ContextWrapper context) {
      PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
      final SharedPreferences instanceState = context.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager", Context.MODE_PRIVATE);
      if ((instanceState != null) && (instanceState.contains("STATUS"))) {
         // Reads the file and key that setStatus writes. valueOf throws IllegalArgumentException
         // if the stored name no longer matches a PlaylistStatus constant.
         playlistManagerStatus = PlaylistStatus.valueOf(instanceState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return playlistManagerStatus;
   }


   /**
    * @return The prefix of all playlist manager service actions.
    */
   public static String getActionPrefix() {
      // Must match the start of every action string in this class.
      return "com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.";
   }







   /**
    * Sets the current loaded playlist.
    * @param currentPlaylist The playlist which is current and loaded.
    */
   static void setCurrentPlaylist(final Playlist currentPlaylist) {
      // Static, so it survives between intents and service instances. EXPAND and SAVE act on
      // whatever is stored here.
      Audio369879_PlaylistManager.currentPlaylist = currentPlaylist;
   }


   /**
    * Internal implementation of save playlist. This saves the playlist to the
    * specified filename and posts local broadcast to notify the app.
    *
    * @param playlist The playlist to save.
    * @param playlistFilename The name of the file to save the playlist to.
    */
   private void savePlaylist(final Playlist playlist, final String playlistFilename) {
      // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
      // broadcast without touching any file.
      if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
         setStatus(PlaylistStatus.SAVING);
         // onDestroy can see this store, but it leaves the store alone while the status is SAVING.
         this.store = new Playlist.PlaylistLoader(playlist);
         if (store == null) {
            return;
         }
         try {
            store.save(this, playlistFilename);
            // Status is committed before the broadcast so receivers calling getStatus already see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", playlistFilename);
            broadcastManager.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // The return above skips this, so only invalid arguments or an IOException reach here.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
   }










   /**
    * Sets the status of the manager and stores it in the shared preferences.
    * @param newStatus The new status of the manager.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      // Same preferences file and key that getStatus reads.
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit() writes synchronously, so other components see the new status as soon as
            // this returns.
            editor.commit();
         }
      }
   }



   /**
    * Helper method used to broadcast an error message.
    * This is called when any error occurs so that no code is duplicated.
    *
    * @param playlistFilename The filename of the playlist.
    * @param playlistId The id of the playlist.
    */
   private void broadcastError(final String playlistFilename, final String playlistId) {
      final Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries whatever status the caller set just before, e.g. CANCELLED_LOADING or
      // ERROR_SAVING.
      broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
      if (playlistFilename != null) {
         broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", playlistFilename);
      }
      if (playlistId != null) {
         broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }


   /**
    * @return The current playlist.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }


   /**
    * This is used to tell whether the playlist manager is expanding a playlist.
    * It is used to synchronise requests to expand and broadcasts that a playlist
    * is expanded.
    *
    * @param context The context worrying about whether the playlist manager
    *    service is expanding or not.
    * @return True if the manager is currently expanding a playlist.
    */
   static boolean isExpanding(ContextWrapper context) {
      // The status is persisted, so these checks also return a value left by an earlier run that
      // never reached a final status.
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }





   /**
    * This is used to tell whether the playlist manager is either loading or
    * expanding a playlist. It is used to synchronise requests to load or
    * expand and broadcasts that a playlist is loaded or expanded.
    *
    * @param context The context worrying about whether the playlist manager
    *    service is loading or expanding or not.
    * @return True if the manager is currently loading or expanding a playlist.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus playlistManagerStatus = getStatus(context);
      return (playlistManagerStatus == PlaylistStatus.LOADING)
             || (playlistManagerStatus == PlaylistStatus.EXPANDING);
   }




   /**
    * This is used to tell whether the playlist manager is either saving or
    * expanding a playlist. It is used to synchronise requests to save or
    * expand and broadcasts that a playlist is saved or expanded.
    *
    * @param context The context worrying about whether the playlist manager
    *    service is saving or expanding or not.
    * @return True if the manager is currently saving or expanding a playlist.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus playlistManagerStatus = getStatus(context);
      return (playlistManagerStatus == PlaylistStatus.SAVING)
             || (playlistManagerStatus == PlaylistStatus.EXPANDING);
   }



   public Audio369879_PlaylistManager() {
      super("Audio369879_PlaylistManager");
   }


   @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every result is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels any loading or expanding which is still in progress.
     */
    @Override
    public void onDestroy() {
      // The store is not cancelled while a playlist is being saved.
      if ((this.status != PlaylistStatus.SAVING) && (store != null)
           && (store.isPending() || store.isRunning())) {
         // Cancellation is signalled by setting the loader's state field, as onStartCommand does.
         store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((expander != null)
           && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
        super.onDestroy();
    }


   /**
    * This is invoked on the worker thread to handle the scheduled task.
    */
    @Override
    protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
            // Without the extra, a playlist older than one day is stale. createLoadIntent always
            // sends 0, which disables the check.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);     // 1 day
            if ((fileName != null) && (!"".equals(fileName))) {
               final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
               // Cancellation wins over a successful load. The result is reported as
               // CANCELLED_LOADING even though loadPlaylist may already have passed the playlist
               // to AudioService.
               if ((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else if (loadedPlaylist != null) {
                  if (loadedPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before the broadcast so receivers calling getCurrentPlaylist get the
                     // new playlist.
                     currentPlaylist = loadedPlaylist;
                     broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
                     broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
                  // failed without an exception.
                  broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
                  broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
                  broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               // Reached for a missing or empty filename.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         } else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Read once, so a setCurrentPlaylist call during expansion does not change what this
            // run expands.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                  playlistId = playlist.id;
                  // A missing resource id extra stays 0, and getStringArray(0) throws
                  // Resources.NotFoundException.
                  final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
                  final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
                  final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  final int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  final String saveFilename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                  // A null filename passes this test; savePlaylist then rejects it with
                  // ERROR_SAVING.
                  final boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                  if (cancelled) {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlist.id);
                  } else if (playlist != null) {
                     final Resources resources = this.getResources();
                     if (resources != null) {
                        // Expand the playlist
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                           final String[] files = resources.getStringArray(filesResId);
                           final String[] titles = resources.getStringArray(titlesResId);
                           final String[] descriptions = resources.getStringArray(descriptionsResId);
                           final String[] trackTypes = resources.getStringArray(trackTypesResId);
                           // Carries the playback state over so the expanded playlist keeps the
                           // same track, position, shuffle and repeat settings.
                           expander.path = playlist.folder;
                           expander.author = playlist.author;
                           expander.description = playlist.description;
                           expander.imageUrl = playlist.imageUrl;
                           expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
                  if ((expander != null) && (expander.isCancelled())) {
                     // The expansion was cancelled.
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  } else if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // Tell the audio service about the playlist that was expanded.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }
                     // Runs after EXPANDED is broadcast. savePlaylist then moves the status on to
                     // SAVING, and then to SAVED or ERROR_SAVING.
                     if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
            } else {
               // There is no current playlist to expand, so no playlist id can be reported.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
            // Saves the static current playlist. When it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
         } else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand.
         }
      }
   }


   /**
    * Handles cancel requests as soon as they arrive, before the intent is
    * queued for the worker thread.
    *
    * @param intent    Intent object describing the requested action.
    * @param flags     Additional data about this start request.
    * @param startId   The unique start ID in the start sequence.
    * @return the result of the superclass implementation.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // This runs before the intent is queued, so it can reach a load or expansion already
         // running on the worker thread.
         if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (store != null) {
               store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // stopSelf() ends the service, and onDestroy cancels anything still pending or
            // running. The CANCEL intent is still passed to the superclass and does nothing in
            // onHandleIntent.
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
