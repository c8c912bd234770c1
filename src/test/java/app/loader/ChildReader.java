package app.loader;

/**
 * One start of the reader in a process of its own, with record stores kept in files under
 * user.home: prints how many pixels of the served picture it showed, then ends.
 */
public final class ChildReader {
	private ChildReader() {
	}

	public static void main(String[] jadLines) throws Exception {
		Phone.startOnHost(new String[] { "--rms", "file" }, jadLines);
		System.out.println("picture " + Phone.count(Phone.screen(), 0x0000ff, 0, 0, 176, 210));
		System.exit(0);
	}
}
