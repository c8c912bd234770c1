/*
 * Starts the reader in a child process against a local WebServer that serves a blue picture, using
 * a fresh temporary home whose record-store files outlast each start. The server's request count
 * for the picture separates fetches from cache reads, and the printed pixel count shows that the
 * picture was drawn.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheTest {
	private WebServer server;
	private File home;

	@Before
	public void serve() throws Exception {
		server = new WebServer();
		server.serve("/pic.png", WebServer.picture(0x0000ff));
		home = Files.createTempDirectory("home").toFile();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// Sorting in reverse puts files before their directories, so each directory is empty when
		// it is deleted.
		Files.walk(home.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
	}

	/** Starts the reader on the document in a new process and returns the picture's pixels shown. */
	private int start(String document) throws Exception {
		File classes = new File(home, "classes");
		classes.mkdirs();
		// The document goes first on the child's class path under the name "document".
		Files.write(new File(classes, "document").toPath(), WebServer.resource("/net/" + document + ".doc"));
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
				classes + File.pathSeparator + System.getProperty("java.class.path"), ChildReader.class.getName(),
				"Ref-URL: " + server.url("/")).redirectErrorStream(true).start();
		// Reads all the output before waiting, so the child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		Matcher picture = Pattern.compile("picture (\\d+)").matcher(output);
		assertTrue(output, picture.find());
		return Integer.parseInt(picture.group(1));
	}

	@Test
	public void aRelativeImageComesFromRefUrlAndASecondStartFromTheCache() throws Exception {
		// The second start in the same home reads the cache, so the count stays at 1.
		assertTrue(start("hour") >= 256);
		assertEquals(1, server.requests("/pic.png"));
		assertTrue(start("hour") >= 256);
		assertEquals(1, server.requests("/pic.png"));
	}

	@Test
	public void anExpiredCacheIsClearedInModeZero() throws Exception {
		start("expired");
		Thread.sleep(10);
		assertTrue(start("expired") >= 256);
		// Both starts fetched the picture.
		assertEquals(2, server.requests("/pic.png"));
	}

	@Test
	public void aNewDayClearsTheDailyCache() throws Exception {
		start("daily");
		start("daily");
		assertEquals("the same day reads the cache", 1, server.requests("/pic.png"));

		// The store was last written a day ago: its file holds the name, the version, then the time.
		Path data = Files.walk(home.toPath()).filter(p -> p.endsWith("data.rs")).findFirst().get();
		ByteBuffer store = ByteBuffer.wrap(Files.readAllBytes(data));
		// Offset 10 is moved back by 24 * 3600 * 1000 = 86,400,000 ms, one day.
		store.putLong(10, store.getLong(10) - 24 * 3600 * 1000L);
		Files.write(data, store.array());
		assertTrue(start("daily") >= 256);
		assertEquals(2, server.requests("/pic.png"));
	}
}
