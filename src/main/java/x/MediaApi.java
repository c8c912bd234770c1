/*
 * Plays audio clips and videos for the document loader through the MIDP media API, keeping one
 * open Player in a field. dispatchMessage first stops whatever is playing, then reads a Vector of
 * settings whose first element picks audio or video. It builds a player from an http locator, a
 * jar resource or, for audio, a variable's bytes, then sets the volume and, for video, the
 * position and size on the loader's canvas before starting it. The loader's videoShowing flag is
 * set while a video is set up and cleared by stopLoader and by failures. hasFeature checks a MIME
 * type against the platform's list.
 */
package x;

import app.loader.DocumentLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaApi extends DocumentLoader implements PlayerListener {

	/**
	 * The open player, or null when none; playerUpdate compares against it to drop events from
	 * other players.
	 */
	private Player player = null;
	private VolumeControl volumeControl = null;
	private Control [] controls = null;
	private VideoControl videoControl = null;
	/**
	 * Filled by hasFeature on its first call and reused after.
	 */
	private String[] supportedContentTypes = null;
	
	public MediaApi() {
		DocumentLoader.getInstance();
		// Installs this object as the loader-wide fallback, a static field shared by every loader.
		DocumentLoader.fallbackLoader = this;
	}
	
	/**
	 * Does nothing when no player is open. It shares this object's lock with dispatchMessage and
	 * playerUpdate, so it cannot run while a new player is being built.
	 */
	public synchronized void stopLoader() {
		if (player == null) {
			return;
		}
		try {
			if (DocumentLoader.getInstance().videoShowing) {
				DocumentLoader.getInstance().videoShowing = false;
			}
			// If stop throws, close and the reset to null are skipped and the exception is
			// dropped.
			player.stop();
			player.close();
			// After this, events from the closed player fail the identity check in playerUpdate.
			player = null;
		} catch (MediaException me) {
		}
	}

	public synchronized void dispatchMessage(Vector dispatchSettings) {

		// Called unconditionally, so each new clip or video replaces the one before it.
		stopLoader();
		Character dispatchType = ((Character)dispatchSettings.elementAt(0));
		
		// 'M' plays an audio clip, anything else a video
		if (dispatchType.charValue() == 'M') {
			// Audio layout: 1 format code, 2 loop flag ('l' loops until stopped), 3 url, 4-5
			// position, 6 volume.
			Character mediaType = ((Character)dispatchSettings.elementAt(1));

			char loop = ((Character)dispatchSettings.elementAt(2)).charValue();

			String url = (String)dispatchSettings.elementAt(3);
			
			int x = ((Integer)dispatchSettings.elementAt(4)).intValue();
			int y = ((Integer)dispatchSettings.elementAt(5)).intValue();

			int volume = ((Integer)dispatchSettings.elementAt(6)).intValue();

			// A format code outside these four leaves mime null, and that null goes to
			// createPlayer for stream sources. For example, code 'W' gives audio/x-wav.
			String mime = null;
			switch(mediaType.charValue()) {
			case 'P':
				mime = "audio/mp3";
				break;
			case 'M':
				mime = "audio/midi";
				break;
			case 'A':
				mime = "audio/amr";
				break;

			case 'W':
				mime = "audio/x-wav";
				break;
			}
			// Clamped to the 0..100 range that VolumeControl.setLevel takes: 150 becomes 100 and
			// -5 becomes 0.
			if (volume > 100) {
				volume = 100;
			}
			if (volume < 0) {
				volume = 0;
			}
			try {
				InputStream in = null;
				if (!url.startsWith("http://")) {
					// "$(name)" takes the sound data from a variable
					if (url.startsWith("$(")) {
						// For the url "$(snd)", the name passed is "snd", taken from index 2 up to
						// but not including the last character. An unset variable ends the call
						// with no player.
						String v = DocumentLoader.getInstance().getVariable(
								url.substring(2, url.length() - 1));
						if (v == null) {
							return;
						}
						// ISO-8859-1 maps each char below 256 to one byte, so the string turns
						// back into the raw sound bytes.
						byte [] sound = v.getBytes("iso-8859-1");
						in = new ByteArrayInputStream(sound);
					} else {
						in = getClass().getResourceAsStream(
								url);
					}
					// A resource the jar lacks gives no stream, and the locator is tried instead.
					player = in == null ? null : Manager.createPlayer(in, mime);
					if (player == null) {
						player = Manager.createPlayer(url);
					}
				} else {
					player = Manager.createPlayer(url);
				}
				player.addPlayerListener(this);
				player.realize();
				controls = player.getControls();
				// Every VolumeControl found gets the clamped level, and the last one stays in
				// volumeControl.
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] instanceof VolumeControl) {
						volumeControl = (VolumeControl)controls[i];
						if (volumeControl != null) {
							volumeControl.setLevel(volume);
						}
					}
				}	
				// Any flag other than 'l' keeps the default of a single playback.
				if (loop == 'l') {
					player.setLoopCount(-1);
				}
				player.start();
			} catch (UnsupportedEncodingException uuee) {
				// Errors are only printed, and the method returns normally.
				System.out.println(uuee);
			} catch (MediaException me) {
				System.out.println(me);
			} catch (IOException ioe) {
				System.out.println(ioe);
			}
			return;
		}
		
		try {
			// Set before the player exists. stopLoader clears it again, as does a failure here.
			DocumentLoader.getInstance().videoShowing = true;
			// Video layout by index: 1-2 position, 3 align mode, 4-5 size, 6-7 anchor in percent
			// of the size, 9 url, 10 loop, 11 volume. Index 8 is not read.
			int x = ((Integer)dispatchSettings.elementAt(1)).intValue();
			int y = ((Integer)dispatchSettings.elementAt(2)).intValue();
			int align = ((Integer)dispatchSettings.elementAt(3)).intValue();
			int width = ((Integer)dispatchSettings.elementAt(4)).intValue();
			int height = ((Integer)dispatchSettings.elementAt(5)).intValue();
			int anchorx = ((Integer)dispatchSettings.elementAt(6)).intValue();
			int anchory = ((Integer)dispatchSettings.elementAt(7)).intValue();
			String url = (String)dispatchSettings.elementAt(9);
			int loop = ((Integer)dispatchSettings.elementAt(10)).intValue();
			int volume = ((Integer)dispatchSettings.elementAt(11)).intValue();
			
			// Variable references are expanded before the scheme and path checks below.
			url = DocumentLoader.getInstance().expandVariables(url);
			
			if (url.startsWith("http://")) { 
				player = Manager.createPlayer(url);
			} else if (url.startsWith("/")) {
				InputStream in = getClass().getResourceAsStream(url);
				// Resources from the jar are always opened as 3GPP video.
				player = in == null ? null : Manager.createPlayer(in, "video/3gpp");
			} else {
				player = null;
			}
			// Any other url, or a resource the jar lacks, plays nothing and leaves the page shown.
			if (player == null) {
				DocumentLoader.getInstance().videoShowing = false;
				return;
			}

			// Realizing and prefetching first makes the VideoControl and the source dimensions
			// available for sizing.
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
			// align 1: percent of the screen, 2: negative values count from the right/bottom, 0: relative to the current point
			if (align == 1) {
				// Example on a 240x320 canvas: x=50, width=50 and anchorx=50 give x=120 and
				// width=120, then x=120-60=60, which centres the video horizontally.
				x = (x * DocumentLoader.canvas.getWidth()) / 100;
				y = (y * DocumentLoader.canvas.getHeight()) / 100;
				width = (width * DocumentLoader.canvas.getWidth()) / 100; 
				height = (height * DocumentLoader.canvas.getHeight()) / 100; 
				x = (x - ((anchorx * width) / 100));
				y = (y - ((anchory * height) / 100));

			} else if (align == 2) {
				
				// Example: x=-10 on a 240-wide canvas gives 230. Width and height stay in pixels
				// here.
				if (x < 0) {
					x = DocumentLoader.canvas.getWidth() + x;
				}
				if (y < 0) {
					y = DocumentLoader.canvas.getHeight() + y;
				}
				
				x = (x - ((anchorx * width) / 100));
				y = (y - ((anchory * height) / 100));
			} else if (align == 0) {
				// The offsets are added to the display's current point, then shifted by the anchor
				// percentage of the size in pixels.
				x = (DocumentLoader.loadMonitor.getDisplay().getPoint().x + x) - ((anchorx * width / 100)); 
				y = (DocumentLoader.loadMonitor.getDisplay().getPoint().y + y) - ((anchory * height / 100)); 
			}
			
			controls = player.getControls();
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof VideoControl) {
					videoControl = (VideoControl)controls[i];
					if (videoControl != null) {
						// Direct video is drawn on the loader's canvas at the computed location.
						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, DocumentLoader.canvas);
						videoControl.setDisplayLocation(x, y);
						// A zero width or height falls back to the source's own size.
						if (width != 0 && height != 0) {
							videoControl.setDisplaySize(width, height);
						} else {
							videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getSourceHeight());
						}
						videoControl.setVisible(true);
					}
				} else if (controls[i] instanceof VolumeControl) {
					volumeControl = (VolumeControl)controls[i];
					if (volumeControl != null) {
						volumeControl.setLevel(volume);
					}
				}
			}			
			// Only the value 10 loops forever; any other value plays once.
			if (loop == 10) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (MediaException me) {
			// Any failure clears the flag so the loader does not treat a video as showing. The
			// exception itself is not reported.
			DocumentLoader.getInstance().videoShowing = false;
		} catch (IOException ioe) {
			DocumentLoader.getInstance().videoShowing = false;
		}
	}

	/**
	 * Stop, close and end of media of the open player all stop the shared loader; the events of a
	 * player already replaced or closed arrive late, on the engine's thread, and are ignored.
	 * Exceptions never leave this callback.
	 */
	public synchronized void playerUpdate(Player player, String event, Object eventData) {
		if (player != this.player) {
			return;
		}
		try {
			if (event.equals(PlayerListener.STOPPED)
					|| event.equals(PlayerListener.STOPPED_AT_TIME)) {
				// This method already holds this object's lock, and Java monitors are reentrant,
				// so a call that reaches this object's own synchronized stopLoader does not block.
				DocumentLoader.getInstance().stopLoader();
			} else if (event.equals(PlayerListener.CLOSED)) {
				DocumentLoader.getInstance().stopLoader();
			} else if (event.equals(PlayerListener.END_OF_MEDIA)) {
				DocumentLoader.getInstance().stopLoader();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The match is exact and case-sensitive against the content types the platform reports for all
	 * protocols.
	 */
	public boolean hasFeature(String mime) {
		if (supportedContentTypes == null) {
			// Queried on the first call only. A null mime never matches, because equals(null) is
			// false.
			supportedContentTypes = Manager.getSupportedContentTypes(null);
		}
		for (int i = 0; i < supportedContentTypes.length; i++) {
			if (supportedContentTypes[i].equals(mime)) {
				return true;
			}
		}
		return false;
	}
	
}
