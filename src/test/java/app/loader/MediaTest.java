/*
 * Drives the media scripts of page 4 on one phone opened for the whole class. Before each test the
 * phone goes home and presses 6. Keys run the scripts, and the loader's private player and
 * videoControl fields, read by reflection, show what was started, placed or closed.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class MediaTest {
	@BeforeClass
	public static void open() throws Exception {
		Phone.open();
	}

	@Before
	public void mediaPage() throws Exception {
		Phone.home();
		Phone.press('6');
		assertEquals(4, Phone.viewer().getPageNumber());
	}

	private static Object field(String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field field = DocumentLoader.fallbackLoader.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(DocumentLoader.fallbackLoader);
	}

	private static Player player() throws Exception {
		return (Player) field("player");
	}

	private static int volume(Player player) {
		// Takes the player's last control to be its VolumeControl.
		return ((VolumeControl) player.getControls()[player.getControls().length - 1]).getLevel();
	}

	@Test
	public void audioFromTheJarPlaysItsFormatsTypeClampedAndClosesAtTheEnd() throws Exception {
		String[] types = { "audio/x-wav", "audio/midi", "audio/mp3", "audio/amr" };
		for (int i = 0; i < types.length; i++) {
			// Presses the keys 1 to 4 in turn.
			Phone.press('1' + i);
			Player player = player();
			assertEquals(types[i], player.getContentType());
			assertEquals(Player.STARTED, player.getState());
			// The first clip plays at 100 and the others read 40.
			assertEquals(i == 0 ? 100 : 40, volume(player));
			// Once the clip closes itself, the loader clears its player field.
			Phone.waitFor("the end of the clip", () -> player.getState() == Player.CLOSED);
			assertNull(player());
		}
	}

	@Test
	public void audioFromAVariablePlaysItsTextAsIsoLatinBytes() throws Exception {
		StringBuilder sound = new StringBuilder();
		// Each é is one ISO Latin byte, so this makes 8000 bytes. getDuration is in microseconds:
		// one second is 1,000,000.
		for (int i = 0; i < 8000; i++) {
			sound.append('\u00e9');
		}
		DocumentLoader.getInstance().setVariable("snd", sound.toString());
		Phone.press('6');
		assertEquals("8000 bytes at 8000 a second", 1000000, player().getDuration());

		Phone.press('7');
		assertNull("an unset variable plays nothing", player());
	}

	@Test
	public void aLoopedClipPlaysOnPastItsEnd() throws Exception {
		Phone.press('*');
		Player player = player();
		// Waits past the 2 s clip; pressing 5 afterwards stops it.
		Thread.sleep(2500);
		assertEquals("tone.wav lasts 2 s", Player.STARTED, player.getState());
		Phone.press('5');
	}

	@Test
	public void aVideoMissingFromTheJarPlaysNothingAndLeavesThePageShown() throws Exception {
		DocumentLoader.getInstance().setVariable("vid", "/none.3gp");
		Phone.press('#');
		assertNull(player());
		assertFalse(DocumentLoader.getInstance().videoShowing);
		// A failed video leaves later keys working.
		Phone.press('1');
		assertNotNull("the next script runs", player());
	}

	@Test
	public void theStopSlotStopsThePlayingPlayer() throws Exception {
		Phone.press('1');
		Player player = player();
		Phone.press('5');
		assertEquals(Player.CLOSED, player.getState());
		assertNull(player());
	}

	@Test
	public void videoIsPlacedInPercentFromTheRightOrRelativeToThePage() throws Exception {
		Phone.press('8');
		VideoControl video = (VideoControl) field("videoControl");
		assertEquals(53, video.getDisplayX());
		assertEquals(88, video.getDisplayY());
		assertEquals(70, video.getDisplayWidth());
		assertEquals(44, video.getDisplayHeight());

		Phone.press('9');
		video = (VideoControl) field("videoControl");
		// The expected values are 136 and 160.
		assertEquals(176 - 20 - 20, video.getDisplayX());
		assertEquals(220 - 30 - 30, video.getDisplayY());
		assertEquals(40, video.getDisplayWidth());

		Phone.press('0');
		video = (VideoControl) field("videoControl");
		Page page = Phone.viewer().getCurrentPage();
		// A positive y separates page-relative placement from placement on the screen.
		assertTrue(page.y > 0);
		assertEquals(page.x + 10, video.getDisplayX());
		assertEquals(page.y + 5, video.getDisplayY());
	}

	@Test
	public void thePageIsNotPaintedWhileTheVideoPlays() throws Exception {
		Phone.press('8');
		assertTrue(DocumentLoader.getInstance().videoShowing);
		// After magenta is painted over the display, no green means nothing repainted while the
		// video played.
		blankScreen();
		Phone.settle();
		assertEquals(0, Phone.count(Phone.screen(), 0x00ff00, 0, 0, 176, 210));
		Phone.waitFor("the end of the video", () -> !DocumentLoader.getInstance().videoShowing);
		Phone.settle();
		assertTrue(Phone.count(Phone.screen(), 0x00ff00, 0, 0, 176, 210) > 500);

		Phone.press('8');
		blankScreen();
		Phone.press(Phone.RIGHT);
		assertFalse("turning the page stops the video", DocumentLoader.getInstance().videoShowing);
		assertNull(player());
		// The whole area is 176 * 210 = 36960 pixels.
		Phone.waitFor("the next page", () -> Phone.count(Phone.screen(), 0xffffff, 0, 0, 176, 210) > 30000);
	}

	/**
	 * Paints magenta over the emulator's display image, so any green found later comes from a
	 * fresh paint.
	 */
	private static void blankScreen() {
		BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		Graphics g = shown.getGraphics();
		g.setColor(java.awt.Color.MAGENTA);
		g.fillRect(0, 0, 176, 210);
	}
}
