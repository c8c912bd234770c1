package app.loader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style of the document (font, colours, caption) and, bound to the canvas, the start
 * screen's progress bar. The static painters draw the soft-key row, the title bar and the labels.
 */
public class SoftKeyBar {
	public int fontFace = 0;
	public int fontStyle = 0;
	public int fontSize = 0;
	public int colorIndex = 0;
	public int labelX = 0;
	public int labelY = 0;
	public int width = 0;
	public int height = 0;
	public int[] colors = null;
	public String caption = null;
	public String captionKey = null;
	public Font font = null;
	public int mode = 0;
	public int kind = 0;
	int progress = 0;
	private int progressMax = 100;
	private int barX = 0;
	private int barThickness = 0;
	private int barLength = 0;
	private Canvas canvas = null;
	private static int keysX = 0;
	private static int keysY = 0;

	public SoftKeyBar() {
	}

	/**
	 * The progress bar drawn on the canvas.
	 */
	public SoftKeyBar(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setProgressMax(int max) {
		progressMax = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/**
	 * The bar's left edge and its thickness.
	 */
	public void setSize(int x, int thickness) {
		barX = x;
		barThickness = thickness;
	}

	/**
	 * The bar's length along the bottom row.
	 */
	public void setHeight(int length) {
		barLength = length;
	}

	/**
	 * The bar in the 22-pixel bottom row of the full start screen.
	 */
	public void drawFull(Graphics g) {
		drawBar(g, canvas.getHeight() - 22 + (22 - barThickness) / 2, 0);
	}

	/**
	 * The bar in the 13-pixel black bottom row of the compact start screen.
	 */
	public void drawCompact(Graphics g) {
		drawBar(g, canvas.getHeight() - 13 + (13 - barThickness) / 2, 0xffffff);
	}

	private void drawBar(Graphics g, int top, int outline) {
		g.setColor(outline);
		g.drawRect(barX, top, barLength, barThickness - 1);
		g.setColor(0xff9900);
		g.fillRect(barX + 1, top + 1, (barLength - 1) * Math.min(progress, progressMax) / progressMax,
				barThickness - 2);
	}

	public static void setPosition(int x, int y) {
		keysX = x;
		keysY = y;
	}

	/**
	 * The key row at the position: an arrow for each possible move, and the two soft-key labels
	 * in the bottom corners.
	 */
	public static void paintKeys(Graphics g, boolean up, boolean down, boolean left, boolean right) {
		ReaderCanvas canvas = ReaderCanvas.getInstance();
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		int labelTop = canvas.screenHeight() - getLabelFont().getHeight();
		int rowTop = Math.min(keysY, labelTop);
		g.setColor(ReaderCanvas.whiteColor);
		g.fillRect(0, rowTop, canvas.screenWidth(), canvas.screenHeight() - rowTop);
		g.setColor(ReaderCanvas.blackColor);
		int middle = keysY + 4;
		if (left) {
			g.fillTriangle(keysX, middle, keysX + 5, middle - 4, keysX + 5, middle + 4);
		}
		if (up) {
			g.fillTriangle(keysX + 10, middle + 3, keysX + 14, middle - 3, keysX + 18, middle + 3);
		}
		if (down) {
			g.fillTriangle(keysX + 10 + 9, middle - 3, keysX + 14 + 9, middle + 3, keysX + 18 + 9, middle - 3);
		}
		if (right) {
			g.fillTriangle(keysX + 28 + 5, middle, keysX + 28, middle - 4, keysX + 28, middle + 4);
		}
		drawLeft(g, 1, labelTop);
		drawRight(g, 1, labelTop);
	}

	/**
	 * A bar across the top with the document title.
	 */
	public static void drawOverlay(Graphics g) {
		Font font = getLabelFont();
		g.setColor(ReaderCanvas.blackColor);
		g.fillRect(0, 0, ReaderCanvas.getInstance().screenWidth(), font.getHeight() + 2);
		g.setColor(ReaderCanvas.whiteColor);
		drawText(g, DocumentViewer.title, 2, 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The left soft-key label with its top left corner at x, y.
	 */
	public static void drawLeft(Graphics g, int x, int y) {
		drawText(g, ReaderCanvas.leftSoftKey, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The right soft-key label with its top right corner x from the right edge.
	 */
	public static void drawRight(Graphics g, int x, int y) {
		drawText(g, ReaderCanvas.rightSoftKey, ReaderCanvas.getInstance().screenWidth() - x, y,
				Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * The document title at x, y.
	 */
	public static void drawCenter(Graphics g, int x, int y) {
		drawText(g, DocumentViewer.title, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static Font getLabelFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text != null) {
			g.setFont(getLabelFont());
			g.drawString(text, x, y, anchor);
		}
	}
}
