/*
 * Becomes the shared loader's delegate when built; painting only switches the given canvas's
 * full-screen mode.
 */
package x;

import app.loader.DocumentLoader;

import javax.microedition.lcdui.Canvas;

public class MIDP extends DocumentLoader {
	public MIDP() {
		DocumentLoader.getInstance().setDelegate(this);
	}

	public void paint(Canvas canvas, boolean fullScreenMode) {
		canvas.setFullScreenMode(fullScreenMode);
	}
}
