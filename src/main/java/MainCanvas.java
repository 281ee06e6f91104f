/*
 * Runs the whole game from one loop thread. Each frame of run() takes the key that keyReleased
 * stored and routes it by gameState to the menu or to the active mini-game screen. It then ticks
 * that screen, frees the previous state's resources through clearState when gameState has changed,
 * starts one queued sound, repaints, and sleeps out the rest of frameDelay. paint draws through
 * paintState into a back buffer, or shows a dotted loading text while beginLoading has turned
 * drawing off. Static helpers read images and palettes out of indexed .bin resources, patch a PNG
 * palette and its CRC, and parse the more-games application properties. The screens receive this
 * canvas and read and write its fields, such as fonts, strings, ticker, soundPlayer and gameState.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the state shared by every screen. gameState picks the branch taken in paintState, in key
 * dispatch and in the per-frame tick. lastState, inSubState and savedState decide when old
 * resources are freed and how a pause returns to play.
 */
final class MainCanvas extends BaseGameCanvas implements Screen, Runnable {

	// key sequence on the logo screens that unlocks every level
	private static int[]	cheatCode				= { KEY_NUM4, KEY_NUM2, KEY_NUM8, KEY_NUM6, KEY_NUM2, KEY_NUM6 };

	/**
	 * Set by the constructor. The static loaders use it for getResourceAsStream and
	 * getAppProperty, so they can only run after a MainCanvas has been constructed.
	 */
	static Godfather		app;
	/**
	 * Created at 176x220 on the first tick of state 17. While it exists, paint renders into it and
	 * then copies it to the screen in one drawImage.
	 */
	private Image			backBuffer;

	/**
	 * The loop in run() continues while this is true. Clearing it ends the loop, which then stops
	 * sound and calls notifyDestroyed.
	 */
	boolean					running;
	/**
	 * Set by showNotify and cleared by the next frame of run(), which does the resume work. While
	 * it is set, paint draws nothing unless the loading screen is up.
	 */
	private boolean			shown;
	/**
	 * Set by prepareScroll and cleared when an intro or end panel is dismissed. While it is set,
	 * leaving the pause menu does not restart the ticker.
	 */
	boolean					inputLocked;
	/**
	 * Static. While true, the body of run() skips every step except counting frames.
	 */
	static boolean			hidden;
	boolean					inSubMenu;

	Random					random;
	Sprite					buttonSprite, listSprite;

	int						screenWidth, screenHeight;

	private int				logoY;
	private Image			logoImage, sideImage;
	Image					cachedImage, background;
	private Image			titleImage;
	Image					splashImage;
	/**
	 * Slots are filled by index: 1, 3, 4, 5 and 6 in the constructor, 2 on the first tick of state
	 * 19, and 0 on the first tick of state 16. Code that uses fonts[0] or fonts[2] must not run
	 * before those ticks.
	 */
	BitmapFont[]			fonts					= new BitmapFont[7];

	int						frameCount;

	/**
	 * Index into strings of the text that prepareScroll wraps and that the puzzle's screen type 10
	 * shows.
	 */
	int						textIndex;

	int						gameState, subState;
	int						screenType;
	/**
	 * gameState as it stood at the end of the previous frame. The tick branch runs only while the
	 * two are equal, and a difference triggers clearState for the state being left.
	 */
	int						lastState;
	/**
	 * Static. True while play is paused in state 3, with the game's state kept in savedState. It
	 * stops the end-of-frame clearState from freeing the paused game.
	 */
	static boolean			inSubState;
	int						savedState;
	boolean					won;

	/**
	 * Set in states 9 and 13 to ask the next tick to replace gameScreen with a StageScreen2. While
	 * it is set, keys for stageTwoScreen are ignored and canDraw is not restored.
	 */
	boolean					transitionPending;
	/**
	 * -1 when no level is active. Otherwise it indexes saveData.unlocked and saveData.cleared,
	 * listSprite frames and strings[435 + levelIndex].
	 */
	int						screenIndex, levelIndex;
	/**
	 * Filled by the constructor from /es-co.bin. Screens index it directly, so the count of 446
	 * must match the resource.
	 */
	String[]				strings					= new String[446];
	private String			statusText;
	private int				blockTop;

	/**
	 * Written by keyReleased and read once per frame by run(), which then resets it to 0. A key
	 * released between two frames can therefore overwrite an earlier one that has not been read.
	 */
	int						lastKey;
	/**
	 * timeout is the deadline of a logo screen and the time after which StageScreen accepts a key.
	 * frameDelay is the minimum length of a frame in ms. ignoreKeysUntil is -1 when no key guard
	 * is active.
	 */
	long					timeout, frameDelay, ignoreKeysUntil;

	static SaveData			saveData;
	/**
	 * screenType as it stood when play was paused, put back when the pause menu resumes play.
	 */
	int						savedScreenType;
	/**
	 * Set on each tick or key while the paused menu shows screenState 1. The next pause-key press
	 * then returns straight to savedState.
	 */
	private boolean			resumeRequested;

	/**
	 * Number of keys of cheatCode matched so far, used as the index of the next key expected.
	 */
	private int				cheatIndex;
	private boolean			cheatUnlocked;

	public static boolean	staticMoreGames;
	/**
	 * The score table built by prepareScroll. On the fight screen paintScroll draws it below the
	 * item rows instead of joining it to the intro text.
	 */
	private String			scoreText;

	MemoryGame				puzzleScreen;
	ScreenTicker			ticker;
	MenuScreen				menu;
	SoundManager			soundPlayer;
	private GameBoard		cardsScreen;
	StageScreen				dialsScreen;
	ChoiceScreen			choiceScreen;
	private GameLevel		fightScreen;
	ResultPanel				gameOverScreen;
	GameScreen				gameScreen;
	StageScreen2			stageTwoScreen;

	Stack					stateStack;

	/**
	 * Filled by loadMoreGames, one row per recognised product code, rows 0 to moreGamesCount-1.
	 * Column 0 of moreGamesUris is the buy URI and column 1 the catalogue URI.
	 */
	public static boolean[][]	moreGamesShow;
	public static boolean[]		moreGamesEnabled;
	public static String[][]	moreGamesUris;
	public static int			moreGamesCount;
	public static int[]			moreGamesTypes;

	/**
	 * State of the intro text scroller. scrollWaiting marks a pause that ends at scrollEndTime.
	 * scroller.curY is read with >>8, and scrollLength is the text height in pixels.
	 */
	private long			scrollEndTime;
	private boolean			scrollWaiting;
	private Tween			scroller;
	private String			scrollText;
	private int				scrollLength;

	/**
	 * False while a loading screen is up. paint then draws only the dots, and keyReleased drops
	 * every key.
	 */
	private boolean			canDraw;
	private int				dotCount, maxDots;
	private long			nextDotTime, nextPaintTime;
	private String			loadingDots;

	/**
	 * CRC-32 lookup table, built on the first call to createPng and reused afterwards.
	 */
	private static int[]	crcTable				= null;

	/**
	 * Masking with 0xFF gives 256 steps per full turn, so any int wraps around. For example
	 * sinValue(256) equals sinValue(0) and sinValue(-1) equals sinValue(255).
	 */
	static int sinValue(final int n) {
		return GameTables.sineTable[0xFF & n];
	}

	/**
	 * Uses cos(n) = sin(quarter turn - n) with a quarter turn of 64 steps. For example cosValue(0)
	 * reads sineTable[64] and cosValue(64) reads sineTable[0].
	 */
	static int cosValue(final int n) {
		return sinValue(0xFF & 64 - n);
	}

	/**
	 * Garbage is collected before decoding to free heap. On an IOException the error is printed
	 * and null is returned.
	 */
	public static Image loadPng(final int imageId) {
		Image image = null;
		System.gc();
		try {
			System.out.println("Creating image /" + imageId + ".png");
			image = Image.createImage("/" + imageId + ".png");
		}
		catch (IOException ex) {
			System.out.println("Error creating image " + ex.getMessage() + "/" + imageId + ".png");
		}
		return image;
	}

	public static Image loadBinImage(final int entry, final int fileId) {
		return loadBinImage(entry, fileId, null);
	}

