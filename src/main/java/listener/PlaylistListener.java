package listener;

/**
 * Progress of the playlist service, reported to the playlist screen.
 */
public interface PlaylistListener {

	/** The speech engine finished initialising with status; position is the row to start. */
	void onPlaylistServiceReady(int status, int position);

	/** The article articleId reached percentage (100 when done) at paraIndex. */
	void updateProgress(String articleId, int percentage, int paraIndex);

	/** Speech moved on to paraIndex of articleId; percentage is the part read. */
	void onParagraphUpdated(int percentage, int paraIndex, String articleId);

	/** An article was parsed and speech restarts at progress percent. */
	void onParagraphChanged(String articleId, int progress);
}
