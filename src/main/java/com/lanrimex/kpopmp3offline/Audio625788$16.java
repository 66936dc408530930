package com.lanrimex.kpopmp3offline;

/**
 * Receives stream info for one audio item and passes a successful result to
 * Audio625788.showTrackInfo.
 */
final class Audio625788$16 implements StreamInfoTask.StreamInfoListener {
	
	final Audio625788 activity;
	final AudioItem audioItem;

	Audio625788$16(Audio625788 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfoLoaded(ShoutcastInfo audioResult) {
		Audio625788.showTrackInfo(activity, audioItem, audioResult);
	}

	@Override
	public final void onStreamInfoError(String infoHtml, int errorCode) {
		switch (errorCode) {
			// Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
			case -3:
			case -1:
				activity.lastInfoHtml = infoHtml;
				break;
		}
	}
}
