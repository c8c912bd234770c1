/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

/** A media operation that could not be carried out. */
public class MediaException extends Exception {
	public MediaException(String reason) {
		super(reason);
	}
}
