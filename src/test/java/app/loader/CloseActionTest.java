/*
 * Opens the reader on the emulated phone, presses 0, and checks that the current MIDlet is no
 * longer a Reader.
 */
package app.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import x.Reader;

public class CloseActionTest {
	@Test
	public void theCloseActionEndsTheReader() throws Exception {
		Phone.open();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Reader);
		Phone.press('0');
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Reader);
	}
}
