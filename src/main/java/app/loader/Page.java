package app.loader;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page of the document: a header page, a header section, sections and child pages, drawn top
 * to bottom. It binds keys to action lists and soft-key labels and scrolls when it is taller
 * than the screen.
 */
public class Page extends Section {
	public String name = null;
	public String label = null;
	public String content = null;
	public String description = null;
	public String url = null;
	public String iconPath = null;
	public int pageId = 0;
	public int lineHeight = 0;
	public int depth = 0;
	public int spacing = 0;
	// The table alignment.
	public int alignment = 0;
	public int columnWidth = 0;
	public int columns = 0;
	public boolean active = true;
	public boolean focusable = false;
	public boolean centered = false;
	public boolean bordered = false;
	public boolean showKeys = true;
	public boolean showStatusBar = false;
	// The first of the sections; layout gives every page one.
	public Section section = null;
	// The page's own actions, run when it becomes current or selected.
	public Vector script = null;
	public boolean needsRedraw = true;
	public int offsetX = 0;
	public int offsetY = 0;
	// True while the bottom of the page is on the screen.
	public boolean fullyShown = true;
	// True while the scroll bar is shown.
	public boolean hideable = false;
	private Page target = null;
	private Page headerPage = null;
	private Section header = null;
	private Vector sections = new Vector();
	private Vector children = new Vector();
	private Hashtable items = new Hashtable();
	private Hashtable labels = new Hashtable();
	private int requestedWidth = 0;
	private int requestedHeight = 0;
	private int slideX = 0;
	private int slideY = 0;
	private int scrollY = 0;
	private boolean laidOut = false;

	public void setTarget(Page target) {
		this.target = target;
	}

	/**
	 * The target page, which the viewer selects while this page is shown.
	 */
	public Page getSelection() {
		return target;
	}

