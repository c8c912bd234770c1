/*
 * Starts the reader without a key press and checks that the overlay page is current and shows
 * black text. Any key, here DOWN, then replaces it with page 1, drawn with the header in the
 * document's style colour and the logo from the jar.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {
	@Test
	public void showsTheOverlayThenTheFirstPageAfterAnyKey() throws Exception {
		Phone.start();
		assertSame(Phone.viewer().overlayPage, Phone.viewer().getCurrentPage());
		assertTrue("overlay text drawn", Phone.count(Phone.screen(), 0x000000, 0, 60, 176, 100) > 20);

		Phone.press(Phone.DOWN);
		assertSame(Phone.viewer().pages.elementAt(0), Phone.viewer().getCurrentPage());
		assertEquals(1, Phone.viewer().getPageNumber());
		BufferedImage screen = Phone.screen();
		assertTrue("header in the document's style", Phone.count(screen, 0x990000, 0, 0, 176, 210) > 20);
		assertTrue("logo from the jar", Phone.count(screen, 0xff9900, 0, 0, 176, 210) >= 256);
	}
}
