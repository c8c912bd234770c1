/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

/** A control of a player. */
public interface Control {
}
