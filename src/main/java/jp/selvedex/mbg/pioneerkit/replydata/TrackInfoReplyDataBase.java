package jp.selvedex.mbg.pioneerkit.replydata;

/**
 * This is the base class for extended track information data.
 * Child classes store each type of the data. 
 *
 */
public class TrackInfoReplyDataBase extends ReplyDataBase {
	/**
	 * Track-token written after the kind byte by each encoder; -1 makes the text encoders write an
	 * empty string.
	 */
	private long trackToken;

	//////////////////////////////
	// public methods
	/**
	 * Gets track-token.
	 * @return track-token
	 */
	public long getTrackToken() {
		return this.trackToken;
	}

	/**
	 * Sets track-token.
	 * @param token track-token
	 */
	public void setTrackToken(long token) {
		this.trackToken = token;
	}

	/**
	 * Constructor
	 */
	public TrackInfoReplyDataBase(int kind, long trackToken) {
		super(kind);
		this.setTrackToken(trackToken);
	}
}
