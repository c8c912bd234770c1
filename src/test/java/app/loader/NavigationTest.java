/*
 * Drives the packaged test document with key presses and checks page navigation: paging left and
 * right with a slide, scrolling a long page, the chapter index, the soft-key labels, a two-column
 * page and a long text chunk. The reader is started once for the whole class, and each test first
 * returns to the first page through the index, so all tests share one running reader and only its
 * page position is reset. Results are read from DocumentViewer state, the static ReaderCanvas
 * labels and pixel counts on copies of the screen.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigationTest {
	@BeforeClass
	public static void open() throws Exception {
		// Phone.open starts the reader and presses FIRE to dismiss the start overlay, so every
		// test begins past it.
		Phone.open();
	}

	@Before
	public void home() throws Exception {
		// Leaves the index if it is open, then picks its top entry, so no test depends on where
		// the one before it stopped.
		Phone.home();
	}

	@Test
	public void rightAndLeftTurnPagesWithASlideAndStopAtTheEnds() throws Exception {
		// The page number changes at once, while the new page is still sliding in from the right
		// with x above 0; waiting for x to reach 0 keeps the later presses from landing mid-slide.
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.viewer().getPageNumber());
		assertTrue("still sliding in", Phone.viewer().getCurrentPage().x > 0);
		Phone.waitFor("the slide to end", () -> Phone.viewer().getCurrentPage().x == 0);

		// From page 2, five presses would reach page 7; the count staying at 5 shows that paging
		// stops at the last page.
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(5, Phone.viewer().getPageNumber());
		// Six presses from page 5 would go below page 1; the count staying at 1 shows that paging
		// stops at the first page.
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(1, Phone.viewer().getPageNumber());
	}

	@Test
	public void downScrollsALongPageAndTheRightLabelFollows() throws Exception {
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the slide to end", () -> Phone.viewer().getCurrentPage().x == 0);
		assertEquals("More", ReaderCanvas.rightSoftKey);
		// Header-coloured pixels in the top 176 x 30 band; more than 20 means that the header is
		// drawn at the top.
		int headerAtTop = Phone.count(Phone.screen(), 0x990000, 0, 0, 176, 30);
		assertTrue(headerAtTop > 20);

		// One DOWN scrolls the header out of that band and turns the right label from More to
		// Less.
		Phone.press(Phone.DOWN);
		assertEquals("Less", ReaderCanvas.rightSoftKey);
		assertEquals(0, Phone.count(Phone.screen(), 0x990000, 0, 0, 176, 30));
		Phone.press(Phone.DOWN);
		assertTrue(Phone.viewer().getCurrentPage().fullyShown);

		// Two UPs undo the two DOWNs: the same pixel count as before shows that the header is back
		// where it started.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(headerAtTop, Phone.count(Phone.screen(), 0x990000, 0, 0, 176, 30));
	}

	@Test
	public void theIndexListsTheChaptersAndOpensTheChosenOne() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.viewer().isAlternate());
		assertEquals("Open", ReaderCanvas.leftSoftKey);
		assertEquals("Back", ReaderCanvas.rightSoftKey);
		// From the top entry, down, down and up leave the second entry, selection 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertEquals(1, Phone.viewer().getAlternatePage().section.selection);
		Phone.press(Phone.FIRE);
		assertFalse(Phone.viewer().isAlternate());
		assertEquals("Long starts on page 2", 2, Phone.viewer().getPageNumber());

		// The index keeps its last selection, so one DOWN from entry 1 gives 2, and the left soft
		// key, labelled Open, opens it as FIRE does.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.viewer().getAlternatePage().section.selection);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Media starts on page 4", 4, Phone.viewer().getPageNumber());

		// With entry 2 kept, one DOWN reaches the back reference, which closes the index and stays
		// on the current page.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse("the back reference leaves the index", Phone.viewer().isAlternate());
		assertEquals(4, Phone.viewer().getPageNumber());

		// The right soft key, labelled Back, closes the index without changing the page.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Phone.viewer().isAlternate());
		assertEquals(4, Phone.viewer().getPageNumber());
	}

	@Test
	public void fullScreenPaintsTheSoftKeyLabels() throws Exception {
		assertEquals("Contents", ReaderCanvas.leftSoftKey);
		assertEquals("the page's own right label", "Done", ReaderCanvas.rightSoftKey);
		// Black pixels in the bottom corners, 40 x 12 and 30 x 12 at y 208, are the label texts
		// painted by the reader itself.
		assertTrue(Phone.count(Phone.screen(), 0x000000, 0, 208, 40, 12) > 10);
		assertTrue(Phone.count(Phone.screen(), 0x000000, 146, 208, 30, 12) > 10);

		// '3' jumps to page 3, and two RIGHTs reach page 5, whose right label is empty, so its
		// corner has no black.
		Phone.press('3');
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(5, Phone.viewer().getPageNumber());
		assertEquals("", ReaderCanvas.rightSoftKey);
		assertEquals(0, Phone.count(Phone.screen(), 0x000000, 146, 208, 30, 12));
	}

	@Test
	public void aPageWithTwoColumnsStillAnswersKeys() throws Exception {
		Phone.press('3');
		assertEquals(3, Phone.viewer().getPageNumber());
		// Page 3 is element 2 of the zero-based pages vector.
		assertSame(Phone.viewer().pages.elementAt(2), Phone.viewer().getCurrentPage());
		Phone.press(Phone.RIGHT);
		assertEquals(4, Phone.viewer().getPageNumber());
	}

	@Test
	public void aTextChunkOverOneHundredAndTwentySevenBytesAndTheTextAfterItAreShown() throws Exception {
		Phone.press('3');
		Section section = Phone.viewer().getCurrentPage().section;
		// Wrapping splits the chunk's text over several lines, so the lines are joined before the
		// search; the text after the chunk has to be the last line.
		assertTrue(String.join(" ", section.lines).contains("longer than one hundred and twenty-seven bytes"));
		assertEquals("After", section.lines.lastElement());
	}
}
