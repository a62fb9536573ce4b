/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress through setStatus, which
 * keeps the value in a field and also persists it to shared preferences, so the static helpers
 * such as getStatus and isLoading can read it from any Context. Results and failures go out as
 * local broadcasts carrying filename, playlist id or status extras. A successful load or expand
 * replaces the static loadedPlaylist, which EXPAND and SAVE then work on. A CANCEL intent is acted
 * on in onStartCommand, before it is queued, by flagging the running loader or expander.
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

public class Audio369888_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance; written by a successful LOAD or EXPAND and by
   * setLoadedPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy write these from the main thread while
   * onHandleIntent reads them on the worker thread; once cancelled is set it stays true for this
   * service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader fileTask;
  /**
   * Mirror of the status last written by setStatus; broadcastError and the not-loaded broadcast
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio369888_PlaylistManager()
  {
    super("Audio369888_PlaylistManager");
  }
  
  /**
   * Returns the playlist only when the loader succeeds and the file is fresh enough, otherwise
   * null with status NOT_FOUND, STALE or ERROR_LOADING, or with status unchanged when the loader
   * reports failure or cancellation. A maxAgeMillis of zero or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load is
    // running.
    fileTask = new Playlist.PlaylistLoader();
    if (fileTask != null)
    {
      try
      {
        // Captured before load, so the age is measured from the moment this request started.
        long tNow = System.currentTimeMillis();
        fileTask.load(this, filename);
        if ((fileTask.hasFailed()) || (fileTask.isCancelled())) {
          return result;
        }
        long age = tNow - fileTask.timestamp;
        // A negative age means the file's timestamp is later than tNow and also counts as stale.
        // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before tNow give age
        // 90000000, above the limit, so STALE and null.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        result = fileTask.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(result);
        return result;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  /**
   * Reads the persisted status, so callers outside the running request see the latest value;
   * UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if the
   * stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * Max age 0 turns off the age check in loadPlaylist, so a playlist loaded through this intent is
   * never reported STALE.
   */
  static Intent getLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.LOAD", null, context, Audio369888_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING
   * and an error broadcast with the filename; only a completed save sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing fileTask here matters for onDestroy, which leaves the task alone while status is
      // SAVING.
      this.fileTask = new Playlist.PlaylistLoader(playlist);
      if (this.fileTask == null) {
        return;
      }
      try
      {
        this.fileTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Field first, then preferences; commit writes synchronously, so a getStatus call right after
   * sees the new value. Mode 0 is Context.MODE_PRIVATE.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", this.status.name());
        editor.commit();
      }
    }
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast path uses it; IntentService
    // calls onCreate first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A running or pending load is marked cancelled, but not while status is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null) && ((this.fileTask.isRunning()) || (this.fileTask.isPending()))) {
      fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      String filename;
      Playlist playlist;
      if ("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, 24 hours; getLoadIntent sends 0 instead.
        long maxAge = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAge);
        // Checked after the load because onStartCommand may have flagged the loader or expander
        // from the main thread meanwhile; this outcome wins even over a playlist that did load.
        if ((this.cancelled) || ((this.fileTask != null) && (this.fileTask.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            intent = new Intent();
            intent.setAction("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
          }
          return;
        }
        // Reached when loadPlaylist returned null; the STATUS extra carries what it left, for
        // example STALE or NOT_FOUND, or LOADING when the loader failed without an exception.
        intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      if ("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the playlist left by an earlier LOAD or EXPAND, or set through
        // setLoadedPlaylist.
        playlist = loadedPlaylist;
        boolean saveIt = false;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each resource id is 0 when its extra is missing.
          int filesId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
          Playlist expanded = null;
          // A null filename passes this test, so saveIt can be true and savePlaylist then reports
          // ERROR_SAVING.
          if (!"".equals(filename)) {
            saveIt = intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // On cancellation expanded stays null, so the checks below also send CANCELLED_EXPANDING
          // for a cancelled expander, or else ERROR_EXPANDING.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else if (playlist != null)
          {
            Resources r = getResources();
            if (r != null)
            {
              // Stored in the field so a CANCEL arriving during expand reaches it through
              // onStartCommand.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = r.getStringArray(filesId);
                String[] titles = r.getStringArray(titlesId);
                String[] descriptions = r.getStringArray(descriptionsId);
                String[] trackTypes = r.getStringArray(trackTypesId);
                Playlist.PlaylistExpander target = this.expander;
                // Playlist metadata is copied onto the expander before expand and build run.
                target.path = playlist.folder;
                target.description = playlist.description;
                target.author = playlist.author;
                target.imageUrl = playlist.imageUrl;
                expanded = target.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService hears of the expanded playlist before loadedPlaylist is replaced and
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              intent = new Intent();
              intent.setAction("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expanded;
              intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(intent);
            }
            // The save runs in this same call on the worker thread, after PLAYLIST_EXPANDED has
            // been sent.
            if (saveIt) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No loaded playlist, so the error broadcast has neither filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
        // Saves whatever loadedPlaylist holds now; savePlaylist treats null by reporting
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
        return;
      }
      // Cancellation is handled in onStartCommand.
      "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * while another intent is still being handled.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileTask != null) {
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // super.onStartCommand still queues the CANCEL intent, and onHandleIntent matches it without
      // doing anything.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
