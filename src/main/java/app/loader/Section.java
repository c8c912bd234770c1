/*
 * Holds the text and optional image of one box and turns them into wrapped lines and a height.
 * layout expands variables through DocumentLoader, splits the text at each "\n", wraps each
 * paragraph to the width left after the insets, and adds the image height. draw lays out again
 * when the expanded text has changed, then fills the box, draws the border, and draws the image
 * followed by the lines. On the alternate page, selection indexes DocumentViewer.pageStarts and
 * the five-element groups of pageRefs, in which the label is at offset 1 and the href at offset 2.
 */
package app.loader;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A laid-out box of wrapped text and/or one image, drawn at the current translation. The
 * alternate page's section also holds the selection of its index over the page references.
 */
public class Section {
	/**
	 * Margins lie outside the background and border, and paddings lie inside them; margin, pad,
	 * padding and indent add up to the insets.
	 */
	public int topMargin = 0;
	public int leftMargin = 0;
	public int rightMargin = 0;
	public int bottomMargin = 0;
	public int topPadding = 0;
	public int leftPadding = 0;
	public int rightPadding = 0;
	public int bottomPadding = 0;
	public int indent = 0;
	public int width = 0;
	public int height = 0;
	// 0 left, 1 right, 2 centred, anything else left.
	public int align = 0;
	// The background fill, -1 for none.
	public int color = -1;
	public int fontSize = Font.SIZE_MEDIUM;
	public boolean bold = false;
	public boolean underline = false;
	public boolean hidden = false;
	public boolean isBlock = false;
	public SoftKeyBar style = null;
	public String sourceName = null;
	public String path = null;
	public int[] offsets = null;
	public String title = null;
	public int x = 0;
	public int y = 0;
	public int anchor = 0;
	public int limit = 0;
	/**
	 * Added on both sides of the text and at both ends of the height.
	 */
	public int pad = 2;
	public boolean showBorder = false;
	String text = "";
	String link = null;
	/**
	 * Package-private so that Page.drawIndex can mark the selected reference.
	 */
	int selection = 0;
	private int borderWidth = 0;
	private int borderColor = -1;
	private int[] range = null;
	private int[] span = null;
	Vector lines = new Vector();
	/**
	 * Null until the first layout, so the first draw always lays out.
	 */
	private String laidOutText = null;

	public Section() {
	}

	/**
	 * A section showing the image at url, which is preloaded for loadNextImage.
	 */
	public Section(String url) {
		sourceName = url;
		DocumentLoader.getInstance().preloadImage(url);
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * "\n" breaks the line.
	 */
	public void appendText(String text) {
		// No layout happens here; draw sees that the expanded text differs and lays out then.
		this.text += text;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setRange(int start, int end) {
		range = new int[] { start, end };
	}

	public void setSpan(int start, int end) {
		span = new int[] { start, end };
	}

	public void setGeometry(int x, int y, int width, int height, int anchor) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.anchor = anchor;
	}

	/**
	 * The name of the link this section stands for.
	 */
	public void setAnchor(String link) {
		this.link = link;
	}

	/**
	 * Wraps the text, with its variables expanded, to the width and sets the height.
	 */
	public void layout() {
		Font font = getFont();
		laidOutText = expandedText();
		lines = new Vector();
		// With width 176, pad 2 and every other inset 0, this is 176 - 2 - 2 = 172.
		int textWidth = width - leftInset() - rightInset();
		int start = 0;
		// Empty text gives no lines. Because start may equal the length, "a\n" gives "a" and then
		// an empty line.
		while (laidOutText.length() > 0 && start <= laidOutText.length()) {
			int end = laidOutText.indexOf('\n', start);
			if (end < 0) {
				end = laidOutText.length();
			}
			wrap(laidOutText.substring(start, end), font, textWidth);
			start = end + 1;
		}
		Image image = getImage();
		// With pad 2, no margins or padding, and three lines of a 16-pixel font, the height is 2 +
		// 48 + 2 = 52.
		height = topMargin + pad + topPadding + lines.size() * font.getHeight() + bottomPadding + pad
				+ bottomMargin;
		if (image != null) {
			height += image.getHeight();
		}
	}

	public void draw(Graphics g, boolean redraw) {
		if (hidden) {
			return;
		}
		// Catches a variable whose value changed after layout.
		if (!expandedText().equals(laidOutText)) {
			layout();
		}
		// The background and border cover this box, inside the margins.
		int boxWidth = width - leftMargin - rightMargin;
		int boxHeight = height - topMargin - bottomMargin;
		if (color != -1) {
			g.setColor(color);
			g.fillRect(leftMargin, topMargin, boxWidth, boxHeight);
		}
		if (showBorder || borderWidth > 0) {
			g.setColor(borderColor == -1 ? ReaderCanvas.blackColor : borderColor);
			// showBorder with width 0 still draws one rectangle. Each further ring moves in by a
			// pixel, and the -1 is there because drawRect covers width + 1 pixels.
			for (int i = 0; i < Math.max(1, borderWidth); i++) {
				g.drawRect(leftMargin + i, topMargin + i, boxWidth - 1 - 2 * i, boxHeight - 1 - 2 * i);
			}
		}
		// The image sits above the text, although layout adds its height last.
		int top = topMargin + pad + topPadding;
		Image image = getImage();
		if (image != null) {
			g.drawImage(image, alignedX(image.getWidth()), top, Graphics.TOP | Graphics.LEFT);
			top += image.getHeight();
		}
		Font font = getFont();
		g.setFont(font);
		g.setColor(getTextColor());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			g.drawString(line, alignedX(font.stringWidth(line)), top, Graphics.TOP | Graphics.LEFT);
			top += font.getHeight();
		}
	}

