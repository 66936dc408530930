package com.lanrimex.kpopmp3offline;

/**
 * Shows track info from the audio item alone, with artist, album, year and shoutcast left empty.
 */
final class Audio625788$18 implements Runnable {
	
	final Audio625788 activity;
	final AudioItem audioItem;

	Audio625788$18(Audio625788 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio625788.resetTrackInfoState(activity);
		// Here the dialog is shown before the fields are set.
		Audio625788.showTrackInfoDialog(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio625788.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
