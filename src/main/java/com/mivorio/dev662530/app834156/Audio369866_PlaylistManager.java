/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, one queued intent at a time on its worker thread. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * readers below can check progress from any ContextWrapper. Results go out as local broadcasts. A
 * static current playlist links the steps: a successful load or expand replaces it, and expand and
 * save act on it. A cancel is handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker checks after loading or expanding.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369866_PlaylistManager extends IntentService
{
	public Audio369866_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio369866_PlaylistManager");
	}

	/**
	 * Every ACTION_ and broadcast constant below starts with this string, but the EXTRA_ keys do
	 * not.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.";
	}
	
	/**
	 * Static, so one value is shared by every instance of the service and outlives a destroyed
	 * instance while the process lives.
	 */
	private static Playlist currentPlaylist = null;	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}	
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}	
	
	/**
	 * Reads the preferences file that setStatus writes and returns UNKNOWN when no status has been
	 * stored yet. A stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		
		// Create SharedPreferences object to retrieve the status from
		SharedPreferences prefs = ctx.getSharedPreferences
									( "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager"
							        , MODE_PRIVATE);							
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, so an expansion reports true.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		
		// Create SharedPreferences object to retrieve the status from
		SharedPreferences prefs = ctx.getSharedPreferences
				( "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager"
				, MODE_PRIVATE);							
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}	
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Only EXPANDING gives true, and a missing key gives false.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		boolean result = false;			
		
		// Create SharedPreferences object to retrieve the status from
		SharedPreferences prefs = ctx.getSharedPreferences
				( "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager"
				, MODE_PRIVATE);							
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				result = (PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name())) == PlaylistStatus.EXPANDING);
			}
		}	
		
		return result;
	}	
	
	/**
	 * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving are
	 * true.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		
		// Create SharedPreferences object to retrieve the status from
		SharedPreferences prefs = ctx.getSharedPreferences
				( "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager"
				, MODE_PRIVATE);							
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}	
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast helper sends through this manager. The framework calls onCreate before
		// any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is spared while the status is SAVING, because savePlaylist reuses the
	 * playlistLoader field for the save. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// cancel any loading that is still in progress, unless a save is under way
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the job in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
        	// The field is volatile, so the worker thread sees the flag when it checks after
        	// loading or before expanding.
        	cancelled = true;
        	if (playlistLoader != null)
        	{
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}     		
        	stopSelf();
        }
        
        // The cancel intent is still passed on and queued, and it does nothing when it later
        // reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {	
            final String action = intent.getAction();		        
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);		                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies only
                // when the extra is absent. createLoadIntent always sends 0, which turns off the
                // age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default max age is 1 day
                // A missing or empty file name ends in ERROR_LOADING and an error broadcast that
                // carries no file name.
                if ((fileName != null) && !"".equals(fileName))
                {
					Playlist watermarkedPlaylist = null;		                
	            	watermarkedPlaylist = loadPlaylist(fileName, maxAgeMillis);
	            	
	            	// broadcast the appropriate response                                   
	                if (cancelled || 
	                	((playlistLoader != null)  && playlistLoader.isCancelled()) ||
	                	((playlistExpander != null) && playlistExpander.isCancelled()))
	                {
	                	// A cancel from onStartCommand or onDestroy takes precedence over any
	                	// loaded result.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	                }
	                else
	                {
	                	if (watermarkedPlaylist != null)
	                	{
							Playlist playlist = watermarkedPlaylist;
							
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio369866_PlaylistManager.ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The loaded playlist becomes the static current playlist that
								// later EXPAND and SAVE intents act on.
								currentPlaylist = watermarkedPlaylist;
								
								broadcastIntent.putExtra(Audio369866_PlaylistManager.EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(Audio369866_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
	                	}
	                	else
	                	{
	                		Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio369866_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status here is the reason loadPlaylist left, such as STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(Audio369866_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio369866_PlaylistManager.EXTRA_FILENAME, fileName);
							
							broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);		                
				// Expand the current Playlist using the file, title, description and track type
				// string arrays from the resources named in the intent.
                
                Playlist watermarkedPlaylist = null;
                Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{					
	                String playlistID = playlist.id;
	                // A missing extra leaves 0, which is not a valid resource ID, so
	                // getStringArray below would throw for it.
	                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag and a non-empty name. A null name passes this test,
	                // but savePlaylist then rejects it and reports ERROR_SAVING.
	                boolean save = !"".equals(saveFileName) && 
	                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);                                        
				
					if (cancelled)
					{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
         					if (res != null)
         					{
								// The expander starts from the current playlist's id and name, and
								// the lines below copy its folder, author, description and image
								// URL, so the expanded playlist keeps them.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

         						if (playlistExpander != null)
         						{
         							String[] filesStrings = res.getStringArray(filesResID);
         							String[] titlesStrings = res.getStringArray(titlesResID);
         							String[] descriptionsStrings = res.getStringArray(descriptionsResID);
         							String[] trackTypesStrings = res.getStringArray(trackTypesResID);
									
									playlistExpander.path = playlist.folder;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;                          
									playlistExpander.imageUrl = playlist.imageUrl;                                            

									// The four arrays are read together by expand, and build
									// returns a new Playlist. The current playlist stays in place
									// until the success branch below.
									watermarkedPlaylist = playlistExpander
										                        .expand(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
         						}									
         					}
						}
					}			

	                // broadcast the appropriate response                                   
	                if (((playlistExpander != null) && playlistExpander.isCancelled()))
	                {
	                	// A cancel that arrived during expand is reported here, with the id of the
	                	// playlist that was being expanded.
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistID);
	                }
	                else if (watermarkedPlaylist != null)
	                {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							// AudioService gets the expanded playlist before the broadcast goes
							// out and before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(watermarkedPlaylist);
						}					
                
						if (watermarkedPlaylist != null)
						{
							 Intent broadcastIntent = new Intent();
							 broadcastIntent.setAction(Audio369866_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							 currentPlaylist = watermarkedPlaylist;
							
							 broadcastIntent.putExtra(Audio369866_PlaylistManager.EXTRA_PLAYLIST_ID, watermarkedPlaylist.id);
							 broadcastManager.sendBroadcast(broadcastIntent);
							 
							 // The save runs on the same worker thread right after the broadcast,
							 // so the status moves from EXPANDED to SAVING and then to SAVED or
							 // ERROR_SAVING.
							 if (save)
							 {
								 savePlaylist(watermarkedPlaylist, saveFileName);
							 }
						 }                    
	                }
	                else
	                {
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, playlistID);
	                }
				}
				else
				{
					 // With no current playlist there is nothing to expand, so the error broadcast
					 // carries neither a file name nor an id.
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, null);
				}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again itself. A null current playlist or an empty name
            	// ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);                              
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	/**
	 * This is the key under which the status name is stored in the preferences file.
	 */
	private static final String STATUS_PREF = "STATUS";

	public static final String PLAYLIST_SAVED_ACTION  = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED      = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED  = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED      = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD      = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND      = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE      = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL     = "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.CANCEL";

	public static final String
    EXTRA_STATUS 
                  = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
	
    private static final String
        EXTRA_FILES_RES_ID 
                  = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
    private static final String
        EXTRA_TITLES_RES_ID 
                  = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
    private static final String
        EXTRA_DESCRIPTIONS_RES_ID 
                  = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    
    private static final String
        EXTRA_TRACK_TYPES_RES_ID 
                  = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    
    static final String
    EXTRA_FILENAME 
              = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME"; 
    
    static final String
    EXTRA_PLAYLIST_ID 
              = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID"; 

    private static final String
    EXTRA_MAX_AGE_MILLISECS 
              = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";                         

    public static final String
    EXTRA_SAVE_AFTER_EXPANDING 
              = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
                
    private LocalBroadcastManager broadcastManager;
    /**
     * This copy of the persisted status is volatile, because onDestroy reads it on the main thread
     * while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * This holds the loader of a load, or the one built around a playlist for a save. onDestroy
     * tells the two apart by the status.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private volatile boolean cancelled;

	static
	Intent createLoadIntent
    (	Context c
    ,	String fileName
    )
	{
		// The max age of 0 makes loadPlaylist accept a loaded file whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio369866_PlaylistManager.class);
		intent.putExtra(Audio369866_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio369866_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * The playlist is returned only when the load succeeds and is fresh enough. A stale file, a
	 * cancel, a reported failure or an exception returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist
    (	String fileName
    ,	long maxAgeMillis
    )
    {
    	Playlist playlist = null;
    	
		playlistLoader = new Playlist.PlaylistLoader();		
		if (playlistLoader != null)
		{
	        try
	        {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
		        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
		        {
		        	// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
		        	// nowMillis, the age exceeds the limit and the result is STALE. A timestamp
		        	// after nowMillis gives a negative age, which is also STALE unless the limit
		        	// is 0 or less.
		        	long ageMilllis = nowMillis - playlistLoader.timestamp;
		        	if ((maxAgeMillis <= 0) || 
		        		((ageMilllis >= 0) && (ageMilllis <= maxAgeMillis)))
		        	{
		        		playlist = playlistLoader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.STALE); 
		        	}
		        }					
	        }
	        catch (FileNotFoundException e)
	        {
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
     * The field is set before commit, and commit writes synchronously, so a static reader sees the
     * new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
		// Create SharedPreferences object to save the status in
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager", 
		                                                MODE_PRIVATE);							
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}	    	
    }
    
    /**
     * The current status always goes into the error broadcast. The file name and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {        
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);    	
    }
	
	/**
	 * This replaces playlistLoader with a loader built around the given playlist. A successful
	 * save returns early after the SAVED broadcast. A rejected argument or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist
    (	Playlist playlistToBeSaved
    ,	String fileName
    )
	{
		if ((playlistToBeSaved != null) &&
		    (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (playlistLoader != null)
			{
	            try
	            {
	   				playlistLoader.save(this, fileName);
	   				
	   				setStatus(PlaylistStatus.SAVED);

	   				Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(broadcastIntent);

					return;
	            }   								
	            catch (IOException ioe)
	            {
	            	ioe.printStackTrace();
	            }   												
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);				            		
		broadcastError(fileName, null);				            		
	}
}
