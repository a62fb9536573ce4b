/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with BASE_ACTION. Each step
 * stores a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * status queries can read progress from any component without binding. A successful load or expand
 * replaces the static currentPlaylist, and later expand and save requests work on it, so they fail
 * with an error status while it is still null. Cancel requests skip the queue: onStartCommand
 * flags the running loader or expander on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio369867_PlaylistManager extends IntentService {

    /**
     * Prefix of every action this service accepts or broadcasts; without its trailing dot it also
     * names the SharedPreferences file that holds the status.
     */
    private final static String BASE_ACTION = "com.mivorio.dev662530.app834156.Audio369867.PlaylistManager."; 
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public final static String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra; a value of 0 or less accepts a saved file of any age, and when the extra is
     * absent the load uses DEFAULT_MAX_AGE_MILLISECS.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private final static String PREF_STATUS = "STATUS";
    
    private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
    private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
    private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
    
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; the product fits in an int before it widens to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

    /**
     * Kept in fields so a cancel arriving on the main thread can reach the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; load checks it after its work and expand checks it before.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by all service instances and static callers; replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Receivers can build filter actions by appending a suffix such as broadcast.PLAYLIST_LOADED
     * to this prefix.
     */
    public static String getActionPrefix() {
		return BASE_ACTION;
	}

	public Audio369867_PlaylistManager() {
        super("Audio369867_PlaylistManager");
    }

    /**
     * Creates an intent for this service to load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio369867_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so an old file still loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, cancelled or failed; in the
     * cancelled or failed case the status stays LOADING and onHandleIntent decides the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if(loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the request, not
				// from when reading ends.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(! (loader.isCancelled() || loader.hasFailed())) {
					// With a max age of 86,400,000 and a file saved two days ago, millisSinceSave
					// is 172,800,000, so the file is rejected as STALE; a negative age, from a
					// timestamp later than now, is rejected too.
					long millisSinceSave = currentTimeMillis - loader.timestamp;
					// a max age of 0 or less accepts a file of any age
					if(maxAgeMillis > 0 && (millisSinceSave < 0 || millisSinceSave > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist and
						// sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that setStatus writes and returns UNKNOWN when no status
		// is stored; Enum.valueOf throws IllegalArgumentException for a stored name that matches
		// no constant.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(BASE_ACTION.substring(0, BASE_ACTION.length()-1)/*remove trailing '.'*/, MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio369867_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast that carries no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, where onDestroy sees it but leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set before the broadcast, so a receiver that calls getStatus sees
					// the final state.
					setStatus(PlaylistStatus.SAVED);

	            	final Intent intent = new Intent();
                	// Sets the action of the intent
                	intent.setAction(BASE_ACTION + "broadcast.PLAYLIST_SAVED");
    				// Include the default category
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra(EXTRA_FILENAME, filename);
    				// Broadcasts the Intent to receivers in this app.
    				broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

    /**
     * commit() writes synchronously on the calling thread, so the stored status is updated before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = 
				getSharedPreferences(BASE_ACTION.substring(0, BASE_ACTION.length()-1)/*remove trailing '.'*/, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Each error broadcast carries the current status name in EXTRA_STATUS to give the kind of
     * failure; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
    	// Sets the action of the intent
    	intent.setAction(BASE_ACTION + "broadcast.ERROR");
		// Include the default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must exist before any intent is handled, because every outcome goes out through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader keeps running; otherwise a pending or running load
		// is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
	        if(loader != null) {
	        	if(loader.isRunning() || loader.isPending()) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
		}
	        
        if(expander != null) {
        	if(expander.isPending() || expander.isRunning()) {
            	expander.cancel();
        	}
        }
        super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale; createLoadIntent
                // passes 0 to skip the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // LOADING is stored before the check, so an empty filename takes the status from
                // LOADING to ERROR_LOADING.
                if(filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation takes priority over any result: a loaded playlist is dropped
                	// and currentPlaylist keeps its old value.
                	if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	}
                	else if(playlist != null) {
    					if(playlist != null) {
    		            	final Intent localIntent = new Intent();
		                	// Sets the action of the intent
    		                localIntent.setAction(BASE_ACTION + "broadcast.PLAYLIST_LOADED");
    		                // Include the default category
    		                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		                currentPlaylist = playlist;
    		                localIntent.putExtra(EXTRA_FILENAME, filename);
    		                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                // Broadcasts the Intent to receivers in this app.
    		                broadcastManager.sendBroadcast(localIntent);
    					}
                	}
                	else {
		            	// Covers missing, stale and unreadable files and a failed loader, whose
		            	// status is still LOADING; EXTRA_STATUS carries whichever status was set.
		            	final Intent localIntent = new Intent();
                		// Sets the action of the intent
                		localIntent.setAction(BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED");
		                // Include the default category
		                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                localIntent.putExtra(EXTRA_STATUS, status.name());
    	                localIntent.putExtra(EXTRA_FILENAME, filename);
		                // Broadcasts the Intent to receivers in this app.
		                broadcastManager.sendBroadcast(localIntent);
		            }
                	
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
        		// Read once, so the whole expansion works on one reference even if
        		// setCurrentPlaylist replaces the static field meanwhile.
        		final Playlist playlist2 = currentPlaylist;
        		if(playlist2 == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
        		}
        		else {
	            	String playlistId = playlist2.id;
	            	// Each resource id defaults to 0 when its extra is missing; the four arrays go
	            	// to expand in the order files, titles, descriptions, track types.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypeIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saves only when asked and the filename is not empty; a null filename still
	            	// passes this check and then ends in ERROR_SAVING inside savePlaylist.
	            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	if(cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist2.id);
	            	}
	            	else {
	            		final Resources res = getResources();
	            		if((res != null)) {
	                		// Stored in the field before expanding, so onStartCommand or onDestroy
	                		// can cancel it while it runs.
	                		expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
	                		if((expander != null)) {
	                    		final String[] files = res.getStringArray(filesResId);
	                    		final String[] titles = res.getStringArray(titlesResId);
	                    		final String[] descriptions = res.getStringArray(descriptionsResId);
	                    		final String[] trackTypeIds = res.getStringArray(trackTypeIdsResId);
	                    		// Carries the description, folder, author and image URL of the
	                    		// loaded playlist over to the expanded one.
	                    		expander.description = playlist2.description;
	                    		expander.path = playlist2.folder;
	                    		expander.author = playlist2.author;
	                    		expander.imageUrl = playlist2.imageUrl;
	                    		playlist = expander.expand(files, titles, descriptions, trackTypeIds).build();
	                		}
	            		}
	            	}
	            	
	            	// Checked after expand returns: a cancel during expansion drops the built
	            	// playlist and leaves currentPlaylist unchanged.
	            	if(expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	            		playlist = null;
	            	}
	            	else if(playlist == null) {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	            	}
	            	else {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService gets the new playlist before currentPlaylist is replaced
	        			// and receivers are told.
	        			AudioService.onPlaylistExpanded(playlist);
		            	if(playlist != null) {
		            		
			            	final Intent localIntent = new Intent();
		                	// Sets the action of the intent
		                	localIntent.setAction(BASE_ACTION + "broadcast.PLAYLIST_EXPANDED");
			                // Include the default category
			                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                	// Broadcasts the Intent to receivers in this app.
		                	broadcastManager.sendBroadcast(localIntent);
		            	}
	                	
	                	// The save runs on the same worker thread after the EXPANDED broadcast, so
	                	// the status moves on to SAVING and then to SAVED or ERROR_SAVING.
	                	if(saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                	}
	            	}
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds at this moment; a null value ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation received via onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if(loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if(expander != null) {
	        		expander.cancel();
	        	}
	        	// stopSelf ends the service, and onDestroy then cancels any expander that is still
	        	// pending or running.
	        	stopSelf();
	        }
		}
		// Every intent is passed on and queued for onHandleIntent, including a cancel, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
