/*
 * Boots the game. startApp reads a packed resource file, shows splash images on a menu canvas,
 * builds and loads the game state, and copies text strings out of it. The file starts with three
 * ignored bytes, then a total entry count and a retained count, then one 16-bit big-endian size
 * per entry, then each entry's bytes after a one-byte separator. loadResourceTable keeps the first
 * retainedCount entries as small tables, and loadResourceRange puts the later ones into
 * resourceChunks. loadImage and loadPatchedImage decode those chunks, so both loaders must run
 * before any image is built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	static MainMidlet instance = null;

	/**
	 * Key classes returned by classifyKey and mapSoftKeyCode, which map the same raw codes to
	 * different classes.
	 */
	static public final int KEY_NO_KEY = 0;
	static public final int KEY_FIRE = 1;
	static public final int KEY_RESTART = 2;
	static public final int KEY_BACK = 3;
	static public final int KEY_SAVE = 4;

	static String introText;
	static String helpText;
	static String aboutText;

	private Display display;

	static Image[] imageCache = new Image[4];
	/**
	 * The retained entries, each starting with a two-byte big-endian offset followed by palette
	 * bytes, used by loadPatchedImage.
	 */
	static byte[][] resourceTable;

	GameState gameState;

	static public boolean loading = true;

	/**
	 * Non-retained entries, indexed by their position in the file minus the retained count.
	 */
	static byte[][] resourceChunks = null;

	public MainMidlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	static boolean started = false;

	public void startApp() {
		// MIDP may call startApp again after pauseApp, so the started flag makes the whole setup
		// run only once.
		if (started) {
			return;
		}

		loadResourceTable();

		// 0xFFFFFF has 24 bits set, so this requests the first 24 chunks counted from index 0.
		loadResourceRange(0, 0xFFFFFF);

		loading = true;

		long start = System.currentTimeMillis();

		MenuCanvas menuCanvas = new MenuCanvas();

		menuCanvas.updateMenuLabel();

		MenuCanvas.splashImage = loadImage(0);

		display.setCurrent(menuCanvas);

		GameState.display = display;

		gameState = new GameState();

		gameState.frameLimit = 240;

		gameState.load();

		// These reads depend on gameState.load() having filled GameState.texts.
		introText = GameState.texts[0];
		helpText = GameState.texts[1];
		aboutText = GameState.texts[2];
		MenuCanvas.saveCodePrefix = GameState.texts[3];

		MenuCanvas.splashImage = loadPatchedImage(1, 255);

		System.gc();

		// Busy-waits until two seconds have passed since start, so the splash stays up at least
		// that long.
		while (System.currentTimeMillis() - start < 2000) {

		}

		GameState.clearCache();

		GameState.titleImage = loadPatchedImage(3, 2);
		GameState.logoImage = loadPatchedImage(4, 3);

		loading = false;

		started = true;

		menuCanvas.repaint();
	}

	public final void resumeGame() {

		GameState.screenMode = 4;

		MenuCanvas menuCanvas = new MenuCanvas();

		menuCanvas.updateMenuLabel();

		display.setCurrent(menuCanvas);

		menuCanvas.showSaveCode();

		gameState.initWorld();
		gameState.reset();

	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean unconditional) {
	}

	static public final Image loadImage(int index) {

		Image image = Image.createImage(resourceChunks[index], 0, resourceChunks[index].length);

		// Chunks below 6, except chunk 2, are freed after decoding, so each can be decoded only
		// once; chunk 2 and chunks from 6 up stay for later reloads.
		if (index < 6 && index != 2) {
			resourceChunks[index] = null;
		}

		return image;
	}

	static public final Image loadPatchedImage(int index, int patch) {

		if (patch != 255) {

			// Overwrite the PNG palette chunk with the alternate palette from the table
			int sourceIndex = (resourceTable[patch][0] & 0xff) * 256 + (resourceTable[patch][1] & 0xff);

			// For an entry beginning 0x00,0x29 the offset is 41, so "PLTE" lands at bytes 37 to
			// 40.
			resourceChunks[index][sourceIndex - 4] = 'P';
			resourceChunks[index][sourceIndex - 3] = 'L';
			resourceChunks[index][sourceIndex - 2] = 'T';
			resourceChunks[index][sourceIndex - 1] = 'E';

			// Starting j at 2 skips the offset bytes and puts the palette payload at sourceIndex
			// and onward.
			for (int j = 2; j < resourceTable[patch].length; j++) {
				resourceChunks[index][sourceIndex - 2 + j] = resourceTable[patch][j];
			}
		}

		return loadImage(index);
	}

	public final void loadResourceTable() {

		InputStream packageStream;

		try {
			packageStream = getClass().getResourceAsStream("/ojp");

			packageStream.read();
			packageStream.read();
			packageStream.read();

			// Both counts are single unsigned bytes, so at most 255 entries.
			int originalCount = packageStream.read();

			int retainedCount = packageStream.read();

			resourceTable = new byte[retainedCount][];

			short[] resourceSizes = new short[originalCount];
			for (int i = 0; i < originalCount; i++) {

				// Sizes are big-endian; bytes 0x01,0x2C give 256 + 44 = 300.
				resourceSizes[i] = (short) (256 * packageStream.read() + packageStream.read());

				if (i < retainedCount) {
					resourceTable[i] = new byte[resourceSizes[i]];
				}
			}

			for (int i = 0; i < retainedCount; i++) {

				// Skips the one-byte separator before each entry.
				packageStream.read();

				packageStream.read(resourceTable[i]);
			}

			packageStream.close();
			packageStream = null;

			System.gc();

		} catch (Exception e) {
		}
	}

	public final void loadResourceRange(int startIndex, int toLoad) {

		DataInputStream packageStream;

		try {
			packageStream = new DataInputStream(getClass().getResourceAsStream("/ojp"));

			packageStream.read();
			packageStream.read();
			packageStream.read();

			int originalCount = packageStream.read();

			int retainedCount = packageStream.read();

			// Allocated only on the first call, sized for every non-retained entry.
			if (resourceChunks == null) {
				resourceChunks = new byte[originalCount - retainedCount][];
			}

			short[] resourceSizes = new short[originalCount];

			int isLoading = 0x1;

			for (int i = 0; i < originalCount; i++) {

				resourceSizes[i] = (short) (256 * packageStream.read() + packageStream.read());

				if (i >= startIndex + retainedCount) {

					// Bit k of toLoad selects the k-th entry after startIndex and the retained
					// ones; with startIndex 0 and toLoad 5, chunks 0 and 2 are allocated.
					if ((isLoading & toLoad) > 0) {

						resourceChunks[i - retainedCount] = new byte[resourceSizes[i]];
					}

					isLoading = isLoading << 1;
				}
			}

			isLoading = 0x1;

			for (int i = 0; i < originalCount; i++) {

				// Each loaded entry clears its bit, so the scan stops once all requested chunks
				// are read.
				if (toLoad <= 0) {
					break;
				}

				packageStream.read();

				if (i >= startIndex + retainedCount) {

					if ((isLoading & toLoad) > 0) {

						packageStream.readFully(resourceChunks[i - retainedCount]);

						toLoad = toLoad & (~isLoading);
					} else {

						packageStream.skip(resourceSizes[i]);
					}

					isLoading = isLoading << 1;
				} else {

					// Retained entries and those before startIndex were already handled or are not
					// wanted here, so their bytes are skipped.
					packageStream.skip(resourceSizes[i]);
				}
			}

			packageStream.close();
			packageStream = null;

			System.gc();

		} catch (Exception e) {
		}
	}

	static public final int classifyKey(int keyCode) {

		// 53 equals Canvas.KEY_NUM5, so the 5 key also counts as fire.
		if (-7 == keyCode) {
			return KEY_BACK;
		}

		if (53 == keyCode || -6 == keyCode) {
			return KEY_FIRE;
		}

		return KEY_NO_KEY;
	}

	static public final int mapSoftKeyCode(int keyCode) {

		if (-7 == keyCode) {
			return KEY_SAVE;
		}

		if (-6 == keyCode) {
			return KEY_RESTART;
		}

		return KEY_NO_KEY;
	}
}