	/**
	 * Cuts resource number entry out of /fileId.bin and decodes it as a PNG, recoloured first when
	 * palette has entries. The index must hold entry + 1 as well, because that entry marks the
	 * end. Any exception, such as a missing file or bad offsets, prints and returns null.
	 */
	public static Image loadBinImage(final int entry, final int fileId, final int[] palette) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(app.getClass().getResourceAsStream("/" + fileId + ".bin"));
			// The 2-byte header is read and ignored. Only its size matters to the offset
			// arithmetic below.
			dataInputStream.readUnsignedShort();
			dataInputStream.skipBytes(entry * 3);
			// Each index entry is a 24-bit big-endian offset built from a short and a byte. Index
			// entry n sits at byte 2 + 3n after the 2-byte header, and the resource's bytes run from
			// entry n up to entry n+1.
			final int start = dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte();
			final int end = dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte();
			// After reading two entries the stream sits at 2 + 3n + 6, so this skip lands on the
			// resource's start offset. Offsets count from the start of the file. Example: with entry =
			// 1 the stream is at 11, and a start offset of 40 skips 29 bytes.
			dataInputStream.skipBytes(start - (2 + entry * 3 + 6));
			// A negative length, where end lies before start, throws here and the catch returns
			// null.
			final byte[] data = new byte[end - start];
			dataInputStream.readFully(data);
			dataInputStream.close();
			System.gc();
			// palette.length entries of the PLTE chunk are replaced, starting at entry 0.
			if (palette != null && palette.length > 0) {
				return recolorPng(data, palette, 0, palette.length);
			}
			return createPng(data);
		}
		catch (Exception ex) {
			System.out.println("createImage error " + ex.getMessage() + "/" + fileId + ".bin");
			return null;
		}
	}

	// overwrites the PLTE chunk entries with the given RGB colours
	public static Image recolorPng(final byte[] png, final int[] colors, final int n, final int count) {
		// Looks for the bytes of the ASCII tag "PLTE" and stops at the first match. chunkStart is
		// set 4 bytes earlier, at the chunk's length field.
		int chunkStart = 0;
		for (int i = 0; i < png.length - 4; ++i) {
			if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
				chunkStart = i - 4;
				break;
			}
		}
		// Skips the 4-byte length and the 4-byte type. For example, a tag found at byte 37 gives
		// chunkStart 33 and entriesStart 41.
		final int entriesStart = chunkStart + 8;
		// Each palette entry is 3 bytes R, G, B taken from a 0xRRGGBB int. The input png is
		// changed in place, and count must not exceed the entries in the chunk or in colors.
		for (int j = 0; j < count; ++j) {
			final int pos = entriesStart + 3 * j;
			final int rgb = colors[j];
			png[pos + 0] = (byte) (rgb >> 16);
			png[pos + 1] = (byte) (rgb >> 8);
			png[pos + 2] = (byte) rgb;
		}
		// The palette bytes changed, so createPng recomputes the chunk CRC before decoding.
		return createPng(png);
	}

	// recomputes the CRC of the PLTE chunk before decoding the PNG
	private static Image createPng(final byte[] png) {
		try {
			// chunkStart stays 0 when no PLTE tag is found. The bytes are then decoded without a
			// CRC rewrite.
			int chunkStart = 0;
			for (int i = 0; i < png.length - 4; ++i) {
				if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
					chunkStart = i - 4;
					break;
				}
			}
			if (chunkStart > 0) {
				// A PNG chunk is a 4-byte big-endian data length, then the 4-byte type, then the
				// data and a 4-byte CRC. chunkStart points at the length field, 4 bytes before the
				// "PLTE" tag.
				final int dataLength = ((png[chunkStart] & 0xFF) << 24 | (png[chunkStart + 1] & 0xFF) << 16 | (png[chunkStart + 2] & 0xFF) << 8 | (png[chunkStart + 3] & 0xFF));
				final int dataStart = chunkStart + 8;
				// The CRC sits just after the data and covers the 4 type bytes plus the data. For
				// example, dataLength 48 gives a 52-byte CRC run that starts at the type field.
				int crcPos = dataStart + dataLength;
				int crcLength = dataLength + 4;
				// Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, the
				// checksum that PNG chunks use.
				if (MainCanvas.crcTable == null) {
					MainCanvas.crcTable = new int[256];
					for (int k = 0; k < 256; ++k) {
						int c = k;
						for (int bit = 8; bit > 0; --bit) {
							if ((c & 0x1) == 0x1) {
								c = (c >>> 1 ^ 0xEDB88320);
							}
							else {
								c >>>= 1;
							}
						}
						MainCanvas.crcTable[k] = c;
					}
				}
				int pos = dataStart - 4;
				// The register starts at all ones and the result is inverted, as CRC-32 requires.
				// Each byte updates it through one table lookup.
				int crc = -1;
				while (crcLength-- != 0) {
					crc = (MainCanvas.crcTable[(crc ^ png[pos++]) & 0xFF]) ^ (crc >>> 8);
				}
				final int finalCrc = ~crc;
				// The CRC is stored big-endian over the chunk's old 4 CRC bytes, so png is changed
				// in place.
				png[crcPos++] = (byte) (finalCrc >> 24);
				png[crcPos++] = (byte) (finalCrc >> 16);
				png[crcPos++] = (byte) (finalCrc >> 8);
				png[crcPos] = (byte) finalCrc;
			}
			return Image.createImage(png, 0, png.length);
		}
		catch (Exception ex) {
			System.out.println("PNG_createImage error 2! " + ex);
			return null;
		}
	}

	/**
	 * "/18.bin" holds palettes back to back. Each is a one-byte colour count followed by that many
	 * RGB triples, so a palette has at most 255 colours. Palette index is reached by skipping the
	 * palettes before it.
	 */
	static int[] loadPalette(final int index) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(app.getClass().getResourceAsStream("/18.bin"));
			for (int i = 0; i < index; ++i) {
				// Each earlier palette is passed over by reading its count byte and skipping count
				// * 3 bytes.
				dataInputStream.skipBytes(dataInputStream.readUnsignedByte() * 3);
			}
			final int[] palette = new int[dataInputStream.readUnsignedByte()];
			for (int j = 0; j < palette.length; ++j) {
				// Three bytes are packed into one 0xRRGGBB int. For example, bytes 0x12, 0x34,
				// 0x56 give 0x123456.
				palette[j] = (dataInputStream.readUnsignedByte() << 16 | dataInputStream.readUnsignedByte() << 8 | dataInputStream.readUnsignedByte());
			}
			dataInputStream.close();
			return palette;
		}
		catch (Exception ex) {
			// Any failure, such as an index past the last palette, returns null.
			return null;
		}
	}

	/**
	 * True only when the Subscription_Enable property is exactly "1". A missing property throws
	 * inside the try and leaves the result false.
	 */
	public static boolean isSubscriptionEnabled() {
		boolean b = false;
		try {
			if (((MIDlet) MainCanvas.app).getAppProperty("Subscription_Enable").compareTo("1") == 0) {
				b = true;
			}
		}
		catch (Exception ex) {}
		return b;
	}

	/**
	 * Parses MG_Impl: "wapstatic" turns on the wap and static modes, "wap" only wap, and "static"
	 * only static. Any other value, or no property, sets moreGamesCount to 0. staticMoreGames
	 * becomes true only for "static".
	 */
	public static void loadMoreGames() {
		staticMoreGames = false;
		try {
			final String impl;
			if ((impl = app.getAppProperty("MG_Impl")) == null) {
				MainCanvas.moreGamesCount = 0;
				return;
			}
			boolean wap_MG;
			boolean static_MG;
			if (impl.compareTo("wapstatic") == 0) {
				wap_MG = true;
				static_MG = true;
			}
			else if (impl.compareTo("wap") == 0) {
				wap_MG = true;
				static_MG = false;
			}
			else {
				if (impl.compareTo("static") != 0) {
					MainCanvas.moreGamesCount = 0;
					return;
				}
				wap_MG = false;
				static_MG = true;
				MainCanvas.staticMoreGames = true;
			}
			// The count starts at 1 for non-empty text and adds 1 per comma. For example,
			// "TET,SIM,XYZ" counts 3.
			final String productsProperty = MainCanvas.app.getAppProperty("MG_PRODUCTS");
			MainCanvas.moreGamesCount = 0;
			if (productsProperty != null) {
				final String products = productsProperty.trim();
				if (products.length() > 0) {
					MainCanvas.moreGamesCount++;
					for (int i = 0; i < products.length(); ++i) {
						if (products.charAt(i) == ',') {
							MainCanvas.moreGamesCount++;
						}
					}
				}
				System.out.println("numMoreGames = " + MainCanvas.moreGamesCount);
				if (MainCanvas.moreGamesCount > 0) {
					// The arrays are sized by the first count. Unknown codes then lower
					// moreGamesCount without using a row, so known products fill rows 0 to
					// count-1.
					MainCanvas.moreGamesUris = new String[MainCanvas.moreGamesCount][2];
					MainCanvas.moreGamesEnabled = new boolean[MainCanvas.moreGamesCount];
					MainCanvas.moreGamesShow = new boolean[MainCanvas.moreGamesCount][2];
					MainCanvas.moreGamesTypes = new int[MainCanvas.moreGamesCount];
					int codeStart = 0;
					int typeIndex = 0;
					int row = 0;
					for (int j = 0; j < products.length(); ++j) {
						// A code ends at a comma or at the last character. In the second case
						// substring(codeStart) takes the rest of the text.
						if (products.charAt(j) == ',' || j + 1 == products.length()) {
							String code;
							if (products.charAt(j) == ',') {
								code = products.substring(codeStart, j);
							}
							else {
								code = products.substring(codeStart);
							}
							System.out.println(code);
							// TET, SIM and SMC map to types 0, 1 and 2. moreGamesTypes is indexed
							// by position in the list, not by row. For example, "TET,XYZ,SIM"
							// gives types [0, -1, 1] but rows 0 = TET and 1 = SIM, with a count of
							// 2.
							if (code.compareTo("TET") == 0) {
								MainCanvas.moreGamesTypes[typeIndex] = 0;
							}
							else if (code.compareTo("SIM") == 0) {
								MainCanvas.moreGamesTypes[typeIndex] = 1;
							}
							else {
								if (code.compareTo("SMC") != 0) {
									MainCanvas.moreGamesTypes[typeIndex] = -1;
									typeIndex++;
									MainCanvas.moreGamesCount--;
									codeStart = j + 1;
									continue;
								}
								MainCanvas.moreGamesTypes[typeIndex] = 2;
							}
							typeIndex++;
							final String buyUri;
							if ((buyUri = MainCanvas.app.getAppProperty("MG_BUYURI_" + code)) != null) {
								MainCanvas.moreGamesUris[row][0] = buyUri.trim();
							}
							// Buying is enabled only in wap mode with a non-empty
							// MG_BUYURI_<code>.
							MainCanvas.moreGamesEnabled[row] = (MainCanvas.moreGamesUris[row][0] != null && MainCanvas.moreGamesUris[row][0].length() > 0 && wap_MG);
							final String catUri;
							if ((catUri = MainCanvas.app.getAppProperty("MG_CATURI_" + code)) != null) {
								MainCanvas.moreGamesUris[row][1] = catUri.trim();
							}
							// Column 0 is shown in static mode, or in wap mode with a catalogue
							// URI. Column 1 needs wap mode and a non-empty catalogue URI.
							MainCanvas.moreGamesShow[row][0] = (static_MG || (MainCanvas.moreGamesUris[row][1] != null && MainCanvas.moreGamesUris[row][1].length() > 0 && wap_MG));
							MainCanvas.moreGamesShow[row][1] = (wap_MG && MainCanvas.moreGamesUris[row][1] != null && MainCanvas.moreGamesUris[row][1].length() > 0);
							codeStart = j + 1;
							row++;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			MainCanvas.moreGamesCount = 0;
		}
	}

	/**
	 * app must be set first, because loadPalette and loadBinImage read resources through it.
	 * gameState starts at 17, so the first tick creates the back buffer and then moves to the logo
	 * screens.
	 */
	MainCanvas(final Godfather godfather) {
		app = godfather;
		soundPlayer = new SoundManager(this);
		(saveData = new SaveData(this)).load();

		fonts[3] = new BitmapFont(3, 0);
		fonts[1] = new BitmapFont(4, 0, loadPalette(8));
		listSprite = new Sprite(20, 6, 50);

		fonts[4] = new BitmapFont(10, 0, loadPalette(9));
		fonts[6] = new BitmapFont(10, 0);
		fonts[5] = new BitmapFont(60, 0);

		frameCount = 0;
		buttonSprite = new Sprite(7, 19, 50);

		splashImage = loadBinImage(5, 51, null);
		titleImage = loadBinImage(17, 51, null);

		gameState = 17;

		// /es-co.bin begins with 447 16-bit offsets. Consecutive offsets bound each of the 446
		// strings, which follow back to back. For example, offsets 0, 5 and 12 give a 5-byte
		// string 0 and a 7-byte string 1.
		final InputStream resourceAsStream = app.getClass().getResourceAsStream("/es-co.bin");
		final int[] offsets = new int[447];
		try {
			for (int i = 0; i < 447; ++i) {
				// The first byte read is the low byte, so each offset is little-endian.
				final int read = resourceAsStream.read();
				offsets[i] = (resourceAsStream.read() << 8) + read;
			}
			for (int i = 0; i < 446; ++i) {
				final byte[] bytes = new byte[offsets[i + 1] - offsets[i]];
				resourceAsStream.read(bytes);
				if (i >= 0 && i <= 445) {
					// ISO-8859-1 maps each byte to exactly one char.
					strings[i] = new String(bytes, "ISO-8859-1");
				}
			}
			resourceAsStream.close();
		}
		catch (IOException ex) {}
		// strings[395] must contain a '%'. The first '%' is replaced with the MIDlet-Version
		// property.
		final String text = strings[395];
		final String version = app.getAppProperty("MIDlet-Version");
		final int marker = text.indexOf('%');
		strings[395] = text.substring(0, marker) + version + text.substring(marker + 1);

		menu = new MenuScreen(this);
		ticker = new ScreenTicker(this);
		gameOverScreen = new ResultPanel(this);
		lastState = gameState;
		random = new Random();
		stateStack = new Stack();
		inSubState = false;
		running = true;
		hidden = false;
		// -1 means no key guard. The key branch of run() requires this value.
		ignoreKeysUntil = -1L;
		canDraw = true;
		inputLocked = false;
		levelIndex = -1;
	}

	/**
	 * Draws the current gameState. It is called with the back buffer's Graphics when one exists
	 * and with the screen's otherwise.
	 */
	private void paintState(final Graphics graphics) {
		switch (gameState) {
			case 0:
			case 16:
			case 19: {
				// State 19 draws on white. States 0 and 16 draw on black.
				graphics.setColor(gameState == 19 ? 0xFFFFFF : 0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (gameState == 19) {
					if (logoImage != null) {
						graphics.drawImage(logoImage, screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.VCENTER);
						fonts[2].drawText(graphics, strings[394], 88, 210, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					}
				}
				else if (gameState == 16) {
					if (logoImage != null) {
						// blockTop centres the logo plus the wrapped status text vertically. It is
						// computed when state 16 loads.
						graphics.drawImage(logoImage, 88, blockTop, Graphics.HCENTER | Graphics.TOP);
						fonts[0].drawText(graphics, statusText, 88, blockTop + logoImage.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
						break;
					}
				}
				else if (logoImage != null && sideImage != null) {
					graphics.drawImage(logoImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawImage(sideImage, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
				}
				break;
			}
			case 2: {
				graphics.setColor(0x0);
				menu.onPaint(graphics);
				break;
			}
			case 3: {
				// The paused menu's screenState 1 draws its own panel. The background is loaded on
				// first use. The level title frame, picked by menu.selected, is shown outside the
				// sub-menu, and a heading from strings[264] inside it. Below comes a wrapped
				// message and two buttons.
				if (menu.screenState == 1) {
					if (background == null) {
						background = loadBinImage(13, 51, null);
					}
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 220);
					graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
					String s;
					if (!inSubMenu) {
						listSprite.drawFrame(graphics, 88, 3, menu.selected, 0, Graphics.HCENTER | Graphics.TOP);
						s = strings[6];
					}
					else {
						fonts[5].drawText(graphics, strings[264], screenWidth >> 1, 6, Graphics.HCENTER);
						s = strings[263];
					}
					paintButtons(graphics, 3, 2);
					fonts[2].drawText(graphics, new String(fonts[2].wrapText(s, screenWidth - 19)), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				menu.onPaint(graphics);
				break;
			}
			case 4:
			case 7: {
				// States 4 and 7 share gameScreen, which can be null around a state change.
				if (gameScreen != null) {
					gameScreen.paint(graphics);
				}
				break;
			}
			case 5: {
				// The puzzle is a 4x4 grid. tiles[i][j] is the tile now at row i, column j, and
				// its tween offset shifts it while it slides.
				final MemoryGame memoryGame = puzzleScreen;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				if (!memoryGame.isActive) {
					graphics.drawImage(memoryGame.boardImage, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
				}
				switch (memoryGame.game.screenType) {
					case 3: {
						if (memoryGame.animating) {
							memoryGame.game.fonts[0].drawText(graphics, memoryGame.game.strings[419], memoryGame.game.screenWidth >> 1, 218, Graphics.HCENTER | Graphics.BOTTOM);
							break;
						}
						memoryGame.game.fonts[0].drawText(graphics, memoryGame.game.strings[8], memoryGame.game.screenWidth >> 1, 218, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					}
					case 9: {
						memoryGame.game.fonts[0].drawText(graphics, memoryGame.game.strings[414], memoryGame.game.screenWidth >> 1, 218, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					}
				}
				for (int i = 0; i < 4; ++i) {
					for (int j = 0; j < 4; ++j) {
						int srcX;
						int srcY;
						if (!memoryGame.animating) {
							// .row is the tile's home cell, row * 4 + column, and picks its region
							// of pieceImage. Example: tile 6 → source (2 * cellWidth, 1 *
							// cellHeight).
							srcX = memoryGame.tiles[i][j].row % 4 * memoryGame.cellWidth;
							srcY = memoryGame.tiles[i][j].row / 4 * memoryGame.cellHeight;
						}
						else {
							// With animating on, each cell is drawn from its own grid position,
							// which shows the finished picture.
							srcX = j * memoryGame.cellWidth;
							srcY = i * memoryGame.cellHeight;
						}
						// A tile sitting in its home cell (row == i * 4 + j) gets a green outline
						// and any other tile a black one. For example, the tile at i = 1, j = 2 is
						// home when row is 6.
						if (memoryGame.tiles[i][j].row != (i << 2) + j) {
							graphics.setColor(0x0);
						}
						else {
							graphics.setColor(0xC000);
						}
						// Clipping to the tile's cell at its current slide position makes the
						// whole-picture drawImage below show only that tile's region.
						graphics.setClip(memoryGame.pictureX + j * memoryGame.cellWidth - memoryGame.tiles[i][j].tween.curX, memoryGame.pictureY + i * memoryGame.cellHeight - memoryGame.tiles[i][j].tween.curY, memoryGame.cellWidth, memoryGame.cellHeight);
						if (memoryGame.pieceImage != null) {
							graphics.drawImage(memoryGame.pieceImage, memoryGame.pictureX + j * memoryGame.cellWidth - memoryGame.tiles[i][j].tween.curX - srcX, memoryGame.pictureY + i * memoryGame.cellHeight - memoryGame.tiles[i][j].tween.curY - srcY, Graphics.LEFT | Graphics.TOP);
						}
						final int cellX = memoryGame.pictureX + j * memoryGame.cellWidth - memoryGame.tiles[i][j].tween.curX;
						final int cellY = memoryGame.pictureY + i * memoryGame.cellHeight - memoryGame.tiles[i][j].tween.curY;
						// An edge is drawn only where the neighbour on that side is missing or out
						// of place, so adjacent tiles that are home merge into one outlined block.
						if (!memoryGame.animating) {
							if (i < 1 || memoryGame.tiles[i - 1][j].row != (i - 1 << 2) + j) {
								graphics.drawLine(cellX, cellY, cellX + memoryGame.cellWidth - 1, cellY);
							}
							if (i + 1 >= memoryGame.tiles.length || memoryGame.tiles[i + 1][j].row != (i + 1 << 2) + j) {
								graphics.drawLine(cellX, cellY + memoryGame.cellHeight - 1, cellX + memoryGame.cellWidth - 1, cellY + memoryGame.cellHeight - 1);
							}
							if (j < 1 || memoryGame.tiles[i][j - 1].row != (i << 2) + (j - 1)) {
								graphics.drawLine(cellX, cellY, cellX, cellY + memoryGame.cellHeight - 1);
							}
							if (j + 1 >= memoryGame.tiles[i].length || memoryGame.tiles[i][j + 1].row != (i << 2) + (j + 1)) {
								graphics.drawLine(cellX + memoryGame.cellWidth - 1, cellY, cellX + memoryGame.cellWidth - 1, cellY + memoryGame.cellHeight - 1);
							}
						}
						// The clip is reset for each tile, so the next tile's clip is not narrowed
						// by this one.
						graphics.setClip(0, 0, memoryGame.game.screenWidth, memoryGame.game.screenHeight);
					}
				}
				if (memoryGame.game.screenType == 3 && !memoryGame.animating) {
					// One marker per allowed move is drawn over the blank cell, using the
					// direction as the frame. This happens only during play (screenType 3) with
					// animating off.
					for (int k = 0; k < 4; ++k) {
						if (memoryGame.movementMap[k]) {
							final int markerX = memoryGame.pictureX + memoryGame.blankIndex % 4 * memoryGame.cellWidth + (memoryGame.cellWidth >> 1);
							final int markerY = memoryGame.pictureY + memoryGame.blankIndex / 4 * memoryGame.cellHeight + (memoryGame.cellHeight >> 1);
							memoryGame.markerSprite.drawFrame(graphics, markerX, markerY, k, memoryGame.frame, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
				if (memoryGame.game.screenType != 10 && !memoryGame.isActive) {
					memoryGame.game.ticker.draw(graphics);
				}
				if (memoryGame.game.screenType == 10) {
					// screenType 10 is a two-option panel. The wrapped text sits below two
					// title-frame heights, and the chosen option is drawn in fonts[4], the other
					// in fonts[6].
					final char[] wrapped = memoryGame.game.fonts[6].wrapText(memoryGame.game.strings[memoryGame.game.textIndex], memoryGame.game.screenWidth - 16);
					graphics.drawImage(memoryGame.game.background, 0, 0, Graphics.LEFT | Graphics.TOP);
					memoryGame.game.listSprite.drawFrame(graphics, 88, 3, memoryGame.game.levelIndex, 0, Graphics.HCENTER | Graphics.TOP);
					final int textTop = 3 + (memoryGame.game.listSprite.frameHeight << 1);
					memoryGame.game.fonts[6].drawText(graphics, new String(wrapped), memoryGame.game.screenWidth >> 1, textTop, Graphics.HCENTER | Graphics.TOP);
					final int optionY = textTop + memoryGame.game.fonts[6].measureHeight(wrapped);
					memoryGame.game.fonts[(memoryGame.menuChoice == 0) ? 4 : 6].drawText(graphics, memoryGame.game.strings[329], memoryGame.game.screenWidth >> 1, optionY, Graphics.HCENTER | Graphics.TOP);
					memoryGame.game.fonts[(memoryGame.menuChoice == 1) ? 4 : 6].drawText(graphics, memoryGame.game.strings[328], memoryGame.game.screenWidth >> 1, optionY + memoryGame.game.fonts[6].lineHeight, Graphics.HCENTER | Graphics.TOP);
				}
				// Screen types 5 and 6 show the scrolling text panel with two buttons. Every other
				// type shows one button in the bottom-right corner.
				if (memoryGame.game.screenType != 6 && memoryGame.game.screenType != 5) {
					memoryGame.game.paintButton(graphics, 1, true);
					break;
				}
				memoryGame.game.paintScroll(graphics);
				memoryGame.game.paintButtons(graphics, 3, 1);
				break;
			}
			case 6: {
				dialsScreen.paint(graphics);
				break;
			}
			case 8: {
				cardsScreen.paint(graphics);
				break;
			}
			case 9:
			case 13: {
				if (gameScreen != null) {
					gameScreen.paint(graphics);
				}
				if (stageTwoScreen != null) {
					stageTwoScreen.paint(graphics);
				}
				break;
			}
			case 10: {
				fightScreen.paintLevel(graphics);
				break;
			}
			case 11:
			case 14: {
				choiceScreen.paint(graphics);
				break;
			}
			case 15: {
				gameOverScreen.render(graphics);
				break;
			}
		}
	}

	/**
	 * During loading, once nextPaintTime has passed, it redraws only the dots text, about every 40
	 * ms. Otherwise it draws the state, unless shown is still set from showNotify.
	 */
	public final void paint(final Graphics graphics) {
		if (!canDraw && nextPaintTime < System.currentTimeMillis()) {
			if (System.currentTimeMillis() > nextDotTime) {
				// The dots cycle with a period of three. dotCount 0 shows the base text, 1 adds "
				// .", 2 adds " . ." and 3 resets to the base text.
				++dotCount;
				if (dotCount >= maxDots) {
					loadingDots = strings[416];
					dotCount = 0;
				}
				else {
					loadingDots = loadingDots + " .";
				}
				nextDotTime = System.currentTimeMillis() + 40L;
			}
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, 176, 220);
			// The x position uses the width of the base text, so the text does not shift as dots
			// are added.
			fonts[0].drawText(graphics, loadingDots, 88 - (fonts[0].measureWidth(strings[416]) >> 1), 110, Graphics.LEFT);
			nextPaintTime = System.currentTimeMillis() + 40L;
			return;
		}
		if (canDraw && !shown) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (backBuffer != null) {
				paintState(backBuffer.getGraphics());
				graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
				return;
			}
			paintState(graphics);
		}
	}

	public final void paintButton(final Graphics graphics, final int frame, final boolean b) {
		// Draws the given buttonSprite frame inset 2 px from the bottom-right corner.
		buttonSprite.drawFrame(graphics, screenWidth - 2, screenHeight - 2, frame, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void paintButtons(final Graphics graphics, final int n, final int n2) {
		// Draws frame n at the bottom-left corner and frame n2 at the bottom-right corner, both
		// inset 2 px.
		buttonSprite.drawFrame(graphics, 2, screenHeight - 2, n, 0, Graphics.LEFT | Graphics.BOTTOM);
		buttonSprite.drawFrame(graphics, screenWidth - 2, screenHeight - 2, n2, 0, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void run() {
		// The hard-coded 176x220 here matches the fixed coordinates used in painting, such as 88
		// and 110.
		screenWidth = 176;
		screenHeight = 220;
		while (running) {
			++frameCount;
			if (!hidden) {
				// First visible frame after showNotify. The key is reset, a menu repaint is
				// forced, and ticker.lastTickMs is set to -1 before the resume handling.
				if (shown) {
					lastKey = 0;
					shown = false;
					menu.repaintNeeded = true;
					if (ticker != null) {
						ticker.lastTickMs = -1L;
					}
					// States 4 to 14 are in-game states. Returning to one of them opens the pause
					// menu (state 3, menu screen 10) with the ticker stopped, keeping screenType
					// and gameState to be put back later.
					if (gameState >= 4 && gameState <= 14) {
						// coming back from the background pauses a running game
						if (!inSubState) {
							savedScreenType = screenType;
							screenType = 2;
							inSubState = true;
							savedState = gameState;
							gameState = 3;
							ticker.running = false;
							menu.setScreen(10, false);
						}
					}
					else if (!inSubState || resumeRequested) {
						try {
							Thread.sleep(1200L);
						}
						catch (Exception ex) {}
						if (saveData.flags[0] && soundPlayer.currentSound > -1 && soundPlayer.looping) {
							soundPlayer.queueSound(soundPlayer.currentSound, soundPlayer.looping);
						}
					}
				}
				// frameStart is the time passed to every tick this frame and the base for frame
				// pacing.
				final long frameStart = System.currentTimeMillis();
				keyHandling: {
					// Keys are handled only while drawing is allowed and no ignoreKeysUntil guard
					// is active.
					if (canDraw && ignoreKeysUntil < 0L) {
						int key = lastKey;
						if (gameState == 0 && (key == -6 || key == KEY_NUM5)) {
							lastKey = 0;
						}
						else if (key != 0) {
							// Raw codes -7 and -11 are handled here before per-state dispatch.
							// Each press sets a 750 ms guard, and the condition above then blocks
							// every key until the end of a frame clears the guard.
							if (key == -7 || key == -11) {
								if (System.currentTimeMillis() < ignoreKeysUntil) {
									lastKey = 0;
									break keyHandling;
								}
								ignoreKeysUntil = System.currentTimeMillis() + 750L;
								// In the main menu the action depends on menu.screenState. Screen
								// 1 toggles between the menu and the sub-menu in state 3. Screen 0
								// with -7 turns sound off, saves and starts the menu. Screen 2
								// opens screen 1. Any other screen pops back.
								if (gameState == 2) {
									if (menu.screenState == 1) {
										inSubMenu = true;
										if (!inSubState) {
											inSubState = true;
											savedState = gameState;
											gameState = 3;
										}
										else {
											inSubMenu = false;
											inSubState = false;
											gameState = savedState;
										}
									}
									else if (menu.screenState == 0) {
										if (key != -11) {
											saveData.flags[0] = false;
											saveData.save();
											menu.start();
										}
									}
									else if (menu.screenState == 2) {
										menu.setScreen(1, false);
									}
									else {
										menu.popScreen();
									}
								}
								else if (gameState < 15 && gameState >= 3) {
									// In states 3 to 14 the first press pauses and stops sound.
									// When resumeRequested is set, play returns to savedState. On
									// pause screen 10, play resumes with screenType restored. On
									// any other pause screen the menu pops back.
									if (!inSubState) {
										soundPlayer.stopSound();
										savedScreenType = screenType;
										screenType = 2;
										inSubState = true;
										savedState = gameState;
										gameState = 3;
										ticker.running = false;
										menu.setScreen(10, false);
									}
									else if (resumeRequested) {
										menu.selected = 0;
										resumeRequested = false;
										ticker.lastTickMs = System.currentTimeMillis();
										inSubMenu = false;
										inSubState = false;
										gameState = savedState;
										if (gameScreen == null && puzzleScreen != null && puzzleScreen.animating) {
											puzzleScreen.animatingUntil = ticker.elapsedMs + 5000L;
										}
									}
									else if (menu.screenState == 10) {
										ticker.lastTickMs = System.currentTimeMillis();
										inSubMenu = false;
										inSubState = false;
										gameState = savedState;
										screenType = savedScreenType;
										// The ticker restarts only if none of the conditions below
										// holds, so intro, result and locked panels stay frozen.
										boolean resumeClock = true;
										if (choiceScreen != null && choiceScreen.state != 2) {
											resumeClock = false;
										}
										if (puzzleScreen != null && (screenType == 6 || screenType == 1 || screenType == 2 || screenType == 0 || screenType >= 8)) {
											resumeClock = false;
										}
										if (inputLocked) {
											resumeClock = false;
										}
										if (choiceScreen != null && choiceScreen.ready) {
											resumeClock = false;
										}
										if (resumeClock) {
											ticker.running = true;
										}
										// Resuming with the puzzle's animating view on gives that
										// view a fresh 5 s.
										if (gameScreen == null && puzzleScreen != null && puzzleScreen.animating) {
											puzzleScreen.animatingUntil = ticker.elapsedMs + 5000L;
										}
										if (gameState == 15) {
											cachedImage = null;
										}
										if (dialsScreen != null) {
											soundPlayer.queueSound(9, true);
										}
										if (gameState == 9 && stageTwoScreen != null && stageTwoScreen.phase == 2) {
											soundPlayer.queueSound(3, true);
										}
										menu.releaseResources();
										System.gc();
										// The puzzle's option panel (screenType 10) needs
										// background, which the pause menu may have released.
										if (puzzleScreen != null && screenType == 10 && background == null) {
											background = loadBinImage(13, 51, null);
										}
									}
									else {
										menu.popScreen();
									}
								}
								else if (gameState != 15 && gameState > 0 && gameState < 16) {
									// Other states return to the main menu with music track 3. key
									// is zeroed so the dispatch below ignores this press.
									gameState = 2;
									frameDelay = 100L;
									inSubState = false;
									menu.setScreen(menu.screenState, true);
									key = 0;
									lastKey = 0;
									soundPlayer.queueSound(3, true);
								}
							}
							// Dispatch sees gameState after the branch above, so a key that just
							// paused the game also reaches the pause menu's onKey in this same
							// frame.
							dispatch: switch (gameState) {
								case 2: {
									menu.onKey(key);
									break;
								}
								case 3: {
									// On screenState 1, fire or -6 either ends the loop (in the
									// sub-menu) or leaves the game for the main menu. Any key then
									// sets resumeRequested.
									if (menu.screenState == 1) {
										switch (key) {
											case -6:
											case FIRE:
											case KEY_NUM5: {
												if (inSubMenu) {
													running = false;
													break;
												}
												frameDelay = 100L;
												// clearState is called here with lastState set to
												// the paused game. The end-of-frame clearState will
												// not run, because lastState is then made equal to
												// the new gameState.
												if (gameState >= 3 && gameState <= 14) {
													lastState = savedState;
													clearState();
												}
												gameState = 2;
												lastState = gameState;
												screenType = gameState;
												inSubState = false;
												menu.setScreen(menu.screenState, true);
												lastKey = 0;
												break;
											}
										}
										resumeRequested = true;
										break;
									}
									menu.onKey(key);
									break;
								}
								case 4:
								case 7: {
									gameScreen.handleKey(key);
									break;
								}
								case 5: {
									final MemoryGame memoryGame = puzzleScreen;
									final long clock = memoryGame.game.ticker.elapsedMs;
									switch (memoryGame.game.screenType) {
										case 3: {
											// direction indexes memoryGame.directions and movementMap:
											// 2 = up, 3 = left, 1 = right, 0 = down. Moves are
											// ignored while the animating view is on.
											int direction = -1;
											switch (key) {
												case UP:
												case KEY_NUM2: {
													if (!memoryGame.animating) {
														direction = 2;
													}
													break;
												}
												case LEFT:
												case KEY_NUM4: {
													if (!memoryGame.animating) {
														direction = 3;
													}
													break;
												}
												case RIGHT:
												case KEY_NUM6: {
													if (!memoryGame.animating) {
														direction = 1;
													}
													break;
												}
												case DOWN:
												case KEY_NUM8: {
													if (!memoryGame.animating) {
														direction = 0;
													}
													break;
												}
												case GAME_C:
												case KEY_STAR: {
													memoryGame.animating = !memoryGame.animating;
													memoryGame.animatingUntil = clock + 5000L;
													break;
												}
												case GAME_D:
												case KEY_POUND: {
													memoryGame.game.textIndex = 327;
													memoryGame.game.subState = 10;
													if (memoryGame.game.background == null) {
														memoryGame.game.background = loadBinImage(13, 51, null);
													}
													break;
												}
											}
											// A move happens only if movementMap allows it. cursor
											// becomes the blank's neighbour in that direction, and
											// subState 4 leaves the slide to update(). For
											// example, blankIndex 6 is column 2, row 1.
											if (direction >= 0 && memoryGame.movementMap[direction]) {
												final int column = memoryGame.blankIndex % 4;
												final int row = memoryGame.blankIndex / 4;
												memoryGame.cursor.curX = column + memoryGame.directions[direction].curX;
												memoryGame.cursor.curY = row + memoryGame.directions[direction].curY;
												memoryGame.lastDirection = direction;
												memoryGame.game.subState = 4;
											}
											break;
										}
										case 5:
										// Fire closes the end panel. A win moves to state 14,
										// where the end of this frame creates the ChoiceScreen.
										case 7: {
											switch (key) {
												case -6:
												case FIRE:
												case KEY_NUM5: {
													if (memoryGame.game.won) {
														memoryGame.game.gameState = 14;
														memoryGame.game.gameOverScreen.active = true;
													}
													memoryGame.game.inputLocked = false;
													break;
												}
											}
											break;
										}
										case 6: {
											// Fire starts the round: a 10 s deadline, subState 9,
											// music track 9 and the elapsed clock reset to 0.
											switch (key) {
												case -6:
												case FIRE:
												case KEY_NUM5: {
													memoryGame.deadline = System.currentTimeMillis() + 10000L;
													memoryGame.game.subState = 9;
													memoryGame.game.soundPlayer.queueSound(9, true);
													memoryGame.game.inputLocked = false;
													memoryGame.isActive = false;
													memoryGame.game.ticker.elapsedMs = 0L;
													break;
												}
											}
											break;
										}
										case 9: {
											// Leaves for subState 1 on fire or 5 at any time. Any
											// other key does so only once clock is past deadline.
											if (clock <= memoryGame.deadline && key != FIRE && key != KEY_NUM5) {
												break;
											}
											memoryGame.game.subState = 1;
											break;
										}
										case 10: {
											// Up and down wrap menuChoice over 0 and 1. Choice 0
											// resumes play. Choice 1 ends on the result screen and
											// unlocks this level when levelIndex + 1 < 10.
											switch (key) {
												case UP:
												case KEY_NUM2: {
													memoryGame.menuChoice--;
													if (memoryGame.menuChoice < 0) {
														memoryGame.menuChoice = 1;
													}
													break;
												}
												case DOWN:
												case KEY_NUM8: {
													memoryGame.menuChoice++;
													memoryGame.menuChoice %= 2;
													break;
												}
												case FIRE:
												case KEY_NUM5: {
													switch (memoryGame.menuChoice) {
														case 0: {
															memoryGame.game.subState = 3;
															memoryGame.game.ticker.lastTickMs = System.currentTimeMillis();
															memoryGame.game.ticker.running = true;
															memoryGame.game.background = null;
															break;
														}
														case 1: {
															memoryGame.game.gameState = 15;
															memoryGame.game.gameOverScreen.active = true;
															if (memoryGame.game.levelIndex + 1 < 10 && !saveData.unlocked[memoryGame.game.levelIndex]) {
																saveData.unlocked[memoryGame.game.levelIndex] = true;
															}
															memoryGame.game.gameOverScreen.update(-1L);
															break;
														}
													}
													break;
												}
											}
											break;
										}
									}
									break;
								}
								case 6: {
									final StageScreen stage = dialsScreen;
									switch (stage.stageCommand) {
										case 1:
										case 4:
										case 5:
										case 6: {
											// Commands 1, 4, 5 and 6 take fire only after
											// game.timeout. Command 5 ends the stage, a win to
											// state 14 and a loss to 15. Command 6 rebuilds with
											// the same cell count and command 4 with one more
											// cell. All but command 5 continue with pendingCommand
											// 2.
											if (stage.game.timeout < System.currentTimeMillis()) {
												switch (key) {
													case -6:
													case FIRE:
													case KEY_NUM5: {
														if (stage.stageCommand == 1) {
															stage.game.soundPlayer.queueSound(9, true);
														}
														if (stage.stageCommand == 5) {
															stage.game.soundPlayer.stopSound();
															if (stage.game.won) {
																stage.game.gameState = 14;
																stage.game.gameOverScreen.active = true;
															}
															else {
																stage.game.gameState = 15;
																stage.game.gameOverScreen.active = true;
																stage.game.gameOverScreen.update(-1L);
															}
														}
														else {
															stage.game.beginLoading();
															if (stage.stageCommand == 6) {
																stage.setupStage(stage.cellCount);
															}
															else if (stage.stageCommand == 4) {
																stage.setupStage(stage.cellCount + 1);
															}
															stage.game.tickLoading();
															stage.game.ticker.elapsedMs = 0L;
															stage.game.ticker.lastTickMs = -1L;
															stage.pendingCommand = 2;
														}
														stage.game.inputLocked = false;
														break;
													}
												}
											}
											break;
										}
										case 2: {
											switch (key) {
												case FIRE:
												case KEY_NUM5: {
													stage.sprinklesA[stage.cellIndex].stepCount = 0;
													stage.activeCells[stage.cellIndex].speed = 0;
													// angles wrap around at 256
													int diff;
													// Scores the gap between the two angles on the
													// 256-step circle. For example, 10 and 250 give a
													// diff of 240, wrapped to 16, and points = 100 -
													// 1600 / 128 = 88.
													if ((diff = Math.abs(stage.sprinklesB[stage.cellIndex].startY - stage.sprinklesA[stage.cellIndex].startY)) > 128) {
														diff = 256 - diff;
													}
													final int points = 100 - diff * 100 / 128;
													stage.tickCounter += points;
													Math.min(stage.tickCounter / (stage.cellIndex + 1), 99);
													// After the last cell the stage moves to
													// pendingCommand 3 and the clock stops. Otherwise
													// the next cell starts turning, -1 for odd indexes
													// and +1 for even ones.
													if (++stage.cellIndex >= stage.cellCount) {
														stage.pendingCommand = 3;
														stage.game.ticker.running = false;
														break;
													}
													// With fewer than 5 cells, the finished cell is
													// swapped to its cellsB version and the next cell to
													// its cellsA version.
													if (stage.cellCount < 5) {
														stage.activeCells[stage.cellIndex - 1] = stage.cellsB[stage.cellIndex - 1];
														stage.activeCells[stage.cellIndex] = stage.cellsA[stage.cellIndex];
													}
													if ((stage.cellIndex & 1) != 0) {
														stage.activeCells[stage.cellIndex].speed = -1;
														break;
													}
													stage.activeCells[stage.cellIndex].speed = 1;
													break;
												}
											}
											break;
										}
									}
									break;
								}
								case 8: {
									final GameBoard board = cardsScreen;
									switch (board.game.screenType) {
										case 1:
										case 4:
										case 5:
										case 6: {
											switch (key) {
												case -6:
												case FIRE:
												case KEY_NUM5: {
													// Screen types 1 and 5 start play with a 500 ms key
													// guard. Types 4 and 6 end a round: a loss adds 40
													// or 45 by level and shows the result. A win raises
													// level, and once it reaches 2 the game moves to
													// state 14. Otherwise the board resets.
													if (board.game.screenType != 5 && board.game.screenType != 1) {
														if (!board.game.won) {
															if (board.level == 1) {
																board.game.gameOverScreen.addPending(40, board.game.ticker.elapsedMs);
															}
															else {
																board.game.gameOverScreen.addPending(45, board.game.ticker.elapsedMs);
															}
															board.game.gameState = 15;
															board.game.gameOverScreen.active = true;
															board.game.gameOverScreen.update(-1L);
														}
														else if (++board.level >= 2) {
															board.game.gameOverScreen.addPending(45, board.game.ticker.elapsedMs);
															board.game.gameState = 14;
															board.game.gameOverScreen.active = true;
														}
														else {
															board.game.gameOverScreen.addPending(40, board.game.ticker.elapsedMs);
															board.reset();
															board.game.ticker.running = true;
														}
													}
													else {
														board.game.ticker.running = true;
														board.game.subState = 3;
														board.game.ignoreKeysUntil = System.currentTimeMillis() + 500L;
													}
													board.game.inputLocked = false;
													break;
												}
											}
											break;
										}
										case 3: {
											// The cursor stays inside 5 columns by 3 rows.
											// Movement keys and unlisted keys leave the dispatch,
											// so only fire and star reach the flip logic below.
											switch (key) {
												case UP:
												case KEY_NUM2: {
													if (board.cursor.curY - 1 >= 0) {
														board.moveCursor(0, -1);
													}
													break dispatch;
												}
												case LEFT:
												case KEY_NUM4: {
													if (board.cursor.curX - 1 >= 0) {
														board.moveCursor(-1, 0);
													}
													break dispatch;
												}
												case RIGHT:
												case KEY_NUM6: {
													if (board.cursor.curX + 1 < 5) {
														board.moveCursor(1, 0);
													}
													break dispatch;
												}
												case DOWN:
												case KEY_NUM8: {
													if (board.cursor.curY + 1 < 3) {
														board.moveCursor(0, 1);
													}
													break dispatch;
												}
												case FIRE:
												case KEY_NUM5: {
													break;
												}
												case GAME_C:
												case KEY_STAR: {
													// Star turns the next flip into a single guess at
													// shuffleSeed, and so does reaching matchedCount
													// 14. A hit goes to subState 4 and a miss to
													// subState 5.
													board.guessPending = 1;
													break;
												}
												default: {
													break dispatch;
												}
											}
											final Cell cell = board.cells[board.cursor.curY][board.cursor.curX];
											if (board.matchedCount == 14) {
												board.guessPending = 1;
											}
											// At most two cards are picked per turn. Face-up cards
											// and cells whose symbol frame is -1 can't be picked, and
											// the guess flag is dropped when they are tried.
											if (board.selection.count < 2) {
												if (cell.flip.visible) {
													board.guessPending = 0;
												}
												else if (cell.symbol.frame == -1) {
													board.guessPending = 0;
												}
												else {
													cell.flip.visible = true;
													board.selection.picks[board.selection.count].curX = board.cursor.curX;
													board.selection.picks[board.selection.count].curY = board.cursor.curY;
													cell.flip.frame = 0;
													if (board.guessPending == 1) {
														board.guessPending = 0;
														if (cell.symbol.frame == board.shuffleSeed) {
															board.game.soundPlayer.queueSound(4, false);
															board.game.subState = 4;
															board.matchedCount = 0;
														}
														else {
															board.game.soundPlayer.queueSound(19, false);
															sleepMillis(500);
															board.game.subState = 5;
															board.matchedCount = 0;
														}
													}
													else if (++board.selection.count >= 2) {
														board.game.subState = 2;
													}
												}
											}
											break;
										}
									}
									break;
								}
								case 9:
								case 13: {
									if (gameScreen != null) {
										gameScreen.handleKey(key);
									}
									if (stageTwoScreen != null && !transitionPending) {
										final StageScreen2 stage2 = stageTwoScreen;
										final long now = System.currentTimeMillis();
										switch (stage2.phase) {
											// In phase 0, fire starts phase 2 for level types 2 to
											// 4, with music track 3 and the ticker set to 31000
											// ms.
											case 0: {
												switch (key) {
													case -6:
													case FIRE:
													case KEY_NUM5: {
														switch (stage2.levelType) {
															case 2:
															case 3:
															case 4: {
																stage2.phase = 2;
																stage2.game.soundPlayer.stopSound();
																stage2.game.soundPlayer.queueSound(3, true);
																stage2.game.ticker.elapsedMs = 31000L;
																stage2.game.ticker.running = true;
																stage2.game.ticker.lastTickMs = now;
																stage2.game.inputLocked = false;
																break;
															}
														}
														break;
													}
												}
												break;
											}
											case 1: {
												// Targets are whole pixels taken from the 8-bit
												// fixed-point position. Each direction key moves 17
												// px and is clamped to the view bounds, less
												// playerOffset.
												stage2.targetX = stage2.playerPos.curX >> 8;
												stage2.targetY = stage2.playerPos.curY >> 8;
												stage2.stepY = 0;
												stage2.stepX = 0;
												switch (key) {
													case UP:
													case KEY_NUM2: {
														stage2.stepY = 17;
														stage2.targetY = Math.max(0 - (stage2.playerOffset.curY >> 8), stage2.targetY - stage2.stepY);
														break;
													}
													case LEFT:
													case KEY_NUM4: {
														stage2.stepX = 17;
														stage2.targetX = Math.max(0 - (stage2.playerOffset.curX >> 8), stage2.targetX - stage2.stepX);
														break;
													}
													case RIGHT:
													case KEY_NUM6: {
														stage2.stepX = 17;
														stage2.targetX = Math.min(stage2.viewWidth - (stage2.playerOffset.curX >> 8), stage2.targetX + stage2.stepX);
														break;
													}
													case DOWN:
													case KEY_NUM8: {
														stage2.stepY = 17;
														stage2.targetY = Math.min(stage2.viewHeight - (stage2.playerOffset.curY >> 8), stage2.targetY + stage2.stepY);
														break;
													}
													case FIRE:
													case KEY_NUM5: {
														stage2.phase = 4;
														stage2.nextMoveTime = now + 500L;
														break;
													}
												}
												if (stage2.stepX != 0 || stage2.stepY != 0) {
													final int halfWidth = stage2.playerImages[0].getWidth() >> 1;
													final int halfHeight = stage2.playerImages[0].getHeight() >> 1;
													// Keeps half of the player sprite on screen: 2 px in
													// from the right edge, 1 px up from the bottom edge,
													// and flush with the top.
													if (stage2.targetX + (stage2.playerOffset.curX >> 8) + halfWidth > stage2.game.screenWidth) {
														stage2.targetX = stage2.game.screenWidth - (stage2.playerOffset.curX >> 8) - halfWidth - 2;
													}
													if (stage2.targetY + (stage2.playerOffset.curY >> 8) + halfHeight > stage2.game.screenHeight) {
														stage2.targetY = stage2.game.screenHeight - (stage2.playerOffset.curY >> 8) - halfHeight - 1;
													}
													if (stage2.targetY + (stage2.playerOffset.curY >> 8) - halfHeight <= 0) {
														stage2.targetY = 0 - (stage2.playerOffset.curY >> 8) + halfHeight;
													}
													stage2.playerPos.setTarget(stage2.targetX, stage2.targetY, 1000);
												}
												// Fire shoots only while no countdown is running. It
												// plays sound 6, uses one ammo and starts the
												// countdown sprite with repeatCount 2.
												if ((key != FIRE && key != KEY_NUM5) || stage2.countdownRunning) {
													break;
												}
												stage2.game.soundPlayer.queueSound(6, false);
												stage2.phase = 4;
												stage2.nextMoveTime = now + 500L;
												--stage2.ammo;
												stage2.countdownRunning = true;
												stage2.countdownSprite.mode = 1;
												stage2.countdownSprite.lastTime = -1L;
												stage2.countdownSprite.repeatCount = 2;
												break;
											}
											case 2: {
												// In phase 2, keys are queued as Integers for
												// StageScreen2 to use.
												if (key != 0) {
													stage2.pendingKeys.addElement(new Integer(key));
												}
												break;
											}
											case 6: {
												switch (key) {
													case FIRE:
													case KEY_NUM5: {
														// A win on level index 9 goes to the result screen,
														// with the bonus given only if the level was not
														// cleared before. Other wins go to state 14 and
														// losses to the result screen.
														if (stage2.game.won && stage2.game.levelIndex == 9) {
															if (!saveData.cleared[stage2.game.levelIndex]) {
																stage2.game.gameOverScreen.bonusAwarded = true;
															}
															else {
																stage2.game.gameOverScreen.bonusAwarded = false;
															}
															stage2.game.gameState = 15;
															stage2.game.gameOverScreen.active = true;
															stage2.game.gameOverScreen.update(-1L);
														}
														else if (stage2.game.won) {
															stage2.game.gameState = 14;
														}
														else {
															stage2.game.gameState = 15;
															stage2.game.gameOverScreen.active = true;
															stage2.game.gameOverScreen.update(-1L);
														}
														stage2.game.inputLocked = false;
														break;
													}
												}
												break;
											}
										}
									}
									break;
								}
								case 10: {
									final GameLevel level = fightScreen;
									// In phase 0, fire starts the wave: the ticker runs, items are
									// spawned and the wave flags are reset.
									if (level.phase == 0) {
										switch (key) {
											case -6:
											case FIRE:
											case KEY_NUM5: {
												level.phase = 1;
												level.game.ticker.lastTickMs = System.currentTimeMillis();
												level.game.ticker.running = true;
												level.spawnItems();
												level.waveEnded = false;
												level.game.inputLocked = false;
												break;
											}
										}
										break;
									}
									// This loop runs only in frames that have a key, so the tween
									// steps here happen once per key press.
									for (int i = 0; i < level.items.size(); ++i) {
										final ListItem listItem = (ListItem) level.items.elementAt(i);
										listItem.tween.step();
										if (listItem.tween.curX >> 8 > level.game.screenWidth) {
											// The index is decremented after removal so the next
											// element, which moves into slot i, is not skipped.
											level.items.removeElementAt(i--);
											level.lastItemIndex--;
										}
										else {
											// An item becomes answerable (state 3) once its right
											// edge passes leftBound, and only until a wrong key
											// sets missed.
											if (listItem.state == 0 && (listItem.tween.curX >> 8) + (level.itemSprite.frameWidth >> 1) > level.leftBound && !level.missed) {
												listItem.state = 3;
											}
											if (!level.waveEnded && listItem.state == 3) {
												// The key must match the item's stage: up for 0,
												// right for 1, down for 2, left for 3 and fire for
												// 4. Any other listed key marks the item with state
												// 2 and sets missed.
												switch (key) {
													case UP:
													case KEY_NUM2: {
														if (listItem.stage == 0) {
															listItem.state = 1;
															level.game.soundPlayer.queueSound(12, false);
															break;
														}
														listItem.state = 2;
														level.missed = true;
														break;
													}
													case LEFT:
													case KEY_NUM4: {
														if (listItem.stage == 3) {
															listItem.state = 1;
															level.game.soundPlayer.queueSound(14, false);
															break;
														}
														listItem.state = 2;
														level.missed = true;
														break;
													}
													case RIGHT:
													case KEY_NUM6: {
														if (listItem.stage == 1) {
															listItem.state = 1;
															level.game.soundPlayer.queueSound(16, false);
															break;
														}
														listItem.state = 2;
														level.missed = true;
														break;
													}
													case DOWN:
													case KEY_NUM8: {
														if (listItem.stage == 2) {
															listItem.state = 1;
															level.game.soundPlayer.queueSound(15, false);
															break;
														}
														listItem.state = 2;
														level.missed = true;
														break;
													}
													case FIRE:
													case KEY_NUM5: {
														if (listItem.stage == 4) {
															listItem.state = 1;
															level.game.soundPlayer.queueSound(15, false);
															break;
														}
														listItem.state = 2;
														level.missed = true;
														break;
													}
												}
											}
										}
									}
									// Any direction or fire key pressed before itemAnswerable also sets
									// missed.
									if (!level.itemAnswerable && (key == UP || key == DOWN || key == RIGHT || key == LEFT || key == FIRE || key == KEY_NUM2 || key == KEY_NUM8 || key == KEY_NUM6 || key == KEY_NUM4 || key == KEY_NUM5)) {
										level.missed = true;
									}
									break;
								}
								case 11:
								case 14: {
									final ChoiceScreen choice = choiceScreen;
									// In state 1, fire picks the four choices and asks for state
									// 2.
									switch (choice.state) {
										case 1: {
											switch (key) {
												case -6:
												case FIRE:
												case KEY_NUM5: {
													choice.pickChoices();
													choice.pendingState = 2;
													choice.game.inputLocked = false;
													break;
												}
											}
											break;
										}
										case 2: {
											int picked = -1;
											int correct = -1;
											int answer = 0;
											// The correct value comes from altValues in easy mode,
											// or from the count table of the current difficulty.
											// correct is its position in choiceOrder, and stays -1
											// if it is absent, which makes every pick wrong.
											if (choice.easyMode) {
												answer = GameTables.altValues[choice.difficulty][choice.questionIndex];
											}
											else {
												switch (choice.difficulty) {
													case 0: {
														answer = Screen.questionCounts[choice.questionIndex];
														break;
													}
													case 1: {
														answer = Screen.category2Counts[choice.questionIndex];
														break;
													}
													case 2: {
														answer = Screen.category3Counts[choice.questionIndex];
														break;
													}
												}
											}
											for (int k = 0; k < 4; ++k) {
												if (choice.choiceOrder[k] == answer) {
													correct = k;
												}
											}
											switch (key) {
												case UP:
												case KEY_NUM2: {
													choice.selectedChoice--;
													if (choice.selectedChoice < 0) {
														choice.selectedChoice = 3;
													}
													break;
												}
												case DOWN:
												case KEY_NUM8: {
													choice.selectedChoice++;
													choice.selectedChoice %= 4;
													break;
												}
												case FIRE:
												case KEY_NUM5: {
													picked = choice.selectedChoice;
													break;
												}
											}
											// A pick asks for state 3 if right or 4 if wrong. With
											// no pick, a finished timer asks for state 5.
											if (picked >= 0) {
												choice.selectedChoice = picked;
												if (correct == picked) {
													choice.pendingState = 3;
													choice.game.soundPlayer.queueSound(4, false);
												}
												else {
													choice.game.soundPlayer.queueSound(19, false);
													choice.pendingState = 4;
												}
												choice.ready = true;
											}
											else if (choice.game.ticker.finished) {
												choice.pendingState = 5;
												choice.ready = true;
											}
											for (int k = 0; k < 4; ++k) {
												choice.chosen[k] = false;
											}
											break;
										}
										case 3:
										case 4:
										case 5:
										case 6:
										case 7: {
											switch (key) {
												case FIRE:
												case KEY_NUM5: {
													choice.selectedChoice = 0;
													choice.ready = false;
													// A wrong answer or a timeout raises choiceCount.
													// Outside easy mode the fourth one ends the game on
													// the result screen.
													if (choice.state == 5 || choice.state == 4) {
														if (!choice.easyMode) {
															if (++choice.choiceCount >= 4) {
																choice.game.gameState = 15;
																choice.game.gameOverScreen.active = true;
																choice.game.gameOverScreen.update(-1L);
																break;
															}
														}
														else {
															choice.choiceCount++;
														}
													}
													if (choice.state != 7 && choice.state != 6) {
														// Once the questions of a difficulty are used up,
														// points are added by the number answered. For
														// example, difficulty 1 with 5 answered adds 2
														// points, and difficulty 2 with 6 answered adds 4.
														if (choice.questionNumber >= choice.maxQuestions) {
															if (!choice.easyMode) {
																switch (choice.difficulty) {
																	case 0: {
																		if (choice.answered >= 5) {
																			choice.game.gameOverScreen.pendingScore += 3;
																			break;
																		}
																		if (choice.answered >= 4) {
																			choice.game.gameOverScreen.pendingScore += 2;
																			break;
																		}
																		choice.game.gameOverScreen.pendingScore++;
																		break;
																	}
																	case 1: {
																		if (choice.answered >= 6) {
																			choice.game.gameOverScreen.pendingScore += 3;
																			break;
																		}
																		if (choice.answered >= 5) {
																			choice.game.gameOverScreen.pendingScore += 2;
																			break;
																		}
																		choice.game.gameOverScreen.pendingScore++;
																		break;
																	}
																	case 2: {
																		if (choice.answered >= 6) {
																			choice.game.gameOverScreen.pendingScore += 4;
																			break;
																		}
																		if (choice.answered >= 5) {
																			choice.game.gameOverScreen.pendingScore += 3;
																			break;
																		}
																		if (choice.answered >= 4) {
																			choice.game.gameOverScreen.pendingScore += 2;
																			break;
																		}
																		choice.game.gameOverScreen.pendingScore++;
																		break;
																	}
																}
																if (!saveData.cleared[choice.game.levelIndex]) {
																	choice.game.gameOverScreen.bonusAwarded = true;
																}
																else {
																	choice.game.gameOverScreen.bonusAwarded = false;
																}
															}
															else {
																choice.game.gameOverScreen.pendingScore += GameTables.bonusTable[choice.game.levelIndex][choice.answered];
																// In easy mode the bonus needs at least 1 answer for
																// levels 0 and 1, 2 answers for levels 2 to 5, and 3
																// answers from level 6 up.
																if ((choice.game.levelIndex <= 1 && choice.answered >= 1) || (choice.game.levelIndex <= 5 && choice.game.levelIndex > 1 && choice.answered >= 2) || (choice.game.levelIndex > 5 && choice.answered >= 3)) {
																	if (!saveData.cleared[choice.game.levelIndex]) {
																		choice.game.gameOverScreen.bonusAwarded = true;
																	}
																	else {
																		choice.game.gameOverScreen.bonusAwarded = false;
																	}
																}
																choice.game.textIndex = -1;
															}
															choice.choiceCount = 0;
															choice.answered = 0;
															// Easy mode, or passing difficulty 2, ends as a win.
															// Otherwise the next difficulty gets a fresh
															// shuffled question order, and the previous
															// difficulty's image is swapped for the new one.
															if (choice.easyMode || ++choice.difficulty > 2) {
																choice.game.gameState = 15;
																choice.game.gameOverScreen.active = true;
																choice.game.won = true;
																choice.difficulty = 2;
																choice.game.gameOverScreen.update(-1L);
																break;
															}
															choice.questionNumber = 0;
															switch (choice.difficulty) {
																case 0: {
																	choice.questionTotal = Screen.questionIds.length;
																	break;
																}
																case 1: {
																	choice.questionTotal = Screen.category2Ids.length;
																	break;
																}
																case 2: {
																	choice.questionTotal = Screen.category3Ids.length;
																	break;
																}
															}
															choice.order = new int[choice.questionTotal];
															for (int l = 0; l < choice.questionTotal; ++l) {
																choice.order[l] = l;
															}
															choice.shuffleOrder();
															choice.images[choice.difficulty - 1] = null;
															System.gc();
															choice.images[choice.difficulty] = loadBinImage(1 + choice.difficulty, 53, null);
														}
														choice.pickChoices();
														choice.pendingState = 2;
														break;
													}
													// States 6 and 7 go to the result screen, and state
													// 6 counts as a win.
													choice.game.gameState = 15;
													choice.game.gameOverScreen.active = true;
													if (choice.state == 6) {
														choice.game.won = true;
													}
													choice.game.gameOverScreen.update(-1L);
													break;
												}
											}
											break;
										}
									}
									break;
								}
								case 15: {
									final ResultPanel stageSummary = gameOverScreen;
									switch (key) {
										case FIRE:
										case KEY_NUM5: {
											// Fire closes the result screen and returns to the
											// main menu with music track 3 and no active level.
											stageSummary.game.beginLoading();
											stageSummary.finished = true;
											stageSummary.game.soundPlayer.stopSound();
											if (stageSummary.game.menu.screenState != 1) {
												stageSummary.game.menu.setScreen(2, false);
											}
											stageSummary.game.gameState = 2;
											stageSummary.game.subState = 2;
											stageSummary.game.lastKey = 0;
											stageSummary.game.tickLoading();
											stageSummary.game.frameDelay = 100L;
											stageSummary.game.soundPlayer.queueSound(3, true);
											stageSummary.game.levelIndex = -1;
											stageSummary.messageCode = -1;
											break;
										}
									}
									break;
								}
							}
						}
					}
				}
				// The key guard is cleared once a frame starts after it.
				if (ignoreKeysUntil >= 0L && frameStart > ignoreKeysUntil) {
					ignoreKeysUntil = -1L;
				}
				// The key is consumed this frame even when no handler took it.
				lastKey = 0;
				// The tick runs only when the state is unchanged since the last frame, so a new
				// state first ticks a frame later, after clearState.
				if (lastState == gameState) {
					switch (gameState) {
						case 0:
						case 16:
						case 19: {
							// Each logo state loads its assets on its first tick and sets its
							// timeout: 4000 ms for state 19 and 3000 ms for the others.
							if (logoImage == null) {
								if (gameState == 19) {
									fonts[2] = new BitmapFont(4, 0);
									logoImage = loadBinImage(7, 51, null);
									timeout = System.currentTimeMillis() + 4000L;
								}
								else if (gameState == 16) {
									fonts[0] = new BitmapFont(4, 0, loadPalette(7));
									logoImage = loadBinImage(2, 51, null);
									statusText = new String(fonts[0].wrapText(strings[396], 156));
									blockTop = 220 - logoImage.getHeight() - 2 - fonts[0].measureHeight(statusText.toCharArray()) >> 1;
									logoY = 110 - logoImage.getHeight();
									timeout = System.currentTimeMillis() + 3000L;
								}
								else {
									logoImage = loadBinImage(0, 51, null);
									sideImage = loadBinImage(1, 51, null);
									timeout = System.currentTimeMillis() + 3000L;
								}
							}
							// Logo order as traced: 19 goes to 16, 16 goes to 0, and 0 goes to 1
							// with menu.selected set to -1.
							if (gameState == 16) {
								if (System.currentTimeMillis() > timeout) {
									logoImage = null;
									gameState = 0;
								}
								break;
							}
							if (gameState != 19) {
								if (System.currentTimeMillis() > timeout) {
									gameState = 1;
									menu.selected = -1;
								}
								break;
							}
							if (System.currentTimeMillis() > timeout) {
								logoImage = null;
								sideImage = null;
								System.gc();
								gameState = 16;
							}
							break;
						}
						case 1: {
							// State 1 launches the game chosen by menu.selected (0 to 9). Any
							// other value, including the -1 left by the logos, opens the main
							// menu. Each branch shows the loading screen while its screen is
							// built, and the end of the frame hides it again.
							won = false;
							gameOverScreen.bonusAwarded = false;
							transitionPending = false;
							frameDelay = 100L;
							switch (menu.selected) {
								case 0: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									System.gc();
									tickLoading();
									gameScreen = new GameScreen(this);
									gameScreen.startLevel(0);
									tickLoading();
									gameState = 4;
									screenIndex = 0;
									break;
								}
								case 1: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									tickLoading();
									System.gc();
									puzzleScreen = new MemoryGame(this);
									puzzleScreen.enter();
									tickLoading();
									gameState = 5;
									screenIndex = 1;
									puzzleScreen.isActive = true;
									break;
								}
								case 2: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									System.gc();
									tickLoading();
									dialsScreen = new StageScreen(this);
									final StageScreen stage = dialsScreen;
									stage.game.background = loadBinImage(13, 51, null);
									stage.roundStep = 0;
									stage.backgroundPending = false;
									stage.setupStage(3);
									stage.game.ticker.reset();
									// The intro text is chosen by round: introTexts[roundStep].
									stage.game.textIndex = GameTables.introTexts[stage.roundStep];
									stage.game.prepareScroll(true);
									stage.stageCommand = 1;
									tickLoading();
									gameState = 6;
									screenIndex = 2;
									frameDelay = 125L;
									break;
								}
								case 3: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									System.gc();
									tickLoading();
									gameScreen = new GameScreen(this);
									tickLoading();
									gameScreen.startLevel(2);
									gameState = 7;
									screenIndex = 3;
									break;
								}
								case 4: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									System.gc();
									tickLoading();
									cardsScreen = new GameBoard(this);
									cardsScreen.level = 1;
									tickLoading();
									final GameBoard board = cardsScreen;
									board.tileImage = loadBinImage(2, 54, null);
									board.timerIcon = loadBinImage(3, 54, null);
									board.game.background = loadBinImage(13, 51, null);
									board.flipAnim = new Sprite(27, 33, 50);
									board.shadowImage = loadBinImage(1, 54, null);
									board.markImage = loadBinImage(0, 54, null);
									board.hintAnim = new Sprite(29, 35, 50);
									board.symbolAnim = new Sprite(28, 34, 50);
									board.counterSprite = new Sprite(45, 59, 50);
									board.game.tickLoading();
									board.layoutCards();
									board.shuffleCards();
									board.game.ticker.reset();
									board.matchedCount = 0;
									board.selection.count = 0;
									board.cursor = new Tween(0, 0);
									board.barWidth = 58;
									board.game.screenType = 1;
									board.game.textIndex = 375;
									board.game.prepareScroll(true);
									gameState = 8;
									screenIndex = 4;
									break;
								}
								case 5: {
									soundPlayer.stopSound();
									beginLoading();
									frameDelay = 50L;
									tickLoading();
									menu.releaseResources();
									gameScreen = new GameScreen(this);
									tickLoading();
									gameScreen.startLevel(4);
									gameState = 9;
									screenIndex = 5;
									break;
								}
								case 6: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									System.gc();
									tickLoading();
									fightScreen = new GameLevel(this);
									fightScreen.levelNumber = 1;
									tickLoading();
									fightScreen.initialize();
									gameState = 10;
									screenIndex = 6;
									frameDelay = 50L;
									break;
								}
								case 7: {
									soundPlayer.stopSound();
									beginLoading();
									menu.releaseResources();
									System.gc();
									tickLoading();
									choiceScreen = new ChoiceScreen(this);
									tickLoading();
									choiceScreen.setup(false);
									gameState = 11;
									break;
								}
								case 8: {
									soundPlayer.stopSound();
									beginLoading();
									frameDelay = 50L;
									tickLoading();
									menu.releaseResources();
									gameScreen = new GameScreen(this);
									tickLoading();
									gameScreen.startLevel(5);
									gameState = 9;
									screenIndex = 8;
									break;
								}
								case 9: {
									soundPlayer.stopSound();
									beginLoading();
									frameDelay = 50L;
									tickLoading();
									menu.releaseResources();
									gameScreen = new GameScreen(this);
									tickLoading();
									gameScreen.startLevel(6);
									gameState = 9;
									break;
								}
								default: {
									menu.setScreen(menu.screenState, false);
									gameState = 2;
									break;
								}
							}
							break;
						}
						case 2: {
							menu.onTick(frameStart);
							break;
						}
						case 3: {
							if (menu.screenState == 1) {
								resumeRequested = true;
								break;
							}
							menu.onTick(frameStart);
							break;
						}
						case 4:
						case 7: {
							gameScreen.update(frameStart);
							break;
						}
						case 5: {
							puzzleScreen.update(frameStart);
							break;
						}
						case 6: {
							dialsScreen.update(frameStart);
							break;
						}
						case 8: {
							cardsScreen.update(frameStart);
							break;
						}
						case 9:
						case 13: {
							// The gameScreen mode picks the StageScreen2 level: mode 4 gives 2, 5
							// gives 3 and 6 gives 4. Any other mode leaves stageTwoScreen unset.
							if (transitionPending) {
								tickLoading();
								transitionPending = false;
								final int mode = gameScreen.mode;
								gameScreen.dispose();
								gameScreen = null;
								System.gc();
								switch (mode) {
									case 4: {
										stageTwoScreen = new StageScreen2(this);
										stageTwoScreen.startLevel(2);
										break;
									}
									case 5: {
										stageTwoScreen = new StageScreen2(this);
										stageTwoScreen.startLevel(3);
										tickLoading();
										break;
									}
									case 6: {
										stageTwoScreen = new StageScreen2(this);
										stageTwoScreen.startLevel(4);
										break;
									}
								}
								lastKey = 0;
							}
							if (gameScreen != null) {
								gameScreen.update(frameStart);
							}
							if (stageTwoScreen != null) {
								stageTwoScreen.update(frameStart);
							}
							break;
						}
						case 10: {
							fightScreen.updateLevel(frameStart);
							break;
						}
						case 11:
						case 14: {
							choiceScreen.update(frameStart);
							break;
						}
						case 15: {
							gameOverScreen.update(frameStart);
							break;
						}
						case 17: {
							// The first tick creates the back buffer and then moves to the first
							// logo screen.
							screenWidth = 176;
							screenHeight = 220;
							backBuffer = Image.createImage(screenWidth, screenHeight);
							gameState = 19;
							break;
						}
					}
				}
				// A state change outside a pause frees the resources of the state being left.
				// Entering state 14 from any state but 3 also builds a ChoiceScreen set up with
				// true.
				if (lastState != gameState && !inSubState) {
					clearState();
					if (gameState == 14 && lastState != 3) {
						beginLoading();
						soundPlayer.stopSound();
						choiceScreen = new ChoiceScreen(this);
						tickLoading();
						choiceScreen.setup(true);
					}
				}
				lastState = gameState;
				final SoundManager sound = soundPlayer;
				// At most one sound request is taken per frame, oldest first. With sound off it is
				// dropped. While the canvas is hidden, only the track is remembered for later.
				if (!sound.soundQueue.isEmpty()) {
					final int[] request = (int[]) sound.soundQueue.firstElement();
					sound.soundQueue.removeElementAt(0);
					final int track = request[0];
					final boolean loop = request[1] != 0;
					if (saveData.flags[0] && !hidden) {
						sound.stopSound();
						sound.looping = loop;
						sound.currentSound = track;
						try {
							sound.player = Manager.createPlayer(sound.getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
							sound.player.addPlayerListener(sound.listener);
							// A loop count of -1 makes the player repeat the track until it is
							// stopped.
							sound.player.setLoopCount(loop ? -1 : 1);
							sound.player.prefetch();
							sound.player.start();
							sound.playing = true;
						}
						catch (Exception e) {
							sound.playing = false;
							new StringBuffer().append("play error|").append(e).toString();
						}
					}
					else if (saveData.flags[0] && hidden) {
						sound.looping = loop;
						sound.currentSound = track;
					}
				}
				// Repainting is skipped only when the menu shows layoutType 3 on screen type 2
				// and no repaint was asked for.
				if (screenType != 2 || menu.layoutType != 3 || menu.repaintNeeded) {
					repaint();
					serviceRepaints();
					menu.repaintNeeded = false;
				}
				// A loading screen ends at the end of the frame, except while a stage transition
				// is pending.
				if (!canDraw && !transitionPending) {
					lastKey = 0;
					canDraw = true;
				}
				// Sleeps for the rest of frameDelay. For example, frameDelay 100 with 30 ms of
				// work sleeps 70 ms.
				if (System.currentTimeMillis() - frameStart < frameDelay) {
					sleepMillis(frameDelay - (System.currentTimeMillis() - frameStart));
				}
			}
		}
		this.soundPlayer.stopSound();
		MainCanvas.app.notifyDestroyed();
	}

	/**
	 * An interrupted sleep returns early and the exception is ignored.
	 */
	static void sleepMillis(final long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (Exception ex) {}
	}

	/**
	 * Only the first call of a loading period resets the dots. Every call repaints, so the loading
	 * screen appears before the slow setup that follows.
	 */
	final void beginLoading() {
		if (canDraw) {
			canDraw = false;
			dotCount = 0;
			maxDots = 3;
			loadingDots = strings[416];
			nextDotTime = System.currentTimeMillis() + 40L;
			nextPaintTime = System.currentTimeMillis() + 40L;
		}
		refresh();
	}

	/**
	 * Called between slow setup steps on the loop thread. Once 40 ms have passed it advances the
	 * dots and repaints, and it drops any pending key.
	 */
	final void tickLoading() {
		if (!canDraw) {
			lastKey = 0;
			boolean dotsChanged = false;
			if (System.currentTimeMillis() > nextDotTime) {
				++dotCount;
				if (dotCount >= maxDots) {
					loadingDots = strings[416];
					dotCount = 0;
				}
				else {
					loadingDots = loadingDots + " .";
				}
				nextDotTime = System.currentTimeMillis() + 40L;
				dotsChanged = true;
			}
			if (dotsChanged) {
				refresh();
			}
		}
	}

	/**
	 * Turns drawing back on and drops the pending key, but only if loading was active.
	 */
	final void endLoading() {
		if (!canDraw) {
			lastKey = 0;
			canDraw = true;
		}
	}

	private void refresh() {
		// Repaints unless the canvas has just been re-shown while drawing is enabled.
		if (!shown || !canDraw) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Frees the resources of the screen for lastState by nulling image and sprite fields so gc can
	 * reclaim them. A caller that leaves a state other than the previous frame's must set
	 * lastState first.
	 */
	final void clearState() {
		switch (lastState) {
			case 0: {
				logoImage = null;
				sideImage = null;
				break;
			}
			case 4: {
				gameScreen.dispose();
				gameScreen = null;
				break;
			}
			case 5: {
				final MemoryGame memoryGame = puzzleScreen;
				memoryGame.markerSprite = null;
				memoryGame.boardImage = null;
				memoryGame.game.cachedImage = null;
				memoryGame.pieceImage = null;
				memoryGame.game.background = null;
				memoryGame.game.ticker.release();
				puzzleScreen = null;
				break;
			}
			case 6: {
				final StageScreen stage = dialsScreen;
				stage.hubImage = null;
				stage.game.cachedImage = null;
				stage.backgroundImage = null;
				stage.orbiterImage = null;
				stage.markSprite = null;
				stage.game.background = null;
				stage.game.ticker.release();
				stage.sprinklesB = null;
				stage.sprinklesA = null;
				for (int i = 0; i < stage.activeCells.length; ++i) {
					stage.activeCells[i].state = null;
					stage.cellsA[i].state = null;
					stage.cellsB[i].state = null;
				}
				dialsScreen = null;
				break;
			}
			case 7: {
				gameScreen.dispose();
				gameScreen = null;
				break;
			}
			case 8: {
				final GameBoard board = cardsScreen;
				board.game.ticker.release();
				board.tileImage = null;
				board.game.cachedImage = null;
				board.markImage = null;
				board.flipAnim = null;
				board.hintAnim = null;
				board.game.background = null;
				board.symbolAnim = null;
				board.shadowImage = null;
				cardsScreen = null;
				break;
			}
			case 9:
			case 13: {
				if (stageTwoScreen != null) {
					stageTwoScreen.release();
					stageTwoScreen = null;
				}
				if (gameScreen != null) {
					gameScreen.dispose();
					gameScreen = null;
				}
				break;
			}
			case 10: {
				final GameLevel level = fightScreen;
				level.playerSheetImage = null;
				level.enemySheetImage = null;
				level.backgroundImage = null;
				level.itemSprite = null;
				level.answeredItemSprite = null;
				level.enemyIconImage = null;
				level.meterSprite = null;
				level.burstSprite = null;
				level.frameImage = null;
				level.playerAnim = null;
				level.enemyAnim = null;
				level.activeItemSprite = null;
				level.playerIconImage = null;
				level.enemyAnim = null;
				level.game.background = null;
				level.game.cachedImage = null;
				level.game.ticker.release();
				fightScreen = null;
				break;
			}
			case 11: {
				if (choiceScreen != null) {
					choiceScreen.dispose();
					choiceScreen = null;
				}
				break;
			}
			case 14: {
				if (choiceScreen != null) {
					choiceScreen.dispose();
					choiceScreen = null;
				}
				break;
			}
			case 15: {
				final ResultPanel panel = gameOverScreen;
				panel.game.cachedImage = null;
				panel.rankMessage = null;
				panel.game.menu.setScreen(panel.game.menu.screenState, true);
				break;
			}
			case 16: {
				logoImage = null;
				break;
			}
			case 19: {
				logoImage = null;
				break;
			}
		}
		System.gc();
	}

	protected final void hideNotify() {
		// The hidden flag makes repeated calls do nothing. Sound is stopped, and lastSound is -1
		// when nothing was playing.
		if (!hidden) {
			hidden = true;
			shown = false;
			if (ticker != null) {
				ticker.lastTickMs = -1L;
			}
			// stopSound() happens in the middle, and currentSound is put back afterwards so the
			// track can be restarted when the canvas is shown again.
			if (soundPlayer.playing) {
				soundPlayer.lastSound = soundPlayer.currentSound;
				soundPlayer.stopSound();
				soundPlayer.currentSound = soundPlayer.lastSound;
			}
			else {
				soundPlayer.lastSound = -1;
			}
			lastKey = 0;
		}
	}

	protected final void showNotify() {
		// Marks the canvas as shown for the next frame of run() and guards keys for 500 ms.
		if (hidden) {
			hidden = false;
			shown = true;
			lastKey = 0;
			ignoreKeysUntil = System.currentTimeMillis() + 500L;
		}
	}

	/**
	 * Keys act on release only, through keyReleased.
	 */
	public final void keyPressed(final int keyCode) {}

	public final void keyReleased(final int keyCode) {
		// cheatIndex only moves forward on a match and is never reset on a miss, so other keys
		// may come between the code's keys.
		if ((gameState == 19 || gameState == 0 || gameState == 16) && !cheatUnlocked && keyCode == MainCanvas.cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == MainCanvas.cheatCode.length) {
				cheatUnlocked = true;
				for (int i = 0; i < 10; ++i) {
					saveData.unlocked[i] = true;
				}
			}
		}
		// Raw codes -6, -7 and -11 keep no game action unless it is FIRE. They then reach the
		// fallback below as raw codes, which is how the pause branch of run() sees them.
		if (getGameAction(keyCode) == FIRE || (keyCode != -6 && keyCode != -7 && keyCode != -11)) {
			this.lastKey = getGameAction(keyCode);
		}
		// Keys with no game action fall back to the raw code, such as KEY_NUM2 = 50, KEY_STAR = 42
		// and KEY_POUND = 35. This is why the handlers test pairs like UP/KEY_NUM2.
		if (this.lastKey == 0) {
			this.lastKey = keyCode;
		}
		// Keys released while loading are discarded.
		if (!canDraw) {
			this.lastKey = 0;
		}
	}

	/**
	 * Formats milliseconds as m:ss, dropping any part of a second. For example, 75000 gives "1:15"
	 * and 65000 gives "1:05".
	 */
	private String formatTime(final long millis) {
		final int totalSeconds = (int) (millis / 1000L);
		final int minutes = totalSeconds / 60;
		final int seconds = totalSeconds % 60;
		return Integer.toString(minutes) + ":" + ((seconds <= 9) ? "0" : "") + Integer.toString(seconds);
	}

	final void prepareScroll(final boolean levelIntro) {
		// Locks input until the panel is dismissed. Text index 20 appends the level name,
		// strings[435 + levelIndex], and strings[314] instead of a score table.
		inputLocked = true;
		String text = strings[textIndex];
		tickLoading();
		if (levelIntro) {
			if (textIndex == 20) {
				text = text + "||" + strings[435 + levelIndex] + "||" + strings[314];
			}
			else {
				// boundsBase is the base of the current game in scoreBounds. scoreBounds[boundsBase]
				// is the top score and is followed by time limits in ms. Exactly one game screen
				// must exist, or boundsBase stays -1.
				int boundsBase = -1;
				scoreText = "";
				if (gameScreen != null) {
					if (gameScreen.mode == 0) {
						boundsBase = 0;
					}
					else if (gameScreen.mode == 1) {
						boundsBase = 5;
					}
					else if (gameScreen.mode == 2) {
						boundsBase = 30;
					}
					else if (gameScreen.mode == 3) {
						boundsBase = 35;
					}
					else if (gameScreen.mode == 4) {
						boundsBase = 50;
					}
					else if (gameScreen.mode == 5) {
						boundsBase = 65;
					}
					else if (gameScreen.mode == 6) {
						boundsBase = 70;
					}
				}
				else if (puzzleScreen != null) {
					if (puzzleScreen.level == 0) {
						boundsBase = 10;
					}
					else if (puzzleScreen.level == 1) {
						boundsBase = 15;
					}
				}
				else if (dialsScreen != null) {
					if (dialsScreen.roundStep == 0) {
						boundsBase = 20;
					}
					else if (dialsScreen.roundStep == 1) {
						boundsBase = 22;
					}
					else if (dialsScreen.roundStep == 2) {
						boundsBase = 24;
					}
					else if (dialsScreen.roundStep == 3) {
						boundsBase = 27;
					}
				}
				else if (cardsScreen != null) {
					if (cardsScreen.level == 1) {
						boundsBase = 40;
					}
					else if (cardsScreen.level == 2) {
						boundsBase = 45;
					}
				}
				else if (fightScreen != null) {
					if (fightScreen.levelNumber == 1) {
						boundsBase = 55;
					}
					else if (fightScreen.levelNumber == 2) {
						boundsBase = 60;
					}
				}
				int points = GameTables.scoreBounds[boundsBase];
				scoreText = strings[432] + formatTime(GameTables.scoreBounds[boundsBase + 1]) + " = " + Integer.toString(points) + strings[433];
				points--;
				int rowCount;
				// The rows cover the time ranges from limit boundsBase+i plus 1 s up to limit
				// boundsBase+i+1, with one point less per row. Example: a top score of 4 gives 4, 3
				// and 2 up to the third limit and 1 beyond it.
				if (gameScreen != null && gameScreen.mode > 1) {
					rowCount = 3;
				}
				else {
					rowCount = GameTables.scoreBounds[boundsBase] - 1;
				}
				System.out.println("numScoreBounds = " + rowCount);
				for (int i = 1; i < rowCount; ++i) {
					scoreText += "|";
					scoreText = scoreText + strings[432] + formatTime(GameTables.scoreBounds[boundsBase + i] + 1000) + "-" + formatTime(GameTables.scoreBounds[boundsBase + i + 1]) + " = " + Integer.toString(points) + strings[433];
					points--;
				}
				scoreText += "|";
				// The last row ends with strings[433] for game modes above 1 and with strings[434]
				// otherwise.
				if (gameScreen != null && gameScreen.mode > 1) {
					scoreText = scoreText + strings[432] + formatTime(GameTables.scoreBounds[boundsBase + rowCount] + 1000) + "+" + " = " + Integer.toString(points) + strings[433];
				}
				else {
					scoreText = scoreText + strings[432] + formatTime(GameTables.scoreBounds[boundsBase + rowCount] + 1000) + "+" + " = " + Integer.toString(points) + strings[434];
				}
				// On the fight screen the score table is wrapped on its own, and paintScroll draws
				// it below the item rows.
				if (fightScreen != null) {
					scoreText = scoreText + "||" + strings[314];
					scoreText = new String(fonts[0].wrapText(scoreText, screenWidth - 16));
				}
				else {
					text = text + "||" + scoreText + "||" + strings[314];
				}
			}
		}
		tickLoading();
		scroller = new Tween(0, 0);
		// The wrap width is screenWidth - 40, which is 136 px on the 176 px screen.
		final char[] wrapped = fonts[0].wrapText(text, screenWidth - 40);
		scrollText = new String(wrapped);
		scrollLength = fonts[0].measureHeight(wrapped);
		if (fightScreen != null) {
			// On the fight screen, five item rows and the score table scroll below the text
			// and count toward its length.
			scrollLength = scrollLength + 5 * (fightScreen.itemSprite.frameHeight + 2) + fonts[0].lineHeight + 6 + fonts[0].measureHeight(scoreText.toCharArray());
		}
		// The text rests at the top for 4.5 s before it can scroll.
		scrollEndTime = System.currentTimeMillis() + 4500L;
		scrollWaiting = true;
	}

	/**
	 * Reloads the splash and title images if they were freed. It then runs the scroll cycle: a 4.5
	 * s pause, a scroll to the end, a pause, and a jump back to the top. It draws everything
	 * inside a framed box.
	 */
	final void paintScroll(final Graphics graphics) {
		if (splashImage == null) {
			splashImage = loadBinImage(5, 51, null);
		}
		if (titleImage == null) {
			titleImage = loadBinImage(17, 51, null);
		}
		final int width = screenWidth - 20;
		// The box holds four lines plus 20 px. For example, lineHeight 10 gives (11 << 2) + 20 =
		// 64.
		final int height = (fonts[0].lineHeight + 1 << 2) + 20;
		if (scrollWaiting) {
			if (System.currentTimeMillis() > scrollEndTime) {
				scrollWaiting = false;
				// Scrolling starts only from the top and only for text at least four lines tall.
				// It moves (lines - 4) * (lineHeight + 1) over (lines - 4) * 4500 ms. For example,
				// 8 lines of height 10 move 44 over 18000 ms. Otherwise the text snaps to the top
				// and waits again.
				if ((scroller.curY >> 8) == 0 && scrollLength >= fonts[0].lineHeight + 1 << 2) {
					final int lineCount = scrollLength / fonts[0].lineHeight;
					scroller.startMove(0, (lineCount - 4) * (fonts[0].lineHeight + 1), (lineCount - 4) * 4500);
				}
				else {
					scroller.curY = 0;
					scrollWaiting = true;
					scrollEndTime = System.currentTimeMillis() + 4500L;
				}
			}
		}
		else {
			scroller.advance(System.currentTimeMillis());
			// Reaching the target starts another pause. Since curY is then not 0, the next pause
			// ends with a jump back to the top.
			if (scroller.curY == scroller.targetY) {
				scrollWaiting = true;
				scrollEndTime = System.currentTimeMillis() + 4500L;
			}
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(splashImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawImage(titleImage, screenWidth >> 1, 16, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(16777215);
		graphics.drawRect(10, 10, width, height);
		// The clip starts 10 px inside the box's top edge, so the text scrolls out of sight below
		// the frame line.
		graphics.setClip(10, 20, width, height - 20);
		fonts[0].drawText(graphics, scrollText, 20, 20 - (scroller.curY >> 8), Graphics.TOP | Graphics.LEFT);
		if (fightScreen != null) {
			int rowY = 20 + fonts[0].measureHeight(scrollText.toCharArray());
			for (int i = 0; i < 5; ++i) {
				// Each of five rows shows item frame i and the wrapped strings[309 + i] beside it.
				// The rows move with the same scroll offset as the text.
				fonts[0].drawText(graphics, new String(fonts[0].wrapText(strings[309 + i], screenWidth - 16)), 20 + fightScreen.itemSprite.frameWidth, rowY + (fightScreen.itemSprite.frameHeight >> 1) - (scroller.curY >> 8), Graphics.VCENTER | Graphics.LEFT);
				fightScreen.itemSprite.drawFrame(graphics, 20, rowY - (scroller.curY >> 8), i, 0, Graphics.TOP | Graphics.LEFT);
				rowY += fightScreen.itemSprite.frameHeight + 2;
			}
			fonts[0].drawText(graphics, scoreText, 20, rowY - (scroller.curY >> 8), Graphics.TOP | Graphics.LEFT);
		}
		// The full-screen clip is restored for the drawing that follows.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
}
