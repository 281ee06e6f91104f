/*
 * Runs one timed aim-and-fire level. startLevel loads the layout for a mode and leaves the ticker
 * paused until the start key, which has handleKey build ten rounds of randomly active lanes.
 * update then animates lane panels in and out, times each round against roundDuration, and
 * advances rounds. handleKey moves the aim across three lanes, cycles columns, starts reloads and
 * resolves shots. Shots queue score popups, which paint moves and adds to score when they land.
 * Failures raise warned, which paint turns into a red flash and a lives check, and update acts on
 * the resulting pendingExit or on score reaching targetHits.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every per-level value lives in fields shared by startLevel, handleKey, update and paint, so
 * startLevel must run before the others. lanePanels is indexed by the slot type held in laneSlots,
 * not by lane number.
 */
final class GameScreen implements Screen {

	private Image markerImage;
	private Image trackImage;
	private Image frameImage;
	private Image coinIcon;
	private Image column1Icon;
	private Image column1AmmoIcon;
	private Image column2Icon;
	private Image scoreIcon;
	private Image backgroundImage;
	private Image[] aimImages = new Image[2];

	private int phase; // 0=ready, 1=active, 2=ending
	/**
	 * Lowest offset of a mode 0 panel. Offsets start here, drop by 7 per update while the lane is
	 * active and rise by 7 again while it retreats.
	 */
	private int maxOffset;
	/**
	 * Row of laneActive, laneHolding and laneOffsets in use, 0 to 9. Reaching 10 rebuilds every
	 * row through prepareRound.
	 */
	private int round;
	/**
	 * Aimed lane 0 to 2, wrapping both ways in handleKey. It selects aimPos and the lane that
	 * column 0 and 1 shots start from.
	 */
	private int lane;
	/**
	 * Selected column, an index into ammo, reloading, reloadEnd and the Screen reload tables. It
	 * cycles modulo columnCount, so in mode 0 it stays 0.
	 */
	private int column;
	/**
	 * 1 in mode 0, 2 in mode 1, 3 otherwise.
	 */
	private int columnCount;
	/**
	 * Lanes hit this level. Unlike score it rises at once, and when it reaches targetHits update
	 * stops starting new rounds.
	 */
	private int hitCount;
	private int targetHits; // score needed to finish the level
	/**
	 * Level mode 0 to 6, set by startLevel and moved from 2 to 3 by update. It picks layout,
	 * target, draw order and lane animation.
	 */
	int mode;
	private int score;
	/**
	 * Round in 0..4 that gets a type-3 slot outside mode 0. bonusRoundB does the same for a round
	 * in 5..9, so each ten-round cycle has two such rounds.
	 */
	private int bonusRoundA;
	private int bonusRoundB;
	private int roundDuration; // ms to hit
	private int remaining; // misses so far; five ends the game

	private int[] laneSlots = new int[3]; // slot types currently in each lane
	private int[] ammo = new int[3]; // remaining uses per column

	/**
	 * Set once phase 2 begins, so that active lanes retreat. Cleared when the next round starts.
	 */
	private boolean roundEnding;
	/**
	 * Tracks whether the current column is empty. While it is true and no reload runs, paint
	 * blinks a warning instead of the normal message.
	 */
	private boolean outOfAmmo;
	/**
	 * True while the column 0 counter animation plays. It blocks further shots until update sees
	 * coinCounter.mode return to 0.
	 */
	private boolean firing;
	/**
	 * Set by a failed shot or a timeout penalty. It stops remaining rising twice before paint
	 * consumes it, and paint clears it after one red frame.
	 */
	private boolean warned;
	/**
	 * True while column2Effect plays through its frames after a column 2 shot.
	 */
	private boolean showingEffect;
	/**
	 * Flipped every 500 ms of ticker time in update; drives the out-of-ammo blink.
	 */
	private boolean blinkOn;
	/**
	 * Set by paint when misses reach five; the next update ends the game.
	 */
	private boolean pendingExit;

	private boolean[] reloading = new boolean[3];

	private Tween markerPos;
	private Tween trackPos;
	private Tween framePos;
	private Tween[] lanePos = new Tween[3];
	private Tween[] aimPos = new Tween[3];

	private long roundDeadline;
	private long blinkTime;

	/**
	 * Ticker time when each column's reload ends. A shot needs a press time past it, so the
	 * initial 0 allows firing at once.
	 */
	private long[] reloadEnd = new long[3];
	/**
	 * Per lane, the ticker time of its last panel frame step, keeping steps more than 150 ms
	 * apart.
	 */
	private long[] lastFrameStepTime = new long[3];

	private BitmapFont livesFont;
	private Sprite column2Effect;
	private Sprite coinCounter;
	private Sprite livesPanel;
	private Sprite comboText;
	private Sprite[] lanePanels = new Sprite[4];

	/**
	 * Ten rows of three flags: whether a lane can still be hit in that round. Shots clear them.
	 */
	private boolean[][] laneActive;
	/**
	 * Starts as a copy of laneActive and stays true while a lane's panel is still shown. A round
	 * ends when all three are false.
	 */
	private boolean[][] laneHolding;
	/**
	 * Vertical pixel offset of each mode 0 panel below its lane position; 0 means fully risen.
	 */
	private int[][] laneOffsets;

	/**
	 * Parallel to popups: element i holds the points for popup i, so both are always added and
	 * removed together.
	 */
	private Vector popupValues;
	private Vector popups;

	/**
	 * Per-level generator for lane patterns; bonus-slot choices use game.random instead.
	 */
	private Random random;
	private MainCanvas game;
	private long lastPopupEnd = -1; // ticker time after which the level may end

	/**
	 * Construct a new GameScreen instance.
	 * 
	 * @param game
	 *            the game canvas
	 */
	GameScreen(MainCanvas game) {
		this.game = game;
	}

