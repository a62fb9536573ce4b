/*
 * Shows one audio playlist in a RecyclerView with transport controls, and drives playback through
 * AudioService, which it binds in onStart and releases in onStop. The playlist is either built
 * directly from resource arrays or obtained from Audio369869_PlaylistManager, which loads, expands
 * and saves a JSON file and reports back by local broadcast. The receivers then adopt the
 * manager's current playlist and sync it into the service. The activity and service share the
 * playlist object, the audioService reference and the shuffle and repeat modes kept in
 * SharedPreferences. Context-menu actions use two flows: setting a ringtone goes through a
 * write-settings and storage permission chain keyed by pendingPermissionType and
 * pendingTrackIndex, and track info shows a wait dialog whose preparation starts a background
 * fetch ending in showTrackInfo.
 */
package com.mivorio.dev662530.app834156;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio369869 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Passed to AppNames.getName to build the fallback "listening to" share text when no track
	 * text can be built.
	 */
	int lastSelectedIndex = -1;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; callers check it for
	 * null, directly or through isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While it is null, the download and delete actions start
	 * AudioCacheService with an intent instead, and the cancel-download action does nothing.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background reconciliation of cache records; onStop cancels it and clears the reference.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Non-null exactly while the receiver is registered: onStart creates and registers it only
	 * when null, and onStop unregisters and nulls it, so it is never registered twice.
	 */
	private Audio369869.AudioServiceReceiver audioServiceReceiver;
	private Audio369869.SetRingtoneReceiver ringtoneReceiver;
	private Audio369869.PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Last text given to setTrackTitle, saved and restored with instance state. Several paths
	 * compare it with the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * Tint for play, pause, prev, next and the time and title texts; applyThemeColors replaces
	 * this initial value.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
	 * it from the toolbar theme's accent.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, saved across recreation and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Dialog ids used with the deprecated showDialog and removeDialog API; onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT = 3;
	/**
	 * These request codes equal the context-menu group ids and the type argument of
	 * setRingtoneWithPermission (1 ringtone, 2 notification, 3 alarm), so the type is passed
	 * straight through as the request code.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone action when it returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * The ringtone type and track index waiting on a permission answer; -1 in both means nothing
	 * is pending. Each path that finishes or abandons the flow resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * serviceBound turns true when the connection arrives; bindRequested turns true as soon as
	 * bindService is called. onStop unbinds when either is set, so a bind that has not connected
	 * yet is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When true the share action is shown in the toolbar, otherwise the share item is removed from
	 * the options menu.
	 */
	private boolean shareMenuShown = false;
	private CacheRequest pendingCallback;
	/**
	 * Visibility that the next blink tick applies to the current-time text; the tick flips it
	 * after each use.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track to start automatically, read from the "AutoPlayTrack" intent extra or saved state. It
	 * is reset to -1 once refreshPlaylistView or the service connection has acted on it.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean startPlayback;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu shows the progress once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; it is set for playlists that the playlist
	 * manager can expand.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports the track arrays need expanding through the playlist
	 * manager rather than being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until the menu is created, or when refresh is removed; showRefreshProgress then only
	 * records the request in progressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Item whose info the wait dialog is fetching. It is saved in instance state, so a recreated
	 * activity prepares DIALOG_WAIT with it and starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task, cancelled when the wait dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * True while the info dialog is open; it is persisted so the dialog's contents can be
	 * restored, and cleared when the dialog is dismissed or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * URL that hasNewHtml compares against; a live item whose url equals it skips the metadata
	 * fetch. It is volatile, so a write made on any thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so the text alternates between
			// shown and hidden. stopBlink forces it visible again when playback resumes or stops.
			if (Audio369869.this.currentTimeView != null) {
				if (Audio369869.this.blinkVisible) {
					Audio369869.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio369869.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio369869.this.blinkVisible = !Audio369869.this.blinkVisible;
			}
		}
	});
// ###############################################
// ########## METHODS
// ###############################################

	@Override
	public void onClick(View v) {
		// Dispatches the transport buttons by view id. Play, pause and stop go to AudioService as
		// startService intents carrying the service's own action strings, while prev and next move
		// either the service or only the local cursor.
		if (null != v) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands this activity's playlist to the service before the play intent,
					// so the service plays this list from its current index, or from 0 when there
					// is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service changes track. Otherwise
				// only the local cursor moves and the list redraws, and no playback starts.
				if (this.isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; setShuffleMode persists the choice and
				// shows the toast.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF,
				// announcing each step in a toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's -1 for an item that is no longer bound, are
		// ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Builds the menu with the group id as the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and the item id as the track position, which onContextItemSelected
		// decodes. Nothing is added for an index outside the playlist.
		if (null != playlist && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony hardware, as reported by hasPhoneRadio;
			// notification and alarm sounds only need their enable flags.
			if (this.ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action. An id of -1 goes
		// straight to the superclass. A known group whose feature is off or whose item is missing
		// breaks out of the switch and falls to the final return true, so the click is still
		// consumed.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// Setting a sound first needs the system write-settings right. Without it,
						// the settings screen is requested first and onActivityResult continues
						// into setRingtoneWithPermission with the stored type and index.
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, position);
							return true;
						}
						this.requestWriteSettingsPermission(1, position);
						return true;
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, position);
							return true;
						}
						this.requestWriteSettingsPermission(2, position);
						return true;
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, position);
							return true;
						}
						this.requestWriteSettingsPermission(3, position);
						return true;
					}
					break;
				case 4: // Share
					if (this.shareEnabled) {
						Intent intent = null;
						if (null != playlist) {
							AudioItem selectedItem = playlist.getItem(position);
							if (null != selectedItem) {
								// Uses the item's formatted text; when the item has neither title
								// nor url the text is empty, and the application-name fallback is
								// used instead.
								String nowPlayingText = buildNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, lastSelectedIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != intent) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 11: // Download and play
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (null != selectedItem) {
							if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
								// Two separate ids from IdGenerator.next keep the play
								// PendingIntent and the nested playlist-load PendingIntent
								// distinct, so neither replaces an existing one with the same
								// request code.
								int requestCode = IdGenerator.next();
								Playlist current = this.playlist;
								String playTitle = selectedItem.title;
								// PendingIntent for starting the service to play the track which downloaded.
								Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
										null, this, AudioService.class);
								// The play intent carries everything needed to play this track
								// later without this activity: index, player type, playlist id,
								// the manager's action prefix, the title when present, and a
								// PendingIntent that reloads the playlist JSON.
								playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
								if (current != null) {
									playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", current.id);
								}
								playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
										Audio369869_PlaylistManager.getActionPrefix());
								if (playTitle != null && !playTitle.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", playTitle);
								}

								// PendingIntent for starting the service to load the playlist.
								Intent playlistIntent =
										Audio369869_PlaylistManager.createLoadIntent(this,
												"Audio369869_playlist.json");
								playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(),
												playlistIntent, 0));
								PendingIntent callback =
										PendingIntent.getService(this, requestCode, playIntent, 0);

								if (callback != null) {
									// Download track and play it.
									String from = selectedItem.url;
									// With the cache service bound, the download is queued
									// directly with the callback. Otherwise the same request is
									// sent as a DOWNLOAD intent with AUTOPLAY true and the
									// callback as the autoplay intent.
									if (this.cacheService != null) {
										this.cacheService.enqueueDownload(from, false, true, callback);
									} else {
										Intent downloadAudioCache =
												new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
														this.getApplicationContext(),
														AudioCacheService.class);
										downloadAudioCache.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI",
												from);
										downloadAudioCache.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY",
												true);
										downloadAudioCache.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT",
												callback);
										startService(downloadAudioCache);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
					}
					break;
				case 12: // Download
					if (null != this.playlist) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (null != selectedItem) {
							// Plain download is offered only for downloadable items that are not
							// live streams; the intent path sets AUTOPLAY false, so nothing plays
							// when it finishes.
							if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.downloadFile(selectedItem.url);
								} else {
									Intent downloadAudioCache =
											new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
													this.getApplicationContext(), AudioCacheService.class);
									downloadAudioCache.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selectedItem.url);
									downloadAudioCache.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
									startService(downloadAudioCache);
								}
								return true;
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; there is no intent fallback for
					// this action.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							this.cacheService.cancelDownload(selectedItem.url);
							return true;
						}
					}
					break;
				case 14:
				// Groups 14 and 15 both play the chosen track.
				case 15: // Play
					this.playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // Pause
					// Pause and stop apply only when the service is playing this playlist and the
					// chosen row is its current track. Autoplay is switched off first, so the
					// service does not continue on its own.
					if (null != this.audioService && null != this.playlist
							&& this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17: // Stop
					if (null != this.audioService && null != this.playlist
							&& this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 18: // Reset position
					// For the service's current track this seeks to 0 and clears the stored
					// position. For any other track only the stored position in the cache service
					// is cleared, so rows show the reset when the list redraws.
					if (null != this.audioService && null != this.playlist) {
						boolean updated = false;
						if (this.playlist.matches(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setPlaybackPosition(this.playlist.getUrl(position), 0);
							}
							updated = true;
						} else if (this.cacheService != null) {
							this.cacheService.setPlaybackPosition(this.playlist.getUrl(position), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19: // Delete file
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							String from = selectedItem.url;
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent for the same url is sent to AudioCacheService.
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(from);
							} else {
								Intent deleteAudioCache = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								deleteAudioCache.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", from);
								startService(deleteAudioCache);
							}
							return true;
						}
					}
					break;
				case 6: // Track info
					// Stores the item and shows the wait dialog; onPrepareDialog for DIALOG_WAIT
					// starts the actual fetch. The click is consumed even when no item is found.
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							this.pendingTrackInfoItem = selectedItem;
							this.showDialog(DIALOG_WAIT);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar with its icon only when shareMenuShown, and
		// removed otherwise. The refresh item is kept only when needRefreshAction, and any
		// progress requested before the menu existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				this.setMenuItemIfSupported(shareItem, MenuItem.SHOW_AS_ACTION_ALWAYS, R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true. Shuffle items set it to false on purpose so the superclass also
		// sees them, and repeat items do the same when there is no playlist. Unmatched ids go to
		// super, and the method returns false only when super also does.
		int id = item.getItemId();
		boolean handled = true;
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.shuffle_mode_on) {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.repeat_mode_single) {
			if (null != this.playlist) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (null != this.playlist) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (null != this.playlist) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.share) {
			String nowPlayingText = "";
			// Share text comes from the service when it has a track: "listening to" plus its
			// now-playing text, unless that equals no_track, then a space and the track url. For
			// example, text "Song" and url "u" give the listening_to string for "Song", then " u".
			// Without a service track, the local current item is formatted instead.
			if (null != this.audioService && this.audioService.hasTrack()) {
				String trackName = this.audioService.getNowPlayingText();
				if (null != trackName
						&& trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentAudioItem = this.audioService.getCurrentItem();
				if (null != currentAudioItem && currentAudioItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + currentAudioItem.url;
				}
			} else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, lastSelectedIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
		} else if (id == R.id.stop) {
			if (null != this.audioService) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.refresh) {
			// Refresh stores the list position and playback state first, then rebuilds the
			// playlist through the manager, which shows progress until the expand result arrives.
			this.savePlaylistState();
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else {
			handled = false;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
		// reflects preferences even without a playlist; unknown repeat values fall back to the off
		// entry.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (null != mi) {
			SubMenu sub = mi.getSubMenu();
			if (null != sub) {
				int id = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = sub.findItem(id);
				if (null != selectedItem) {
					selectedItem.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (null != mi) {
			SubMenu sub = mi.getSubMenu();
			if (null != sub) {
				int id = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedItem = sub.findItem(id);
				if (null != selectedItem) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the pending item so nothing restarts it. It also stops
		// the blink timer and clears the service reference before the activity goes away.
		if (null != this.trackInfoLoader) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.pendingTrackInfoItem = null;
		this.blinkTimer.stop();
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written on each pause, ready for
		// refreshPlaylistView to restore on the next build.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked. If the manager reports EXPANDED the playlist is
		// expanded again; if SAVED it is reloaded when the file is older than 1000*60*60*24 =
		// 86,400,000 ms, one day.
		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio369869_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);

		// Keys written here must match those read in onCreate, including "LastBad7Html". The
		// scroll offset is read from the live dialog only while it is showing; otherwise the last
		// stored trackInfoScrollY is not rewritten.
		if (this.pendingTrackInfoItem != null) {
			savedInstance.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		savedInstance.putString("LastBad7Html", this.lastBadHtml);
		savedInstance.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstance.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstance.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstance.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstance.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstance.putString("TrackInfoYear", this.trackInfoYear);
		savedInstance.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstance.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstance.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstance.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstance.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstance.putInt("AutoPlayTrack", this.autoPlayTrackIndex);

		savedInstance.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binding uses the START action with BIND_AUTO_CREATE; the two flags stop a second bind
		// while one is pending or connected. The receivers use LocalBroadcastManager, so they only
		// get broadcasts sent within this process.
		this.playerMode = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			this.bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == this.audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (null != this.audioServiceReceiver) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (null == this.ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (null != this.ringtoneReceiver) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (null == this.playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (null != this.playlistReceiver) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Resets or fills the controls from the current service state; until the connection
		// arrives this shows the idle "no track" state.
		this.updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving. The views
		// nulled at the end are looked up again on next use, and nulling seekBar also ends the
		// progress updater's reposting.
		if (this.playlistExpandable && !Audio369869_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (null != this.audioServiceReceiver) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (null != this.ringtoneReceiver) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (null != this.playlistReceiver) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means no swatch color, so the controls background stays as it is. The text
		// color is forwarded, and applyThemeColors treats -1 as "use the theme".
		if (color != -1) {
			this.toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio369869_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstance) {
		// Order matters: the controls stub is inflated and listeners attached first, then saved
		// state is restored, then the playlist source is chosen, which may need the restored
		// flags.
		super.onCreate(savedInstance);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio369869_activity_title);

		// Inflates the music-controls layout in place of the stub and hides the stub if inflation
		// returns nothing.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (null == this.playButton) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (null == this.pauseButton) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// True when an info fetch was in progress before recreation; it makes the saved playlist
		// acceptable at any age, as explained below.
		boolean hasRestoredService = false;
		if (savedInstance != null) {
			this.showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstance.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
			if (null != this.pendingTrackInfoItem) {
				hasRestoredService = true;
			}
			this.trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstance.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstance.getString("StatusText");
			if (null != this.statusText) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}

		// Were we launched with a track number specified?
		Intent intent = this.getIntent();
		// Saved state takes precedence over the launching intent. An index already consumed (-1)
		// therefore stays consumed after rotation instead of being read from the intent again.
		if (intent != null) {
			this.autoPlayTrackIndex = savedInstance != null ? savedInstance.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startPlayback = false;

		// When the manager is not loading, an expandable playlist is loaded from its saved file,
		// and a plain one is built at once from the resource arrays. While it is loading, only a
		// fresh launch recomputes the flags, and progress is shown if expansion is under way.
		if (!Audio369869_PlaylistManager.isLoading(this)) {
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio369869_track_types, R.array.Audio369869_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Any saved playlist is accepted while track info is shown or being fetched;
				// otherwise it must be younger than a day.
				this.loadPlaylistIfStale((long) (this.showingTrackInfo || hasRestoredService ? 0 : 1000 * 60 * 60 * 24));
			} else {
				// Builds the playlist in place from the files, titles, descriptions and types
				// arrays, carrying the stored shuffle and repeat modes, with the class name as
				// playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio369869/playlist_834156_662530_369869";
				expander = expander.withResources(this, R.array.Audio369869_track_files, R.array.Audio369869_track_titles, R.array.Audio369869_track_descriptions, R.array.Audio369869_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.playlistId = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistView();
			}
		} else {
			if (null == savedInstance) {
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio369869_track_types, R.array.Audio369869_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio369869_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take colors from the toolbar theme until a swatch arrives.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog keeps its inflated view in trackInfoView for onPrepareDialog. Dismissing
		// it by OK or by cancelling clears showingTrackInfo, so it is not restored after
		// recreation.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}

			case DIALOG_WAIT: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait dialog stops the fetch and removes the dialog, so the next
				// showDialog builds and prepares it fresh. This acts only while a loader is
				// running.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							Audio369869.this.removeDialog(DIALOG_WAIT);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each optional section (artist, album, year, stream details,
		// description) has a heading, divider line and text. All three are shown with the text
		// when it is non-empty, and set to GONE otherwise. A missing title shows
		// track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						String title = "";
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							title = this.trackInfoTitle;
						} else {
							title = this.getString(R.string.track_has_no_title);
						}
						view.setText(title);
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(this.trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(this.trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(this.trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(this.trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(this.trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// The scroll is posted rather than applied at once, so it runs
								// after the dialog has laid out the new text and the offset can be
								// reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				return;
			}

			// Starting the fetch here means both a fresh showDialog and a dialog restored after
			// recreation begin loading. The running task is kept in trackInfoLoader so cancel and
			// destroy can stop it.
			case DIALOG_WAIT: {
				AudioItem item = this.pendingTrackInfoItem;
				if (item != null) {
					// Live items fetch stream metadata only when their url differs from
					// lastBadHtml; otherwise the dialog is shown at once with empty stream info.
					if (item.type.isLive()) {
						if (this.hasNewHtml(item.url)) {
							this.pendingTrackInfoItem = item;
							final AudioItem selectedItem = item;

							MetadataFetchTask.DownloadListener2 callback = new Audio369869$16(this, selectedItem);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							this.trackInfoLoader = task;
							task.execute(new String[]{item.url});
							return;
						}
						this.showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					this.pendingTrackInfoItem = item;
					final AudioItem selectedItem = item;

					TrackInfoListener callback = new Audio369869$17(this, selectedItem);

					// Asset items are read from the app's assets, under the playlist folder when
					// one is set; for example folder "a" and url "b.mp3" open "a/b.mp3". Other
					// items use the remote metadata task.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.trackInfoLoader = assetTask;
						try {
							String filename = item.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT);
									}
								});
							}
							return;
						}
					}
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
					this.trackInfoLoader = remoteTask;
					remoteTask.execute(new String[]{item.url});
					return;
				}
				// Without a pending item, for example after the fetch finished before recreation,
				// the wait dialog just removes itself.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_WAIT);
						}
					});
				}
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type from setRingtoneWithPermission, so each code maps
		// to its RingtoneManager type. The pending pair is cleared after any result, including
		// codes passed to super.
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsAudioType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsAudioType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsAudioType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's playback never drives these controls.
			String action = intent.getAction();
			if (!Audio369869.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws for
				// anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the service's now-playing text, switches to the pause button
					// and resets the seek bar and time to zero.
					case Preparing:
						if (Audio369869.this.audioService != null) {
							Audio369869.this.setTrackTitle(Audio369869.this.audioService.getNowPlayingText());
						}
						Audio369869.this.updatePlayPauseButtons(true);
						Audio369869.this.stopBlink();
						if (Audio369869.this.seekBar != null) {
							Audio369869.this.seekBar.setProgress(0);
						}
						Audio369869.this.setCurrentTimeText("0:00");
						break;
					// Stopped resets the position and buttons. It blanks the title unless the
					// title already shows the no_track text.
					case Stopped:
						if (null == Audio369869.this.seekBar) {
							Audio369869.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != Audio369869.this.seekBar) {
							Audio369869.this.seekBar.setProgress(0);
						}
						Audio369869.this.setCurrentTimeText("0:00");
						Audio369869.this.updatePlayPauseButtons(false);
						Audio369869.this.stopBlink();
						if (null != Audio369869.this.statusText
								&& !Audio369869.this.statusText.equals(Audio369869.this.getString(R.string.no_track))) {
							Audio369869.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio369869.this.updatePlayerUi();
						Audio369869.this.updatePlayPauseButtons(true);
						Audio369869.this.stopBlink();
						break;
					// Paused shows the play button and starts blinking the current time. After any
					// state change, the list redraws so rows reflect the new state.
					case Paused:
						Audio369869.this.updatePlayPauseButtons(false);
						if (Audio369869.this.blinkTimer != null) {
							Audio369869.this.blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio369869.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and time text to the reported position, formatted by
				// TimeFormatter, in the same units that updatePlayerUi uses for the bar's maximum.
				if (Audio369869.this.seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
					Audio369869.this.seekBar.setProgress(seekPos);
					String seekStr = TimeFormatter.format(seekPos);
					Audio369869.this.setCurrentTimeText(seekStr);
				}
			} else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While the service is stopped, a
				// non-empty text is replaced by an empty title unless the current title is
				// no_track.
				if (null == nowPlayingText || nowPlayingText.length() == 0) {
					nowPlayingText = Audio369869.this.getString(R.string.no_track);
				} else if (Audio369869.this.audioService != null
						&& Audio369869.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (null != Audio369869.this.statusText && !Audio369869.this.statusText.equals(Audio369869.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				Audio369869.this.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
				if (null != statusText) {
					Audio369869.this.setTrackTitle(statusText);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's
			// current playlist; NOT_LOADED falls back to expanding from resources; an expand error
			// only ends the refresh progress.
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: the service takes the new list
				// only when it has none or its list matches the old local one, so playback of a
				// different list is left alone.
				boolean syncServicePlaylist = false;
				if (Audio369869.this.audioService != null) {
					Playlist servicePlaylist = Audio369869.this.audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(Audio369869.this.playlist)) {
						syncServicePlaylist = true;
					}
				}

				// The stored modes are read before the swap and copied onto the loaded playlist,
				// so a file saved with other modes does not override the user's choice.
				Playlist.RepeatMode repeatMode = Audio369869.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio369869.this.getShuffleMode();
				Playlist currentPlaylist = Audio369869_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio369869.this.playlist = currentPlaylist;
					Audio369869.this.playlist.repeatMode = repeatMode;
					Audio369869.this.playlist.shuffleMode = shuffleMode;
					Audio369869.this.syncServicePlaylist(Audio369869.this.playlist);
					Audio369869.this.refreshPlaylistView();
					Audio369869.this.updateShuffleIndicator(Audio369869.this.getShuffleMode());
					Audio369869.this.updateRepeatIndicator(Audio369869.this.getRepeatMode());

					// The adopted playlist, now carrying the current modes, is written back
					// through the manager.
					Audio369869.this.savePlaylist();
					if (syncServicePlaylist) {
						Audio369869.this.audioService.setPlaylist(Audio369869.this.playlist);
						Audio369869.this.audioService.startIndex = 0;
					}

					Audio369869.this.updatePlayerUi();
					// Restarts the time blink when the service is paused on this playlist, since
					// the redraw above reset the controls.
					if (Audio369869.this.audioService != null
							&& Audio369869.this.isPlayingCurrentPlaylist()
							&& Audio369869.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio369869.this.blinkTimer != null) {
							Audio369869.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio369869.this.expandPlaylist();
			} else if ("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncServicePlaylist = false;
				if (Audio369869.this.audioService != null) {
					Playlist servicePlaylist = Audio369869.this.audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(Audio369869.this.playlist)) {
						syncServicePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Audio369869.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio369869.this.getShuffleMode();
				Playlist currentPlaylist = Audio369869_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio369869.this.playlist = currentPlaylist;
					Audio369869.this.playlist.repeatMode = repeatMode;
					Audio369869.this.playlist.shuffleMode = shuffleMode;
					Audio369869.this.syncServicePlaylist(Audio369869.this.playlist);
					Audio369869.this.refreshPlaylistView();
					Audio369869.this.updateShuffleIndicator(Audio369869.this.getShuffleMode());
					Audio369869.this.updateRepeatIndicator(Audio369869.this.getRepeatMode());

					// Same adoption as LOADED, without saving here; the expand request already
					// asked the manager to save after expanding.
					if (syncServicePlaylist) {
						Audio369869.this.audioService.setPlaylist(Audio369869.this.playlist);
						Audio369869.this.audioService.startIndex = 0;
					}
				}
				Audio369869.this.hideRefreshProgress();
			} else if ("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING needs handling, as it ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							Audio369869.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the given playlist to the service, carrying over the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list matches the local one, the index is kept as is. If it matches only
		// the new list, the new list's index is set to the service's track. If it matches neither,
		// the method returns without handing anything over.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if it points at the service's
					// current item. Otherwise that item is looked up in the new list by item, then
					// by url; for example, an item missing by identity but with url "u" at row 3
					// gives index 3.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, and the service then gets it
				// with startIndex reset to 0.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Formats an item for sharing, wrapped in the listening_to string, and returns "" for a null
	 * item or one with neither title nor url.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (null != item) {
			String trackTitle = item.title;
			if (null != trackTitle && trackTitle.length() > 0) {
				String albumName = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = null != albumName && albumName.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;

				// Details follow the title in parentheses, in the order album, artist, year,
				// skipping empty ones. For example, title "T", album "A" and year "Y" give "T (A,
				// Y)", artist alone gives "T (R)", and no details give "T". The url is then
				// appended after a space when the item has one.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = trackTitle + " (";
					if (hasAlbum) {
						nowPlayingText += albumName;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = trackTitle;
				}

				if (item.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.url;
				}
			} else {
				// Without a title, the url alone is used, and the url is not appended a second
				// time.
				trackTitle = item.url;
				if (null != trackTitle && trackTitle.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}

		// A non-empty text is passed through listening_to; an empty one stays empty.
		nowPlayingText = nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	private void applyThemeColors(int swatchTextColor) {
		// -1 takes the active color from the primary color of the resolved toolbar theme; any
		// other value is used directly. A theme id of 0 means the attribute did not resolve, and
		// the previous color is kept.
		if (swatchTextColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			this.activeColor = swatchTextColor;
		}

		// The inactive color defaults to the active one and is replaced by the theme's accent,
		// with the active color passed as the accent fallback.
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.activeColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (null != play) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (null != pause) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (null != trackTitle) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (null != currentTime) {
			currentTime.setTextColor(this.activeColor);
		}

		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (null != prev) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (null != next) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (null != shuffle) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (null != repeat) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (null != totalTime) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when none is fully visible (-1, for example for
		// an empty list). It also stores the playlist's playback state and current index in the
		// activity's own preferences. commit writes synchronously, so the values are on disk
		// before the activity can be killed.
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and a local playlist exist and the playlist matches the
		// service's, which is the test most playback UI updates depend on.
		return null != this.audioService && null != this.playlist
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23, writing system settings is a separately granted right; earlier versions
		// need no check.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private static String getEventName() {
		// Returns the constant "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its display name for toasts; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private SharedPreferences getPrefs() {
		// A separate preferences file from getPreferences, holding the shuffle and repeat choices
		// shared by these controls.
		return this.getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF. Because valueOf never returns null, and throws on
		// unknown names, the fallbacks to the playlist or service mode are reached only when
		// getPrefs returns null.
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = this.getPrefs();
		if (null != prefs) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatName);
		}

		if (null == repeat) {
			if (null != this.playlist) {
				repeat = this.playlist.repeatMode;
			} else if (null != this.audioService) {
				repeat = this.audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist
		// or service fallback applies only without a preferences object.
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = this.getPrefs();
		if (null != prefs) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (null == shuffle) {
			if (null != this.playlist) {
				shuffle = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffle = this.audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private boolean hasNewHtml(String html) {
		// True for any non-null url other than the one recorded in lastBadHtml; null counts as
		// nothing new.
		return null != html && !html.equals(this.lastBadHtml);
	}

	@SuppressLint("CommitPrefEdits")
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Switching to SHUFFLE reorders the local list. The service's list is reordered as well
		// unless hasSameOrder reports it already matches the local order, as when both refer to
		// the same object after onServiceConnected, so it is not shuffled twice.
		if (null != this.playlist) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (null != this.audioService) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean setShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			if (setShuffle && null != this.playlist) {
				setShuffle = !servicePlaylist.hasSameOrder(this.playlist);
			}

			if (setShuffle) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// The mode is persisted with commit, so getShuffleMode and the next playlist build see it
		// at once.
		SharedPreferences prefs = this.getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service, local playlist, indicator and preferences are all updated, so later reads
		// through getRepeatMode agree; a null or empty toast text shows nothing.
		if (null != this.audioService) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (null != this.playlist) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != toastText && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	private boolean hasPhoneRadio() {
		// If no TelephonyManager is returned, the device is treated as having a phone radio;
		// otherwise the phone type must be something other than PHONE_TYPE_NONE.
		final TelephonyManager manager =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// the cancel listener covers the back key and outside taps.
		new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	private void setRingtoneWithPermission(int type, int trackIndex) {
		// The pending pair is stored first, because the permission answer arrives later in
		// onRequestPermissionsResult. With WRITE_EXTERNAL_STORAGE already granted, the type is
		// mapped to its RingtoneManager constant at once and the pair cleared.
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request waits for the user to confirm. The positive
				// button reads pendingPermissionType at click time as the request code; declining
				// or cancelling clears the pair.
				this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio369869.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(Audio369869.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					this.setAsAudioType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsAudioType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsAudioType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void expandPlaylist() {
		// The manager is seeded with a playlist built without resources, carrying path, modes and
		// id. The resource array ids travel in the intent for the service to fill it in, and
		// SAVE_AFTER_EXPANDING writes the JSON when done. Progress shows until an EXPANDED or
		// ERROR_EXPANDING broadcast hides it.
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Audio369869_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio369869/playlist_834156_662530_369869";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio369869_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369869_track_files);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369869_track_titles);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369869_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369869_track_types);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369869_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		this.showRefreshProgress();
	}

	private void loadPlaylistIfStale(long maxAgeMilliSecs) {
		// Asks the manager to load the saved JSON if it is young enough; the answer comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.action.LOAD", null, this,
				Audio369869_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369869_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK shows the repeat-one icon, and the other modes the plain repeat icon.
		// ONE_TRACK and ALL_TRACKS end with the active tint and OFF with the inactive one, each
		// applied by the final setColorFilter.
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != image) {
			int color = this.inactiveColor;
			switch (repeatMode) {
				case ALL_TRACKS:
					image.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;

				case ONE_TRACK:
					image.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;

				case OFF:
					image.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				default:
					image.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showRefreshProgress() {
		// With the menu item present, its action view is expanded as the progress indicator;
		// without it, the request is remembered in progressWhenReady for onCreateOptionsMenu.
		boolean progressPending;
		if (null != this.refreshMenuItem) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
		this.progressWhenReady = progressPending;
	}

	private void hideRefreshProgress() {
		if (null != this.refreshMenuItem) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so saved state and later
		// comparisons still see the latest text.
		this.statusText = text;
		if (null == this.trackTitleView) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (null != this.trackTitleView) {
			this.trackTitleView.setText(text);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
		// resets the icon with the inactive tint.
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != image) {
			int color = this.inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					image.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = this.activeColor;
					break;

				default:
					image.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void stopBlink() {
		// Acts only once currentTimeView has been looked up; it leaves the text visible so a stop
		// never lands on the hidden phase.
		if (null != this.blinkTimer && null != this.currentTimeView) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPlaylistView() {
		// Creates the adapter on first use and later only swaps its playlist, then scrolls to the
		// row stored by savePlaylistState.
		if (null == this.recyclerView) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio369869));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != this.layoutManager) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// A requested track, or a pending start, is played unless the service
		// is already busy with this playlist.
		if (null != this.playlist && null != this.audioService) {
			if (this.autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean isSamePlaylist = this.playlist.matches(servicePlaylist);
				// For example, with the service paused on another playlist the requested track
				// plays, but paused on this one it does not. The request is consumed in both
				// cases, so it never fires twice.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
				this.startPlayback = false;
			} else if (this.startPlayback) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean isSamePlaylist = this.playlist.matches(servicePlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(0);
				}
				this.startPlayback = false;
			}
		}
	}

	private void updatePlayerUi() {
		// When the service is not playing this playlist, the controls go to idle: disabled bar,
		// play button, 0:00 times, no_track title. Otherwise the bar's maximum is the track
		// duration, and a position or duration of -1 shows "0:00".
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (null != this.seekBar) {
			if (null == this.audioService || !this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The service's now-playing text replaces the title only when the title is
					// unset or shows no_track, so an error message set by a broadcast is kept.
					if (null == this.trackTitleView
							|| null == this.statusText
							|| this.statusText.equals(getString(R.string.no_track))) {
						String nowPlayingText = this.audioService.getNowPlayingText();
						this.setTrackTitle(nowPlayingText);
					}

					int seekPos = this.audioService.getPosition();
					String seekStr = "0:00";
					if (seekPos != -1) {
						this.seekBar.setProgress(seekPos);
						seekStr = TimeFormatter.format(seekPos);
					} else {
						this.seekBar.setProgress(0);
					}
					this.setCurrentTimeText(seekStr);

					seekPos = this.audioService.getDuration();
					seekStr = "0:00";
					if (seekPos != -1) {
						seekStr = TimeFormatter.format(seekPos);
					}
					this.setTotalTimeText(seekStr);

					// While playing, progressUpdater is scheduled one second out and keeps
					// rescheduling itself.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000); // 1000ms interval
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is playing this
						// playlist; the time label follows the drag either way.
						if (fromUser) {
							if (null != Audio369869.this.audioService) {
								if (Audio369869.this.isPlayingCurrentPlaylist()) {
									Audio369869.this.audioService.seekTo(progress);
								}
								String currentStamp = TimeFormatter.format(progress);
								Audio369869.this.setCurrentTimeText(currentStamp);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The pending state is cleared at once. The dialog work is posted to the handler, which
		// was created with the activity, so it runs on that thread whichever thread delivers the
		// result.
		this.trackInfoLoader = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT);
					String title = "";
					String shoutcast = "";
					// Stream details are used only when info is not the shared empty instance,
					// compared by reference. The title becomes the item title, two line separators
					// and the stream name. The details list online status, current and unique
					// listeners, peak, maximum and bitrate on separate lines.
					if (info != null && info != ShoutcastInfo.empty()) {
						String s7 = System.getProperty("line.separator");
						if (info.getName().length() > 0) {
							title = item.title + s7 + s7 + info.getName();
						} else {
							title = item.title;
						}

						shoutcast = "";
						shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += s7;
						shoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						shoutcast += s7;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += s7;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += s7;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections; the description comes from the item, and scrolling starts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Refreshes the position once and reposts itself every 1000 ms while the service is playing.
	 * It stops on its own after pause or stop, and also when onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != Audio369869.this.audioService) {
				if (null != Audio369869.this.seekBar) {
					int seekPos = Audio369869.this.audioService.getPosition();
					String seekPosStr = "0:00";
					if (seekPos != -1) {
						Audio369869.this.seekBar.setProgress(seekPos);
						seekPosStr = TimeFormatter.format(seekPos);
					} else {
						Audio369869.this.seekBar.setProgress(seekPos);
					}
					Audio369869.this.setCurrentTimeText(seekPosStr);
					if (Audio369869.this.audioService.isPlaying()) {
						Audio369869.this.seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen. If the right was granted, the stored type
		// and index continue into the storage permission step; otherwise the pending pair is
		// dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(int pendingPermissionType,
												int pendingTrackIndex) {
		// Stores the pending pair, then asks for confirmation. OK opens the MANAGE_WRITE_SETTINGS
		// screen for this package with request code 50; cancel or decline clears the pair.
		this.pendingPermissionType = pendingPermissionType;
		this.pendingTrackIndex = pendingTrackIndex;

		this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
						Audio369869.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio369869.this.pendingPermissionType = -1;
						Audio369869.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio369869.this.pendingPermissionType = -1;
						Audio369869.this.pendingTrackIndex = -1;
					}
				});

	}

	private void showToast(String text) {
		// A single Toast is reused and its text replaced, so quick repeated toggles update one
		// message instead of queuing several.
		if (null != text && text.length() > 0) {
			if (null == this.toast) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setMenuItemIfSupported(MenuItem item, int showAsAction, int iconRes) {
		if (item != null) {
			item.setShowAsAction(showAsAction);
			item.setIcon(iconRes);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is requested and the service is playing this
		// playlist; in every case exactly one of the two buttons is visible.
		boolean showPause = playing;
		if (showPause) {
			showPause = this.isPlayingCurrentPlaylist();
		}

		if (null == this.playButton) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == this.pauseButton) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasCachedFile(String path) {
		// True only with a bound cache service, a non-empty path, and an existing file at the
		// service's cached path for it.
		return this.cacheService != null && path != null && path.length() > 0
				&& new File(this.cacheService.getCachedPath(path)).exists();
	}

	private void setAsAudioType(int trackIndex, int audioType) {
		// Always check that our application can access the external storage before attempting to set
		// the Ringtone.
		String state = Environment.getExternalStorageState();

		// Requires mounted external storage. Live streams are refused with a toast naming the
		// sound type. A ringtone also needs a phone radio, but notification and alarm sounds do
		// not. Accepted requests send the item, playlist folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem = null;
			if (null != this.playlist) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					boolean isStream = selectedItem.type.isLive();
					if (!isStream) {
						if (this.hasPhoneRadio() || audioType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", audioType);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String typeStr = this.getRingtoneTypeName(audioType);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeStr),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeStr = this.getRingtoneTypeName(audioType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeStr),
					Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		// The manager saves whatever is in its current-playlist slot, so the local playlist is
		// placed there before the SAVE intent starts.
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.action.SAVE", null, this,
				Audio369869_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369869_playlist.json");
		Audio369869_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void playTrack(int trackIndex) {
		// The cursor moves even if playback cannot start. Playing needs both an adapter row at
		// that index and a connected service, which gets this playlist with autoplay off and a
		// play intent for the index.
		if (null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (null != adapter) {
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (null != selectedItem && null != this.audioService) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Bind service or update player ui.
			this.trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent and the UI fills
			// in when it connects; otherwise the controls refresh now. trackTitleView is reset so
			// it is looked up again.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (null == this.currentTimeView) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (null != this.currentTimeView) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (null == this.totalTimeView) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (null != this.totalTimeView) {
			this.totalTimeView.setText(text);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@SuppressWarnings("rawtypes")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference. A bound service with an
			// empty or missing playlist gets the local one, while a matching one replaces the
			// local playlist, so both share one object and its index. Pending autoplay then runs
			// once.
			Audio369869.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio369869.this.serviceBound = true;

			Audio369869.this.updatePlayerUi();
			if (Audio369869.this.audioService != null
					&& Audio369869.this.isPlayingCurrentPlaylist()
					&& Audio369869.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio369869.this.blinkTimer != null) {
					Audio369869.this.blinkTimer.start();
				}
			}

			if (Audio369869.this.playlist != null && Audio369869.this.audioService != null) {
				Playlist servicePlaylist = Audio369869.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio369869.this.audioService.setPlaylist(Audio369869.this.playlist);
					Audio369869.this.audioService.startIndex = 0;
					Audio369869.this.audioService.setAutoPlay(false);
				} else if (Audio369869.this.playlist.matches(servicePlaylist)) {
					Audio369869.this.playlist = servicePlaylist;
					Audio369869.this.audioService.startIndex = 0;
					Audio369869.this.audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Audio369869.this.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (Audio369869.this.autoPlayTrackIndex >= 0) {
					Audio369869.this.playTrack(Audio369869.this.autoPlayTrackIndex);
					Audio369869.this.autoPlayTrackIndex = -1;
					Audio369869.this.startPlayback = false;
				} else if (Audio369869.this.startPlayback) {
					Audio369869.this.playTrack(0);
					Audio369869.this.startPlayback = false;
				}
			}

			Audio369869.this.updateShuffleIndicator(Audio369869.this.getShuffleMode());
			Audio369869.this.updateRepeatIndicator(Audio369869.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
			// while bindRequested is set.
			Audio369869.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@SuppressWarnings("rawtypes")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect, the cache service is pointed at "audio_cache.dat" and the playlist's
			// "Audio369869_cache.dat" records are merged in.
			Audio369869.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio369869.this.cacheBound = true;
			Audio369869.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio369869.this.cacheService.loadAndMerge("Audio369869_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio369869.this.cacheBound = false;
			Audio369869.this.pendingCallback = null;
		}
	};

	@SuppressWarnings("rawtypes")
	final class PlaylistCacheTask extends AsyncTask {
		Audio369869 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (null != this.activity.playlist && null != this.activity.cacheService) {
				boolean cachingEnabled = NetworkState.isCacheAllowed();
				boolean networkAccessAllowed = NetworkState.isDownloadAllowed();
				if (null != this.activity.audioService) {
					boolean currentPlaylistIsPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					// When another playlist is playing, an empty item stands for the current track
					// so that no row matches it.
					if (currentPlaylistIsPlaying) {
						currentTrack = this.activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					int size = this.activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (this.isCancelled()) {
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);
						if (null != item) {
							String url = item.url;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							if (this.activity.cacheService.isCached(url)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								// A file flag is kept only while caching is allowed and the file
								// exists. A DOWNLOADED record without the flag gets it when the
								// file is present, and otherwise drops back to NONE.
								if (cacheItem.fileFlag) {
									if (!(cachingEnabled && this.activity.hasCachedFile(cacheItem.path))) {
										this.activity.cacheService.setFileFlag(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && this.activity.hasCachedFile(cacheItem.path)) {
										this.activity.cacheService.setFileFlag(url, true);
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items download when network access is allowed. A record
								// still marked PLAYING or STREAMING becomes STOPPED unless it is
								// the track the service is playing from this playlist.
								if (networkAccessAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										this.activity.cacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylistIsPlaying || !isCurrentTrack)) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (currentPlaylistIsPlaying && isCurrentTrack) {
								CacheItem.CacheState state;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (this.activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								this.activity.cacheService.setStatus(url, state);
								result = true;
							}
						}
					}
				} else {
					// Without a service, only the file-flag and DOWNLOADED checks run; playback
					// states are left as they are.
					int size = this.activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (this.isCancelled()) {
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);
						if (null != item) {
							String url = item.url;
							if (this.activity.cacheService.isCached(url)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								if (cacheItem.fileFlag) {
									if (cachingEnabled && this.activity.hasCachedFile(cacheItem.path)) {
										continue;
									}
									this.activity.cacheService.setFileFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && this.activity.hasCachedFile(cacheItem.path)) {
										this.activity.cacheService.setFileFlag(url, true);
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (null != this.activity.playlist) {
				AudioCacheService cacheService = this.activity.cacheService;
			}
			// The result is true when any record changed, which makes onPostExecute redraw the
			// list.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean requestUpdate = (Boolean) result;
			// The redraw is skipped for a cancelled task or when the list view is gone.
			if (!this.isCancelled() && requestUpdate && null != this.activity.recyclerView) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
