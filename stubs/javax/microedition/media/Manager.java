/*
 * Stand-in for the handset's JSR-135 media engine (see README): MicroEmulator's own
 * javax.microedition.media lacks video and control lists.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

/** Creates players for the content types this engine lists. */
public final class Manager {
	private static final String[] TYPES = { "audio/x-wav", "audio/midi", "audio/mp3", "audio/mpeg", "audio/amr",
			"video/3gpp" };

	private Manager() {
	}

	public static String[] getSupportedContentTypes(String protocol) {
		return TYPES;
	}

	/** A null stream gives a null player; a null type is taken as it comes. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			return null;
		}
		if (type != null && !supports(type)) {
			throw new MediaException("unsupported content type " + type);
		}
		return new ClipPlayer(readAll(stream), type);
	}

	/** Reads the clip that the locator names through the connection framework. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		try {
			ContentConnection connection = (ContentConnection) Connector.open(locator);
			try {
				return new ClipPlayer(readAll(connection.openInputStream()), connection.getType());
			} finally {
				connection.close();
			}
		} catch (IOException e) {
			throw new MediaException("cannot open " + locator + ": " + e);
		} catch (RuntimeException e) {
			throw new MediaException("cannot open " + locator + ": " + e);
		}
	}

	private static boolean supports(String type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return true;
			}
		}
		return false;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