	/**
	 * Initialize and start a level.
	 * 
	 * @param mode
	 *            the mode, 0 to 6
	 */
	public final void startLevel(int mode) {
		this.mode = mode;
		pendingExit = false;
		columnCount = 3;
		hitCount = 0;
		score = 0;
		this.popupValues = new Vector();
		this.popups = new Vector();
		// Each mode sets the hit target, column count and game.textIndex. A mode outside 0..6
		// keeps the previous targetHits and a columnCount of 3.
		switch (mode) {
		case 0:
			targetHits = 15;
			columnCount = 1;
			this.game.textIndex = 372;
			break;

		case 1:
			targetHits = 25;
			columnCount = 2;
			this.game.textIndex = 373;
			break;

		case 2:
			targetHits = 25;
			this.game.textIndex = 374;
			break;

		case 3:
			targetHits = 35;
			this.game.textIndex = 370;
			break;

		case 4:
			targetHits = 30;
			this.game.textIndex = 376;
			break;

		case 5:
			targetHits = 35;
			this.game.textIndex = 377;
			break;

		case 6:
			targetHits = 40;
			this.game.textIndex = 378;
			break;
		}

		// Added only to the aim positions computed below.
		int x_adjust = 0;

		this.game.tickLoading();

		// Three layouts: mode 0, modes 4 to 6, and modes 1 to 3. Each loads its images and fixes
		// the marker, track and lane positions.
		if (this.mode == 0) {
			backgroundImage = MainCanvas.loadBinImage(0, 52);
			markerImage = MainCanvas.loadBinImage(11, 52);
			this.game.tickLoading();

			trackImage = MainCanvas.loadBinImage(8, 52);
			frameImage = MainCanvas.loadBinImage(9, 52);
			this.game.tickLoading();

			markerPos = new Tween(0, 125);
			trackPos = new Tween(66, 110);
			framePos = new Tween(113, 120);

			lanePos[2] = new Tween(120, 94);
			lanePos[1] = new Tween(78, 40);
			lanePos[0] = new Tween(32, 99);

			Image img = MainCanvas.loadBinImage(30, 50);
			lanePanels[0] = new Sprite(img, 36);
			this.game.tickLoading();
			lanePanels[1] = new Sprite(img, 36);
			this.game.tickLoading();
			lanePanels[2] = new Sprite(img, 36);
			System.gc();

			lanePanels[0].frameIndex = 0;
			lanePanels[1].frameIndex = 0;
			lanePanels[2].frameIndex = 0;

			x_adjust = -9; // shifts the target markers left in this layout
		} else if (this.mode >= 4) {
			backgroundImage = MainCanvas.loadBinImage(0, 52);
			markerImage = MainCanvas.loadBinImage(10, 49);
			this.game.tickLoading();

			trackImage = MainCanvas.loadBinImage(3, 52);
			frameImage = MainCanvas.loadBinImage(4, 52);

			markerPos = new Tween(35, 106);
			trackPos = new Tween(36, 132);
			framePos = new Tween(94, 96);

			lanePos[2] = new Tween(109, 63);
			lanePos[1] = new Tween(52, 82);
			lanePos[0] = new Tween(37, 69);

			this.game.tickLoading();

			Image img2 = MainCanvas.loadBinImage(3, 50);
			Image img = MainCanvas.loadBinImage(2, 50);

			lanePanels[0] = new Sprite(img2, 0);
			this.game.tickLoading();
			lanePanels[1] = new Sprite(img, 2);
			this.game.tickLoading();
			lanePanels[2] = new Sprite(img, 2);

			lanePanels[0].frameIndex = 0;
			lanePanels[1].frameIndex = 0;
			lanePanels[2].frameIndex = 0;

		} else {
			backgroundImage = MainCanvas.loadBinImage(3, 49);
			this.game.tickLoading();
			markerImage = MainCanvas.loadBinImage(0, 49);
			trackImage = MainCanvas.loadBinImage(1, 49);

			trackPos = new Tween(0, 124);
			markerPos = new Tween(62, 81);
			this.game.tickLoading();

			lanePos[2] = new Tween(128, 90);
			lanePos[1] = new Tween(82, 58);
			lanePos[0] = new Tween(11, 80);

			Image img2 = MainCanvas.loadBinImage(3, 50);
			Image img = MainCanvas.loadBinImage(2, 50);

			lanePanels[0] = new Sprite(img2, 0);
			this.game.tickLoading();
			lanePanels[1] = new Sprite(img2, 0);
			this.game.tickLoading();
			lanePanels[2] = new Sprite(img, 2);

			lanePanels[0].frameIndex = 0;
			lanePanels[1].frameIndex = 0;
			lanePanels[2].frameIndex = 0;
		}

		this.game.tickLoading();
		// Panel for slot type 3, drawn in whichever lane laneSlots assigns that type.
		lanePanels[3] = new Sprite(1, 22, 50);

		aimImages[0] = MainCanvas.loadBinImage(2, 49);
		// recoloured copy shown while reloading
		int customPalette[] = { 0x808000, 0xffff00, 0xff00ff, 0xc0c000,
				0xffff40 };
		aimImages[1] = MainCanvas.loadBinImage(2, 49, customPalette);

		MainCanvas.loadBinImage(7, 49);
		this.coinIcon = MainCanvas.loadBinImage(6, 49);
		// Counter sprite animated when column 0 fires; firing stays true until its mode returns to
		// 0.
		coinCounter = new Sprite(10, 21, 50);

		coinCounter.minInterval = 300;
		coinCounter.resetFrame = 0;
		coinCounter.mode = 0;
		firing = false;

		livesPanel = new Sprite(9, 23, 50);
		livesPanel.minInterval = 250;
		comboText = new Sprite(8, 25, 50);

		livesFont = new BitmapFont(24, 0);
		scoreIcon = MainCanvas.loadBinImage(5, 49);

		// Aim centres on each lane panel. For example, a 40-pixel-wide mode 0 panel at x 78 gives
		// 78 + 20 - 9 = 89.
		for (int i = 0; i < 3; ++i) {
			aimPos[i] = new Tween(lanePos[i].curX
					+ (lanePanels[i].frameWidth >> 1) + x_adjust, lanePos[i].curY
					+ (lanePanels[i].frameHeight >> 1));
		}

		if (this.mode != 0) {
			this.column2Icon = MainCanvas.loadBinImage(4, 49);
			this.column1Icon = MainCanvas.loadBinImage(8, 49);
			this.column1AmmoIcon = MainCanvas.loadBinImage(9, 49);
			column2Effect = new Sprite(5, 15, 50);
			column2Effect.minInterval = 200;
		}
		this.game.tickLoading();

		// Mode 0 panels start lowered by a full panel height, so they must rise to offset 0 before
		// a column 0 hit counts.
		this.maxOffset = lanePanels[2].frameHeight;
		this.remaining = 0;
		this.game.tickLoading();
		this.phase = 0;
		this.lane = 0;
		this.column = 0;

		// Every column starts full and with no reload pending.
		for (int i = 0; i < this.ammo.length; ++i) {
			this.ammo[i] = Screen.ammoDefaults[i];
			this.reloadEnd[i] = 0;
			this.reloading[i] = false;
		}

		firing = false;

		// Rows are filled by prepareRound when the start key is pressed.
		this.laneActive = new boolean[10][];
		this.laneOffsets = new int[10][];
		this.laneHolding = new boolean[10][];
		this.random = new Random();
		this.roundDuration = 2500;

		// The ticker stays paused until the start key sets lastTickMs.
		this.game.ticker.reset();
		this.game.ticker.elapsedMs = 0;
		this.game.ticker.paused = true;
		this.game.ticker.lastTickMs = -1;

		roundEnding = false;
		showingEffect = false;

		blinkTime = -1;
		// While phase is 0, paint shows only this scroll and the buttons.
		this.game.prepareScroll(true);
	}

