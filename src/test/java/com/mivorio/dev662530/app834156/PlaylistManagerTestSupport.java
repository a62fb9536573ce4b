/*
 * Starts a screen's playlist manager service under Robolectric, finding the class by name from the
 * screen prefix, and records every local broadcast it sends in one shared list. Tests build action
 * intents with action and expandIntent, start them with send or cancel, then read the list and
 * strip the prefix with action(Intent). send clears the list first and returns that same list, so
 * a result is only valid until the next send.
 */
package com.mivorio.dev662530.app834156;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts a screen's PlaylistManager the way the screen does (startService with an action intent)
 * and collects the local broadcasts it sends back.
 */
final class PlaylistManagerTestSupport
{
	/**
	 * Prefix of every extra key; unlike prefix(), it does not include the screen.
	 */
	static final String EXTRA = "com.mivorio.dev662530.app834156.PlaylistManager.extra.";

	final String screen; // e.g. "Audio369861"
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver below and cleared by each send.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final ServiceController<? extends IntentService> controller;
	/**
	 * Incremented before each start, so every startCommand gets a new id.
	 */
	private int startId = 0;

	PlaylistManagerTestSupport(String screen) throws ClassNotFoundException
	{
		this.screen = screen;
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> cls = (Class<? extends IntentService>)
				Class.forName("com.mivorio.dev662530.app834156." + screen + "_PlaylistManager");
		// The class is screen + "_PlaylistManager", for example Audio369861_PlaylistManager.
		// create() runs onCreate once, and every later intent goes to this same instance.
		this.controller = Robolectric.buildService(cls).create();
		IntentFilter filter = new IntentFilter();
		// An intent filter matches only if it lists every category the intent carries, so the
		// default category is added alongside the five broadcast actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix() + "broadcast." + name);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	String prefix()
	{
		// For "Audio369861" this gives
		// "com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.", shared by actions and
		// broadcasts.
		return ("com.mivorio.dev662530.app834156." + this.screen + ".PlaylistManager.");
	}

	Intent action(String name)
	{
		return (new Intent(prefix() + "action." + name));
	}

	int array(String suffix)
	{
		// Looks up array resources by name, such as Audio369861_track_files; an unknown name gives
		// 0.
		return (this.app.getResources().getIdentifier(this.screen + "_track_" + suffix, "array", this.app.getPackageName()));
	}

	Intent expandIntent(String filename)
	{
		Intent intent = action("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		intent.putExtra(EXTRA + "FILENAME", filename);
		// Asks the manager to save the expanded playlist to the given file.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return (intent);
	}

	/**
	 * The CANCEL action is acted on in onStartCommand, on the main thread.
	 */
	void cancel()
	{
		this.controller.withIntent(action("CANCEL")).startCommand(0, ++this.startId);
	}

	/**
	 * Starts the intent and waits until the manager has sent the number of broadcasts given.
	 */
	List<Intent> send(Intent intent, int expected) throws InterruptedException
	{
		this.broadcasts.clear();
		this.controller.withIntent(intent).startCommand(0, ++this.startId);
		// Gives up after ten seconds and returns whatever arrived, so a short list shows up in the
		// caller's assertions rather than as a hang.
		long end = System.currentTimeMillis() + 10000;
		while(this.broadcasts.size() < expected && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
			// Idling the main looper delivers the broadcasts the service posted from its worker
			// thread; without it the list never grows.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A short wait after the expected count lets a surplus broadcast land, so a size check can
		// catch it.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		return (this.broadcasts);
	}

	String action(Intent broadcast)
	{
		// For a screen's "...PlaylistManager.broadcast.ERROR" this returns "ERROR".
		return (broadcast.getAction().substring(prefix().length() + "broadcast.".length()));
	}

}
