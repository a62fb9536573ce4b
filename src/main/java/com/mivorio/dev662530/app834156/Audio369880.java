/*
 * Shows a bundled audio playlist as a list, drives a bound playback service and offers per-track
 * actions from a long-press menu. The playlist is either built at once from resource arrays in
 * onCreate or, when expandable, loaded or expanded by a playlist manager service. That service
 * answers through local broadcasts, and PlaylistManagerReceiver passes each result to the playback
 * service through syncServicePlaylist before redrawing the list. The playback service is bound in
 * onStart and unbound in onStop, together with three local receivers whose broadcasts drive the
 * seek bar, time texts, title and play/pause buttons. Shuffle and repeat modes persist in shared
 * preferences and are mirrored into both the local and the service's playlist.
 */
package com.mivorio.dev662530.app834156;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's listener for row clicks and
 * for building each row's context menu, so the adapter and the toolbar controls both route into
 * the same play and action logic here.
 */
public class Audio369880 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	//--------------------------------------------------------------------------
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	private static boolean defaultFlag = true;

	/**
	 * Dialog ids for the managed-dialog calls: showDialog(3) shows a progress dialog and makes
	 * onPrepareDialog start the metadata lookup, and showTrackInfo later removes 3 and shows 2
	 * with the gathered text.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Base name from which the storage names below are built, so CACHE_FILENAME becomes
	 * Audio369880_cache.dat and SAVE_FILENAME becomes Audio369880_playlist.json.
	 */
	private static final String SAVE_BASE_FILENAME = "Audio369880";
	private static final String CACHE_FILENAME = SAVE_BASE_FILENAME + "_cache.dat";
	/**
	 * Handed to the playlist manager for load, save and expand, and used to build its load intent,
	 * so every step reads and writes the same saved playlist.
	 */
	private static final String SAVE_FILENAME = SAVE_BASE_FILENAME + "_playlist.json";
	/**
	 * Set as the playlist path on every expander built here, both in onCreate and in
	 * expandPlaylist, so both routes produce playlists with the same path.
	 */
	private static final String CACHE_KEY = SAVE_BASE_FILENAME + "/playlist_834156_662530_369880";
	/**
	 * Stored in the activity's own private preferences from getPreferences, unlike the mode keys,
	 * which live in the store named by PREF_NAME; the two stores are separate.
	 */
	private static final String POSITION_KEY = "listIndex";
	private static final String PREF_NAME = "com.mivorio.dev662530.app834156.AudioActivity";

	/**
	 * Mode keys hold enum names written by setShuffleMode and setRepeatMode and read back with
	 * valueOf, so a stored string that is not a constant name makes the getters throw.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CUR_TRACK_KEY = "currentTrack";

	/**
	 * Matches the write-settings screen result in onActivityResult; it has to differ from the
	 * runtime permission request codes 1 to 3 used elsewhere here.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and set
	 * back to null in onStop, so a null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only cancelled here, in cancelCacheSync from onStop; when non-null it refers to a running
	 * CacheSyncTask.
	 */
	private CacheSyncTask syncTask;


	//--------------------------------------------------------------------------
	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	//--------------------------------------------------------------------------
	private View trackInfoView;
	/**
	 * pendingPermissionRequest holds the action code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingPermissionRequestType holds the track position; both are -1 when nothing is pending,
	 * and every dialog, settings and permission callback clears them when it finishes.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionRequestType = -1;

	//--------------------------------------------------------------------------
	private Playlist playlist;
	/**
	 * Overwritten in onStart from the podcast preferences; the play intents built here still send
	 * 0 as their player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private boolean playlistExpandable;
	/**
	 * Row to start automatically once a playlist and the service are both ready; -1 means none. It
	 * is taken from the saved state or the launch intent and cleared after the first attempt.
	 */
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	/**
	 * When true the refresh menu item is kept; it is set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;

	/**
	 * Track info dialog state; all of these are written to the saved-instance bundle and read back
	 * in onCreate, so an open info dialog reappears with the same text and scroll offset after
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private boolean progressPending;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up while dialog 3 is up; null when no lookup is running.
	 */
	AudioItem pendingItem;

	/**
	 * Start values only; applyThemeColors replaces both from the theme or the toolbar swatch
	 * before they tint the controls.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	private String statusText;
	private CacheRequest metadataLoader;
	private boolean cacheBound;

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested is true from the bindService
	 * call until onStop. Checking both keeps onStart from binding twice and lets onStop unbind a
	 * bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Feature switches for the long-press menu: while false, onCreateTrackContextMenu adds no
	 * entry for that action and onContextItemSelected skips its group.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	TrackInfoTask currentTask;
	/**
	 * Volatile because it is read by isNewUrl, which may run alongside background lookups; it is
	 * also saved in and restored from the instance bundle.
	 */
	volatile String lastUrl;
	private boolean timeVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation captured once in onCreate; -1 means it could not be read.
	 */
	private int rotation = -1;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so the time text shows on one
			// tick and hides on the next; the null check skips ticks before the time view has been
			// looked up.
			if (timeCurrentView != null) {
				if (timeVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Passed to AppNames.getName to build the fallback share text when a track yields no
	 * description.
	 */
	int defaultTitleId = -1;

	//--------------------------------------------------------------------------
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369880_activity_title);
	}

	//--------------------------------------------------------------------------
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	//--------------------------------------------------------------------------
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//--------------------------------------------------------------------------
	private static String eventName() {
		// Lowercasing the literal gives "audio_event" on every call.
		return "Audio".toLowerCase() + "_event";
	}

	//--------------------------------------------------------------------------
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever parts are present, then appends the
		// URL for playable items. For title Song, album Live and artist Band the text is "Song
		// (Live, Band)", followed by a space and the URL when playable. With no title only the URL
		// is used. The result is wrapped in listening_to only when the message is not empty.
		String msg = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				final String artist = item.artist;
				String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String s = itemTitle + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist)
							s += ", " + artist;
						if (hasYear)
							s += ", " + year;
					} else if (hasArtist) {
						s += artist;
						if (hasYear)
							s += ", " + year;
					} else if (hasYear) {
						s += year;
					}
					s += ")";
					itemTitle = s;
				}
				if (item.isDownloadable()) {
					// itemTitle is non-empty on this path, so a space always separates the title
					// from the URL; e.g. "Song" and url U give "Song U".
					msg = itemTitle.length() > 0 ? itemTitle + " " : itemTitle;
					msg += item.url;
				} else {
					msg = itemTitle;
				}
			} else {
				String itemUrl = item.url;
				if (itemUrl != null && itemUrl.length() > 0)
					msg = item.url;
			}
		}
		// Only a non-empty message is wrapped, so callers can test for length 0 and pick their own
		// fallback text.
		if (msg.length() > 0)
			msg = getString(R.string.listening_to, msg);
		return msg;
	}

	//--------------------------------------------------------------------------
	private void requestStoragePermissionAndSet(int rt, int index) {
		// Stores the pair first so the rationale dialog, the system permission prompt and
		// onRequestPermissionsResult can each resume or clear the same pending action.
		pendingPermissionRequest = rt;
		pendingPermissionRequestType = index;
		final int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Positive re-requests with the stored action code as request code; negative and
				// any other button clear the pending pair, since showConfirmDialog wires both
				// buttons to this one listener.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio369880.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionRequestType = -1;
								break;
						}
					}
				};
                // Back press or a tap outside the dialog also counts as a refusal and clears the
                // pair.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionRequestType = -1;
                    }
                };
				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				// The action code doubles as request code, so onRequestPermissionsResult can map
				// 1, 2 and 3 back to ringtone, notification and alarm.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						rt);
			}
			// Returns while the request is still pending; the pair stays set for the callback that
			// follows.
			return;
		}
		// Already granted: the matching service starts at once. A code outside 1 to 3 does
		// nothing, and the pair is cleared in every case.
		switch (rt) {
			case 0x01:
				startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 0x02:
				startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 0x03:
				startRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionRequestType = -1;
	}

	//--------------------------------------------------------------------------
	private void requestSettingsPermission(int rt, int index) {
		// Used when Settings.System.canWrite is false: the dialog leads to the system
		// write-settings page, and onActivityResult resumes with requestStoragePermissionAndSet if
		// access was granted there.
		pendingPermissionRequest = rt;
		pendingPermissionRequestType = index;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Targets this app's own entry on the write-settings page, so the user
						// toggles the permission for this package only.
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionRequestType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionRequestType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	//--------------------------------------------------------------------------
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved playlist file; the answer arrives
		// later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back
		// to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.action.LOAD",
			null, /* uri */
			this,
			Audio369880_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
		// onCreate passes 24 hours, or 0 while the info dialog is being restored, and onRestart
		// passes 24 hours for a SAVED status.
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	//--------------------------------------------------------------------------
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clear these so we aren't checking for updates to info that we just tried to load.
		pendingItem = null;
		currentTask = null;
		if (handler == null)
			return;
		// Posting runs the dialog work on the thread that created handler, the UI thread, so this
		// method can be called from a lookup listener's callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// The empty value is compared by reference, so null and the object returned by
				// empty() both give a plain title and no stream section.
				if (info == null || info == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					final String nl = System.getProperty("line.separator");
					// With item title "Song" and stream name "Radio", the title becomes "Song",
					// two line separators, then "Radio"; an empty stream name keeps just "Song".
					trackInfoTitle = info.getName().length() > 0 ? item.title + nl + nl + info.getName() : item.title;
					// Builds the stream section line by line: online state, current and unique
					// listeners, peak, maximum and bitrate, each filled into a string resource.
					String s = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
					s += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
					s += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
					s += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
					s += getString(R.string.metadata_bitrate, info.bitrate);
					trackInfoShoutcast = s;
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Artist, album and year are blanked so onPrepareDialog hides their sections; only
				// title, stream text and description remain.
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewUrl(item.url);
			}
		});
	}

	// The steps of the track info helpers around dialog 2: the lookup is over, its item is done
	// with, and the new text starts at the top.
	void clearTrackInfo() {
		currentTask = null;
	}

	void updateTrackInfoViews() {
		pendingItem = null;
	}

	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	//--------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// Applies the mode to the local playlist first and shuffles it, then to the service's
		// playlist; the service copy is shuffled only when its order differs from the local one or
		// there is no local playlist, so one shared playlist is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (newPlaylist != null) {
			newPlaylist.shuffleMode = mode;
			boolean shuffle = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				shuffle = playlist != null ? !newPlaylist.hasSameOrder(playlist) : true;
				if (shuffle)
					newPlaylist.shuffle();
			}
		}
		// The indicator, the stored preference and the optional toast follow every call; the
		// options menu passes null as message, so only the shuffle button shows a toast.
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				// commit writes synchronously, so getShuffleMode called right after, e.g. from
				// onPrepareOptionsMenu, already reads the new value.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	//--------------------------------------------------------------------------
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL swaps in the shuffle icon with the accent tint, while SHUFFLE only retints
		// with primaryColor and keeps whatever drawable is already set.
		final ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v == null)
			return;
		int color;
		switch (mode) {
			default:
			case SEQUENTIAL:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				color = primaryColor;
				v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	//--------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service receives the mode through its setter while the local playlist's field is set
		// directly; both are updated so either playlist can drive playback.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	//--------------------------------------------------------------------------
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v == null)
			return;
		int color;
		switch (mode) {
			default:
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The later setColorFilter call replaces this one, so ALL_TRACKS ends up tinted
				// with primaryColor over the plain repeat icon.
				v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	//--------------------------------------------------------------------------
	private SharedPreferences getPrefs() {
		// Mode 0 is the private mode, so only this app reads the shuffle and repeat preferences.
		return getSharedPreferences(PREF_NAME, 0);
	}

	//--------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode() {
		// With preferences present the stored name or SEQUENTIAL is returned; the playlist,
		// service and default fallback chain runs only when getPrefs yields null.
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	//--------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode with OFF as default; the fallbacks again apply only when
		// there are no preferences.
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
				: null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	//--------------------------------------------------------------------------
	private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart by the which argument; the cancel
		// listener covers back and outside taps, which fire no button.
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	//--------------------------------------------------------------------------
	private void savePlaybackPosition() {
		// Runs from onPause and before a refresh; updateTrackList reads POSITION_KEY back to
		// scroll to the same row after the list is rebuilt.
		if (layoutManager == null)
			return;
		// The first fully visible row is stored, or 0 when no row is fully visible, e.g. an empty
		// list.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(POSITION_KEY, index);
				if (playlist != null) {
					// Playback state and current index are stored only when a playlist exists, so
					// an early pause leaves the previous values untouched.
					editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
					editor.putInt(CUR_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//--------------------------------------------------------------------------
	private boolean isPlaylistActive()
	{
		// True only while the service is bound and its playlist matches the local one; receivers,
		// seeking and prev/next use it to ignore a service busy with another playlist.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	//--------------------------------------------------------------------------
	private boolean hasWriteSettingsPermission() {
		// Before Android M this permission is granted at install time, so only newer versions ask
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	//--------------------------------------------------------------------------
	private boolean hasPhoneRadio() {
		final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on a
		// tablet without a phone, reports false.
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//--------------------------------------------------------------------------
	private boolean cachedFileExists(String path) {
		// Asks the cache service for the local path mapped to the stored path and checks that the
		// file exists; false when the cache service is unbound or the path is null or empty.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	//--------------------------------------------------------------------------
	private String ringtoneTypeName(int type) {
		// Maps a RingtoneManager type to its label for the error toasts; any other type throws
		// IllegalArgumentException.
		final int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	//--------------------------------------------------------------------------
	private void startRingtoneService(int selectedIndex, int type) {
		// Runs its checks in order: external storage mounted, playlist present, valid row, not a
		// live stream and, for ringtones only, a phone radio; each failure shows a long toast and
		// returns before the service is started.
		final String state = Environment.getExternalStorageState();
		final boolean canSave = Environment.MEDIA_MOUNTED.equals(state);
		if (!canSave) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		} else if (item.type.isLive()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist's asset folder and the type go to SetRingtoneService, whose
		// outcome comes back as a RINGTONE_SET or ERROR local broadcast to SetRingtoneReceiver.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	//--------------------------------------------------------------------------
	private void showToast(String msg) {
		// One Toast is created lazily and reused, so a quick run of mode changes replaces the text
		// instead of queueing a toast per change.
		if (msg == null || msg.length() <= 0)
			return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	//--------------------------------------------------------------------------
	private void applyThemeColors(int bodyColor) {
		// A bodyColor of -1 means derive the primary color from the toolbar theme; otherwise the
		// given color is used. onCreate passes -1 and onToolbarSwatchReady passes the swatch
		// accent.
		if (bodyColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
		} else {
			primaryColor = bodyColor;
		}
		// The accent starts equal to the primary color and is replaced only when the toolbar theme
		// attribute resolves to a style.
		accentColor = primaryColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);

		// Play, pause, prev, next, title and both time texts take the primary color; the shuffle
		// and repeat indicators take the accent.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the write-settings result is handled: if the permission is now granted and a pair
		// is pending, the flow moves on to the storage permission step, otherwise the pair is
		// cleared. Every result still reaches super.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (hasWriteSettingsPermission()) {
					if (pendingPermissionRequest != -1 && pendingPermissionRequestType != -1) {
						requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionRequestType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	//--------------------------------------------------------------------------
	@Override protected void onDestroy() {
		// Cancels a running info lookup so its callback does not show a dialog on a destroyed
		// activity, stops the blink timer and drops the service reference.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	//--------------------------------------------------------------------------
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// The share entry is shown as a toolbar icon only when shareMenuEnabled; otherwise it is
		// removed from the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// With a refresh that started before the menu existed, progressPending is set, so the
		// animation starts here once the item exists. Without refreshNeeded the item is removed
		// and its field is nulled, so start and stop fall back to the flag.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	//--------------------------------------------------------------------------
	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	//--------------------------------------------------------------------------
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and checks the submenu entries that match the stored
		// shuffle and repeat modes, so the radio state follows changes made from the toolbar
		// buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = menu2.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = menu2.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//--------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from requestStoragePermissionAndSet, and
		// pendingPermissionRequestType holds the track row. A grant starts the matching ringtone
		// job, a denial does nothing.
		switch (requestCode) {
			case 1: { // ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // notifications
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // alarms
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, including codes passed to super, so a stale pair never
		// replays.
		pendingPermissionRequest = -1;
		pendingPermissionRequestType = -1;
	}

	//--------------------------------------------------------------------------
	@Override protected boolean isDetailActivity() {
		return false;
	}

	//--------------------------------------------------------------------------
	@Override protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	//--------------------------------------------------------------------------
	@Override public boolean onContextItemSelected(MenuItem item) {
		// Menu entries carry the track row as item id and the action as group id, so one handler
		// serves every row; id -1 goes to super.
		final int selectedIndex = item.getItemId();
		if (selectedIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// A case that breaks falls through to the final return true, so a disabled or inapplicable
		// action is still reported as handled without doing anything.
		switch (item.getGroupId()) {
			case 1: { // ringtone
				if (!ringtoneEnabled)
					break;
				// Write-settings access comes first: without it the system settings page is
				// requested and onActivityResult continues the flow; with it, storage permission
				// is checked next.
				if (!hasWriteSettingsPermission()) {
					requestSettingsPermission(1, selectedIndex);
					return true;
				} else {
					requestStoragePermissionAndSet(1, selectedIndex);
				}
				return true;
			}
			case 2: { // notification sound
				if (!notificationSoundEnabled)
					break;
				if (!hasWriteSettingsPermission()) {
					requestSettingsPermission(2, selectedIndex);
					return true;
				} else {
					requestStoragePermissionAndSet(2, selectedIndex);
				}
				return true;
			}
			case 3: { // alarm sound
				if (!alarmSoundEnabled)
					break;
				if (!hasWriteSettingsPermission()) {
					requestSettingsPermission(3, selectedIndex);
					return true;
				} else {
					requestStoragePermissionAndSet(3, selectedIndex);
				}
				return true;
			}
			case 4: { // share
				if (!shareEnabled)
					break;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null) {
						// The share text comes from describeItem; when it is empty the app name
						// fills listening_to instead.
						String msg = describeItem(audioItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AppNames.getName(this, defaultTitleId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;
			}
			case 6: { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Only records the item and shows the progress dialog; onPrepareDialog for
						// that dialog starts the actual lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			// Download-and-play: a PLAY intent for the service is wrapped in a PendingIntent,
			// along with one that reloads the saved playlist, and both are handed to the cache
			// service to fire after the download. Live and non-downloadable items are skipped.
			case 11: { // download and play
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
					break;
				}
				// Request codes from IdGenerator.next keep the two PendingIntents distinct, since
				// PendingIntents with the same component, action and request code would be reused.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent autoPlayIntent =
					new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
						null, /* uri */
						this,
						AudioService.class);
				autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", selectedIndex);
				autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null)
					autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
				autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
					Audio369880_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
				// The reload intent lets the service restore this playlist by itself when it fires
				// after the download.
				Intent serviceIntent = Audio369880_PlaylistManager.createLoadIntent(this, SAVE_FILENAME);
				autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
				PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
					requestCode,
					autoPlayIntent,
					0);
				if (autoPlayPendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				} else if (audioCacheService != null) {
					audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayPendingIntent);
				} else {
					final Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
					intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
					startService(intent);
				}
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Groups 14 and 15 both start playback of the row, the same path as a plain row tap.
			case 14:
			case 15: { // play
				playTrack(selectedIndex);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause applies only when the row is the current track of the service's matching
			// playlist; any other row leaves playback alone.
			case 16: { // pause
				if (audioService == null || playlist == null)
					break;
				if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(selectedIndex))
					break;
				// startIndex is reset and autoplay turned off before the command is sent, as on
				// the other paths that hand commands to the service.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			case 17: { // stop
				if (audioService == null || playlist == null)
					break;
				if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(selectedIndex))
					break;
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			// For the service's current track this seeks to 0 and resets the cached position; for
			// any other row it only resets the cached position, which needs the cache service. The
			// list redraws only when something changed.
			case 18: { // play from beginning
				boolean doUpdate = false;
				if (audioService == null || playlist == null)
					break;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setPlaybackPosition(playlist.getUrl(selectedIndex), 0);
					doUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getUrl(selectedIndex), 0);
					doUpdate = true;
				}
				if (doUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			// Plain download with autoplay off; the bound cache service is used when present,
			// otherwise a DOWNLOAD intent starts it.
			case 12: { // download
				if (playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive())
					break;
				if (audioCacheService != null) {
					audioCacheService.downloadFile(audioItem.url);
					return true;
				}
				Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
					null /* uri */,
					getApplicationContext(),
					AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
				downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
			// Cancelling a download needs the bound cache service; without it the action does
			// nothing.
			case 13: { // cancel
				if (playlist == null || audioCacheService == null)
					break;
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if (audioItem == null)
					break;
				audioCacheService.cancelDownload(audioItem.url);
				return true;
			}
			// Deletes the cached file through the bound service or, when unbound, through a DELETE
			// intent carrying the item's URL.
			case 19: { // delete downloaded file
				if (playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if (audioItem == null)
					break;
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(audioItem.url);
					return true;
				}
				Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
					null /* uri */,
					getApplicationContext(),
					AudioCacheService.class);
				intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
				startService(intent);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Rows outside the playlist get no menu at all; for valid rows each entry uses the row as
		// item id and the action code as group id, matching onContextItemSelected.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered for any real item, independent of the feature switches below.
			menu.add(6,
				position,
				0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, the same condition startRingtoneService
		// checks for ringtones.
		if (ringtoneEnabled && hasPhoneRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored rather than passed on
		// as a row.
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	//--------------------------------------------------------------------------
	@Override protected void onPause() {
		// Saves the scroll row and playback state while the activity is leaving the foreground.
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	//--------------------------------------------------------------------------
	@Override protected void onResume() {
		super.onResume();
	}

	//--------------------------------------------------------------------------
	@Override protected void onRestart() {
		super.onRestart();
		// Expandable playlists are checked again on return: an EXPANDED status triggers a new
		// expansion, SAVED loads the file with a 24-hour age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio369880_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24); // 24 hours
			}
		}
	}

	//--------------------------------------------------------------------------
	private void expandPlaylist() {
		// Rebuilds the playlist from the resource arrays through the playlist manager, which
		// answers with PLAYLIST_EXPANDED or an ERROR broadcast; both stop the refresh animation
		// started here.
		Intent expandIntent =
			new Intent("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.action.EXPAND",
			null, /* uri */
			getApplicationContext(),
			Audio369880_PlaylistManager.class);
		// An empty playlist carrying path, current modes and this class's name as id is given to
		// the manager as its current playlist before the expand request is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = CACHE_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId =  getClass().getName();
		Playlist p = expander.build();
		Audio369880_PlaylistManager.setCurrentPlaylist(p);
		expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369880_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369880_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369880_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369880_track_types);
		expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
		expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	//--------------------------------------------------------------------------
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//--------------------------------------------------------------------------
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only while a lookup runs; on restore its presence marks the
		// info dialog as being rebuilt.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog's scroll view, so the restored dialog
		// opens at the same spot.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayIndex);
		outState.putString("StatusText", statusText);
	}

	//--------------------------------------------------------------------------
	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Records the retain so the state can tell a configuration change apart from a plain
		// pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//--------------------------------------------------------------------------
	private void startRefreshAnimation() {
		// Before the menu exists there is no item to animate, so the request is remembered in
		// progressPending and onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	//--------------------------------------------------------------------------
	private void stopRefreshAnimation() {
		// Always clears progressPending, so a stop before the menu exists cancels any deferred
		// start.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	//--------------------------------------------------------------------------
	private void cancelCacheSync() {
		// Cancels with interrupt and drops the reference; doInBackground checks isCancelled on
		// each loop pass and onPostExecute skips the redraw.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
	}

	//--------------------------------------------------------------------------
	@Override protected void onStart() {
		// broadcastManager is set in onCreate, which runs first, so the registrations below have a
		// manager to use.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps a second onStart from binding again before the first connection
		// arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START",
				null, /* uri */
				this,
				AudioService.class);
			startIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; playerConnection then stores it and
			// syncs the playlist.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered only when null, so a repeated onStart without onStop does not register a
		// second copy.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter =
				new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter =
				new IntentFilter("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		// Shows the idle state until the service connects and refreshPlayerUi runs again with it.
		refreshPlayerUi();
	}

	//--------------------------------------------------------------------------
	@Override protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the cache sync and unbinds.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio369880_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		cancelCacheSync();
		// Unbinds when a bind was requested even if it never connected, and resets both flags so
		// onStart binds afresh.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling the cached views makes the lazy getters look them up again; with seekBar null,
		// position broadcasts and the progress poll stop touching the bar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	//--------------------------------------------------------------------------
	private void savePlaylist() {
		// Passes the playlist through the manager's static current-playlist slot, then sends SAVE
		// with the file name.
		final Intent saveIntent = new Intent("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.action.SAVE",
			null, // uri
			this,
			Audio369880_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
		Audio369880_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	//--------------------------------------------------------------------------
	@Override protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once and cached until removeDialog; onPrepareDialog runs
		// before every show and fills in or starts the content.
		Dialog dlg = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and clears its item, but only
				// while a task is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dlg = progressDialog;
				break;
		}
        return (dlg != null) ? dlg : super.onCreateDialog(id);
	}

	//--------------------------------------------------------------------------
	@Override protected void onPrepareDialog(int id, Dialog dlg) {
		// For dialog 2 each section, heading and divider is shown only when its text is non-empty
		// and hidden with GONE otherwise; all of it is skipped unless showingTrackInfo is set.
		super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
					View v;
					boolean hasText;
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or null title shows the track_has_no_title text instead of a
						// blank line.
						final String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						tv.setText(trackTitle);
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if (hasText) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if (hasText) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					hasText = trackInfoYear != null && trackInfoYear.length() > 0;
					if (hasText) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if (hasText) {
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null)
							v.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if (hasText) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the text has been laid
								// out; scrolling at once would clamp against the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
            	// Dialog 3 starts the lookup for pendingItem: live streams get a metadata fetch,
            	// assets an asset reader and anything else a remote metadata task. Each result
            	// ends in showTrackInfo or removes the dialog.
            	final AudioItem item = pendingItem;
                if (item != null) {
					// A live stream is fetched again only when its URL differs from lastUrl;
					// otherwise the dialog shows at once with empty stream info.
					if (item.type.isLive()) {
						if (isNewUrl(item.url)) {
							pendingItem = item;
							MetadataFetchTask.DownloadListener2 shoutcastReceiver = new TrackInfoMetadataListener(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(shoutcastReceiver);
							currentTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					pendingItem = item;
					TrackInfoListener metadataReceiver =
					new TrackInfoListener() {
						@Override public void onTrackInfo(TrackInfo results) {
							if (results != null) {
								new Audio369880_TrackInfoCallback(Audio369880.this, item).onTrackInfo(results);
								return;
							}
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset paths are prefixed with the playlist's folder: folder "music" and url
					// "a.mp3" open "music/a.mp3". A missing asset throws IOException from openFd.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataReceiver);
						currentTask = assetTask;
						try {
							String assetPath = item.url;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// On failure the lookup state is cleared and the progress dialog
							// removed, so the screen does not stay on the spinner.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
						return;
					}
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataReceiver);
					currentTask = remoteTask;
					remoteTask.execute(new String[]{item.url});
					return;
				}
                // Without a pending item there is nothing to look up, so the spinner is dismissed
                // and a no_current_track toast shown.
                if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio369880.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						}
					});
				}
                break;
		}
	}

	//--------------------------------------------------------------------------
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the cache service from the binder, then sets its current file and merges this
		// screen's cache file into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILENAME);
 		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the metadata loader; audioCacheService keeps its old
			// reference.
			cacheBound = false;
			metadataLoader = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		// A color of -1 means no swatch, so the control bar keeps its background; the accent is
		// passed on, where -1 means derive the colors from the theme.
		if (color != -1) {
			this.toolbarColor = color;
			View v = findViewById(R.id.music_controls);
			LinearLayout layout = (LinearLayout) v;
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
	}

	//--------------------------------------------------------------------------
	@Override protected void onUserLeaveHint() {
	}

	//--------------------------------------------------------------------------
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//--------------------------------------------------------------------------
	@Override public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the broadcast manager is needed by onStart, and the ViewStub must be
		// inflated before the control buttons can be found.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio369880_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as inflated id the inflated layout keeps the id from its own XML; a null
			// inflate result hides the stub.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		// A pending item in the bundle also counts as restoring track info, so the playlist load
		// below uses a 0 age limit.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored status text is shown right away, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A recreated activity takes the auto-play row from the bundle; a fresh start takes it
			// from the launch intent, -1 when absent.
			autoPlayIndex = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from file, and any other
		// playlist is built here from the resource arrays and shown at once. When it is busy, its
		// later broadcast delivers the playlist.
		if (!Audio369880_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio369880_track_types,
				R.array.Audio369880_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 hours normally; 0 when track info is shown or being restored.
				long staleness = !showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L;
				loadPlaylist(staleness); // 24 hours
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = CACHE_KEY;
				expander = expander.withResources(this,
					R.array.Audio369880_track_files,
					R.array.Audio369880_track_titles,
					R.array.Audio369880_track_descriptions,
					R.array.Audio369880_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId =  getClass().getName();
				playlist = expander.build();
				updateTrackList();
			}
		} else {
			// Only a fresh start recomputes expandability; a recreated activity keeps the flags
			// restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio369880_track_types,
					R.array.Audio369880_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio369880_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		applyThemeColors(-1);
	}

	//--------------------------------------------------------------------------
	@Override public void onClick(View view) {
		// Play passes the local playlist to the service and starts at its current row, 0 without a
		// playlist. Prev and next go through the service when it plays this playlist, otherwise
		// they only move the local current row and redraw.
		if (view != null) {
			int index = view.getId();
			if (index == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (index == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (index == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (index == R.id.prev) {
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (index == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (index == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				} else {
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			} else if (index == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (getRepeatMode()) {
					case OFF: {
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
						break;
					}
					case ONE_TRACK: {
						String msg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
						break;
					}
					case ALL_TRACKS: {
						String msg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, msg);
						break;
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share builds its text from the service's now-playing text plus the current item's URL
		// when that item is downloadable: "Song" with URL U gives listening_to("Song") followed by
		// " U".
		boolean handled = false;
		String msg = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String item_uText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0
							&& !audioTitle.equals(getString(R.string.no_track))) {
						item_uText = getString(
								R.string.listening_to,
								audioTitle
						);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isDownloadable()) {
						if (item_uText.length() > 0)
							item_uText += " ";
						item_uText += current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the local playlist's current item is described;
					// with no current row the text stays empty and the app-name fallback applies.
					item_uText = describeItem(playlist.getCurrentItem());
				}
				msg = item_uText;
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppNames.getName(this, defaultTitleId));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(i);
				handled = true;
				break;
			// The scroll row is saved before expanding so the rebuilt list can scroll back to it.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle entries leave handled false, so super also sees them; repeat entries count
			// as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	//--------------------------------------------------------------------------
	private void playTrack(final int selectedIndex) {
		// Sets the local current row first, then plays only when the adapter has an item there and
		// the service is known; otherwise only the row changes.
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		final PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selectedItem = a != null ? (AudioItem) a.getItem(selectedIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", selectedIndex);
			startService(playIntent);
			// Nulling the title view makes refreshPlayerUi replace the title with the service's
			// now-playing text.
			trackTitleView = null;
			// An unbound service is bound again with the play intent; a bound one just refreshes
			// the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	//--------------------------------------------------------------------------
	private void setCurrentTimeText(String str) {
		// Views are looked up lazily and cached; onStop nulls some of them so they are found again
		// after a restart.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(str);
	}

	//--------------------------------------------------------------------------
	private void setTotalTimeText(String str) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(str);
	}

	//--------------------------------------------------------------------------
	private void setTrackTitle(String title) {
		// statusText keeps the last shown title so it can be saved and compared with no_track.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	//--------------------------------------------------------------------------
	private void updateTrackList() {
		// Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
		// saved row.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369880));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(POSITION_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		// Auto-play runs only when the service is stopped, or paused on another playlist. The
		// explicit row wins over autoPlayPending, and both are consumed after one try.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	//--------------------------------------------------------------------------
	// Hands the given playlist to the audio service, keeping the current track
	// position when the service was already playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		// A service without a playlist just takes the new one; otherwise the current-track mapping
		// below runs first.
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.checkState();
			// If the service is not playing the local playlist and also not an equivalent of the
			// new one, the service keeps its own playlist.
			if (!oldPlaylist.matches((Object) playlist)) {
				if (!oldPlaylist.matches(newPlaylist))
					return;
				// The old row is kept only if the item there is still the service's current item;
				// otherwise the current item is looked up in the new playlist by item and then by
				// URL. E.g. item X at row 3 that moved to row 5 gives 5.
				int trackIndex = oldPlaylist.getCurrentIndex();
				if (trackIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					final AudioItem curAudioItem = audioService.getCurrentItem();
					if (curAudioItem != null) {
						trackIndex = newPlaylist.indexOf(curAudioItem);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOf(curAudioItem.url);
					} else {
						trackIndex = -1;
					}
				}
				// The row is applied only when it is valid, so a track missing from the new
				// playlist leaves its current row as is.
				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// The service's playback state is copied so the new playlist reports the same playing
			// or paused state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist, so
		 * another screen's playback cannot change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
					// Preparing shows the new title, switches to pause, stops blinking and resets
					// the position to 0:00.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						break;
					}
					// Paused shows play and starts the blink timer, which toggles the time text.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					// Stopped resets the bar and time and blanks the title unless it already reads
					// no_track.
					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}
				// Each state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			} else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while seekBar is null, e.g. after onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track; a title sent while the service is stopped is
				// blanked unless no_track is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	//--------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//--------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//--------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both install the manager's current playlist with the stored modes,
		 * sync it to the service and redraw. NOT_LOADED falls back to expanding, and ERROR stops
		 * the animation only for expand errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service with
				// the old playlist: true when the service has none or already plays the old one.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio369880_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved back through the manager; the expand path
					// does not save here, since expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio369880_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.Audio369880.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName =
					intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status extra is not a constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * On connect the controls refresh and blinking starts if paused. A service with an empty
	 * playlist takes the local one, a matching one is adopted so both share state, and a different
	 * one is left alone. Then any pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A null or empty service playlist needs the local one handed over.
				final boolean needsSync = p == null || p.size() == 0;
				if (needsSync) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(p)) {
					// The service's object replaces the local one, so both sides see the same
					// current row and state.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null)
						a.setPlaylist(p);
				}
				// Unlike updateTrackList, this auto-play does not check whether the service is
				// stopped or paused.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService field keeps its reference until
			// onDestroy.
			serviceBound = false;
		}

	};

	//--------------------------------------------------------------------------
	private boolean isNewUrl(String url) {
		// True for any non-null URL other than the last fetched one; a null URL never counts as
		// new.
		return url != null && !url.equals(lastUrl);
	}

	//--------------------------------------------------------------------------
	private void refreshPlayerUi() {
		// The seek bar is looked up on every call. Without this playlist in the service, the
		// controls go to an idle, disabled state; otherwise they show the service's duration,
		// position and title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkTimer();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, there is no status
					// text or it reads no_track, so a newer broadcast title is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					// A position of -1 means unknown and is shown as 0:00.
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// While playing, progressUpdater polls the position one second later and
					// reposts itself for as long as playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh; a user drag seeks only when the
				// service plays this playlist, though the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				final boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	//--------------------------------------------------------------------------
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and this playlist is active; every other case shows
		// play.
		if (isPlaying && isPlaylistActive()) {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		} else {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	//--------------------------------------------------------------------------
	private void stopBlinkTimer() {
		// Acts only once the time view has been found, and leaves the time text visible whichever
		// blink phase was showing.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	//--------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops polling when the service is gone or the bar is nulled, since no repost happens
			// on those paths.
			if (audioService == null)
				return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					// -1 is passed to the seek bar, which clamps progress to its range, while the
					// text shows 0:00.
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//--------------------------------------------------------------------------
	// Brings the cache entries of the playlist's tracks in line with the files
	// on storage and with the player's current state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Returns whether any cache entry changed; with the service known it also updates playing
		 * states and starts queued downloads, without it only the file flags are checked.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				final boolean storageAvailable = NetworkState.isCacheAllowed();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					final boolean active = playlist.matches(audioService.getPlaylist());
					// When this playlist is not active, an empty item is used, so no row is
					// treated as the service's current track.
					final AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.url;
						boolean isCurrent = item.isSameAs(current);
						if (audioCacheService.isCached(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							// A set file flag is cleared when storage is off or the file is gone;
							// a DOWNLOADED entry without the flag gets the flag if its file
							// exists, or drops back to NONE if not.
							if (cacheItem.fileFlag) {
								if (!(storageAvailable && cachedFileExists(cacheItem.path))) {
									audioCacheService.setFileFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && cachedFileExists(cacheItem.path))
									audioCacheService.setFileFlag(url, true);
								else
									audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloadable, non-live items are started when downloads are
							// allowed; a PLAYING or STREAMING mark on anything but the active
							// current track is reset to STOPPED.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive())
									audioCacheService.downloadFile(item.url);
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!active || !isCurrent)) {
								audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's state is taken from the service: STREAMING or
						// PLAYING while playing, PAUSED when paused.
						if (active && isCurrent) {
							if (audioService.isPlaying()) {
								audioCacheService.setStatus(url, audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the file flags are fixed; entries that are not
					// cached, or already agree with storage, are skipped.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.url;
						if (!audioCacheService.isCached(url))
							continue;
						CacheItem cacheItem = audioCacheService.getCacheItem(url);
						if (cacheItem.fileFlag) {
							if (storageAvailable && cachedFileExists(cacheItem.path))
								continue;
							audioCacheService.setFileFlag(url, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (storageAvailable && cachedFileExists(cacheItem.path))
								audioCacheService.setFileFlag(url, true);
							else
								audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
						}
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when the task ran to the end and changed an entry.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