	/** Prepare ten rounds with random lane assignments. */
	private void prepareRound() {
		// Restarts at row 0 and rebuilds all ten rows from scratch.
		round = 0;

		for (int i = 0; i < this.laneActive.length; ++i) {
			this.laneActive[i] = new boolean[3];

			this.laneOffsets[i] = new int[3];
			// Every lane starts fully lowered.
			this.laneOffsets[i][2] = this.maxOffset;
			this.laneOffsets[i][1] = this.maxOffset;
			this.laneOffsets[i][0] = this.maxOffset;

			// Screen.laneCounts sets how many lanes are active in each of the ten rounds.
			switch (Screen.laneCounts[i]) {
			case 1: // one active lane
				this.laneActive[i][0] = false;
				this.laneActive[i][1] = false;
				this.laneActive[i][2] = false;

				// The remainder lies in -2..2, so abs gives lane 0, 1 or 2.
				int activeLane = Math.abs(this.random.nextInt() % 3);
				this.laneActive[i][activeLane] = true;
				break;

			case 2: // two active lanes
				this.laneActive[i][0] = true;
				this.laneActive[i][1] = true;
				this.laneActive[i][2] = true;

				// Lane 1 always stays active here. A 0 clears lane 0 and a 1 clears lane 2,
				// leaving two adjacent lanes.
				int inactiveLane = Math.abs(this.random.nextInt()) % 2;

				if (inactiveLane == 0) {
					this.laneActive[i][0] = false;
				} else {
					this.laneActive[i][2] = false;
				}
				break;

			case 3: // all three active
				this.laneActive[i][0] = true;
				this.laneActive[i][1] = true;
				this.laneActive[i][2] = true;
				break;
			}
		}

		// Each holding row is a separate copy, so clearing laneActive on a hit leaves the panel
		// shown until its retreat finishes.
		for (int i = 0; i < this.laneActive.length; ++i) {
			this.laneHolding[i] = new boolean[3];
			System.arraycopy(this.laneActive[i], 0, this.laneHolding[i], 0, 3);
		}

		// Draws the two special rounds for this ten-round cycle from the canvas generator.
		this.bonusRoundA = Math.abs(this.game.random.nextInt() % 5);
		this.bonusRoundB = 5 + Math.abs(this.game.random.nextInt() % 5);
		// First round deadline, measured on ticker time.
		this.roundDeadline = this.game.ticker.elapsedMs + this.roundDuration;
	}

