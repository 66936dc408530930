package com.lanrimex.kpopmp3offline;

final class Audio625788$17 implements TrackInfoListener {
	
	final Audio625788 activity;
	final AudioItem audioItem;

	Audio625788$17(Audio625788 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed and state reset before the fields are filled, so no values from an
		// earlier track remain.
		activity.removeDialog(3);
		Audio625788.resetTrackInfoState(activity);

		activity.trackInfoTitle = audioItem.title;

		// A null trackInfo leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		Audio625788.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio625788.showTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
