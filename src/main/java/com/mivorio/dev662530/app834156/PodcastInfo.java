package com.mivorio.dev662530.app834156;

/**
 * The channel details of a podcast feed, as the track info dialog shows them.
 */
public class PodcastInfo
{
	public final String title;
	public final String description;
	public final String creator;
	public final String organization;
	public final String date;

	public PodcastInfo(String title, String description, String creator, String organization, String date)
	{
		this.title = title;
		this.description = description;
		this.creator = creator;
		this.organization = organization;
		this.date = date;
	}
}
