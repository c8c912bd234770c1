package app.loader;

/**
 * Takes the pointer positions and records that the loader passes on. A device adapter would set
 * DocumentLoader.inputHandler; none is in this program, so it stays null.
 */
public interface InputHandler {
	void onPointer(int x, int y);

	void handlePointer(int x, int y);

	void handleRecord(String text, int index);
}
