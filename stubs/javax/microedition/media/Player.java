/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

/** Plays one clip: realize, prefetch, start, stop, close. */
public interface Player extends Controllable {
	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();

	int getState();

	/** The clip's length in microseconds. */
	long getDuration();

	String getContentType();

	/** -1 plays the clip until it is stopped. */
	void setLoopCount(int count);

	void addPlayerListener(PlayerListener listener);
}