	public String getTargetName() {
		return target == null ? null : target.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFlags(boolean showKeys, boolean showStatusBar) {
		this.showKeys = showKeys;
		this.showStatusBar = showStatusBar;
	}

	/**
	 * 0 takes the available width or the content height at layout.
	 */
	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	public void setWidth(int width) {
		requestedWidth = width;
		this.width = width;
	}

	public void setHeight(int height) {
		requestedHeight = height;
		this.height = height;
	}

	/**
	 * A page that the viewer does not lay out (overlay, main and element pages) is laid out here,
	 * when the viewer first places it.
	 */
	public int getWidth() {
		if (!laidOut) {
			layout();
		}
		return width;
	}

	public void addChild(Page child) {
		children.addElement(child);
	}

	public void setHeader(Section header) {
		this.header = header;
	}

	public void setHeaderPage(Page headerPage) {
		this.headerPage = headerPage;
	}

	public void appendSection(Section s) {
		sections.addElement(s);
		section = (Section) sections.elementAt(0);
	}

	public void prependSection(Section s) {
		sections.insertElementAt(s, 0);
		section = s;
	}

	/**
	 * Binds a key code to an action list and a soft-key label; either may be null.
	 */
	public void setPageInfo(int key, String label, Vector actions) {
		if (actions != null) {
			items.put(new Integer(key), actions);
		}
		if (label != null) {
			labels.put(new Integer(key), label);
		}
	}

	public Vector getItems(int key) {
		return (Vector) items.get(new Integer(key));
	}

	/**
	 * The label bound to the left soft key.
	 */
	public String getLeftKeyLabel() {
		return (String) labels.get(new Integer(-6));
	}

	/**
	 * The label bound to the right soft key.
	 */
	public String getRightKeyLabel() {
		return (String) labels.get(new Integer(-7));
	}

	/**
	 * The section whose x and y are where this page was last drawn.
	 */
	public Section getPoint() {
		return this;
	}

	public void layout() {
		ReaderCanvas canvas = DocumentLoader.loadMonitor;
		width = requestedWidth != 0 ? requestedWidth : canvas.getAvailableWidth();
		if (section == null) {
			appendSection(new Section());
		}
		Vector parts = getParts();
		int contentHeight = 0;
		for (int i = 0; i < parts.size(); i++) {
			Section part = (Section) parts.elementAt(i);
			if (!(part instanceof Page) && part.width == 0) {
				part.setWidth(width);
			}
			part.layout();
			if (!part.hidden) {
				contentHeight += part.getHeight();
			}
		}
		if (this == DocumentViewer.getInstance().getAlternatePage()) {
			contentHeight += DocumentViewer.getInstance().pageStarts.size() * Font.getDefaultFont().getHeight();
		}
		height = requestedHeight != 0 ? requestedHeight : contentHeight;
		scrollY = 0;
		fullyShown = !canScroll();
		laidOut = true;
	}

	/**
	 * The viewer's current page first clears the screen. Hidden parts are skipped.
	 */
	public void paint(Graphics g, boolean redraw) {
		ReaderCanvas canvas = DocumentLoader.loadMonitor;
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (this == DocumentViewer.getInstance().getCurrentPage()) {
			g.setColor(ReaderCanvas.whiteColor);
			g.fillRect(0, 0, canvas.screenWidth(), canvas.screenHeight());
		}
		if (hidden) {
			return;
		}
		x = offsetX + slideX;
		y = offsetY + slideY;
		g.setClip(0, 0, canvas.screenWidth(), canvas.getAvailableHeight());
		int bottom = drawParts(g, x, y - scrollY, redraw);
		if (this == DocumentViewer.getInstance().getAlternatePage()) {
			drawIndex(g, x, bottom);
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (hideable && canScroll()) {
			int barHeight = canvas.getAvailableHeight();
			g.setColor(ReaderCanvas.blackColor);
			g.drawLine(x + width - 2, y, x + width - 2, y + barHeight - 1);
			g.fillRect(x + width - 3, y + scrollY * barHeight / height, 3, barHeight * barHeight / height);
		}
		g.setClip(0, 0, canvas.screenWidth(), canvas.screenHeight());
	}

	public void finishPaint() {
		needsRedraw = false;
	}

	/**
	 * Shifts the page by the slide of a page turn.
	 */
	public void setOffset(int dx, int dy) {
		slideX = dx;
		slideY = dy;
	}

	public boolean canScroll() {
		return height > DocumentLoader.loadMonitor.getAvailableHeight();
	}

	public boolean canShow() {
		return canScroll();
	}

	/**
	 * Shows what lies further down, half a screen at a time.
	 */
	public void scrollUp() {
		int available = DocumentLoader.loadMonitor.getAvailableHeight();
		scrollY = Math.min(scrollY + available / 2, Math.max(0, height - available));
		fullyShown = scrollY >= height - available;
	}

	public void scrollDown() {
		int available = DocumentLoader.loadMonitor.getAvailableHeight();
		scrollY = Math.max(scrollY - available / 2, 0);
		fullyShown = scrollY >= height - available;
	}

	/**
	 * Shows or hides the scroll bar; hiding it returns to the top of the page.
	 */
	public void setScrollEnabled(boolean enabled) {
		hideable = enabled;
		if (!enabled) {
			scrollY = 0;
			fullyShown = !canScroll();
		}
	}

	private Vector getParts() {
		Vector parts = new Vector();
		if (headerPage != null) {
			parts.addElement(headerPage);
		}
		if (header != null) {
			parts.addElement(header);
		}
		for (int i = 0; i < sections.size(); i++) {
			parts.addElement(sections.elementAt(i));
		}
		for (int i = 0; i < children.size(); i++) {
			parts.addElement(children.elementAt(i));
		}
		return parts;
	}

	/**
	 * Draws the parts one below the other from left, top and returns the y below the last.
	 */
	private int drawParts(Graphics g, int left, int top, boolean redraw) {
		Vector parts = getParts();
		for (int i = 0; i < parts.size(); i++) {
			Section part = (Section) parts.elementAt(i);
			if (part.hidden) {
				continue;
			}
			if (part instanceof Page) {
				((Page) part).drawParts(g, left, top, redraw);
			} else {
				g.translate(left - g.getTranslateX(), top - g.getTranslateY());
				part.draw(g, redraw);
			}
			top += part.getHeight();
		}
		return top;
	}

	/**
	 * The alternate page lists the labels of the page references, the selected one marked.
	 */
	private void drawIndex(Graphics g, int left, int top) {
		DocumentViewer viewer = DocumentViewer.getInstance();
		Font font = Font.getDefaultFont();
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setFont(font);
		for (int i = 0; i < viewer.pageStarts.size(); i++) {
			String refLabel = (String) viewer.pageRefs.elementAt(i * 5 + 1);
			g.setColor(ReaderCanvas.blackColor);
			if (i == section.selection) {
				g.fillRect(left, top, width, font.getHeight());
				g.setColor(ReaderCanvas.whiteColor);
			}
			g.drawString(refLabel == null ? "" : refLabel, left + 4, top, Graphics.TOP | Graphics.LEFT);
			top += font.getHeight();
		}
	}
}
