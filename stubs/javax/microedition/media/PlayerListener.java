/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

/** Receives a player's events, on the engine's event thread. */
public interface PlayerListener {
	String STARTED = "started";
	String STOPPED = "stopped";
	String STOPPED_AT_TIME = "stoppedAtTime";
	String END_OF_MEDIA = "endOfMedia";
	String CLOSED = "closed";

	void playerUpdate(Player player, String event, Object eventData);
}
