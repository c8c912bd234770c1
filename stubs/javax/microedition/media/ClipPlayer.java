/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * A player over a clip's bytes. It makes no sound and draws no video: a clip lasts its length at
 * the byte rate of its WAV header, or at 8000 bytes a second, and the controls keep the values
 * they are given. Events reach the listeners in order on the engine's own event thread.
 */
class ClipPlayer implements Player {
	private static final Timer clock = new Timer(true);
	private static final Vector queue = new Vector();
	private static Thread eventThread = null;

	private final byte[] data;
	private final String type;
	private final Vector listeners = new Vector();
	private final Control[] controls;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private TimerTask end = null;
	private int level = 100;
	private int displayX, displayY, displayWidth, displayHeight;

	ClipPlayer(byte[] data, String type) {
		this.data = data;
		this.type = type;
		Control volume = new VolumeControl() {
			// Any value is stored and returned here, while a JSR-135 VolumeControl limits the
			// level to the range 0 to 100.
			public int setLevel(int value) {
				level = value;
				return level;
			}

			public int getLevel() {
				return level;
			}
		};
		if (type != null && type.startsWith("video/")) {
			controls = new Control[] { new Video(), volume };
		} else {
			controls = new Control[] { volume };
		}
	}

	public Control[] getControls() {
		return controls;
	}

	public synchronized void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() {
		if (state == STARTED || state == CLOSED) {
			return;
		}
		prefetch();
		state = STARTED;
		post(PlayerListener.STARTED);
		if (loopCount != -1) {
			end = new TimerTask() {
				public void run() {
					synchronized (ClipPlayer.this) {
						if (end == this) {
							end = null;
							state = PREFETCHED;
							post(PlayerListener.END_OF_MEDIA);
						}
					}
				}
			};
			clock.schedule(end, getDuration() * loopCount / 1000);
		}
	}

	public synchronized void stop() {
		if (state != STARTED) {
			return;
		}
		cancelEnd();
		state = PREFETCHED;
		post(PlayerListener.STOPPED);
	}

	public synchronized void close() {
		if (state == CLOSED) {
			return;
		}
		cancelEnd();
		state = CLOSED;
		post(PlayerListener.CLOSED);
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		long bytesPerSecond = 8000;
		if (data.length >= 32 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
			bytesPerSecond = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
		}
		return data.length * 1000000L / Math.max(1, bytesPerSecond);
	}

	public String getContentType() {
		return type;
	}

	/**
	 * The count is not checked here, unlike JSR-135, which throws for a count of 0 and when the
	 * player is started or closed.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	private void cancelEnd() {
		if (end != null) {
			end.cancel();
			end = null;
		}
	}

	private void post(String event) {
		synchronized (queue) {
			queue.addElement(new Object[] { this, event });
			if (eventThread == null) {
				eventThread = new Thread(new Runnable() {
					public void run() {
						deliverEvents();
					}
				}, "media events");
				eventThread.setDaemon(true);
				eventThread.start();
			}
			queue.notify();
		}
	}

	private static void deliverEvents() {
		while (true) {
			Object[] next;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				next = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			ClipPlayer player = (ClipPlayer) next[0];
			for (int i = 0; i < player.listeners.size(); i++) {
				((PlayerListener) player.listeners.elementAt(i)).playerUpdate(player, (String) next[1], null);
			}
		}
	}

	private class Video implements VideoControl {
		public Object initDisplayMode(int mode, Object container) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			displayX = x;
			displayY = y;
		}

		public void setDisplaySize(int width, int height) {
			displayWidth = width;
			displayHeight = height;
		}

		/**
		 * Visibility is ignored here, while a JSR-135 VideoControl shows or hides the video.
		 */
		public void setVisible(boolean visible) {
		}

		/** The stand-in decodes no video, so it knows no source size. */
		public int getSourceWidth() {
			return 0;
		}

		public int getSourceHeight() {
			return 0;
		}

		public int getDisplayX() {
			return displayX;
		}

		public int getDisplayY() {
			return displayY;
		}

		public int getDisplayWidth() {
			return displayWidth;
		}

		public int getDisplayHeight() {
			return displayHeight;
		}
	}
}