	public final void handleKey(final int keyCode) {
		// Ticker time of the press, compared with reloadEnd and used to start the effect
		// animation.
		final long pressTime = this.game.ticker.elapsedMs;
		Tween popupPos;

		// Before the level starts, only the start keys act; every other key is ignored.
		if (this.phase == 0) {
			switch (keyCode) {
			case -6:
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				this.phase = 1;
				// Starting the ticker from the wall clock here makes ticker time count from the
				// start key.
				this.game.ticker.lastTickMs = System.currentTimeMillis();
				this.game.ticker.running = true;
				this.prepareRound();
				// Each lane shows its own panel type unless a special round replaces one with type
				// 3.
				this.laneSlots[0] = 0;
				this.laneSlots[1] = 1;
				this.laneSlots[2] = 2;

				// bonus round check
				if (this.mode != 0) {
					// Picks the bonusLane-th active lane, or the last active one if there are
					// fewer. With active lanes 0 and 2: bonusLane 0 gives lane 0, and bonusLane 2
					// gives lane 2.
					if (this.bonusRoundA == this.round
							|| this.bonusRoundB == this.round) {
						int bonusLane = Math.abs(this.game.random.nextInt() % 3);
						int count = 0;
						int laneIndex = -1;

						for (int i = 0; i < 3; ++i) {
							if (this.laneActive[this.round][i]) {
								if (count <= bonusLane) {
									laneIndex = i;
									++count;
								}
							}
						}

						this.laneSlots[laneIndex] = 3;
					}
				}

				this.game.inputLocked = false;
				break;
			}

			return;
		}

		switch (keyCode) {
		case -6:
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			// In mode 1, with two columns, repeated presses give 0, 1, 0.
			++this.column;
			this.column %= this.columnCount;
			firing = false;
			this.outOfAmmo = false;
			break;

		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			// Ammo is refilled only when update sees the reload end. Firing this column waits
			// until then.
			this.reloading[this.column] = true;
			this.reloadEnd[this.column] = this.game.ticker.elapsedMs
					+ Screen.reloadTimes[this.column];
			outOfAmmo = false;
			break;

		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			// Wraps left: lane 0 goes to 2.
			--this.lane;
			if (this.lane < 0) {
				this.lane = 2;
			}
			break;

		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			++this.lane;
			this.lane %= 3;

			break;

		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			// A shot needs a finished reload, ammo left, and no column 0 animation running.
			if (pressTime > this.reloadEnd[column] && this.ammo[column] > 0
					&& firing == false) {
				--this.ammo[column];
				int newScore = 0;

				boolean failed = false;

				// Aiming at a type-3 slot fails the shot for every column, whatever the lane's
				// state.
				if (this.laneSlots[this.lane] == 3) {
					failed = true;
				}

				switch (this.column) {
				case 0:
					game.soundPlayer.queueSound(6, false);
					firing = true;
					coinCounter.repeatCount = 1;
					coinCounter.lastTime = -1;
					coinCounter.mode = 2;

					if (this.laneActive[this.round][this.lane]) {
						if (this.laneSlots[this.lane] != 3) {
							if (this.mode != 0) {
								++this.hitCount;
								++newScore;
								this.lanePanels[this.laneSlots[this.lane]].frameIndex = 3;
							} else {
								// In mode 0 a hit counts only once the panel is fully risen. With
								// a 35-pixel panel that takes five updates: 35, 28, 21, 14, 7, 0.
								if (this.laneOffsets[this.round][this.lane] <= 0) {
									++this.hitCount;
									++newScore;
									this.lanePanels[this.laneSlots[this.lane]].frameIndex = 2;
								}
							}
						} else {
							this.lanePanels[this.laneSlots[this.lane]].frameIndex = 2;
						}
					}

					// Cleared even when no hit counted, so this lane cannot be shot again in this
					// round.
					this.laneActive[this.round][this.lane] = false;
					break;

				case 1:
					// Column 1 hits the aimed lane plus one neighbour, but only if the aimed lane
					// is active.
					game.soundPlayer.queueSound(5, false);

					if (this.laneActive[this.round][this.lane]) {
						this.laneActive[round][lane] = false;

						if (this.laneSlots[lane] != 3) {
							++this.hitCount;
							++newScore;
							this.lanePanels[this.laneSlots[this.lane]].frameIndex = 3;
						} else {
							this.lanePanels[this.laneSlots[lane]].frameIndex = 2;
							failed = true;
						}

						// Edge lanes also hit lane 1. The centre lane hits lane 0 if active,
						// otherwise lane 2, never both.
						switch (this.lane) {
						case 0:
						case 2:
							if (this.laneActive[this.round][1]) {
								this.laneActive[this.round][1] = false;

								if (this.laneSlots[1] == 3) {
									failed = true;
									this.lanePanels[this.laneSlots[1]].frameIndex = 2;
								} else {
									this.lanePanels[this.laneSlots[1]].frameIndex = 3;
									++this.hitCount;
									++newScore;
								}
							}
							break;

						case 1:
							if (this.laneActive[this.round][0]) {
								this.laneActive[this.round][0] = false;

								if (this.laneSlots[0] == 3) {
									failed = true;
									this.lanePanels[this.laneSlots[0]].frameIndex = 2;
								} else {
									this.lanePanels[this.laneSlots[0]].frameIndex = 3;
									++this.hitCount;
									++newScore;
								}
							} else if (this.laneActive[this.round][2]) {
								this.laneActive[this.round][2] = false;

								if (this.laneSlots[2] == 3) {
									failed = true;
									this.lanePanels[this.laneSlots[2]].frameIndex = 2;
								} else {
									this.lanePanels[this.laneSlots[2]].frameIndex = 3;
									++this.hitCount;
									++newScore;
								}
							}
							break;
						}
					}
					break;

				case 2:
					game.soundPlayer.queueSound(7, false);

					// Column 2 hits every active lane at once. Any type-3 slot among them fails
					// the shot.
					for (int i = 0; i < 3; ++i) {
						if (this.laneActive[this.round][i]) {
							if (this.laneSlots[i] != 3) {
								++this.hitCount;
								++newScore;
								this.lanePanels[this.laneSlots[i]].frameIndex = 3;
							} else {
								failed = true;
								this.lanePanels[this.laneSlots[i]].frameIndex = 2;
							}
						}

						this.laneActive[this.round][i] = false;
					}

					// column2Effect exists only when mode is not 0. Column 2 cannot be reached in
					// mode 0 because columnCount is 1 there.
					this.showingEffect = true;
					this.column2Effect.frameIndex = 0;
					this.column2Effect.lastTime = pressTime;
					break;
				}

				if (newScore > 0) {
					// Popup positions are 8.8 fixed point: 41984 is 164 << 8. The shift binds
					// looser than the subtraction, so y is (32 - comboText.frameHeight) << 8.
					popupPos = new Tween(41984,
							32 - this.comboText.frameHeight << 8);
					popupPos.startMove(popupPos.curX >> 8, 14, 1000);
					this.popups.addElement(popupPos);

					// Points for this popup; they reach score only when paint sees it land.
					this.popupValues.addElement(new Integer(newScore));
				}

				// A failure moves to phase 2 and, outside mode 0, costs one life unless a penalty
				// is already pending. livesPanel is advanced here, and update keeps advancing it
				// while its frameIndex is above 0.
				if (failed) {
					this.phase = 2;

					if (this.mode > 0) {
						if (!this.warned) {
							BaseGameCanvas.vibrate(500);
							++this.remaining;
						}

						this.warned = true;
						this.livesPanel.update(pressTime);
					}
				}
			}
			break;
		}
	}