	/**
	 * Index use: 6 selects the next page reference, 7 the previous one, stopping at both ends.
	 */
	public void onCommand(int command) {
		int count = DocumentViewer.getInstance().pageStarts.size();
		if (command == 6 && selection < count - 1) {
			selection++;
		}
		if (command == 7 && selection > 0) {
			selection--;
		}
	}

	/**
	 * The first page of the selected reference; the current page when there are no references.
	 */
	public int getNextIndex() {
		DocumentViewer viewer = DocumentViewer.getInstance();
		// Falls back to one less than the viewer's page number.
		if (selection >= viewer.pageStarts.size()) {
			return viewer.getPageNumber() - 1;
		}
		return ((Integer) viewer.pageStarts.elementAt(selection)).intValue();
	}

	public boolean hasBack() {
		return "back".equals(selectedHref());
	}

	public boolean atEnd() {
		return "exit".equals(selectedHref());
	}

	Font getFont() {
		// A style font overrides bold, underline and fontSize.
		if (style != null && style.font != null) {
			return style.font;
		}
		int fontStyle = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
		if (underline) {
			fontStyle |= Font.STYLE_UNDERLINED;
		}
		// Any fontSize other than small or large becomes medium.
		int size = fontSize == Font.SIZE_SMALL || fontSize == Font.SIZE_LARGE ? fontSize : Font.SIZE_MEDIUM;
		return Font.getFont(Font.FACE_SYSTEM, fontStyle, size);
	}

	private int getTextColor() {
		if (style != null && style.colors != null && style.colorIndex >= 0
				&& style.colorIndex < style.colors.length) {
			return style.colors[style.colorIndex];
		}
		return ReaderCanvas.blackColor;
	}

	private Image getImage() {
		// Looks up sourceName first and path second.
		Image image = DocumentLoader.getInstance().getImage(sourceName);
		if (image == null) {
			image = DocumentLoader.getInstance().getImage(path);
		}
		return image;
	}

	private String expandedText() {
		return DocumentLoader.getInstance().expandVariables(text);
	}

	private String selectedHref() {
		Vector refs = DocumentViewer.getInstance().pageRefs;
		// Selection 1 reads element 7, so pageRefs needs at least 8 elements.
		if (selection * 5 + 2 >= refs.size()) {
			return null;
		}
		return (String) refs.elementAt(selection * 5 + 2);
	}

	private int leftInset() {
		return leftMargin + pad + leftPadding + indent;
	}

	private int rightInset() {
		return rightMargin + pad + rightPadding;
	}

	/**
	 * With width 176, insets of 2 and inner 172, an item 40 wide starts at 2 + 172 - 40 = 134 for
	 * align 1 and at 2 + 132 / 2 = 68 for align 2.
	 */
	private int alignedX(int itemWidth) {
		int inner = width - leftInset() - rightInset();
		if (align == 1) {
			return leftInset() + inner - itemWidth;
		}
		if (align == 2) {
			return leftInset() + (inner - itemWidth) / 2;
		}
		return leftInset();
	}

	/**
	 * Breaks one paragraph into lines at spaces, or inside a word too long for a line.
	 */
	private void wrap(String paragraph, Font font, int textWidth) {
		// A single character wider than the line stays on a line of its own.
		while (paragraph.length() > 1 && font.stringWidth(paragraph) > textWidth) {
			int cut = paragraph.length() - 1;
			// Moves cut back until the first cut characters fit, stopping at 1.
			while (cut > 1 && font.substringWidth(paragraph, 0, cut) > textWidth) {
				cut--;
			}
			// Searches at or before cut. A space at index 0 is ignored, because it would give an
			// empty line.
			int space = paragraph.lastIndexOf(' ', cut);
			if (space > 0) {
				cut = space;
			}
			lines.addElement(paragraph.substring(0, cut));
			// trim drops the space the line broke at.
			paragraph = paragraph.substring(cut).trim();
		}
		lines.addElement(paragraph);
	}
}
