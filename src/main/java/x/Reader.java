package x;

import app.loader.DocumentLoader;
import app.loader.DocumentViewer;
import app.loader.ReaderCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the start screen, loads the document on a thread of its own and then keeps
 * the canvas repainting until the reader is closed.
 */
public class Reader extends MIDlet implements CommandListener, Runnable {
	// The page slide and the 30 ms paint limit in ReaderCanvas.paint rely on a steady repaint.
	private static final int REPAINT_INTERVAL = 40;
	private static final int BACKLIGHT_INTERVAL = 1000;

	private ReaderCanvas canvas = null;
	private volatile boolean running = false;

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		DocumentLoader.midlet = this;
		DocumentLoader.display = Display.getDisplay(this);
		DocumentLoader.reader = this;
		DocumentLoader loader = DocumentLoader.getInstance();
		loader.detectFeatures();
		canvas = new ReaderCanvas();
		DocumentLoader.loadMonitor = canvas;
		DocumentLoader.canvas = canvas.getCanvas();
		DocumentLoader.initialize(this);
		DocumentViewer viewer = DocumentViewer.getInstance();
		canvas.setBook(viewer);
		viewer.setStyle(canvas.softKeyBar);
		viewer.readDocument(null);
		canvas.initLayout();
		DocumentLoader.display.setCurrent(canvas.getCanvas());
		running = true;
		new Thread(this).start();
	}

	public void run() {
		DocumentViewer.getInstance().refreshPages(null);
		canvas.relayout();
		long backlightDue = 0;
		while (running) {
			canvas.getCanvas().repaint();
			if (System.currentTimeMillis() >= backlightDue && DocumentLoader.getInstance().isBackLightOn()) {
				DocumentLoader.display.flashBacklight(2 * BACKLIGHT_INTERVAL);
				backlightDue = System.currentTimeMillis() + BACKLIGHT_INTERVAL;
			}
			try {
				Thread.sleep(REPAINT_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	/**
	 * Closes the reader.
	 */
	public void commandAction(Command command, Displayable displayable) {
		destroyApp(true);
		notifyDestroyed();
	}
}
