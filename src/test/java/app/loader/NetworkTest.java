/*
 * Runs the reader against a local WebServer that serves a document, a picture and UTF-8 text, with
 * the JAD pointing both the document URL and the base for relative references at it. The tests
 * check that the served document replaces the packaged one, that relative images resolve against
 * Ref-URL, that loadString decodes or falls back, and that loadBytes handles chunked and cut-short
 * responses. The server is shared by all tests and stopped after them, and the reader is started
 * without a key press.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkTest {
	private static WebServer server;

	@BeforeClass
	public static void open() throws Exception {
		server = new WebServer();
		server.serve("/guide.doc", WebServer.resource("/net/hour.doc"));
		server.serve("/pic.png", WebServer.picture(0x0000ff));
		// The UTF-8 bytes of a text with non-ASCII letters, so that decoding in another encoding
		// gives a different string.
		server.serve("/text", "Grüße".getBytes("UTF-8"));
		Phone.start("Maxdox-Binary-URL: " + server.url("/guide.doc"), "Ref-URL: " + server.url("/"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void theDocumentUrlReplacesThePackagedDocumentAndRelativeImagesComeFromRefUrl() throws Exception {
		assertTrue(server.requests("/guide.doc") > 0);
		assertEquals("Net hour", DocumentViewer.title);
		assertEquals("Served hour", Phone.viewer().getCurrentPage().section.lines.elementAt(0));
		// pic.png is a relative name; at least 256 blue pixels, the full 16 x 16 picture, show
		// that it was fetched from the Ref-URL base and drawn.
		assertNotNull(DocumentLoader.getInstance().getImage("pic.png"));
		assertTrue("the picture drawn", Phone.count(Phone.screen(), 0x0000ff, 0, 0, 176, 210) >= 256);
	}

	@Test
	public void loadStringDecodesInTheEncodingAskedOrTheDefaultOne() throws Exception {
		assertEquals("Grüße", DocumentLoader.loadString(server.url("/text"), "UTF-8"));
		String unknown = DocumentLoader.loadString(server.url("/text"), "x-no-such-encoding");
		// An unknown encoding falls back to decoding in the platform default, and the name of the
		// exception class is kept in lastError.
		assertEquals(new String("Grüße".getBytes("UTF-8")), unknown);
		assertTrue(DocumentLoader.lastError.contains(UnsupportedEncodingException.class.getName()));
	}

	@Test
	public void aResponseWithoutLengthKeepsItsBytesAndOneCutShortGivesNoData() throws Exception {
		byte[] picture = WebServer.picture(0x00ff00);
		// Length 0 makes the server send the picture chunked, with no Content-Length; all of its
		// bytes still have to arrive.
		server.serve("/unsized.png", picture, 0);
		assertArrayEquals(picture, DocumentLoader.loadBytes(server.url("/unsized.png")));

		// A declared length 100 bytes over the body makes the response end early.
		server.serve("/cut.png", picture, picture.length + 100);
		assertThrows(IOException.class, () -> DocumentLoader.loadBytes(server.url("/cut.png")));
		// Both loads fail and the server counts two requests, so the broken body was not stored
		// for the second call.
		assertThrows("nothing was cached", IOException.class, () -> DocumentLoader.loadBytes(server.url("/cut.png")));
		assertEquals(2, server.requests("/cut.png"));
	}
}
