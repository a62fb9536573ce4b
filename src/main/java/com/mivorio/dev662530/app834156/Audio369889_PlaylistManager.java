/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread in answer
 * to LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every step of
 * progress goes both to the volatile status field and to a shared-preferences entry, so the static
 * helpers such as getStatus and isLoadingOrExpanding can read it from any component holding a
 * context. The loaded or expanded playlist lives in the static currentPlaylist, which EXPAND and
 * SAVE read, so one of them only has something to work on after a successful LOAD or a
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, so it can flag
 * and stop the running loader or expander while onHandleIntent is still busy.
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

public class Audio369889_PlaylistManager extends IntentService
{
//--------------------------------
// Constants
//--------------------------------
  private static final String STATUS_KEY = "STATUS";
  /**
   * Name of the preferences file that holds the persisted status; setStatus writes it and
   * getStatus reads it, so the two must keep using the same name.
   */
  private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app834156.Audio369889.PlaylistManager";
  /**
   * Prefix for every extra key. It differs from getActionPrefix(), so senders must use this one
   * for extras and the action prefix only for actions.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager.";

//--------------------------------
// Fields
//--------------------------------
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by CANCEL and read on the worker thread, hence volatile. It is
   * never reset, so once set it makes every later LOAD or EXPAND handled by this service instance
   * end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * The last value passed to setStatus; the STATUS extra of NOT_LOADED and ERROR broadcasts is
   * taken from it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field so CANCEL and onDestroy can reach a running load; savePlaylist also puts its
   * loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Survives after an EXPAND finishes, so the cancellation checks in later LOAD and EXPAND intents
   * still see its state.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcastManager;

//--------------------------------
// Class methods
//--------------------------------
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent result;

    // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; the 24-hour
    // default in onHandleIntent applies only when the extra is absent.
    result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio369889_PlaylistManager.class);
    result.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    result.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

    return(result);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. setStatus always stores the enum name, so
   * valueOf maps it back to the same constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result;
    SharedPreferences settings;

    result = PlaylistStatus.UNKNOWN;
    settings = context.getSharedPreferences(PREFERENCES_NAME, 0);

    if ((settings != null) && (settings.contains(STATUS_KEY)))
    {
      result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return(result);
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio369889_PlaylistManager.currentPlaylist = currentPlaylist;
  }

//--------------------------------
// Class non-public methods
//--------------------------------
  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }

  /**
   * These checks read the persisted status, so they report the last value setStatus committed, not
   * whether the worker is running right now.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return(getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    boolean result;
    PlaylistStatus status;

    status = getStatus(context);
    result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );

    return(result);
  }

  /**
   * EXPANDING counts here because an EXPAND with SAVE_AFTER_EXPANDING set goes on to call
   * savePlaylist.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    boolean result;
    PlaylistStatus status;

    status = getStatus(context);
    result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );

    return(result);
  }

//--------------------------------
// Constructor and Service overrides
//--------------------------------
  public Audio369889_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio369889_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Obtained before any intent is handled; every broadcast in this class is sent through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action;

    if (intent != null)
    {
      action = intent.getAction();

      // CANCEL is handled here because onHandleIntent takes intents one at a time and would only
      // reach this one after the current job ends. Setting cancelled makes any code still running
      // in onHandleIntent report a cancelled result.
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        cancelled = true;

        if (loader != null)
        {
          // The loader is cancelled by setting its state directly, the expander through its
          // cancel() method.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // Stopping the service leads to onDestroy, which cancels the loader and expander again if
        // they are still running or pending.
        stopSelf();
      }
    }

    // Every intent, CANCEL included, is still handed to IntentService, which queues it for
    // onHandleIntent; the CANCEL branch there does nothing.
    return(super.onStartCommand(intent, flags, startId));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String action, filename, playlistId;
    long maxAgeMilliSecs;
    Playlist oldPlaylist, newPlaylist;
    Intent broadcastIntent;
    Resources resources;
    String[] files, titles, descriptions, trackTypes;
    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    boolean doSave;

    if (intent != null)
    {
      action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
        // If the extra is missing, the max age is 86400000 ms, which is 24 hours.
        maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000);

        // A null or empty filename ends the load at once with ERROR_LOADING. A null filename is
        // left out of the error broadcast.
        if ( (filename == null) || ("".equals(filename)) )
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
          // playlist only when it is fresh.
          newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

          // Any cancel signal wins over the load result, even when a fresh playlist came back, and
          // currentPlaylist then keeps its previous value. An expander still flagged cancelled
          // from an earlier EXPAND also triggers this branch.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist != null)
          {
            if (newPlaylist != null)
            {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is only replaced after a fresh, uncancelled load.
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
              broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);

              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The status extra gives the reason. For example, a 25-hour-old file with the default
            // max age reports STALE, and a missing file reports NOT_FOUND.
            broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on the shared playlist; with none loaded it ends at once with
        // ERROR_EXPANDING and only the status extra.
        oldPlaylist = currentPlaylist;

        if (oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          playlistId = oldPlaylist.id;
          // All four string-array resource ids must be supplied; the default of 0 names no
          // resource, and getStringArray would throw for it.
          filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

          filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
          // An empty filename turns saving off. A null filename still lets doSave be true;
          // savePlaylist then rejects it and broadcasts ERROR_SAVING.
          doSave = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

          newPlaylist = null;

          // A CANCEL that arrived earlier skips the expansion and leaves newPlaylist null.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          }
          else
          {
            if (oldPlaylist != null)
            {
              resources = getResources();

              if (resources != null)
              {
                // Stored in the field before expand() runs, so CANCEL and onDestroy can stop it
                // midway. The new playlist takes its id, name, folder and metadata from the old
                // one, and its tracks from the four arrays.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                if (expander != null)
                {
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  trackTypes = resources.getStringArray(trackTypesResId);

                  expander.path = oldPlaylist.folder;
                  expander.author = oldPlaylist.author;
                  expander.description = oldPlaylist.description;
                  expander.imageUrl = oldPlaylist.imageUrl;

                  newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // A cancel during expand() overrides its result, so currentPlaylist keeps the old
          // playlist.
          if ( (expander != null) && (expander.isCancelled()) )
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (newPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is handed the expanded playlist before currentPlaylist is replaced below.
              AudioService.onPlaylistExpanded(newPlaylist);

              if (newPlaylist != null)
              {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);

                localBroadcastManager.sendBroadcast(broadcastIntent);
              }

              // The save runs after the EXPANDED broadcast. savePlaylist then moves the persisted
              // status on to SAVING and finally SAVED or ERROR_SAVING.
              if (doSave)
              {
                savePlaylist(newPlaylist, filename);
              }
            }
            else
            {
              // Reached when getResources() returned null or when expand().build() produced no
              // playlist.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        // Saves the shared playlist. A null playlist or a missing filename makes savePlaylist
        // broadcast ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while a save is in progress, so a running save is not cut off by the
    // service stopping.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning() || loader.isPending())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

//--------------------------------
// Instance non-public methods
//--------------------------------
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    // Returns the playlist only when it is fresh. Otherwise it returns null and leaves the reason
    // in status. Example: with a max age of 86400000 and a file loaded 25 h ago, age is 90000000,
    // so the status is STALE. A negative age (timestamp in the future) also counts as stale unless
    // the max age is 0 or less.
    Playlist result;
    long now, age;
    // This local only holds the value for setStatus, which also updates the field of the same
    // name.
    PlaylistStatus status;

    result = null;

    // Kept in the field so CANCEL can set its state while load() runs.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from the start of the load.
        now = System.currentTimeMillis();

        loader.load(this, filename);

        // A cancelled or failed load returns null without changing the status, which stays
        // LOADING.
        if ( (!loader.isCancelled()) && (!loader.hasFailed()) )
        {
          age = now - loader.timestamp;

          if ( (maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)) )
          {
            status = PlaylistStatus.FRESH;
            result = loader.getPlaylist(this);
            setStatus(status);
            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            status = PlaylistStatus.STALE;
            setStatus(status);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }

    return(result);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    Intent broadcastIntent;
    boolean failed;

    // Starts as true, so rejected input and a failing save both end in the ERROR_SAVING broadcast
    // below.
    failed = true;

    if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
    {
      setStatus(PlaylistStatus.SAVING);

      // This replaces any loader left from a LOAD; onDestroy does not cancel it while the status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null)
      {
        try
        {
          loader.save(this, filename);

          // Cleared only once save() has returned without throwing.
          failed = false;
          setStatus(PlaylistStatus.SAVED);

          broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          failed = true;
        }
      }
    }

    if (failed)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The filename may be null or empty here; broadcastError leaves out only a null one.
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    // The field is updated first so that broadcasts sent right after this call carry the new
    // value.
    this.status = status;

    settings = getSharedPreferences(PREFERENCES_NAME, 0);

    if (settings != null)
    {
      editor = settings.edit();

      if (editor != null)
      {
        editor.putString(STATUS_KEY, status.name());
        // commit() writes synchronously, so getStatus in another component sees the new status as
        // soon as this returns. Mode 0 is Context.MODE_PRIVATE.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent;

    broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status extra is always present and carries the reason; filename and playlist id are
    // added only when known.
    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    }

    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
    }

    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
}
