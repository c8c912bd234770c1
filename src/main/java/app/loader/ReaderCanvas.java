/*
 * Presents a document reader on a MIDP canvas: while `ready` is true it draws a splash screen with
 * one loading hint, and otherwise it lets a DocumentViewer paint the current page, then adds
 * soft-key arrows, commands and an optional debug panel. Key presses and soft-key commands first
 * go to scripts bound to the page, and only unbound keys become numbered viewer commands in
 * dispatchAction. Page and item scripts are vectors of actions keyed by a Character, run by
 * runScript; a text-input action pauses the run and paint resumes it once the input form closes.
 * Static flags and labels are shared with the loader, which flips hints through the static present
 * and dismiss methods.
 */
package app.loader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ReaderCanvas extends Canvas implements CommandListener {
	public Section copyrightLabel = null;
	public Section noticeLabel = null;
	public Section connectingHint = null;
	public Section cachingHint = null;
	public Section cacheLoadHint = null;
	public Section startImage = null;
	public Section loadingHint = null;
	/**
	 * True selects the orange splash with a 13-pixel black bottom bar; false selects the loader's
	 * background colour with a 22-pixel white bar. initLayout makes it false when there is a start
	 * image or the background is not 0xff9900.
	 */
	public boolean compactLayout = true;
	public SoftKeyBar softKeyBar = null;
	private Section overlayLabel = null;
	/**
	 * Receives sizes and repaint requests: this canvas by default, or a canvas created by
	 * reflection when deviceType is 1. refreshCommands only runs when it is this canvas.
	 */
	private Canvas displayCanvas = null;
	private Display display;
	private DocumentViewer book = null;
	/**
	 * Maps a label to its Command, so each label gets one Command object that can later be removed
	 * by that label.
	 */
	private Hashtable commandTable = null;
	private Image backgroundImage = null;
	private MIDlet midlet = null;
	/**
	 * The previous page and item are compared by reference in paint, so their scripts run once per
	 * change rather than on every frame.
	 */
	private Page previousPage = null;
	private Page previousItem = null;
	private Page currentPage = null;
	private Page currentItem = null;
	/**
	 * Set for the length of a run; it blocks re-entrant runs and makes paint return at once.
	 */
	private boolean scriptRunning = false;
	/**
	 * True while the text-input form is on screen; paint and runScript both return early until
	 * commandAction clears it.
	 */
	private boolean inputActive = false;
	/**
	 * Labels of the commands now on the canvas, kept so refreshCommands can remove them; empty
	 * strings mean nothing to remove.
	 */
	private String previousLeftCommand = "";
	private String previousRightCommand = "";
	public Vector pendingActions = null;
	/**
	 * Lets the next paint skip the 30 ms throttle once; selectPage sets it.
	 */
	private boolean forceRedraw = false;
	/**
	 * True while the splash is shown; keyPressed and keyReleased ignore every key then.
	 */
	public boolean ready = true;
	/**
	 * Set by relayout when a start image exists; handleKey swallows the next key to clear it.
	 */
	public boolean layoutReady = false;
	private long memoryTotal = 0;
	private long lastPaintTime = 0;
	/**
	 * Variable name that the OK command stores the typed text under.
	 */
	private String inputKey = null;
	private TextField textField = null;
	public static ReaderCanvas instance = null;
	public static String indexCommand = "index";
	public static String showCommand = "show";
	public static String hideCommand = "hide";
	public static String selectCommand = "select";
	public static String backCommand = "back";
	public static boolean commandsEnabled = true;
	public static int whiteColor = 0xffffff;
	public static int blackColor = 0x0;
	/**
	 * Current soft-key labels; chooseSoftKeys and updateSoftKeys set them, the splash clears them,
	 * and they also serve as keys of commandTable.
	 */
	public static String leftSoftKey = "vittu";
	public static String rightSoftKey = "joo";
	// Key sequence that opens the debug panel
	private final static char[] secretKeySequence = { '*', '#', '6', '2', '9', '#' };
	/**
	 * Position reached in the key sequence; any key that does not match resets it to 0.
	 */
	private static int keyIndex = 0;
	/**
	 * Built lazily on the first completed sequence and then reused, so its memory figures stay
	 * those of that moment.
	 */
	private static Section debugPanel = null;
	/**
	 * Cleared by every key release, so the panel shows only until the next key is released.
	 */
	private static boolean showDebug = false;
	public static boolean showConnectingHint = false;
	public static boolean showLoadingHint = false;
	public static boolean showCachingHint = false;
	public static boolean showCacheLoadHint = false;
	public static String debugExtra = "";
	public static boolean painting = false;
	/**
	 * A paused script is held as the list, the index after its '?' action, and a flag telling
	 * paint or runScript to resume it.
	 */
	private boolean hasPendingScript = false;
	private int pendingIndex = 0;
	private Vector pendingScript = null;
	private boolean resumingScript = false;
	/**
	 * Lets a runScript call made from handleBranch pass the guard that would stop it while the
	 * outer run holds scriptRunning.
	 */
	private boolean inBranch = false;

	/**
	 * Registers itself as the shared instance and picks the canvas that is actually shown before
	 * building the soft-key bar on it.
	 */
	public ReaderCanvas() {
		instance = this;
		displayCanvas = this;
		if (DocumentLoader.deviceType == 1) {
			try {
				displayCanvas = (Canvas) Class.forName("x.NokiaCanvas").newInstance();
			} catch (Exception e) {
			}
		}
		try {
			String profiles = System.getProperty("microedition.profiles");
			if (profiles == null) {
				profiles = "";
			}
			// indexOf must be above 0, so a '2' at position 0 does not count; for "MIDP-2.0" the
			// '2' sits at index 5 and full screen is set. Full screen is also set if reading the
			// property throws.
			if (profiles.indexOf("2") > 0) {
				DocumentLoader.updateFullScreen(this, true);
			}
		} catch (Exception e) {
			DocumentLoader.updateFullScreen(this, true);
		}
		if (DocumentLoader.mediaLevel == 3) {
			DocumentLoader.getInstance().paint(this, true);
		}
		softKeyBar = new SoftKeyBar(displayCanvas);
		midlet = DocumentLoader.midlet;
		display = DocumentLoader.display;
	}

	/**
	 * Restores the command labels and colours to their initial values; commandTable is an instance
	 * field and is not touched, so commands already created under other labels stay in it.
	 */
	public static final void resetDefaults() {
		ReaderCanvas.indexCommand = "index";
		ReaderCanvas.showCommand = "show";
		ReaderCanvas.hideCommand = "hide";
		ReaderCanvas.selectCommand = "select";
		ReaderCanvas.backCommand = "back";
		ReaderCanvas.whiteColor = 0xffffff;
		ReaderCanvas.blackColor = 0x0;
	}

	public int screenHeight() {
		return displayCanvas.getHeight();
	}

	public Canvas getCanvas() {
		return displayCanvas;
	}

	/**
	 * The screen less the 10-pixel key row that paint draws at the bottom.
	 */
	public int getAvailableWidth() {
		return screenWidth();
	}

	public int getAvailableHeight() {
		// The 10 pixels match the key row that paint draws at screenHeight() - 10.
		return screenHeight() - 10;
	}

	/**
	 * The page the viewer shows.
	 */
	public Page getDisplay() {
		return book.getCurrentPage();
	}

	public void setBook(DocumentViewer book) {
		this.book = book;
	}

	public boolean isReady() {
		return ready;
	}

	public static ReaderCanvas getInstance() {
		return instance;
	}

	public int screenWidth() {
		return displayCanvas.getWidth();
	}

	/**
	 * While layoutReady is set, the first key only dismisses the opening screen and counts as
	 * consumed. Otherwise it runs the actions the viewer binds to this key; it returns false only
	 * when none are bound, because runScript always returns true, letting the caller fall back to
	 * navigation.
	 */
	public boolean handleKey(int key) {
		if (layoutReady) {
			layoutReady = false;
			ready = false;
			copyrightLabel = null;
			loadingHint = null;
			noticeLabel = null;
			return true;
		}
		pendingActions = book.getPageItems(key);
		if (pendingActions == null) {
			return false;
		} else {
			return runScript(pendingActions);
		}
	}

	public void onIdle() {
	}

	/**
	 * Clears only the loading flag, yet the connecting hint still shows because drawContent tests
	 * it first.
	 */
	public static void presentConnectingHint() {
		ReaderCanvas.showConnectingHint = true;
		ReaderCanvas.showLoadingHint = false;
		DocumentLoader.loadMonitor.getCanvas().repaint();
	}

	/**
	 * With no binding and no script running, navigation is refused when the selected item is
	 * inactive, or when the page is inactive and nothing is selected. Each game action maps to a
	 * viewer command that depends on alternate mode, for example UP gives 7 in alternate mode and
	 * 4 otherwise; GAME_A enters alternate mode and GAME_C leaves it, and LEFT and RIGHT do
	 * nothing in alternate mode.
	 */
	public void dispatchAction(int action) {
		if (!handleKey(action)) {
			if (!scriptRunning) {
				if (book.getSelectedPage() != null && !book.getSelectedPage().active) {
					return;
				}
				if (!book.getCurrentPage().active && book.getSelectedPage() == null) {
					return;
				}
			}
			switch (action) {
			case Canvas.UP:
				if (book.isAlternate()) {
					book.handleCommand(7);
				} else {
					book.handleCommand(4);
				}
				break;
			case Canvas.LEFT:
				if (!book.isAlternate()) {
					book.handleCommand(2);
				}
				break;
			case Canvas.FIRE:
				if (book.isAlternate()) {
					book.handleCommand(8);
				} else {
					book.handleCommand(11);
				}
				break;
			case Canvas.RIGHT:
				if (!book.isAlternate()) {
					book.handleCommand(1);
				}
				break;
			case Canvas.DOWN:
				if (book.isAlternate()) {
					book.handleCommand(6);
				} else {
					book.handleCommand(3);
				}
				break;
			case Canvas.GAME_A:
				if (book.isAlternate()) {
					book.handleCommand(8);
				} else {
					book.setAlternate(true);
				}
				break;
			case Canvas.GAME_C:
				if (!book.isAlternate()) {
					book.handleCommand(11);
				} else {
					book.setAlternate(false);
				}
				break;
			}
		}
		if (displayCanvas == this) {
			this.repaint();
		} else {
			displayCanvas.repaint();
		}
	}

	/**
	 * Bindings are checked twice, once for the raw code here and again in dispatchAction for the
	 * mapped code. For -6, handleKey(-6) runs first; if unbound, getGameAction yields a value
	 * that, when 0, falls back to -6, which then becomes GAME_A and is dispatched.
	 */
	public void keyPressed(int k) {
		if (ready) {
			return;
		}
		if (!handleKey(k)) {
			int key = 0;
			// -7 skips getGameAction and keeps its raw code so it can become GAME_C below.
			if (k == -7) {
				key = k;
			} else {
				key = this.getGameAction(k);
			}
			if (key == 0) {
				key = k;
			}
			int alternateKey = -1;
			// Soft keys are mapped onto the game actions used by the menu
			if (key == -6) {
				alternateKey = Canvas.GAME_A;
			}
			if (key == -7) {
				alternateKey = Canvas.GAME_C;
			}
			if (alternateKey > 0) {
				key = alternateKey;
			}
			dispatchAction(key);
		}
	}

	/**
	 * Key codes are compared with chars, which works because the number, star and pound key codes
	 * equal their character codes.
	 */
	public void keyReleased(int k) {
		if (ready) {
			return;
		}
		showDebug = false;
		if (secretKeySequence[keyIndex] == k) {
			keyIndex++;
		} else {
			keyIndex = 0;
		}
		if (keyIndex >= secretKeySequence.length) {
			showDebug = true;
			keyIndex = 0;
			if (debugPanel == null) {
				// The text collects memory figures, platform properties, screen size, full-screen
				// state, the loader's debug log and last error, plus debugExtra.
				String text = "";
				String version = "2.2.0";
				String date = "2006/12/01 11:46";
				text = "V:" + version + "\n";
				text += "D:" + date + "\n";
				memoryTotal = Runtime.getRuntime().totalMemory();
				text += "mm:" + (memoryTotal / 1024) + "kb ";
				text += "mf:" + (Runtime.getRuntime().freeMemory() / 1024) + "kb" + "\n";
				text += "Plat: " + System.getProperty("microedition.platform") + " c:"
						+ DocumentLoader.deviceType + " ";
				text += "W:" + screenWidth() + " H:" + screenHeight() + " ";
				text += System.getProperty("microedition.encoding") + " ";
				text += DocumentLoader.getInstance().getLocale() + "\n";
				text += System.getProperty("microedition.configuration") + " ";
				text += System.getProperty("microedition.profiles") + "\n";
				text += "fsc: " + DocumentLoader.isFullScreen() + ", ";
				text += DocumentLoader.debugLog + "\n";
				text += "DE: " + DocumentLoader.lastError + "\n";
				text += "Debug Info\n";
				text += debugExtra;
				debugPanel = new Section();
				debugPanel.setText(text);
				debugPanel.align = 3;
				debugPanel.pad = 0;
				debugPanel.color = 0xDDDDDD;
				debugPanel.showBorder = false;
				debugPanel.setWidth(screenWidth() - 2);
				debugPanel.layout();
			}
		}
	}

	/**
	 * Each hint method sets one flag, clears the others and repaints the loader's monitor canvas
	 * so the splash redraws.
	 */
	public static void presentLoadingHint() {
		ReaderCanvas.showConnectingHint = false;
		ReaderCanvas.showLoadingHint = true;
		ReaderCanvas.showCachingHint = false;
		ReaderCanvas.showCacheLoadHint = false;
		DocumentLoader.loadMonitor.getCanvas().repaint();
	}

	public static void dismissHints() {
		ReaderCanvas.showConnectingHint = false;
		ReaderCanvas.showLoadingHint = false;
		ReaderCanvas.showCachingHint = false;
		ReaderCanvas.showCacheLoadHint = false;
		DocumentLoader.loadMonitor.getCanvas().repaint();
	}

	public static void presentCachingHint() {
		ReaderCanvas.showConnectingHint = false;
		ReaderCanvas.showLoadingHint = false;
		ReaderCanvas.showCachingHint = true;
		ReaderCanvas.showCacheLoadHint = false;
		DocumentLoader.loadMonitor.getCanvas().repaint();
	}

	public static void presentCacheLoadHint() {
		ReaderCanvas.showConnectingHint = false;
		ReaderCanvas.showLoadingHint = false;
		ReaderCanvas.showCachingHint = false;
		ReaderCanvas.showCacheLoadHint = true;
		DocumentLoader.loadMonitor.getCanvas().repaint();
	}

	public DocumentViewer getBook() {
		return book;
	}

	/**
	 * Builds every splash section and then sets ready so paint shows the splash. The start image
	 * is fetched through the loader before it is laid out.
	 */
	public void initLayout() {
		String startImageUrl = DocumentLoader.startUrl;
		if (startImageUrl != null) {
			startImage = new Section(startImageUrl);
			DocumentLoader.getInstance().loadNextImage();
			startImage.layout();
		} else {
			startImage = null;
		}
		compactLayout = true;
		if (startImage == null) {
			if (DocumentLoader.backgroundColor != 0xff9900) {
				compactLayout = false;
			}
		} else {
			compactLayout = false;
		}
		SoftKeyBar skb = new SoftKeyBar();
		skb.mode = DocumentLoader.mode;
		skb.kind = 1;
		copyrightLabel = new Section();
		copyrightLabel.style = skb;
		copyrightLabel.setText("(C) Sample Soft Inc.");
		copyrightLabel.align = 0;
		copyrightLabel.color = 0xff9900;
		copyrightLabel.showBorder = true;
		copyrightLabel.setWidth(120);
		copyrightLabel.anchor = 0;
		copyrightLabel.limit = 100;
		copyrightLabel.layout();
		loadingHint = new Section();
		loadingHint.style = skb;
		loadingHint.setText(DocumentLoader.currentLoadingText);
		loadingHint.align = 2;
		loadingHint.setWidth(120);
		loadingHint.layout();
		connectingHint = new Section();
		connectingHint.style = skb;
		connectingHint.setText(DocumentLoader.currentConnectingText);
		connectingHint.align = 2;
		connectingHint.setWidth(120);
		connectingHint.layout();
		cachingHint = new Section();
		cachingHint.style = skb;
		cachingHint.setText(DocumentLoader.currentCachingText);
		cachingHint.align = 2;
		cachingHint.setWidth(120);
		cachingHint.layout();
		cacheLoadHint = new Section();
		cacheLoadHint.style = skb;
		cacheLoadHint.setText(DocumentLoader.currentCacheLoadText);
		cacheLoadHint.align = 2;
		cacheLoadHint.setWidth(120);
		cacheLoadHint.layout();
		noticeLabel = new Section();
		noticeLabel.style = skb;
		String notice = "Maxdox Personal: NON-COMMERCIAL USE ONLY";
		// The notice is picked by screen height: under 120 gets the short text, 200 or more the
		// long one, anything between, such as 160, the middle one.
		if (screenHeight() < 120) {
			notice = "NON-COMMERCIAL USE ONLY";
		}
		if (screenHeight() >= 200) {
			notice = "Maxdox Mobile Publisher Personal Edition: FOR NON-COMMERCIAL USE ONLY";
		}
		noticeLabel.setText(notice);
		noticeLabel.align = 2;
		if (screenHeight() < 120) {
			noticeLabel.setWidth(screenWidth() - 4);
		} else {
			noticeLabel.setWidth(120);
		}
		noticeLabel.layout();
		copyrightLabel.x = screenWidth() / 2 - copyrightLabel.width / 2;
		copyrightLabel.y = screenHeight() - 14;
		if (compactLayout) {
			softKeyBar.setSize(2, 11);
			softKeyBar.setHeight(16);
		} else {
			softKeyBar.setSize(48, 10);
			softKeyBar.setHeight(60);
		}
		ready = true;
	}

	/**
	 * Synchronized with drawContent so labels are not replaced halfway through a draw. With a
	 * start image it rebuilds the hints from the loader's current texts, shows the opening text as
	 * the notice and waits for a key; without one it drops the labels and goes straight to the
	 * viewer.
	 */
	public synchronized void relayout() {
		if (startImage != null) {
			SoftKeyBar skb = new SoftKeyBar();
			skb.kind = 1;
			skb.mode = DocumentLoader.mode;
			loadingHint = new Section();
			loadingHint.style = skb;
			loadingHint.setText(DocumentLoader.currentLoadingText);
			loadingHint.align = 2;
			loadingHint.setWidth(120);
			loadingHint.layout();
			connectingHint = new Section();
			connectingHint.style = skb;
			connectingHint.setText(DocumentLoader.currentConnectingText);
			connectingHint.align = 2;
			connectingHint.setWidth(120);
			connectingHint.layout();
			cachingHint = new Section();
			cachingHint.style = skb;
			cachingHint.setText(DocumentLoader.currentCachingText);
			cachingHint.align = 2;
			cachingHint.setWidth(120);
			cachingHint.layout();
			cacheLoadHint = new Section();
			cacheLoadHint.style = skb;
			cacheLoadHint.setText(DocumentLoader.currentCacheLoadText);
			cacheLoadHint.align = 2;
			cacheLoadHint.setWidth(120);
			cacheLoadHint.layout();
			noticeLabel = new Section();
			noticeLabel.style = skb;
			noticeLabel.setText(DocumentLoader.currentOpeningText);
			noticeLabel.align = 2;
			noticeLabel.setWidth(120);
			noticeLabel.layout();
			softKeyBar.setSize(11 * 4, 10);
			softKeyBar.setHeight(60);
			layoutReady = true;
			ready = false;
		} else {
			ready = false;
			copyrightLabel = null;
			loadingHint = null;
			noticeLabel = null;
			cachingHint = null;
			cacheLoadHint = null;
		}
	}

	/**
	 * A command from any other displayable comes from the input form: CANCEL returns without
	 * storing, OK stores the text under inputKey. A command from the canvas maps CANCEL to GAME_A
	 * and OK to GAME_C. The paused script resumes on the next paint once inputActive is false.
	 */
	public void commandAction(Command command, Displayable d) {
		if (!d.equals(displayCanvas) && command.getCommandType() == Command.CANCEL) {
			display.setCurrent(displayCanvas);
			inputActive = false;
		} else if (!d.equals(displayCanvas) && command.getCommandType() == Command.OK) {
			String text = textField.getString();
			DocumentLoader.getInstance().setVariable(inputKey, text);
			display.setCurrent(displayCanvas);
			this.repaint();
			inputActive = false;
		} else {
			int key = 0;
			if (command.getCommandType() == Command.CANCEL) {
				key = Canvas.GAME_A;
			}
			if (command.getCommandType() == Command.OK) {
				key = Canvas.GAME_C;
			}
			dispatchAction(key);
		}
	}

	public void paint(Graphics graphics) {
		painting = true;
		if (scriptRunning) {
			painting = false;
			return;
		}
		if (inputActive) {
			painting = false;
			return;
		}
		// Resumes a script paused by a '?' action, starting after that action.
		if (hasPendingScript) {
			hasPendingScript = false;
			resumingScript = true;
			runScript(pendingScript);
			resumingScript = false;
		}
		final long mslimit = 30;
		long ts = System.currentTimeMillis();
		if (forceRedraw == false) {
			// Throttles frames to one per 30 ms: with lastPaintTime 1000, a paint at 1020 is
			// skipped since 1030 > 1020, and one at 1035 draws and records 1035.
			if (lastPaintTime + mslimit > ts) {
				painting = false;
				return;
			} else {
				lastPaintTime = ts;
			}
		}
		forceRedraw = false;
		graphics.setClip(0, 0, screenWidth(), screenHeight());
		try {
			// Any exception while drawing the splash falls through to painting the viewer.
			if (ready) {
				leftSoftKey = "";
				rightSoftKey = "";
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateX());
				drawContent(graphics);
				painting = false;
				return;
			}
		} catch (Exception e) {
		}
		if (displayCanvas == this) {
			refreshCommands();
		}
		book.paint(graphics);
		// Default labels are chosen first and then the page's own labels override them.
		chooseSoftKeys();
		updateSoftKeys();
		if (book.getCurrentPage().showKeys) {
			// The key row starts 14 pixels left of centre and 10 pixels above the bottom. The
			// first two flags are true in alternate mode or when the page can show, the last two
			// report previous and next pages, and both are false in alternate mode.
			SoftKeyBar.setPosition(screenWidth() / 2 - 7 * 2, screenHeight() - 10);
			if (book.isAlternate()) {
				SoftKeyBar.paintKeys(graphics, true, true, false, false);
			} else if (book.getCurrentPage().canShow()) {
				SoftKeyBar.paintKeys(graphics, true, true, book.hasPreviousPage(), book.hasNextPage());
			} else {
				SoftKeyBar.paintKeys(graphics, false, false, book.hasPreviousPage(), book.hasNextPage());
			}
		}
		if (book.getCurrentPage().showStatusBar) {
			if (DocumentLoader.isFullScreen()) {
				graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
				SoftKeyBar.drawOverlay(graphics);
			}
		}
		// The page and item are captured before their scripts run, so if a script changes the
		// page, the new page's script runs on the following paint.
		currentPage = book.getCurrentPage();
		currentItem = book.getSelectedPage();

		// Run the page's and the item's scripts once when they change
		if (previousPage != book.getCurrentPage()) {
			if (book.getCurrentPage().script != null) {
				runScript(book.getCurrentPage().script);
			}
		}
		if (previousItem != book.getSelectedPage()) {
			if (book.getSelectedPage() != null) {
				if (book.getSelectedPage().script != null) {
					runScript(book.getSelectedPage().script);
				}
			}
		}
		previousPage = currentPage;
		previousItem = currentItem;
		if (showDebug) {
			if (debugPanel != null) {
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				// The debug panel is drawn one pixel from the top, starting 60 pixels left of
				// centre.
				graphics.translate(screenWidth() / 2 - 60, 1);
				debugPanel.draw(graphics, false);
			}
		}
		graphics.translate(-graphics.getTranslateX() - 30, -graphics.getTranslateY() - 30);
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.translate(screenWidth() / 2 - 30, 1);
		painting = false;
	}

	public synchronized void drawContent(Graphics graphics) {
		if (!ready) {
			return;
		}
		// Labels are 120 wide, so screenWidth() / 2 - 60 centres them. Only one hint is drawn, in
		// the order connecting, loading, cache load, caching, then the notice.
		if (!compactLayout) {
			// Non-compact layout: background above a 22-pixel white bar, start image centred
			// horizontally at one seventh of the height, and an orange 22x22 square at x 22
			// bounded by a line at x 44.
			graphics.setColor(DocumentLoader.backgroundColor);
			graphics.fillRect(0, 0, screenWidth(), screenHeight() - 22);
			if (startImage != null) {
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.translate(screenWidth() / 2 - startImage.width / 2, screenHeight() / 7);
				startImage.draw(graphics, false);
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			}
			graphics.setColor(0xffffff);
			graphics.fillRect(0, screenHeight() - 22, screenWidth(), 22);
			graphics.setColor(0);
			graphics.drawLine(0, screenHeight() - 23, screenWidth(), screenHeight() - 23);
			graphics.setColor(0xff9900);
			graphics.fillRect(22, screenHeight() - 22, 22, 22);
			graphics.setColor(0);
			graphics.drawLine(44, screenHeight() - 22 - 1, 44, screenHeight());
			softKeyBar.drawFull(graphics);
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

			if (showConnectingHint) {
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
				connectingHint.draw(graphics, false);
			} else {
				if (showLoadingHint) {
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
					loadingHint.draw(graphics, false);
				} else {
					if (showCacheLoadHint) {
						graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
						graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
						cacheLoadHint.draw(graphics, false);
					} else {
						if (showCachingHint) {
							graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
							graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
							cachingHint.draw(graphics, false);
						} else {
							graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
							// On screens under 120 high the notice was laid out screenWidth() - 4
							// wide, so it starts at (2, 2) instead of centre.
							if (screenHeight() < 120) {
								graphics.translate(2, 2);
							} else {
								graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
							}
							noticeLabel.draw(graphics, false);
						}
					}
				}
			}
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setColor(0);
			// The left key's x is (w - 60) / 2 + 25; for a width of 176 that is 58 + 25 = 83,
			// drawn 19 pixels above the bottom.
			SoftKeyBar.drawLeft(graphics, (screenWidth() - 16 - 44) / 2 - 25 + 50, screenHeight() - 19);
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			SoftKeyBar.drawRight(graphics, 0, screenHeight() - 48 + 26);
		} else {
			graphics.setColor(0xff9900);
			graphics.fillRect(0, 0, screenWidth(), screenHeight() - 13);
			graphics.setColor(0);
			graphics.fillRect(0, screenHeight() - 13, screenWidth(), 13);
			softKeyBar.drawCompact(graphics);
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

			if (showConnectingHint) {
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
				connectingHint.draw(graphics, false);
			} else {
				if (showLoadingHint) {
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
					loadingHint.draw(graphics, false);
				} else {
					if (showCacheLoadHint) {
						graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
						graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
						cacheLoadHint.draw(graphics, false);
					} else {
						if (showCachingHint) {
							graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
							graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
							cachingHint.draw(graphics, false);
						} else {
							graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
							graphics.translate(screenWidth() / 2 - 60, screenHeight() / 2);
							noticeLabel.draw(graphics, false);
						}
					}
				}
			}
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.translate(screenWidth() / 2 - 60, screenHeight() - 13 - copyrightLabel.getHeight());
			copyrightLabel.draw(graphics, false);
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			SoftKeyBar.drawCenter(graphics, screenWidth() / 2 - 25, screenHeight() / 7);
		}
	}

	// Runs script actions in order; a '?' action stops the run until the text input is done
	public boolean runScript(Vector actions) {
		// Outside a branch, an open input form or another run makes the call return without doing
		// anything.
		if (!inBranch) {
			if (inputActive) {
				return true;
			}
			if (scriptRunning) {
				return true;
			}
		}
		if (actions == null) {
			return true;
		}
		if (actions.size() == 0) {
			return true;
		}
		// A paused script is finished before the new list starts.
		if (hasPendingScript) {
			hasPendingScript = false;
			resumingScript = true;
			runScript(pendingScript);
			resumingScript = false;
		}
		scriptRunning = true;
		boolean hasNext = true;
		int i = 0;
		// Only the resumed list starts at pendingIndex; a branch it runs starts at 0.
		if (resumingScript) {
			i = pendingIndex;
			resumingScript = false;
		}
		Vector v = null;
		// Covers resuming after a '?' that was the last action, with nothing left to run.
		if (i >= actions.size()) {
			scriptRunning = false;
			return true;
		}
		while (hasNext) {
			// Each action is a Vector whose element 0 is a Character code; codes are tested one
			// after another, not as else-if. For [V, ?, G], V sets a variable, ? opens the form
			// and records index 2, and after OK the resumed run executes G.
			v = (Vector) actions.elementAt(i++);
			if (((Character) v.elementAt(0)).charValue() == 'D') {
				try {
					handleCommand(((Integer) v.elementAt(1)).intValue());
				} catch (Exception e) {
				}
			}
			if (((Character) v.elementAt(0)).charValue() == 'S') {
				selectPage((String) v.elementAt(1));
			}
			if (((Character) v.elementAt(0)).charValue() == 'N') {
				selectPage(DocumentViewer.getInstance().getCurrentPage().getTargetName());
			}
			if (((Character) v.elementAt(0)).charValue() == 'E') {
				DocumentLoader.reader.commandAction(null, null);
			}
			if (((Character) v.elementAt(0)).charValue() == 'Z') {
				onCommandZ(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'X') {
				onCommandX(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'M') {
				handleMessage(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'B') {
				onCommandB(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'W') {
				setPosition(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'V') {
				DocumentLoader.getInstance().setVariable((String) v.elementAt(1), (String) v.elementAt(2));
			}
			if (((Character) v.elementAt(0)).charValue() == 'A') {
				DocumentLoader.getInstance().addToVariable((String) v.elementAt(1), (String) v.elementAt(2));
			}
			if (((Character) v.elementAt(0)).charValue() == 'R') {
			}

			// pendingIndex takes i, already advanced past this action, so the resumed run does not
			// reopen the form.
			if (((Character) v.elementAt(0)).charValue() == '?') {
				showTextInput(v);
				hasPendingScript = true;
				pendingIndex = i;
				pendingScript = actions;
				hasNext = false;
			}

			if (((Character) v.elementAt(0)).charValue() == 's') {
				handleBranch(v);
			}

			// This end-of-list check comes before the 'v', 'G' and 'C' tests, so those codes still
			// run when they are the last action.
			if (i >= actions.size()) {
				hasNext = false;
			}

			if (((Character) v.elementAt(0)).charValue() == 'v') {
				handleMessage(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'G') {
				gotoPage(v);
			}
			if (((Character) v.elementAt(0)).charValue() == 'C') {
				selectChapter(v);
			}
		}
		scriptRunning = false;
		return true;
	}

	public void selectChapter(Vector v) {
		int cindex = ((Integer) v.elementAt(1)).intValue();
		String cname = (String) v.elementAt(2);
		// The string "null" marks an action with no chapter name. A name, or index -1, looks the
		// chapter up by name; otherwise the index counts from 1. An unknown name or index leaves
		// the page unchanged.
		if (!cname.equals("null") || cindex == -1) {
			int idx = -1;
			for (int i = 0; i < DocumentViewer.getInstance().pageStarts.size(); i++) {
				// pageRefs holds five entries per chapter with the name at offset 1, and
				// pageStarts holds each chapter's first page index.
				if (cname.equals(DocumentViewer.getInstance().pageRefs.elementAt(i * 5 + 1))) {
					idx = ((Integer) DocumentViewer.getInstance().pageStarts.elementAt(i)).intValue();
					break;
				}
			}
			if (idx != -1) {
				DocumentViewer.getInstance().setPageIndex(idx);
			}
		} else if (cindex >= 1 && cindex <= DocumentViewer.getInstance().pageStarts.size()) {
			int idx = ((Integer) DocumentViewer.getInstance().pageStarts.elementAt(cindex - 1)).intValue();
			DocumentViewer.getInstance().setPageIndex(idx);
		}
	}

	public void gotoPage(Vector v) {
		// Actions count pages from 1, so 3 selects page index 2.
		int idx = ((Integer) v.elementAt(1)).intValue() - 1;
		DocumentViewer.getInstance().setPageIndex(idx);
	}

	public void handleMessage(Vector v) {
		char mch;
		// 'M' actions carry their sub-code at element 2 and 'v' actions at element 8; 's' stops
		// the loader and any other code passes the whole action to the loader.
		if (((Character) v.elementAt(0)).charValue() == 'M') {
			mch = ((Character) v.elementAt(2)).charValue();
		} else {
			mch = ((Character) v.elementAt(8)).charValue();
		}
		if (mch == 's') {
			DocumentLoader.getInstance().stopLoader();
		} else {
			DocumentLoader.getInstance().dispatchMessage(v);
		}
	}

	public void updateSoftKeys() {
		// The page's own soft-key labels replace the labels picked by chooseSoftKeys only when
		// they are not null.
		String leftLabel = book.getLeftKeyLabel();
		if (leftLabel != null) {
			ReaderCanvas.leftSoftKey = leftLabel;
		}
		String rightLabel = book.getRightKeyLabel();
		if (rightLabel != null) {
			ReaderCanvas.rightSoftKey = rightLabel;
		}
	}

	/**
	 * Runs only when not full screen and commands are enabled, and changes commands only when a
	 * label differs from the last pair. Labels missing from the table, such as page-supplied ones,
	 * are added once as CANCEL on the left or OK on the right; the old pair is removed and the new
	 * non-empty pair added. Exceptions are swallowed.
	 */
	private void refreshCommands() {
		try {
			if (DocumentLoader.isFullScreen()) {
				return;
			}
			if (!commandsEnabled) {
				return;
			}
			if (commandTable == null) {
				commandTable = new Hashtable();
				commandTable.put(indexCommand, new Command(indexCommand, Command.CANCEL, 1));
				commandTable.put(selectCommand, new Command(selectCommand, Command.CANCEL, 1));
				commandTable.put(showCommand, new Command(showCommand, Command.OK, 1));
				commandTable.put(hideCommand, new Command(hideCommand, Command.OK, 1));
				commandTable.put(backCommand, new Command(backCommand, Command.OK, 1));
			}
			if (previousLeftCommand.equals(leftSoftKey) == false
					|| previousRightCommand.equals(rightSoftKey) == false) {
				Enumeration e = commandTable.keys();
				boolean found_le = false;
				boolean found_re = false;
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if (leftSoftKey.equals(key)) {
						found_le = true;
					}
					if (rightSoftKey.equals(key)) {
						found_re = true;
					}
				}
				if (found_le == false) {
					commandTable.put(leftSoftKey, new Command(leftSoftKey, Command.CANCEL, 1));
				}
				if (found_re == false) {
					commandTable.put(rightSoftKey, new Command(rightSoftKey, Command.OK, 1));
				}
				if (previousLeftCommand != null && previousLeftCommand.equals("") == false) {
					this.removeCommand((Command) commandTable.get(previousLeftCommand));
				}
				if (previousRightCommand != null && previousRightCommand.equals("") == false) {
					this.removeCommand((Command) commandTable.get(previousRightCommand));
				}
				previousLeftCommand = leftSoftKey;
				previousRightCommand = rightSoftKey;
				if (leftSoftKey != null && leftSoftKey.equals("") == false) {
					this.addCommand((Command) commandTable.get(leftSoftKey));
				}
				if (rightSoftKey != null && rightSoftKey.equals("") == false) {
					this.addCommand((Command) commandTable.get(rightSoftKey));
				}
				this.setCommandListener(null);
				this.setCommandListener(this);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * forceRedraw makes the repaint skip the 30 ms throttle.
	 */
	private void selectPage(String pageName) {
		book.selectPageByName(pageName);
		forceRedraw = true;
		displayCanvas.repaint();
	}

	/**
	 * The viewer gets the command first; only when it declines do 12 and 13 enter or leave
	 * alternate mode and 30 go to the reader.
	 */
	private void handleCommand(int cmd) {
		if (!book.handleCommand(cmd)) {
			switch (cmd) {
			case 12:
				book.setAlternate(true);
				break;
			case 13:
				book.setAlternate(false);
				break;
			case 30:
				DocumentLoader.reader.commandAction(null, null);
				break;
			}
		}
	}

	/**
	 * Priority: a hideable page gets index and hide, a page that can show gets index and show,
	 * alternate mode gets select and back, and anything else gets index alone.
	 */
	private void chooseSoftKeys() {
		if (book.getCurrentPage().hideable && !book.isAlternate()) {
			rightSoftKey = hideCommand;
			leftSoftKey = indexCommand;
			return;
		}
		if (book.getCurrentPage().canShow() && !book.isAlternate()) {
			rightSoftKey = showCommand;
			leftSoftKey = indexCommand;
			return;
		}
		rightSoftKey = "";
		if (book.isAlternate()) {
			leftSoftKey = selectCommand;
			rightSoftKey = backCommand;
		} else {
			leftSoftKey = indexCommand;
			rightSoftKey = "";
		}
	}

	private void onCommandX(Vector v) {
	}

	private void onCommandZ(Vector v) {
	}

	private void onCommandB(Vector v) {

	}

	/**
	 * 'W' actions hold x at element 1 and y at element 2, passed to the loader as a pointer
	 * position.
	 */
	private void setPosition(Vector v) {
		int x = ((Integer) v.elementAt(1)).intValue();
		int y = ((Integer) v.elementAt(2)).intValue();
		DocumentLoader.getInstance().onPointer(x, y);
	}

	/**
	 * Action layout: 1 variable name, 2 initial text with variables expanded, 3 label, 4
	 * constraints, and an optional 5 max length when the action has six elements, else 250. The
	 * form's commands come back to commandAction with the form as the displayable.
	 */
	private void showTextInput(Vector v) {
		inputActive = true;
		int ctype = ((Integer) v.elementAt(4)).intValue();
		int maxlen = 250;
		if (v.size() == 6) {
			maxlen = ((Integer) v.elementAt(5)).intValue();
		}
		inputKey = (String) v.elementAt(1);
		textField = new TextField((String) v.elementAt(3),
				DocumentLoader.getInstance().expandVariables((String) v.elementAt(2)), maxlen, ctype);
		Form f = new Form(null);
		f.append(textField);
		f.addCommand(new Command("OK", Command.OK, 1));
		f.addCommand(new Command("Cancel", Command.CANCEL, 1));
		f.setCommandListener(this);
		display.setCurrent(f);
	}

	// Runs the branch whose value matches the variable, else the default branch
	private void handleBranch(Vector v) {
		// Element 1 names the variable and element 2 lists alternatives of [value, actions]; a
		// null value marks the default.
		String vkey = (String) v.elementAt(1);
		String value = DocumentLoader.getInstance().getVariable(vkey);
		Vector alternatives = (Vector) v.elementAt(2);
		Vector defaultBranch = null;
		for (int i = 0; i < alternatives.size(); i++) {
			Vector branch = (Vector) alternatives.elementAt(i);
			// The last default in the list wins, but the first matching value runs and returns
			// even when a default comes after it; a missing variable falls to the default. A
			// matching alternative with no action list runs nothing.
			if (branch.elementAt(0) == null) {
				defaultBranch = (Vector) branch.elementAt(1);
			} else {
				if (value != null && value.equals(branch.elementAt(0))) {
					inBranch = true;
					if (branch.size() > 1) {
						Vector actions = (Vector) branch.elementAt(1);
						runScript(actions);
					}
					inBranch = false;
					return;
				}
			}
		}
		if (defaultBranch != null) {
			inBranch = true;
			runScript(defaultBranch);
			inBranch = false;
		}
	}
}