	public final void update(long time) {
		// check if game should exit
		if (this.pendingExit) {
			// Cleared first so the game-over transition runs only once.
			this.pendingExit = false;

			// end game
			this.game.gameState = 15;
			this.game.gameOverScreen.active = true;
			this.game.won = false;
			this.game.gameOverScreen.update(-1L);
			return;
		}

		// Ticker time drives every timer in update; only the key lockout uses the wall clock.
		long now = this.game.ticker.elapsedMs;

		// Toggles blinkOn every 500 ms. Setting blinkTime to -1 forces a toggle on the next call.
		if (now > this.blinkTime) {
			this.blinkOn = !this.blinkOn;
			this.blinkTime = now + 500;
		}

		// check reload
		for (int i = 0; i < 3; ++i) {
			// Refills a column once its reload time has passed, whichever column is selected.
			if (this.reloading[i]) {
				if (now > this.reloadEnd[i]) {
					this.reloading[i] = false;
					this.ammo[i] = Screen.ammoDefaults[i];
					this.blinkTime = -1;
				}
			}
		}

		// Finishes the level 750 ms after the last popup landed. For example, with targetHits 15,
		// a popup landing at 20000 with score 15 ends the level after 20750.
		if (this.score >= this.targetHits) {
			if (now > this.lastPopupEnd) {
				// ignore key presses briefly after the level ends
				this.game.ignoreKeysUntil = System.currentTimeMillis() + 750;

				switch (this.mode) {
				// Mode 0 frees its images and sprites, then starts mode 1 in place.
				case 0:
					this.game.beginLoading();
					this.game.gameOverScreen.addPending(0, this.game.ticker.elapsedMs);

					this.backgroundImage = null;
					this.markerImage = null;
					this.trackImage = null;
					this.frameImage = null;

					this.lanePanels[0] = null;
					this.lanePanels[1] = null;
					this.lanePanels[2] = null;
					this.lanePanels[3] = null;

					this.aimImages[0] = null;
					this.aimImages[1] = null;

					this.coinCounter = null;
					this.livesPanel = null;
					this.comboText = null;
					this.livesFont = null;
					this.scoreIcon = null;

					System.gc();
					this.startLevel(1);
					this.game.endLoading();
					return;

				// Modes 1 and 3 end as won.
				case 1:
					this.game.gameOverScreen.addPending(5, this.game.ticker.elapsedMs);
					this.game.won = true;
					this.game.gameState = 14;
					break;

				// Mode 2 moves straight to mode 3. Both use the modes 1 to 3 layout, so loaded
				// images and sprites are kept and only the game state is reset.
				case 2:
					this.game.beginLoading();
					this.game.gameOverScreen.addPending(30, this.game.ticker.elapsedMs);

					this.mode = 3;
					this.columnCount = 3;
					this.hitCount = 0;
					this.score = 0;
					this.popupValues = new Vector();
					this.popups = new Vector();
					this.targetHits = 35;
					this.game.textIndex = 370;
					this.game.prepareScroll(true);
					for (int i = 0; i < 3; ++i) {
						this.lastFrameStepTime[i] = 0;
						this.lanePanels[i].frameIndex = 0;
					}

					this.maxOffset = this.lanePanels[2].frameHeight;
					this.remaining = 0;

					this.phase = 0;
					this.lane = 0;
					this.column = 0;

					for (int i = 0; i < this.ammo.length; ++i) {
						this.ammo[i] = Screen.ammoDefaults[i];
						this.reloadEnd[i] = 0;
						this.reloading[i] = false;
					}

					this.firing = false;

					this.game.tickLoading();

					this.laneActive = new boolean[10][];
					this.laneOffsets = new int[10][];
					this.laneHolding = new boolean[10][];
					this.random = new Random();
					this.roundDuration = 2500;

					this.game.ticker.reset();
					this.game.ticker.elapsedMs = 0;
					this.game.ticker.paused = true;
					this.game.ticker.lastTickMs = -1;

					roundEnding = false;
					showingEffect = false;

					this.prepareRound();
					this.blinkTime = -1;
					this.game.endLoading();
					return;

				case 3:
					this.game.gameOverScreen.addPending(35, this.game.ticker.elapsedMs);
					this.game.won = true;
					this.game.gameState = 14;
					break;

				case 4:
					// Modes 4 to 6 hand over through game.transitionPending instead of changing
					// state here.
					this.game.beginLoading();
					this.game.tickLoading();
					this.game.gameOverScreen.addPending(50, this.game.ticker.elapsedMs);

					this.game.transitionPending = true;
					break;

				case 5:
					this.game.beginLoading();
					this.game.tickLoading();
					this.game.gameOverScreen.addPending(65, this.game.ticker.elapsedMs);

					this.game.transitionPending = true;
					break;

				case 6:
					this.game.beginLoading();
					this.game.tickLoading();
					this.game.gameOverScreen.addPending(70, this.game.ticker.elapsedMs);

					this.game.transitionPending = true;
					break;

				default:
					break;
				}

				// No further update work runs once a level-ending branch has been taken.
				return;
			}
		}

		// Keeps outOfAmmo in step with the selected column after switches and reloads.
		if (this.ammo[this.column] == 0 && !this.outOfAmmo) {
			this.outOfAmmo = true;
		} else if (this.ammo[this.column] > 0 && this.outOfAmmo) {
			this.outOfAmmo = false;
		}

		// Before the start key, only reload and level checks run.
		if (this.phase == 0) {
			return;
		}

		if (this.showingEffect) {
			// Steps the effect until its last frame, then hides it.
			if (this.column2Effect.frameIndex < this.column2Effect.lastFrame) {
				this.column2Effect.update(now);
			} else {
				this.column2Effect.frameIndex = 0;
				this.showingEffect = false;
			}
		}

		boolean allClear = false;

		// Moves each lane's panel by phase: in towards the player while the round is live, back
		// out during phase 2, and out for lanes already shot.
		for (int i = 0; i < this.laneActive[this.round].length; ++i) {
			if (this.phase != 2) {
				if (this.laneActive[this.round][i]) {
					if (this.mode == 0) {
						if (this.laneOffsets[this.round][i] > 0) {
							// Mode 0 panels rise 7 pixels per update until offset 0.
							this.laneOffsets[this.round][i] -= 7;
						}
					} else {
						// Outside mode 0, active panels step frames up to 2, at most one step per
						// 150 ms. Both branches apply the same rule.
						if (this.laneSlots[i] != 3) {
							if ((this.lanePanels[this.laneSlots[i]].frameIndex < 2)
									&& (now - this.lastFrameStepTime[i]) > 150) {
								this.lanePanels[this.laneSlots[i]].frameIndex++;
								this.lastFrameStepTime[i] = this.game.ticker.elapsedMs;
							}
						} else {
							if (this.lanePanels[this.laneSlots[i]].frameIndex < 2
									&& (now - this.lastFrameStepTime[i]) > 150) {
								this.lanePanels[this.laneSlots[i]].frameIndex++;
								this.lastFrameStepTime[i] = this.game.ticker.elapsedMs;
							}
						}
					}
				}
			} else {
				// During the round's end, active panels retreat: mode 0 sinks back to maxOffset,
				// other modes step frames down to 0, and then the lane stops holding.
				if (this.roundEnding) {
					if (this.laneActive[this.round][i]) {
						if (this.mode == 0 && this.laneHolding[this.round][i]) {
							if (this.laneOffsets[this.round][i] < this.maxOffset) {
								this.laneOffsets[this.round][i] += 7;
							} else {
								this.laneHolding[this.round][i] = false;
							}
						} else {
							if (this.lanePanels[this.laneSlots[i]].frameIndex > 0
									&& (now - this.lastFrameStepTime[i]) > 150) {
								this.lanePanels[this.laneSlots[i]].frameIndex--;
								this.lastFrameStepTime[i] = this.game.ticker.elapsedMs;
							} else if (this.lanePanels[this.laneSlots[i]].frameIndex == 0
									&& (now - this.lastFrameStepTime[i]) > 150) {
								this.laneHolding[this.round][i] = false;
							}
						}
					}
				}
			}

			// Shot lanes finish their out animation: mode 0 sinks, other modes play to the last
			// frame, then holding ends.
			if (!this.laneActive[this.round][i]) {
				if (this.laneHolding[this.round][i]) {
					if (this.mode == 0) {
						if (this.laneOffsets[this.round][i] < this.maxOffset) {
							this.laneOffsets[this.round][i] += 7;
						} else {
							this.laneHolding[this.round][i] = false;
						}
					} else {
						if ((this.lanePanels[this.laneSlots[i]].frameIndex < (this.lanePanels[this.laneSlots[i]].frameCount - 1))
								&& (now - this.lastFrameStepTime[i]) > 150) {
							this.lanePanels[this.laneSlots[i]].frameIndex++;
							this.lastFrameStepTime[i] = this.game.ticker.elapsedMs;
						} else if (this.lanePanels[this.laneSlots[i]].frameIndex == (this.lanePanels[this.laneSlots[i]].frameCount - 1)
								&& (now - this.lastFrameStepTime[i]) > 150) {
							this.laneHolding[this.round][i] = false;
						}
					}
				}
			}
		}

		// A new round starts only when every panel has left and the hit target is not yet reached.
		if (!this.laneHolding[this.round][0]
				&& !this.laneHolding[this.round][1]
				&& !this.laneHolding[this.round][2]
				&& this.hitCount < this.targetHits) {
			allClear = true;
		}

		if (allClear) {
			// The new round starts with default slot types and phase 1.
			this.laneSlots[0] = 0;
			this.laneSlots[1] = 1;
			this.laneSlots[2] = 2;

			++this.round;

			// After ten rounds a fresh set of rows and bonus rounds is built.
			if (this.round >= 10) {
				this.prepareRound();
			}

			// bonus rounds
			if (this.mode != 0) {
				// Same selection as at the start key: the i-th active lane, or the last one if
				// there are fewer.
				if (this.bonusRoundA == this.round
						|| this.bonusRoundB == this.round) {
					int i = Math.abs(this.game.random.nextInt() % 3);
					int index = 0;
					int j = -1;

					for (int k = 0; k < 3; ++k) {
						if (this.laneActive[this.round][k]) {
							if (index <= i) {
								j = k;
								++index;
							}
						}
					}

					this.laneSlots[j] = 3;
				}
			}

			// Resets the panels that the new slot assignment will draw.
			this.lanePanels[this.laneSlots[0]].frameIndex = 0;
			this.lanePanels[this.laneSlots[1]].frameIndex = 0;
			this.lanePanels[this.laneSlots[2]].frameIndex = 0;

			this.phase = 1;
			this.roundDeadline = now + this.roundDuration;
			roundEnding = false;
		}

		// inactiveCount counts lanes that are not active. Either way roundEnding ends up true here, so
		// the retreat animation runs from the next update.
		if (this.phase == 2 && !this.roundEnding) {
			int inactiveCount = 0;

			for (int i = 0; i < 3; ++i) {
				if (this.laneActive[this.round][i]) {
					this.roundEnding = true;
				} else {
					++inactiveCount;
				}
			}

			if (inactiveCount == 3) {
				this.roundEnding = true;
			}
		}

		// At the deadline each unhit active non-type-3 lane counts as a miss, except in mode 0.
		// Two such lanes outside mode 0 add 2 to remaining. Phase 2 follows either way.
		if (this.phase == 1) {
			if (now > this.roundDeadline) {
				int missCount = 0;

				for (int i = 0; i < 3; ++i) {
					if (this.laneActive[this.round][i]) {
						if (this.mode != 0 && this.laneSlots[i] != 3) {
							this.lanePanels[this.laneSlots[i]].frameIndex = 3;
							++missCount;
						}
					}
				}

				if (missCount > 0) {
					this.phase = 2;

					if (this.mode > 0) {
						if (!this.warned) {
							BaseGameCanvas.vibrate(200);
							this.remaining += missCount;
						}

						this.warned = true;
						this.livesPanel.update(now);
					}
				} else {
					this.phase = 2;
				}
			}
		}

		// score box
		if (livesPanel.frameIndex > 0) {
			livesPanel.update(now);
		}

		// When the counter animation returns to mode 0, column 0 can fire again.
		if (this.firing) {
			this.coinCounter.update(now);

			if (this.coinCounter.mode == 0) {
				this.firing = false;
			}
		}
	}

