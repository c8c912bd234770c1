package app.loader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

/** The document's web server, on 127.0.0.1: serves the files it is given and counts the requests. */
final class WebServer {
	private final HttpServer server;
	/**
	 * Hashtable, because the maps are shared by the server's thread and the test thread.
	 */
	private final Map<String, byte[]> files = new Hashtable<>();
	/**
	 * Counts every request, including those for paths that are not served.
	 */
	private final Map<String, Integer> requests = new Hashtable<>();
	private final Map<String, Long> lengths = new Hashtable<>();

	WebServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			byte[] body = files.get(path);
			// For sendResponseHeaders, -1 means no body and 0 means chunked with no length; a
			// declared length longer than the body leaves the response short.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : lengths.getOrDefault(path, (long) body.length));
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void serve(String path, byte[] body) {
		// A length set earlier for the path is kept when the body is replaced.
		files.put(path, body);
	}

	/** Serves the body under another length: 0 sends it in chunks with none, a larger one cuts it short. */
	void serve(String path, byte[] body, long length) {
		serve(path, body);
		lengths.put(path, length);
	}

	int requests(String path) {
		return requests.getOrDefault(path, 0);
	}

	void stop() {
		server.stop(0);
	}

	static byte[] resource(String name) throws IOException {
		try (InputStream in = WebServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	/** A 16 x 16 picture in one colour, as PNG. */
	static byte[] picture(int rgb) throws IOException {
		// 16 x 16 gives 256 pixels, the least number the screen tests expect to count.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
