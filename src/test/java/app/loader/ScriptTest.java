/*
 * Drives the scripts of the packaged test document through bound keys: setting and adding
 * variables, branching, showing a named page over the current one, jumping to pages and chapters,
 * asking for text, and running on page entry. It also checks the section text, the debug key
 * sequence, the media support variables and some parsing edge cases. The reader starts once with a
 * Guide-Edition JAD attribute, and results are read through DocumentLoader variables,
 * DocumentViewer state and screen pixel counts.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
	@BeforeClass
	public static void open() throws Exception {
		Phone.open("Guide-Edition: First");
	}

	@Before
	public void home() throws Exception {
		Phone.home();
		// Clears a named page, such as the note, that an earlier test left shown over the current
		// one.
		Phone.viewer().selectPageByName(null);
	}

	@Test
	public void boundKeysSetAndAddVariablesBranchAndShowANamedPageOverTheCurrentOne() throws Exception {
		// Key order matters: '*' sets score to 10, which decides the branch that '2' takes.
		Phone.press('*');
		assertEquals("10", Phone.variable("score"));
		Phone.press('2');
		assertEquals("other", Phone.variable("branch"));

		// '1' adds 5 to 10 and shows the page named note over page 1; yellow pixels in the middle
		// band and header pixels from the page below appear together.
		Phone.press('1');
		assertEquals("15", Phone.variable("score"));
		assertEquals("note", Phone.viewer().getSelectedPage().name);
		BufferedImage screen = Phone.screen();
		assertTrue("the note over the page", Phone.count(screen, 0xffff00, 0, 80, 176, 60) > 1000);
		assertTrue("the page beneath", Phone.count(screen, 0x990000, 0, 0, 176, 210) > 20);
		assertEquals("Score 15", Phone.viewer().getSelectedPage().section.lines.elementAt(0));
		// With score now 15, the same '2' takes another branch.
		Phone.press('2');
		assertEquals("fifteen", Phone.variable("branch"));
	}

	@Test
	public void scriptsGoToPagesAndChapters() throws Exception {
		// Each jump is followed by home, so the next key runs from page 1; '8' runs viewer command
		// 1 there and reaches page 2.
		Phone.press('3');
		assertEquals(3, Phone.viewer().getPageNumber());
		Phone.home();
		Phone.press('5');
		assertEquals("chapter 2 by number", 2, Phone.viewer().getPageNumber());
		Phone.home();
		Phone.press('6');
		assertEquals("chapter Media by name", 4, Phone.viewer().getPageNumber());
		Phone.home();
		Phone.press('8');
		assertEquals("viewer command 1, next page", 2, Phone.viewer().getPageNumber());
	}

	@Test
	public void anUnknownChapterOrAPagePastTheLastLeavesThePage() throws Exception {
		// '7' names a chapter that does not exist and '4' a page past the last; page 1 stays
		// current as the same object.
		Phone.press('7');
		assertEquals(1, Phone.viewer().getPageNumber());
		Phone.press('4');
		assertEquals(1, Phone.viewer().getPageNumber());
		assertSame(Phone.viewer().pages.elementAt(0), Phone.viewer().getCurrentPage());

		// On page 5, the last, '8' moves nowhere, yet the rest of its script still runs and sets
		// after.
		Phone.press('3');
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press('8');
		assertEquals("no chapter 9", 5, Phone.viewer().getPageNumber());
		assertEquals("the rest of the script ran", "yes", Phone.variable("after"));
	}

	@Test
	public void textInputStoresOnOkAndLeavesTheVariableOnCancel() throws Exception {
		// '9' shows a Form in place of the canvas; Cancel returns to the canvas and leaves name
		// unset.
		Phone.press('9');
		assertTrue(Phone.display().getCurrent() instanceof Form);
		Phone.choose("Cancel");
		assertSame(Phone.canvas(), Phone.display().getCurrent());
		assertNull(Phone.variable("name"));

		Phone.press('9');
		((TextField) ((Form) Phone.display().getCurrent()).get(0)).setString("Robin");
		Phone.choose("OK");
		assertEquals("Robin", Phone.variable("name"));
		assertEquals("the rest of the script ran", "yes Robin", Phone.variable("signed"));
		assertEquals("and the branch it took", "again", Phone.variable("greet"));
	}

	@Test
	public void aPageScriptRunsOnceEachTimeThePageBecomesCurrent() throws Exception {
		// A pause with no key press must leave the count unchanged, so repaints do not run the
		// page script.
		String opens = Phone.variable("opens");
		Phone.settle();
		assertEquals(opens, Phone.variable("opens"));
		// Leaving page 1 and coming back makes it current again, which adds exactly one.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT);
		Phone.settle();
		assertEquals(Integer.parseInt(opens) + 1, Integer.parseInt(Phone.variable("opens")));
	}

	@Test
	public void sectionsShowVariablesWrappedTextAndTheJarImage() throws Exception {
		Section section = Phone.viewer().getCurrentPage().section;
		StringBuilder shown = new StringBuilder();
		for (Object line : section.lines) {
			// Every wrapped line fits within the section width less 4 pixels, and the lines joined
			// with single spaces give the text with its variables filled in.
			assertTrue(section.getFont().stringWidth((String) line) <= section.width - 4);
			shown.append(shown.length() > 0 ? " " : "").append(line);
		}
		assertTrue(section.lines.size() > 1);
		assertEquals("Page 1 of 176 px, First edition, the words wrap onto more lines.", shown.toString());
		BufferedImage screen = Phone.screen();
		assertTrue("the logo", Phone.count(screen, 0xff9900, 0, 0, 176, 210) >= 256);
		assertTrue("the header's style colour", Phone.count(screen, 0x990000, 0, 0, 176, 210) > 20);
	}

	@Test
	public void theKeySequenceShowsTheDebugPanelUntilTheNextRelease() throws Exception {
		Phone.press('3');
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// The six-key sequence is entered on page 5; the grey panel then covers more than 2000
		// pixels, and the next key, UP, removes it.
		int[] keys = { '*', '#', '6', '2', '9', '#' };
		for (int key : keys) {
			Phone.press(key);
		}
		assertTrue(Phone.count(Phone.screen(), 0xdddddd, 0, 0, 176, 220) > 2000);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.count(Phone.screen(), 0xdddddd, 0, 0, 176, 220));
	}

	@Test
	public void theMediaEngineReportsWavAndMp3() throws Exception {
		assertEquals("1", Phone.variable("env.hasWAV"));
		assertEquals("1", Phone.variable("env.hasMP3"));
	}

	@Test
	public void aReferenceWithoutItsClosingParenthesisStaysText() throws Exception {
		// '#' stores a text holding $( with no closing parenthesis, which is kept as literal text.
		Phone.press('#');
		assertEquals("a $(b", Phone.variable("odd"));
	}

	@Test
	public void aKeyBoundWithoutActionsRunsNoneOfAnotherKey() throws Exception {
		// On page 5, '5' is bound with no actions, so variable ended stays unset until '4', whose
		// own actions set it.
		Phone.press('3');
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press('5');
		assertNull(Phone.variable("ended"));
		Phone.press('4');
		assertEquals("yes", Phone.variable("ended"));
	}
}
