/*
 * Opens the index with the left soft key, moves down four references, and checks that fire on that
 * reference leaves the current MIDlet no longer a Reader.
 */
package app.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import x.Reader;

public class IndexExitTest {
	@Test
	public void theExitReferenceOfTheIndexEndsTheReader() throws Exception {
		Phone.open();
		Phone.press(Phone.LEFT_SOFT);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Reader);
		Phone.press(Phone.FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Reader);
	}
}
