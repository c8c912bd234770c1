/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

/** An object that offers controls. */
public interface Controllable {
	Control[] getControls();
}
