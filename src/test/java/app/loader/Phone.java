package app.loader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real x.Reader in MicroEmulator's headless mode and drives it as a user would: key
 * presses in, the screen and the reader's state out.
 */
final class Phone {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	private Phone() {
	}

	/** Starts the reader with a JAD of the MIDlet attributes and the extra lines. */
	static void start(String... jadLines) throws Exception {
		startOnHost(new String[0], jadLines);
	}

	/** Starts the reader with the extra arguments to the host, such as its record-store kind. */
	static void startOnHost(String[] hostArguments, String... jadLines) throws Exception {
		List<String> arguments = new ArrayList<>(Arrays.asList(hostArguments));
		arguments.addAll(Arrays.asList("--appclassloader", "system", "--propertiesjad", jad(jadLines).getPath(), "x.Reader"));
		Headless.main(arguments.toArray(new String[0]));
		waitFor("the document to load", () -> ReaderCanvas.getInstance() != null && !ReaderCanvas.getInstance().ready);
		settle();
	}

	/** Starts the reader and dismisses the test document's overlay with a key. */
	static void open(String... jadLines) throws Exception {
		start(jadLines);
		press(FIRE);
	}

	static File jad(String... lines) throws IOException {
		File jad = File.createTempFile("reader", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Reader,,x.Reader\nMIDlet-Name: Reader\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
					+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\nIs-Emulator: true\n");
			for (String line : lines) {
				out.write(line + "\n");
			}
		}
		return jad;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the reader repaint. */
	static void press(int key) throws InterruptedException {
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		settle();
	}

	/** Chooses the command with the label on the screen shown, as its soft button would. */
	static void choose(String label) throws Exception {
		Displayable shown = display().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(shown)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, shown);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Back to the first page through the index. */
	static void home() throws Exception {
		if (viewer().isAlternate()) {
			press(RIGHT_SOFT);
		}
		press(LEFT_SOFT);
		for (int i = 0; i < 5; i++) {
			press(UP);
		}
		press(FIRE);
	}

	static void settle() throws InterruptedException {
		Thread.sleep(300);
	}

	static DocumentViewer viewer() {
		return DocumentViewer.getInstance();
	}

	static ReaderCanvas canvas() {
		return ReaderCanvas.getInstance();
	}

	static String variable(String name) {
		return DocumentLoader.getInstance().getVariable(name);
	}

	/** What the screen shows now: two copies alike, so that none is taken halfway through a paint. */
	static BufferedImage screen() throws InterruptedException {
		BufferedImage copy = copyScreen();
		int[] pixels = pixels(copy);
		for (int i = 0; i < 50; i++) {
			Thread.sleep(5);
			BufferedImage again = copyScreen();
			int[] againPixels = pixels(again);
			if (Arrays.equals(pixels, againPixels)) {
				break;
			}
			copy = again;
			pixels = againPixels;
		}
		return copy;
	}

	private static BufferedImage copyScreen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage shown = (BufferedImage) image.getImage();
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** How many pixels of the colour the screen shows in the rectangle. */
	static int count(BufferedImage screen, int rgb, int x, int y, int width, int height) {
		int n = 0;
		for (int i = x; i < x + width; i++) {
			for (int j = y; j < y + height; j++) {
				if ((screen.getRGB(i, j) & 0xffffff) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
