/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/** A player's volume, 0 to 100. */
public interface VolumeControl extends Control {
	int setLevel(int level);

	int getLevel();
}
