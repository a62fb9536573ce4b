/*
 * Runs playlist load, expand, save and cancel requests, one intent at a time, on the IntentService
 * worker thread. Each step writes a PlaylistStatus to SharedPreferences through setStatus, so the
 * static getStatus and is… helpers can report progress from any component. Results go out as local
 * broadcasts through broadcastManager. The static currentPlaylist links the steps: a successful
 * load or expansion replaces it, and both EXPAND and SAVE read it, so a playlist must be loaded or
 * set with setCurrentPlaylist first. CANCEL is handled in onStartCommand on the main thread, and
 * it reaches the running work through the volatile fields.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev662530.app834156.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app834156.Playlist.PlaylistLoader;
import com.mivorio.dev662530.app834156.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio369882_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is visible to callers. It is replaced after
	 * a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast depends on the service having been created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, so volatile is needed for the write to be seen.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can mark a running
	 * load or save, or a running expansion, as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status that setStatus persisted; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio369882_PlaylistManager() {
        super("Audio369882_PlaylistManager");
    }

	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// The action text must match the comparison in onHandleIntent, or the intent is silently
		// ignored.
		String loadAction = getActionPrefix() + "action.LOAD";
		
		Intent playlistLoadIntent = new Intent(loadAction, null,
				context, Audio369882_PlaylistManager.class);
		
        playlistLoadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the
        // age is above 0. Without this extra, onHandleIntent would use its one-day default
        // instead.
        playlistLoadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return playlistLoadIntent;        
	}
	
	/**
	 * Loads the playlist from the given file. Returns null if it is stale or cannot be read.
	 * @param playlistFileName
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs) {
		// Stays null unless the load succeeds. If the loader reports cancelled or failed, no
		// status is set here, so the status remains LOADING.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		        
        try {
        	if (loader != null) {
	        	// The time is taken before load runs, so the age is measured from the start of the
	        	// load.
	        	long currentTimeMillis = System.currentTimeMillis();
	        	
	        	loader.load(this, playlistFileName);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			// Example: with timestamp = now − 90000 and a max of 60000, the age is 90000,
	    			// so the result is STALE and null. A timestamp in the future gives a negative
	    			// age and is also treated as STALE.
	    			long playlistAge = currentTimeMillis - loader.timestamp;
	    			if (maxPlaylistAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {
	    				PlaylistStatus status = PlaylistStatus.STALE;
	    				setStatus(status);
	    				return null;
	    			}
            		playlist = loader.getPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            		// AudioService is told about the playlist here, before onHandleIntent stores
            		// it in currentPlaylist and broadcasts PLAYLIST_LOADED.
            		AudioService.onPlaylistLoaded(playlist);
	    		} 
        	}
		} catch (FileNotFoundException e) {
			PlaylistStatus status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (IOException e) {
			e.printStackTrace();
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		} 
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from outside the service. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusStr = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr); 
			}
		}
		return status;
	}
	
	/**
	 * Shared prefix for every action and broadcast name, so senders and receivers must build names
	 * the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.";
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio369882_PlaylistManager.currentPlaylist = playlist;
	}	

	/**
	 * Every path except a successful save falls through to ERROR_SAVING and an error broadcast: a
	 * null playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
    		try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				
	            // Broadcast PlaylistSaved 
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", playlistFileName);
	            broadcastManager.sendBroadcast(broadcastIntent);
	            return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(playlistFileName, null);
    }
	
	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each call reads SharedPreferences again, so the result reflects the last committed status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is doing the save and is left to finish. A load in
		// progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) { // don't cancel if saving a playlist
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled one after another. A CANCEL arriving during LOAD or EXPAND only
            // takes effect through onStartCommand.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true from this point on.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms (24 hours) when the extra is absent. createLoadIntent
                // always sends 0, which turns the check off.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                	PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
                	setStatus(status);
                	broadcastError(playlistFileName, null);
                	return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillisecs);

                // Cancellation is checked after the load and takes priority: even a successfully
                // loaded playlist is discarded, with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
                	PlaylistStatus status = PlaylistStatus.CANCELLED_LOADING;
                	setStatus(status);
                	broadcastError(playlistFileName, null);
                	return;
                }

                if (playlist != null) { 
            		if (playlist != null) { 
            			// Broadcast PlaylistLoaded 
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// currentPlaylist is set before the broadcast, so receivers that call
            			// getCurrentPlaylist see the new playlist.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", playlistFileName);
            			broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Here status is the field. It holds STALE, NOT_FOUND or ERROR_LOADING, or
        			// LOADING if the loader failed without throwing.
        			broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
            		broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", playlistFileName);
        			broadcastManager.sendBroadcast(broadcastIntent);            		
            	} 
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist is current. With none, it ends in
				// ERROR_EXPANDING and no playlist id.
				Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// All four resource ids must be supplied, because getStringArray is called on
					// each one.
					final int playlistTrackFilesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTrackTitlesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistTrackDescriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTrackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedPlaylist = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
					// Saving is only considered for a non-empty name. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSavePlaylist = !"".equals(savedPlaylist) ? 
							intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
                    if (cancelled) {
                    	PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
                    	setStatus(status);
                    	broadcastError(null, playlist.id);
                    } else {
						if (playlist != null) {
						    Resources resources = getResources();
						    if (resources != null) {
							    // The expander is stored in the field before expand runs, so a
							    // CANCEL can reach it while it works.
							    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							    if (expander != null) {
                                    final String[] trackFiles = resources.getStringArray(playlistTrackFilesResId);
                                    final String[] trackTitles = resources.getStringArray(playlistTrackTitlesResId);
                                    final String[] trackDescriptions = resources.getStringArray(playlistTrackDescriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(playlistTrackTrackTypesResId);

                                    // Metadata is copied from the current playlist onto the
                                    // expanded one, while the tracks come from the resource
                                    // arrays.
                                    expander.path = playlist.folder;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;

                                    expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                            .build();
                                    
                                }
						    }
						} 
                	}
                	
            		// Cancellation takes priority over any result the expander produced.
            		if (expander != null && expander.isCancelled()) { 
            			PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
            			setStatus(status);
            			broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
        				PlaylistStatus status = PlaylistStatus.EXPANDED;
                		setStatus(status);
        				// AudioService receives the expanded playlist.
        				// currentPlaylist switches to the expanded one only after this call.
        				AudioService.onPlaylistExpanded(expandedPlaylist);
                		if (expandedPlaylist != null) {
		                    // Broadcast Playlist Expanded 
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is replaced before the broadcast, so receivers read
	                        // the expanded playlist.
	                        currentPlaylist = expandedPlaylist;
	                        broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
                		}
						
						// The save runs after EXPANDED is broadcast. If it fails, the persisted
						// status becomes ERROR_SAVING.
						if (shouldSavePlaylist) {
							savePlaylist(expandedPlaylist, savedPlaylist);
						}
            		} else {
    					PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
    					broadcastError(null, playlistId);
            		}
				} else {
					PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
    				broadcastError(null, null);
				}	            	
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// onHandleIntent queues intents and would only see CANCEL after the current one
			// finishes, so cancelling happens here on the main thread. super.onStartCommand still
			// queues the intent, and onHandleIntent ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	        }
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
