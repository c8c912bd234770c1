package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartScreenTest {
	@Test
	public void drawsTheNoticeAndTheProgressBarWhileTheDocumentLoads() throws Exception {
		BufferedImage screen;
		// The loader waits for the image table, which this thread holds, so the start screen stays.
		synchronized (DocumentLoader.images) {
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", Phone.jad().getPath(),
					"x.Reader" });
			Phone.settle();
			// The reader's own repaint loop starts only once the document is in: a paint the
			// 30 ms limit dropped is made up here.
			Phone.canvas().repaint();
			Phone.settle();
			assertTrue(Phone.canvas().ready);
			screen = Phone.screen();
		}
		// 220 pixels high: the long notice, centred.
		assertEquals("Maxdox Mobile Publisher Personal Edition: FOR NON-COMMERCIAL USE ONLY",
				Phone.canvas().noticeLabel.text);
		assertTrue("notice drawn", Phone.count(screen, 0x000000, 28, 110, 120, 60) > 50);
		assertTrue("progress bar filled", Phone.count(screen, 0xff9900, 49, 200, 60, 20) > 0);
		assertTrue("progress bar unfinished", Phone.count(screen, 0xffffff, 49, 202, 60, 8) > 0);

		Phone.waitFor("the first page", () -> !Phone.canvas().ready);
		assertEquals(100, Phone.canvas().softKeyBar.progress);
	}
}