	public final void paint(Graphics g) {
		// Before the start key, only the intro scroll and buttons are drawn.
		if (phase == 0) {
			this.game.paintScroll(g);
			this.game.paintButtons(g, 3, 1);
			return;
		}

		g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
		g.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Drawn over the background for the single frame before warned is cleared below.
		if (this.warned) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
		}

		// Lane panels are clipped at the track's vertical middle, so lowered mode 0 panels vanish
		// below it.
		g.setClip(0, 0, this.game.screenWidth, this.trackPos.curY
				+ (this.trackImage.getHeight() >> 1));

		// Draw order layers the lanes: in modes 4 to 6 lane 1 is drawn over the marker, and in
		// modes 1 to 3 under it.
		this.paintLane(g, 0);

		if (this.mode < 4) {
			this.paintLane(g, 1);
		}

		if (this.mode >= 1) {
			g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
			g.drawImage(this.markerImage, this.markerPos.curX,
					this.markerPos.curY, Graphics.LEFT | Graphics.TOP);
		}

		if (this.mode >= 4) {
			this.paintLane(g, 1);
		}

		this.paintLane(g, 2);

		g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

		if (this.showingEffect) {
			// Centred horizontally, with its bottom at a fixed y plus the marker height; the fixed
			// y differs for modes 4 to 6.
			if (this.mode >= 4 && this.mode <= 6) {
				this.column2Effect.drawFrame(g, this.game.screenWidth >> 1,
						124 + this.markerImage.getHeight(),
						this.column2Effect.frameIndex, 0, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				this.column2Effect.drawFrame(g, this.game.screenWidth >> 1,
						81 + this.markerImage.getHeight(),
						this.column2Effect.frameIndex, 0, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		g.drawImage(this.trackImage, this.trackPos.curX, this.trackPos.curY, Graphics.LEFT | Graphics.TOP);

		// Mode 0 draws a second copy of the track at a fixed position.
		if (this.mode == 0) {
			g.drawImage(this.trackImage, 66, 65, Graphics.LEFT | Graphics.TOP);
		}

		// Mode 1 never draws the frame image.
		if (this.frameImage != null && this.mode != 1) {
			g.drawImage(this.frameImage, this.framePos.curX, this.framePos.curY,
					Graphics.LEFT | Graphics.TOP);
		}

		if (this.mode == 0) {
			g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
			g.drawImage(this.markerImage, this.markerPos.curX,
					this.markerPos.curY, Graphics.LEFT | Graphics.TOP);
		}

		if (this.reloading[this.column]) {
			// Angle in degrees = 360 times the remaining fraction of the reload, in 8.8 fixed
			// point (92160 is 360 << 8). With a 2000 ms reload and 500 ms left: (500 << 16) /
			// (2000 << 8) = 64, and 92160 * 64 >> 16 = 90.
			int fillAngle = (int) ((92160L * (((this.reloadEnd[this.column] - this.game.ticker.elapsedMs) << 8 << 8) / (Screen.reloadTimes[this.column] << 8))) >> 8 >> 8);
			g.setColor(0xff0000);
			g.drawArc(
					this.aimPos[this.lane].curX
							- (this.aimImages[1].getWidth() >> 1),
					this.aimPos[this.lane].curY
							- (this.aimImages[1].getHeight() >> 1),
					this.aimImages[1].getWidth(),
					this.aimImages[1].getHeight(), 90, fillAngle);
			// A second arc one pixel larger thickens the ring.
			g.drawArc(this.aimPos[this.lane].curX - 1
					- (this.aimImages[1].getWidth() >> 1),
					this.aimPos[this.lane].curY - 1
							- (this.aimImages[1].getHeight() >> 1),
					this.aimImages[1].getWidth() + 2,
					this.aimImages[1].getHeight() + 2, 90, fillAngle);
			g.drawImage(this.aimImages[1], this.aimPos[this.lane].curX,
					this.aimPos[this.lane].curY, Graphics.HCENTER | Graphics.VCENTER);
		} else

			g.drawImage(this.aimImages[0], this.aimPos[this.lane].curX,
					this.aimPos[this.lane].curY, Graphics.HCENTER | Graphics.VCENTER);

		int ammoLeft = this.ammo[column];

		switch (this.column) {
		case 0:
			g.drawImage(this.coinIcon, 5, this.game.screenHeight - 4,
					Graphics.LEFT | Graphics.BOTTOM);

			this.coinCounter.drawFrame(g,
					174 - this.game.buttonSprite.frameWidth, 216,
					this.coinCounter.frameIndex, 0, Graphics.RIGHT | Graphics.BOTTOM);

			// Draws one extra counter frame for each remaining use.
			for (int i = 0; i < ammoLeft; ++i) {
				this.coinCounter.drawFrame(g,
						174 - this.game.buttonSprite.frameWidth,
						216, this.coinCounter.frameIndex, 1 + i, Graphics.RIGHT | Graphics.BOTTOM);
			}
			break;

		case 1:
			g.drawImage(this.column1Icon, 5, this.game.screenHeight - 4,
					Graphics.LEFT | Graphics.BOTTOM);
			int iconWidth = this.column1AmmoIcon.getWidth();
			// Icons run leftwards from the right edge, one icon width apart.
			int iconX = this.game.screenWidth - iconWidth - 5 - 2;

			for (int i = 0; i < ammoLeft; ++i) {
				g.drawImage(this.column1AmmoIcon,
						iconX - (this.column1AmmoIcon.getWidth() + 1),
						this.game.screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
				iconX -= iconWidth;
			}
			break;

		case 2:
			g.drawImage(this.column2Icon, 5, this.game.screenHeight - 4,
					Graphics.LEFT | Graphics.BOTTOM);
			this.game.fonts[0].drawText(g, "x "
					+ Integer.toString(ammoLeft), 174
					- this.game.buttonSprite.frameWidth, this.game.screenHeight - 4,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}

		this.game.ticker.draw(g);

		g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

		int msgIndex = 0;
		int textHeight;

		if (this.mode <= 0) {
			msgIndex = 307;
		} else {
			// Outside mode 0 the message alternates every 10 s of ticker time: at 12500 ms it uses
			// 306 + 1 = 307.
			msgIndex = 306 + (int) ((this.game.ticker.elapsedMs / 10000L) % 2);
		}

		// The empty-ammo warning replaces the normal message only while no reload runs, and it
		// shows on every other blink.
		if (!this.outOfAmmo || this.reloading[this.column]) {
			textHeight = this.game.fonts[0].measureHeight(this.game.strings[msgIndex]
					.toCharArray());
			this.game.fonts[0].drawText(g, this.game.strings[msgIndex],
					this.game.screenWidth >> 1, this.game.screenHeight - 4 - textHeight,
					Graphics.HCENTER | Graphics.TOP);
		} else if (this.blinkOn) {
			this.game.fonts[0].drawText(g, this.game.strings[413],
					this.game.screenWidth >> 1, this.game.screenHeight - 2
							- this.coinCounter.frameHeight, Graphics.HCENTER | Graphics.BOTTOM);

		}

		// Consumes the warning. The fifth miss schedules the game end for the next update, with
		// key presses ignored for 750 ms.
		if (this.warned) {
			this.game.soundPlayer.queueSound(6, false);
			this.warned = !this.warned;

			if (this.remaining >= 5) {
				this.game.gameOverScreen.pendingScore = 0;
				this.game.ignoreKeysUntil = System.currentTimeMillis() + 750;
				this.pendingExit = true; // trigger game end
			}
		}

		for (int i = 0; i < this.popups.size(); ++i) {
			Tween popupTween = (Tween) this.popups.elementAt(i);
			// The popup's own value, which is also the comboText frame plus one.
			int popupValue = ((Integer) this.popupValues.elementAt(i)).intValue();

			// Popups rise each frame. On reaching the target their points join score and the 750
			// ms end delay restarts; removing an element re-checks the same index.
			if (popupTween.curY != 0) {
				popupTween.advance(System.currentTimeMillis());

				if (popupTween.curY == popupTween.targetY) {
					this.score += popupValue;
					this.popupValues.removeElementAt(i);
					this.popups.removeElementAt(i--);
					this.lastPopupEnd = this.game.ticker.elapsedMs + 750;
				} else {
					this.comboText.drawFrame(g, 166, popupTween.curY >> 8,
							popupValue - 1, 0, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}

		g.drawImage(this.scoreIcon,
				151 - this.livesFont.maxAdvance, 5, Graphics.RIGHT | Graphics.TOP);
		this.livesPanel.drawFrame(g, 136
				- this.livesFont.maxAdvance - this.scoreIcon.getWidth(), 10,
				this.livesPanel.frameIndex, 0, Graphics.RIGHT | Graphics.TOP);

		// Lives shown are five minus misses, never below 0: after 6 misses it shows 0.
		int livesLeft = 5 - this.remaining;

		if (livesLeft < 0) {
			livesLeft = 0;
		}

		this.livesFont.drawText(g, Integer.toString(livesLeft),
				136 - this.livesFont.maxAdvance
						- this.scoreIcon.getWidth()
						- (this.livesPanel.frameWidth >> 1) + 1, 10
						+ (this.livesPanel.frameWidth >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
		this.game.fonts[0].drawText(g, Integer.toString(this.score),
				166, 5 + (this.scoreIcon.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
		this.game.paintButton(g, 1, true);
	}

	/**
	 * Paint a single lane at the given index.
	 * 
	 * @param g
	 *            the graphics context.
	 * @param laneIndex
	 *            the lane number.
	 */
	private void paintLane(Graphics g, int laneIndex) {
		// Only lanes still holding are drawn. Mode 0 adds the current offset, while other modes
		// animate through panel frames.
		if (this.laneHolding[this.round][laneIndex]) {
			if (this.mode == 0) {
				this.lanePanels[this.laneSlots[laneIndex]].drawFrame(g,
						this.lanePos[laneIndex].curX,
						this.lanePos[laneIndex].curY
								+ this.laneOffsets[this.round][laneIndex],
						this.lanePanels[this.laneSlots[laneIndex]].frameIndex, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				this.lanePanels[this.laneSlots[laneIndex]].drawFrame(g,
						this.lanePos[laneIndex].curX,
						this.lanePos[laneIndex].curY,
						this.lanePanels[this.laneSlots[laneIndex]].frameIndex, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public final void dispose() {
		// Drops level images, sprites and positions, then the canvas's cached images, and releases
		// the ticker.
		this.markerImage = null;
		this.trackImage = null;
		this.frameImage = null;
		this.coinIcon = null;
		this.column1Icon = null;
		this.column1AmmoIcon = null;
		this.column2Icon = null;
		this.scoreIcon = null;
		this.backgroundImage = null;

		this.lanePos = null;
		this.aimPos = null;

		this.coinCounter = null;
		this.column2Effect = null;
		this.livesPanel = null;
		this.comboText = null;
		this.lanePanels = null;

		game.cachedImage = null;
		game.background = null;
		this.game.ticker.release();
	}
}
