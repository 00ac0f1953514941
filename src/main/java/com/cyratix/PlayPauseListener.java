/*
 * Callback with the page's urlId and true when paused, false when resumed.
 */
package com.cyratix;

/**
 * Told when playback is paused or resumed from outside the listening screen (the playlist
 * notification).
 */
public interface PlayPauseListener {

	void onPlayPauseToggled(String urlId, boolean isPause);
}
