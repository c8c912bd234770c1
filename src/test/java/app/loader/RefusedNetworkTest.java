/*
 * Starts the reader with a document URL on the refused protocol, whose connection throws
 * SecurityException. The test checks that one attempt turns networking off, that the packaged
 * document is shown and can be paged, and that later loads return null without connecting again.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.cldc.refused.Connection;

public class RefusedNetworkTest {
	@Test
	public void aRefusedConnectionTurnsNetworkingOffAndTheReaderGoesOn() throws Exception {
		Phone.open("Maxdox-Binary-URL: refused://phone/guide.doc");
		assertEquals(1, Connection.attempts);
		assertFalse(DocumentLoader.networkAllowed);
		assertEquals("the packaged document", "Test Guide", DocumentViewer.title);
		assertEquals(1, Phone.viewer().getPageNumber());
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.viewer().getPageNumber());

		assertNull(DocumentLoader.loadBytes("refused://phone/other"));
		assertEquals("no further attempt", 1, Connection.attempts);
	}
}
