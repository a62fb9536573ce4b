/*
 * Fills the activity's track-info fields from a TrackInfo result, or blanks them when it is null,
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio369868 activity;
    final AudioItem item;

    TrackInfoCallback(Audio369868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // remove the Dialog boxes 
        activity.removeDialog(3);
        // Clearing the task reference marks the lookup as finished.
        activity.trackInfoTask = null;
        
        // Title and description always come from the AudioItem, whatever the lookup returned.
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
        	activity.trackInfoArtist = "";
            activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        // The Shoutcast field and scroll position are reset so dialog 2 shows no values left from
        // an earlier item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
    
}
