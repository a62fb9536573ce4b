package com.mivorio.dev662530.app834156;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The url of a bundled track is a file name relative to the playlist's
 * asset folder; the other kinds hold a web address. Items travel in Bundles and Intents, so they
 * are Parcelable.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, as named in a screen's _track_types array.
	 */
	public enum Type
	{
		FILE("file"),     // bundled in the playlist's asset folder
		URL("url"),       // an audio file on the web
		STREAM("stream"), // a live stream
		M3U("m3u");       // a remote M3U playlist, expanded into its tracks

		public final String typeName;

		Type(String typeName)
		{
			this.typeName = typeName;
		}

		/**
		 * Unknown or empty names read as FILE.
		 */
		public static Type fromName(String name)
		{
			for(Type type : values())
			{
				if(type.typeName.equalsIgnoreCase(name == null ? "" : name.trim()))
					return (type);
			}
			return (FILE);
		}

		public boolean isLive()
		{
			return (this == STREAM);
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public final String url;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	public AudioItem(String url, String title, String description, Type type)
	{
		this(url, title, description, "", "", "", type);
	}

	public AudioItem(String url, String title, String description, String artist, String album, String year, Type type)
	{
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
		this.type = type != null ? type : Type.FILE;
	}

	/**
	 * An item with no url, which matches no track of a playlist.
	 */
	public static AudioItem empty()
	{
		return (EMPTY);
	}

	/**
	 * Both null, or the same track by {@link #isSameAs}.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == b || (a != null && a.isSameAs(b)));
	}

	/**
	 * A reloaded playlist holds new objects for the same tracks, so tracks are compared by url.
	 */
	public boolean isSameAs(AudioItem other)
	{
		return (other == this || (other != null && this.url.length() > 0 && this.url.equals(other.url)));
	}

	public boolean isAsset()
	{
		return (this.type == Type.FILE);
	}

	/**
	 * Tracks on the web can be downloaded for offline play (callers also leave out live streams).
	 */
	public boolean isDownloadable()
	{
		return (!isAsset() && this.url.length() > 0);
	}

	/**
	 * A web address is worth adding when the track is shared; a bundled file name is not.
	 */
	public boolean hasUrl()
	{
		return (isDownloadable());
	}

	@Override
	public String toString()
	{
		return (this.title);
	}

	// ---- Parcelable

	@Override
	public int describeContents()
	{
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return (new AudioItem(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString())));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return (new AudioItem[size]);
		}
	};
}
