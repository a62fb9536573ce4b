package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the repeat and shuffle modes and the
 * playback state that goes with them. Bundled tracks are files in the asset folder {@link #folder}.
 * Shuffling keeps the list in its order and draws a separate play order, so the rows on screen
 * stay where they are.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How a playlist came to be: AUTOMATIC ones are built from a screen's resources. */
	public enum PlaylistSource { AUTOMATIC }

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended, and the repeat
	 * mode decides what comes next.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	public String id = "";
	public String name = "";
	public String folder = "";
	public String author = "";
	public String description = "";
	public String imageUrl = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	// Screens save its name without a null check, so a playlist always carries one.
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	private List<Integer> order = new ArrayList<Integer>(); // play order while shuffling

	Playlist()
	{
	}

	/**
	 * True when the screen's arrays name a remote playlist, so its tracks are only known after
	 * the EXPAND action of its PlaylistManager.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for(int i = 0; i < types.length && i < files.length; i++)
		{
			if(AudioItem.Type.fromName(types[i]) == AudioItem.Type.M3U && files[i].length() > 0)
				return (true);
		}
		return (false);
	}

	/**
	 * Called by the screens before they compare their playlist with the service's one; there is no
	 * shared state to check.
	 */
	static void checkState()
	{
	}

	public int size()
	{
		return (this.items.size());
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0 && index < this.items.size());
	}

	public AudioItem getItem(int index)
	{
		return (isValidIndex(index) ? this.items.get(index) : null);
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return (item != null ? item.url : null);
	}

	public int getCurrentIndex()
	{
		return (this.currentIndex);
	}

	/**
	 * An index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index)
	{
		this.currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return (index != -1 && index == this.currentIndex);
	}

	public AudioItem getCurrentItem()
	{
		return (getItem(this.currentIndex));
	}

	/**
	 * @return the index of this very object, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < this.items.size(); i++)
		{
			if(this.items.get(i) == item)
				return (i);
		}
		return (-1);
	}

	/**
	 * @return the index of the first track with this url, or -1.
	 */
	public int indexOf(String url)
	{
		for(int i = 0; url != null && i < this.items.size(); i++)
		{
			if(url.equals(this.items.get(i).url))
				return (i);
		}
		return (-1);
	}

	/**
	 * Same playlist: the same id, whether or not it is the same object.
	 */
	public boolean matches(Playlist other)
	{
		return (other != null && this.id != null && this.id.equals(other.id));
	}

	/**
	 * Through a reference of type Object the test is for this very object.
	 */
	public boolean matches(Object other)
	{
		return (other == this);
	}

	/**
	 * The same tracks, played in the same order.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if(other == this)
			return (true);
		if(other == null || other.size() != size() || other.shuffleMode != this.shuffleMode)
			return (false);
		for(int i = 0; i < size(); i++)
		{
			if(!this.items.get(i).url.equals(other.items.get(i).url))
				return (false);
		}
		return (this.shuffleMode != ShuffleMode.SHUFFLE || playOrder().equals(other.playOrder()));
	}

	/**
	 * Draws a new play order. The current track comes first, so it stays current.
	 */
	public void shuffle()
	{
		List<Integer> newOrder = new ArrayList<Integer>();
		for(int i = 0; i < this.items.size(); i++)
		{
			if(i != this.currentIndex)
				newOrder.add(i);
		}
		Collections.shuffle(newOrder, random);
		if(isValidIndex(this.currentIndex))
			newOrder.add(0, this.currentIndex);
		this.order = newOrder;
	}

	/**
	 * Moves to the next track. When a track ends (AUTOMATIC), ONE_TRACK keeps it, and at the end of
	 * the play order OFF leaves no current track while ALL_TRACKS starts over. A MANUAL advance
	 * always moves on, starting over after the last track.
	 */
	public void advance(AdvanceReason reason)
	{
		if(size() == 0)
		{
			this.currentIndex = -1;
			return;
		}
		boolean automatic = reason == AdvanceReason.AUTOMATIC;
		if(automatic && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex))
			return;

		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(this.currentIndex) + 1;
		if(position >= sequence.size())
		{
			if(automatic && this.repeatMode == RepeatMode.OFF)
			{
				this.currentIndex = -1;
				return;
			}
			position = 0;
		}
		this.currentIndex = sequence.get(position);
	}

	/**
	 * Moves to the track before the current one in the play order, going round to the last.
	 */
	public void previous()
	{
		if(size() == 0)
		{
			this.currentIndex = -1;
			return;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(this.currentIndex) - 1;
		if(position < 0)
			position = sequence.size() - 1;
		this.currentIndex = sequence.get(position);
	}

	/**
	 * The indices in the order they are played: the list's own order, or the shuffled one.
	 */
	private List<Integer> playOrder()
	{
		if(this.shuffleMode == ShuffleMode.SHUFFLE)
		{
			if(this.order.size() != this.items.size())
				shuffle();
			return (this.order);
		}
		List<Integer> sequence = new ArrayList<Integer>();
		for(int i = 0; i < this.items.size(); i++)
			sequence.add(i);
		return (sequence);
	}

	// =========================================================================
	// JSON form, as PlaylistLoader saves it
	// =========================================================================

	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("name", this.name);
		json.put("folder", this.folder);
		json.put("author", this.author);
		json.put("description", this.description);
		json.put("imageUrl", this.imageUrl);
		json.put("source", this.source.name());
		json.put("repeatMode", this.repeatMode.name());
		json.put("shuffleMode", this.shuffleMode.name());
		json.put("currentIndex", this.currentIndex);
		json.put("order", new JSONArray(this.order));
		JSONArray tracks = new JSONArray();
		for(AudioItem item : this.items)
		{
			JSONObject track = new JSONObject();
			track.put("url", item.url);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			track.put("type", item.type.typeName);
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return (json);
	}

	static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist();
		playlist.id = json.getString("id");
		playlist.name = json.optString("name");
		playlist.folder = json.optString("folder");
		playlist.author = json.optString("author");
		playlist.description = json.optString("description");
		playlist.imageUrl = json.optString("imageUrl");
		playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		JSONArray tracks = json.getJSONArray("tracks");
		for(int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			playlist.items.add(new AudioItem(track.getString("url"), track.optString("title"),
					track.optString("description"), track.optString("artist"), track.optString("album"),
					track.optString("year"), AudioItem.Type.fromName(track.optString("type"))));
		}
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		JSONArray order = json.optJSONArray("order");
		for(int i = 0; order != null && i < order.length(); i++)
		{
			if(!playlist.isValidIndex(order.getInt(i)))
				throw new JSONException("Play order names no track: " + order.getInt(i));
			playlist.order.add(order.getInt(i));
		}
		return (playlist);
	}

	// =========================================================================
	// Loader: reads and writes a playlist as JSON in the app's files
	// =========================================================================

	/**
	 * Reads a saved playlist (load, then getPlaylist) or writes one (save). Its PlaylistManager
	 * cancels it from the main thread by setting {@link #state} to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;

		/** When the loaded file was last written, in ms since the epoch. */
		public long timestamp = 0;

		private Playlist playlist;

		public PlaylistLoader()
		{
			this(null);
		}

		/**
		 * @param playlist the playlist that save writes.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return (this.state == LoaderState.PENDING);
		}

		public boolean isRunning()
		{
			return (this.state == LoaderState.RUNNING);
		}

		public boolean isCancelled()
		{
			return (this.state == LoaderState.CANCELLED);
		}

		public boolean hasFailed()
		{
			return (this.state == LoaderState.FAILED);
		}

		/**
		 * Reads and decodes the file. A missing file throws FileNotFoundException, an unreadable
		 * or broken one IOException. A cancelled loader reads nothing.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if(!begin())
				return;
			try
			{
				File file = context.getFileStreamPath(filename);
				if(!file.isFile())
					throw new FileNotFoundException(file.getPath());
				this.timestamp = file.lastModified();
				String text = readText(new FileInputStream(file));
				Playlist decoded = fromJson(new JSONObject(text));
				if(end())
					this.playlist = decoded;
			}
			catch(JSONException e)
			{
				this.state = LoaderState.FAILED;
				throw new IOException("Broken playlist file " + filename, e);
			}
			catch(IOException e)
			{
				this.state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * @return the playlist that load read, or null.
		 */
		public Playlist getPlaylist(Context context)
		{
			return (this.state == LoaderState.DONE ? this.playlist : null);
		}

		public void save(Context context, String filename) throws IOException
		{
			if(!begin())
				return;
			FileOutputStream out = null;
			try
			{
				byte[] data = this.playlist.toJson().toString().getBytes("UTF-8");
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(data);
				end();
			}
			catch(JSONException | IOException | RuntimeException e)
			{
				this.state = LoaderState.FAILED;
				throw new IOException("Playlist not saved to " + filename, e);
			}
			finally
			{
				if(out != null)
					out.close();
			}
		}

		private boolean begin()
		{
			if(this.state == LoaderState.CANCELLED)
				return (false);
			this.state = LoaderState.RUNNING;
			return (true);
		}

		private boolean end()
		{
			if(this.state != LoaderState.RUNNING)
				return (false);
			this.state = LoaderState.DONE;
			return (true);
		}
	}

	static String readText(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try
		{
			String line;
			while((line = reader.readLine()) != null)
				text.append(line).append('\n');
		}
		finally
		{
			reader.close();
		}
		return (text.toString());
	}

	// =========================================================================
	// Expander: builds a playlist from a screen's four arrays
	// =========================================================================

	/**
	 * Builds a playlist from the entries of a screen's arrays (file, title, description and track
	 * type of each). An entry of type m3u is a remote playlist: build fetches it and puts its
	 * tracks in its place, so build must run off the main thread when there is one.
	 */
	public static class PlaylistExpander
	{
		public String playlistId = "";
		public String path = ""; // the asset folder
		public String author = "";
		public String description = "";
		public String imageUrl = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final String name;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] trackTypes = new String[0];
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection = null;

		/**
		 * For a screen: the playlist id defaults to the screen's class name.
		 */
		public PlaylistExpander(Context context)
		{
			this(context.getClass().getName(), "");
		}

		public PlaylistExpander(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();
			return (expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return (this);
		}

		public boolean isPending()
		{
			return (this.state == PlaylistLoader.LoaderState.PENDING);
		}

		public boolean isRunning()
		{
			return (this.state == PlaylistLoader.LoaderState.RUNNING);
		}

		public boolean isCancelled()
		{
			return (this.state == PlaylistLoader.LoaderState.CANCELLED);
		}

		/**
		 * Stops build, also in the middle of a download.
		 */
		public void cancel()
		{
			this.state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection running = this.connection;
			if(running != null)
				running.disconnect();
		}

		/**
		 * @return the playlist, or null when a remote playlist could not be read or build was
		 * cancelled.
		 */
		public Playlist build()
		{
			if(this.state == PlaylistLoader.LoaderState.CANCELLED)
				return (null);
			this.state = PlaylistLoader.LoaderState.RUNNING;

			Playlist playlist = new Playlist();
			playlist.id = this.playlistId;
			playlist.name = this.name;
			playlist.folder = this.path;
			playlist.author = this.author;
			playlist.description = this.description;
			playlist.imageUrl = this.imageUrl;
			playlist.source = this.source;
			playlist.repeatMode = this.repeatMode;
			playlist.shuffleMode = this.shuffleMode;

			try
			{
				for(int i = 0; i < this.files.length && !isCancelled(); i++)
				{
					String title = entry(this.titles, i);
					String description = entry(this.descriptions, i);
					AudioItem.Type type = AudioItem.Type.fromName(entry(this.trackTypes, i));
					if(type == AudioItem.Type.M3U)
						readM3u(this.files[i], title, description, playlist.items);
					else
						playlist.items.add(new AudioItem(this.files[i], title, description, type));
				}
			}
			catch(IOException e)
			{
				if(!isCancelled())
					this.state = PlaylistLoader.LoaderState.FAILED;
				return (null);
			}
			finally
			{
				this.connection = null;
			}

			if(isCancelled())
				return (null);
			this.state = PlaylistLoader.LoaderState.DONE;
			return (playlist);
		}

		private static String entry(String[] array, int index)
		{
			return (array != null && index < array.length ? array[index] : "");
		}

		/**
		 * Adds the tracks of the M3U playlist at url. An #EXTINF line gives the next track's title,
		 * and a length of -1 marks it as a live stream. Tracks without a title take the entry's.
		 */
		private void readM3u(String url, String title, String description, List<AudioItem> tracks) throws IOException
		{
			URL base = new URL(url);
			HttpURLConnection http = (HttpURLConnection) base.openConnection();
			this.connection = http;
			if(isCancelled())
				throw new IOException("Cancelled");
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			int code = http.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				http.disconnect();
				throw new IOException("HTTP " + code + " for " + url);
			}

			String trackTitle = null;
			boolean live = false;
			for(String line : readText(http.getInputStream()).split("\n"))
			{
				line = line.trim();
				if(line.startsWith("#EXTINF:"))
				{
					int comma = line.indexOf(',');
					String length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
					live = length.startsWith("-");
					trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				}
				else if(line.length() > 0 && !line.startsWith("#"))
				{
					tracks.add(new AudioItem(new URL(base, line).toString(),
							trackTitle != null && trackTitle.length() > 0 ? trackTitle : title,
							description, live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
					trackTitle = null;
					live = false;
				}
			}
		}
	}
}
