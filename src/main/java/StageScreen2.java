/*
 * Runs one mini-game stage in three variants, level types 2, 3 and 4, as a Screen. startLevel
 * loads images, sprites and table-driven positions, update advances the state on each call, and
 * paint draws it; release drops what was loaded. Play moves through the phase field: 0 and 6 show
 * the game's scrolling text, 2 is a balancing stage where the bar drifts away from its target and
 * queued LEFT/RIGHT keys push it back, 1 moves a wandering player marker and tests it against the
 * current target, 4 acts on that test, and 5 is a timed pause before the win text. Update and
 * paint share state both ways: paint recomputes swing in phase 2, and update reads it for the
 * indicator speed and, on leaving phase 2, for the marker's wander. startLevel must run before
 * update or paint, because it creates the tweens, sprites and arrays they index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coordinates use two scales: playerPos and playerOffset hold 8.8 fixed point and are shifted
 * right by 8 before drawing or testing, while barPos, targetPos, barX and all sprite, token and
 * decor positions are plain pixels.
 */
final class StageScreen2
implements Screen
{
  MainCanvas game;
  int levelType;
  /**
   * Phase 0 shows the intro scroll, 2 the balancing bar, 1 the moving marker, 4 resolves the last
   * hit test, 5 waits for deadline, and 6 shows the result scroll.
   */
  int phase;
  /**
   * Only 0 (off target) or 2 (inside the inner hit box) is assigned here; it indexes playerImages,
   * so it also picks the marker image paint draws.
   */
  private int hitState;
  /**
   * Goal x of the bar for the current 500 ms window; drift and queued keys change it, and the
   * interpolation in update moves barPos.curX toward it.
   */
  private int barX;
  /**
   * Pixels the queued keys moved the bar in this window; while it is nonzero the drift step is
   * skipped and the interpolation has a distance to cover.
   */
  private int barOffset;
  /**
   * In phase 2 paint sets it to the target's x minus the bar's x, so its sign says which side the
   * bar is on; leaving phase 2 turns it into 300 + 5*|swing|, the third setTarget argument of the
   * wander, and 0 stops the wander.
   */
  private int swing;
  private int scrollOffsetX;
  int viewWidth;
  private int viewOffsetX;
  int viewHeight;
  /**
   * Current target's row in waypoints; each hit on levels 2 and 3 advances it, wrapping modulo
   * count.
   */
  private int index;
  /**
   * Number of waypoint rows for levels 2 and 3; index wraps at it and the view fields are reset
   * only while completed has not reached it.
   */
  private int count;
  /**
   * Drawn as pips in phases 1 and 4; phase 1 ends as a loss once it is 0 or less.
   */
  int ammo;
  private int textIndex;
  private int completed;
  /**
   * Pixel height the caption scrolls through: its wrapped text height plus 102.
   */
  private int captionHeight;
  /**
   * Pixels sprite 0 has slid down since the level 4 bonus began; it rises 3 per update to 150,
   * where paint stops drawing that sprite.
   */
  private int introOffset;
  int targetX;
  int targetY;
  /**
   * 1 after LEFT or '4', 0 after RIGHT or '6'; it chooses the popup's side of the catch sprite and
   * is passed as the popup's fifth drawFrame argument.
   */
  private int swingDirection;
  /**
   * Time at which phase 5 ends and the win text is shown.
   */
  private long deadline;
  private int[] counts = new int[3];
  private String caption;
  Image[] playerImages = new Image[3];
  private Image background;
  private Image barImage;
  private Image hudImage;
  private Image footerImage;
  private Sprite[] tokens;
  private int[][] tokenPositions;
  private Image[] decorImages;
  private int[][] decorPositions;
  private Sprite[] sprites;
  /**
   * One row per sprite: [0] x, [1] y, [2] token index or -1 for none, [3] 1 while visible, [4]
   * copy of the sprite's second constructor argument.
   */
  private int[][] spritePositions;
  /**
   * One row per target spot: [0] and [1] are offsets from a sprite's position, and [2] is the
   * index of that sprite in spritePositions.
   */
  private int[][] waypoints;
  private Sprite catchSprite;
  private Sprite indicatorSprite;
  private Sprite popupSprite;
  Sprite countdownSprite;
  /**
   * Set on level 4's first hit; from then on update slides sprite 0 away and animates sprite 1
   * every 500 ms.
   */
  private boolean bonusStarted;
  /**
   * Set on level 4's second hit, so the bonus animation then advances sprite 1's frames without
   * looping.
   */
  private boolean finalRound;
  /**
   * Makes sure sprite 1 is swapped for the looping bonus sprite only once.
   */
  private boolean replaced;
  /**
   * While true, levels 2 and 3 animate the target sprites from index onward; the first hit clears
   * it.
   */
  private boolean active;
  private boolean showCaption;
  /**
   * Cleared once countdownSprite's frame returns to 0.
   */
  boolean countdownRunning;
  /**
   * Base position of the marker in 8.8 fixed point; the drawn and tested position is this plus
   * playerOffset.
   */
  Tween playerPos;
  private Tween targetPos;
  private Tween barPos;
  /**
   * Random wander added to playerPos, also 8.8 fixed point; each time it stops moving a new random
   * target is set.
   */
  Tween playerOffset;
  /**
   * End of the current 500 ms key window; keys queued before it are applied together when it
   * passes.
   */
  long nextMoveTime;
  private long nextDriftTime;
  /**
   * Time of the last 500 ms step of the bonus or ending animation of sprite 1.
   */
  private long lastTickTime;
  /**
   * The direction popup is drawn until this time, 500 ms after the last applied key.
   */
  private long popupUntil;
  int stepX;
  int stepY;
  /**
   * Integer key codes waiting to be applied at the next 500 ms window in phase 2.
   */
  Vector pendingKeys;

  StageScreen2(MainCanvas game)
  {
    this.game = game;
  }

  /**
   * Releases the previous stage, then builds level type 2, 3 or 4 and leaves the screen in phase 0
   * with the intro text prepared and the ticker at 30 s. Each case copies its GameTables rows into
   * fresh arrays, so hiding and moving sprites later never changes the shared tables.
   */
  final void startLevel(int type) {
    release();
    System.gc();
    this.levelType = type;
    // Only the first player image is loaded with this palette argument; the other two load the
    // same resource without it.
    int[] pal = { 8421376, 16776960, 16711935, 12632064, 16777024 };

    this.playerImages[0] = MainCanvas.loadBinImage(2, 49, pal);
    this.playerImages[1] = MainCanvas.loadBinImage(2, 49);
    this.playerImages[2] = MainCanvas.loadBinImage(2, 49);
    this.barImage = MainCanvas.loadBinImage(5, 52);
    this.catchSprite = new Sprite(9, 23, 50);
    this.catchSprite.minInterval = 250;

    // The countdown is drawn as layered frames in paint and stops when update sees frame 0 again.
    this.countdownSprite = new Sprite(10, 21, 50);
    this.countdownSprite.minInterval = 300;
    this.countdownSprite.resetFrame = 0;
    this.countdownSprite.mode = 0;
    this.countdownRunning = false;

    MainCanvas.loadBinImage(7, 49);

    this.popupSprite = new Sprite(17, 20, 50);
    this.popupSprite.minInterval = 100;
    this.bonusStarted = false;

    this.indicatorSprite = new Sprite(18, 7, 50);
    this.indicatorSprite.minInterval = 200;

    this.completed = 0;
    this.index = 0;

    this.game.ticker.reset();
    this.counts[1] = (this.counts[0] = 0);
    this.counts[2] = 0;

    this.game.tickLoading();
    switch (type) {
    case 2:
      this.active = true;
      this.ammo = 6;
      this.phase = 0;
      this.background = null;
      this.footerImage = MainCanvas.loadBinImage(1, 52);
      this.hudImage = MainCanvas.loadBinImage(6, 49);
      this.showCaption = true;

      this.decorImages = new Image[1];
      this.decorImages[0] = MainCanvas.loadBinImage(2, 52);

      // Each decor row is x, y and an index into decorImages; paint draws all of them after the
      // sprites.
      this.decorPositions = new int[GameTables.decorTable.length][];
      for (int i = 0; i < GameTables.decorTable.length; i++) {
        this.decorPositions[i] = new int[3];
        this.decorPositions[i][0] = GameTables.decorTable[i][0];
        this.decorPositions[i][1] = GameTables.decorTable[i][1];
        this.decorPositions[i][2] = GameTables.decorTable[i][2];
      }

      // Rows are copied one by one so the waypoint offsets can be indexed later without touching
      // the table.
      this.waypoints = new int[GameTables.waypointTable.length][];
      for (int i = 0; i < GameTables.waypointTable.length; i++) {
        this.waypoints[i] = new int[3];
        this.waypoints[i][0] = GameTables.waypointTable[i][0];
        this.waypoints[i][1] = GameTables.waypointTable[i][1];
        this.waypoints[i][2] = GameTables.waypointTable[i][2];
      }
      this.count = GameTables.waypointTable.length;

      this.spritePositions = new int[GameTables.spriteTable.length][];
      this.sprites = new Sprite[GameTables.spriteTable.length];
      for (int i = 0; i < GameTables.spriteTable.length; i++) {
        this.spritePositions[i] = new int[6];
        this.spritePositions[i][0] = GameTables.spriteTable[i][3];
        this.spritePositions[i][1] = GameTables.spriteTable[i][4];
        this.spritePositions[i][2] = GameTables.spriteTable[i][5];
        // Every sprite starts visible; hits set this flag to 0, and paint then draws the token or
        // the sprite's remaining animation instead.
        this.spritePositions[i][3] = 1;
        this.spritePositions[i][4] = GameTables.spriteTable[i][1];
        this.sprites[i] = new Sprite(GameTables.spriteTable[i][0], GameTables.spriteTable[i][1], 50);
        this.sprites[i].lastFrame = (GameTables.spriteTable[i][2] - 1);
        // nextInt() % 500 lies in -499..499, so each sprite's interval falls in 501..1499 ms,
        // giving the targets unsynchronised animations.
        this.sprites[i].minInterval = (1000 + this.game.random.nextInt() % 500);
      }

      // Tokens take the place of hidden sprites; tokenPositions holds each token's x and y, and
      // spritePositions[i][2] selects the token.
      this.tokens = new Sprite[GameTables.tokenTable.length];
      this.tokenPositions = new int[GameTables.tokenTable.length][];
      for (int i = 0; i < GameTables.tokenTable.length; i++) {
        this.tokenPositions[i] = new int[2];
        this.tokens[i] = new Sprite(GameTables.tokenTable[i][0], GameTables.tokenTable[i][1], 50);
        this.tokens[i].minInterval = 500;
        this.tokenPositions[i][0] = GameTables.tokenTable[i][2];
        this.tokenPositions[i][1] = GameTables.tokenTable[i][3];
      }

      // Caption height is the measured text plus 102 px. Paint scrolls the caption over that span
      // across 30 s.
      this.textIndex = 291;
      char[] text = this.game.fonts[0].wrapText(this.game.strings[this.textIndex], 112);
      this.captionHeight = (this.game.fonts[0].measureHeight(text) + 102);
      this.caption = new String(text);

      break;
    case 3:
      this.active = true;
      this.ammo = 6;
      this.phase = 0;
      this.background = null;

      this.hudImage = MainCanvas.loadBinImage(6, 49);
      this.footerImage = MainCanvas.loadBinImage(6, 52);
      this.showCaption = true;

      this.decorImages = null;
      this.decorPositions = null;

      this.waypoints = new int[GameTables.waypointTable2.length][];
      for (int i = 0; i < GameTables.waypointTable2.length; i++) {
        this.waypoints[i] = new int[3];
        this.waypoints[i][0] = GameTables.waypointTable2[i][0];
        this.waypoints[i][1] = GameTables.waypointTable2[i][1];
        this.waypoints[i][2] = GameTables.waypointTable2[i][2];
      }
      this.count = GameTables.waypointTable2.length;

      this.spritePositions = new int[GameTables.spriteTable2.length][];
      this.sprites = new Sprite[GameTables.spriteTable2.length];
      for (int i = 0; i < GameTables.spriteTable2.length; i++) {
        this.spritePositions[i] = new int[6];
        this.spritePositions[i][0] = GameTables.spriteTable2[i][3];
        this.spritePositions[i][1] = GameTables.spriteTable2[i][4];
        this.spritePositions[i][2] = GameTables.spriteTable2[i][5];
        this.spritePositions[i][3] = 1;
        this.spritePositions[i][4] = GameTables.spriteTable2[i][1];
        this.sprites[i] = new Sprite(GameTables.spriteTable2[i][0], GameTables.spriteTable2[i][1], 50);

        // Level 3 has no tokens, so a hidden sprite keeps animating in paint up to its last frame.
        this.sprites[i].mode = 3;
        this.sprites[i].minInterval = 500;
        this.sprites[i].lastFrame = (GameTables.spriteTable2[i][2] - 1);
      }

      this.textIndex = 304;
      char[] text2 = this.game.fonts[0].wrapText(this.game.strings[this.textIndex], 112);
      this.captionHeight = (this.game.fonts[0].measureHeight(text2) + 102);
      this.caption = new String(text2);

      break;
    case 4:
      this.replaced = false;
      this.introOffset = 0;

      this.active = true;
      this.ammo = 6;
      this.phase = 0;
      this.background = null;

      this.hudImage = MainCanvas.loadBinImage(6, 49);
      this.footerImage = MainCanvas.loadBinImage(7, 52);
      this.showCaption = true;

      this.decorImages = null;
      this.decorPositions = null;

      this.waypoints = new int[GameTables.waypointTable3.length][];
      this.count = GameTables.spriteTable3.length;

      this.spritePositions = new int[GameTables.spriteTable3.length][];
      this.sprites = new Sprite[GameTables.spriteTable3.length];
      for (int i = 0; i < GameTables.waypointTable3.length; i++) {
        this.waypoints[i] = new int[3];
        this.waypoints[i][0] = GameTables.waypointTable3[i][0];
        this.waypoints[i][1] = GameTables.waypointTable3[i][1];
        this.waypoints[i][2] = GameTables.waypointTable3[i][2];
      }
      for (int i = 0; i < GameTables.spriteTable3.length; i++) {
        this.spritePositions[i] = new int[6];
        this.spritePositions[i][0] = GameTables.spriteTable3[i][3];
        this.spritePositions[i][1] = GameTables.spriteTable3[i][4];
        this.spritePositions[i][2] = GameTables.spriteTable3[i][5];
        this.spritePositions[i][3] = 1;
        this.spritePositions[i][4] = GameTables.spriteTable3[i][1];
        this.sprites[i] = new Sprite(GameTables.spriteTable3[i][0], GameTables.spriteTable3[i][1], 50);
        this.sprites[i].lastFrame = (GameTables.spriteTable3[i][2] - 1);
        // Here nextInt() % 1000 spans -999..999, so intervals fall in 1..1999 ms.
        this.sprites[i].minInterval = (1000 + this.game.random.nextInt() % 1000);
      }
      // Sprite 1 starts at a fixed spot; the level 4 bonus and ending animations then move it from
      // there.
      this.spritePositions[1][0] = 11;
      this.spritePositions[1][1] = 56;

      this.textIndex = 316;
      // Level 4 wraps its caption at 122 px rather than 112, the same width as the caption clip in
      // paint.
      char[] text3 = this.game.fonts[0].wrapText(this.game.strings[this.textIndex], 122);
      this.captionHeight = (this.game.fonts[0].measureHeight(text3) + 102);
      this.caption = new String(text3);
    }

    this.game.tickLoading();

    this.pendingKeys = new Vector();

    // Only curX is read from targetPos: it is the bar's centre, 88, where paint draws the bar
    // image horizontally centred.
    this.targetPos = new Tween(88, 200 + (this.barImage.getHeight() >> 1));
    // barPos places the catch sprite; its curX is what drift, keys and clamping move in phase 2.
    this.barPos = new Tween(88, 200 + (this.catchSprite.frameHeight >> 2));
    this.playerOffset = new Tween(0, 0);

    // barX starts equal to the drawn position, so the first key window sees no pending movement.
    this.barX = this.barPos.curX;
    // Starts nonzero so the indicator interval and the catch sprite's drop begin slightly off
    // centre until paint recomputes swing.
    this.swing = 15;
    this.scrollOffsetX = 0;
    this.scrollOffsetX = 0;

    this.viewWidth = this.game.screenWidth;
    this.viewOffsetX = 0;
    this.viewHeight = this.game.screenHeight;

    // player position is kept in 8-bit fixed point
    if (type == 4)
      this.playerPos = new Tween(this.game.screenWidth >> 1 << 8, this.game.screenHeight - 75 << 8);
    else {
      // The marker starts on the first target: the position of the sprite named by waypoints[0][2]
      // plus the waypoint offset. Example: sprite at (40, 60) with offset (5, -8) gives (45<<8,
      // 52<<8) = (11520, 13312).
      this.playerPos = new Tween((this.spritePositions[this.waypoints[this.index][2]][0] + this.waypoints[this.index][0]) << 8, (this.spritePositions[this.waypoints[this.index][2]][1] + this.waypoints[this.index][1]) << 8);
    }

    this.hitState = 0;
    switch (type) {
    case 2:
      this.game.textIndex = 265;
      break;
    case 3:
      this.game.textIndex = 303;
      break;
    case 4:
      this.game.textIndex = 303;
    }

    // 30000 ms is both the phase 2 budget that update waits out and the span the caption scroll in
    // paint is scaled to.
    this.game.prepareScroll(false); this.game.ticker.paused = false; this.game.ticker.elapsedMs = 30000L;
  }

  /**
   * Advances the stage one step; phase 5 returns early, and the bonus animation runs before the
   * phase switch so it keeps going during phases 1 and 4.
   */
  public final void update(long now)
  {
    // At 3 px per update, sprite 0 needs 50 updates to slide the full 150 px.
    if ((this.bonusStarted) && (this.introOffset < 150)) {
      this
        .introOffset += 3;
    }

    // Phase 5 only waits: once deadline passes it chooses the win text for the level type, marks
    // the game won, and moves to phase 6.
    if (this.phase == 5) {
      if (now > this.deadline) {
        switch (this.levelType) {
        case 2:
          this.game.textIndex = 300;
          this.game.won = true;
          this.phase = 6;
          break;
        case 3:
          this.game.textIndex = 302;
          this.game.won = true;
          this.phase = 6;
          break;
        case 4:
          this.game.textIndex = 315;
          this.game.won = true;
          this.phase = 6;
        }

        this.game.prepareScroll(false);
        // Runs once per stage, because the phase leaves 5 right here.
        this.game.gameOverScreen.pendingScore += 5;
        return;
      }

      // On level 4 the ending steps sprite 1 one frame every 500 ms, 4 px left and 10 px down each
      // time, until its last frame.
      if ((this.levelType == 4) && (this.lastTickTime + 500L < System.currentTimeMillis()))
      {
        if (this.sprites[1].frameIndex != this.sprites[1].lastFrame) {
          this.sprites[1].frameIndex += 1;
          this.spritePositions[1][0] -= 4;
          this.spritePositions[1][1] += 10;
        }
        this.lastTickTime = System.currentTimeMillis();
      }
      return;
    }if ((this.levelType == 2) || (this.levelType == 3)) {
      for (int i = 0; i < this.spritePositions.length; i++)
      {
        // Sprites before index are not updated, and none are updated once the first hit clears
        // active.
        if ((i < this.index) || (!this.active)) continue;
        this.sprites[i].update(now);
      }
    }

    // Every 500 ms sprite 1 moves 2 px right and 3 px up. Before the final round, reaching frame 1
    // swaps in the bonus sprite once and resets to frame 0, so frames alternate 0, 1, 0, 1; after
    // the final round the frame only increases.
    if ((this.bonusStarted) && (this.lastTickTime + 500L < System.currentTimeMillis()))
    {
      this.spritePositions[1][0] += 2;
      this.spritePositions[1][1] -= 3;

      if ((this.finalRound) || (this.sprites[1].frameIndex != 1)) {
        this.sprites[1].frameIndex += 1;
      } else {
        if (!this.replaced) {
          this.replaced = true;
          this.sprites[1] = new Sprite(24, 29, 50);
        }
        this.sprites[1].frameIndex = 0;
      }
      this.lastTickTime = System.currentTimeMillis();
    }

    switch (this.phase) {
    case 2:
      this.catchSprite.update(now);

      // When the phase 2 budget runs out, the bar's last offset sets the wander value. Example:
      // swing -12 gives 300 + 60 = 360. The ticker is then refilled for phase 1: 15 s on level 4,
      // 30 s on the others.
      if (this.game.ticker.elapsedMs <= 0L) {
        this.swing = (300 + Math.abs(this.swing) * 5);
        this.phase = 1;
        this.game.soundPlayer.stopSound();

        if (this.levelType == 4) {
          this.game.ticker.elapsedMs = 15000L;
        } else {
          this.game.ticker.elapsedMs = 30000L;
        }
        this.game.ticker.running = true;
        this.game.ticker.lastTickMs = now;
      }

      this.indicatorSprite.update(now);
      // The interval is 350 - 300*|swing|/halfWidth using 8-bit fractions, so it is 350 ms at the
      // centre and 50 ms at the edge. Example: half width 40, swing 20 gives fraction 128,
      // 128*300>>8 = 150, interval 200.
      this.indicatorSprite.minInterval = (350 - ((Math.abs(this.swing) << 8 << 8) / ((this.barImage.getWidth() >> 1) * 256) * 300 >> 8));

      // Drift runs every 250 ms and only in windows where no key moved the bar.
      if (now > this.nextDriftTime) {
        this.nextDriftTime = (now + 250L);

        if (this.barOffset == 0) {
          int min = 2; int max = 5;
          switch (this.levelType) {
          case 3:
            min = 3; max = 6; break;
          case 4:
            min = 4; max = 7;
          }

          // Speed is a third of the distance from the target, clamped to the level's range.
          // Example: level 2, bar 100, target 88 gives 12/3 = 4, within 2..5, so barX rises by 4
          // and the bar moves further off centre.
          int speed = Math.min(Math.max(Math.abs((this.barPos.curX - this.targetPos.curX) / 3), min), max);

          if (this.barPos.curX >= this.targetPos.curX)
            this.barX += speed;
          else {
            this.barX -= speed;
          }
          // Reaching either end of the bar image, half its width from the target, loses the stage
          // at once.
          if ((this.barX >= this.targetPos.curX + (this.barImage.getWidth() >> 1)) || (this.barX <= this.targetPos.curX - (this.barImage.getWidth() >> 1)))
          {
            this.phase = 6;
            switch (this.levelType) {
            case 2:
              this.game.textIndex = 299; this.game.prepareScroll(false);
              break;
            case 3:
              this.game.textIndex = 305; this.game.prepareScroll(false);
              break;
            case 4:
              this.game.textIndex = 415; this.game.prepareScroll(false);
            }

            // swing > 0 means the bar was left of the target, so it is pinned to the left end;
            // otherwise to the right end.
            this.barX = (this.swing > 0 ? this.targetPos.curX - (this.barImage.getWidth() >> 1) : 
              this.targetPos.curX + (this.barImage.getWidth() >> 1));
          }
        }
      }

      this.popupSprite.update(now);

      // Queued keys are applied once per 500 ms window. LEFT and '4' push the bar 3 px left, and
      // RIGHT and '6' push it 3 px right.
      if (now > this.nextMoveTime) {
        // Each window restarts from the drawn position, so key pushes add on top of wherever the
        // interpolation ended.
        this.barX = this.barPos.curX;
        for (int i = 0; i < this.pendingKeys.size(); i++) {
          switch (((Integer)this.pendingKeys.elementAt(i)).intValue()) {
          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            this.popupUntil = (now + 500L);
            this.swingDirection = 1;
            this.popupSprite.frameIndex = 0;
            this.barX -= 3;
            break;
          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            this.swingDirection = 0;
            this.popupUntil = (now + 500L);
            this.popupSprite.frameIndex = 0;
            this.barX += 3;
          }
        }
        // Keys queued while a window is running wait here until the next window.
        this.pendingKeys.removeAllElements();

        // A window that ends outside the bar loses just like drift does, and barOffset is zeroed
        // so the interpolation does not move the bar past the pinned edge.
        this.barOffset = (this.barX - this.barPos.curX);
        if ((this.barX >= this.targetPos.curX + (this.barImage.getWidth() >> 1)) || (this.barX <= this.targetPos.curX - (this.barImage.getWidth() >> 1)))
        {
          this.phase = 6;
          this.barX = (this.swing > 0 ? this.targetPos.curX - (this.barImage.getWidth() >> 1) : 
            this.targetPos.curX + (this.barImage.getWidth() >> 1));
          this.barOffset = 0;
          switch (this.levelType) {
          case 2:
            this.game.textIndex = 299; this.game.prepareScroll(false);
            break;
          case 3:
            this.game.textIndex = 305; this.game.prepareScroll(false);
            break;
          case 4:
            this.game.textIndex = 415; this.game.prepareScroll(false);
          }
        }
        this.nextMoveTime = (now + 500L);
      }
      else {
        // interpolate the bar across the 500 ms move window
        this.barPos.curX = ((int)(this.barX - this.barOffset + ((500L - (this.nextMoveTime - now) << 8 << 8) / 128000L * (this.barOffset << 8) >> 8 >> 8)));

        // The shift applies after the subtraction, so the bounds are (176 - width)/2 and that plus
        // width: the span of the bar image drawn centred at 88.
        if (this.barPos.curX < 176 - this.barImage.getWidth() >> 1) {
          this.barPos.curX = (176 - this.barImage.getWidth() >> 1);
        } else {
          if (this.barPos.curX > (176 - this.barImage.getWidth() >> 1) + this.barImage.getWidth()) {
            this.barPos.curX = ((176 - this.barImage.getWidth() >> 1) + this.barImage.getWidth());
            return;
          }
        }
      }
      return;
    case 1:
      // Neither loss check returns, so the rest of this phase still runs for the current update.
      if (this.ammo <= 0) {
        this.phase = 6;
        this.game.soundPlayer.stopSound();
        this.game.textIndex = 301;
        this.game.won = false;
        this.game.prepareScroll(false);
      }
      // The check works in whole seconds. Example: 999 ms left gives 999/1000 = 0, so the stage is
      // lost before the clock reads zero.
      if (this.game.ticker.elapsedMs / 1000L <= 0L) {
        this.phase = 6;
        this.game.soundPlayer.stopSound();
        this.game.textIndex = 298;
        this.game.won = false;
        this.game.prepareScroll(false);
      }

      // A swing of 0 freezes the wander; level 4 sets it after the first hit.
      if (this.swing != 0) {
        this.playerOffset.step();

        // 45056 is 176<<8 and 56320 is 220<<8: the offset is cut so the marker's pixel position
        // stops exactly at x 176 or y 220.
        if ((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) >= 176) {
          this.playerOffset.curX = (45056 - this.playerPos.curX);
        }
        if ((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) >= 220) {
          this.playerOffset.curY = (56320 - this.playerPos.curY);
        }
        if (!this.playerOffset.moving) {
          // The absolute value of nextInt() % 50 gives steps of 0..49 px, so in this phase the
          // wander moves only right and down, within the clamps above.
          int offY = this.game.random.nextInt() % 50;
          int offX = this.game.random.nextInt() % 50;

          offX = Math.abs(offX); offY = Math.abs(offY);

          int halfW = this.playerImages[0].getWidth() >> 1;
          int halfH = this.playerImages[0].getHeight() >> 1;

          // A step that would push half the marker image off screen on an axis is dropped for that
          // axis only.
          if (((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) + offX - halfW < 0) || ((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) + offX + halfW >= this.game.screenWidth))
          {
            offX = 0;
          }
          if (((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) + offY - halfH <= 0) || ((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) + offY + halfH >= this.game.screenHeight))
          {
            offY = 0;
          }
          this.playerOffset.setTarget((this.playerOffset.curX >> 8) + offX, (this.playerOffset.curY >> 8) + offY, this.swing);
        } 
      }

      // On level 3, the frame of the current target sprite picks the waypoint row, so the spot to
      // hit follows the sprite's animation.
      int row = this.index;
      if (this.levelType == 3) {
        row = this.sprites[this.index].frameIndex;
      }

      int halfW = 0; int halfH = 0;

      // Level 4's first target uses a box 1/8 of its sprite frame in each direction; all other
      // tests use 5/16 of the marker image.
      if ((this.levelType == 4) && (this.index == 0)) {
        halfW = this.sprites[row].frameWidth >> 3;
        halfH = this.sprites[row].frameHeight >> 3;
      } else {
        halfW = 5 * this.playerImages[this.hitState].getWidth() >> 4;
        halfH = 5 * this.playerImages[this.hitState].getHeight() >> 4;
      }

      int hit;
      // Hit when the marker's pixel position lies inside the box around the target spot: the
      // sprite's position plus the waypoint offset, plus or minus the half sizes above. Example: a
      // 32 px wide marker gives half width 5*32>>4 = 10.
      if (((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) >= this.spritePositions[this.waypoints[row][2]][0] + this.waypoints[row][0] - halfW) && ((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) <= this.spritePositions[this.waypoints[row][2]][0] + this.waypoints[row][0] + halfW) && ((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) >= this.spritePositions[this.waypoints[row][2]][1] + this.waypoints[row][1] - halfH) && ((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) <= this.spritePositions[this.waypoints[row][2]][1] + this.waypoints[row][1] + halfH))
      {
        hit = 2;
      } else {
        if (((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) >= this.spritePositions[this.waypoints[row][2]][0] + this.waypoints[row][0] - (this.playerImages[this.hitState].getWidth() >> 1)) && ((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) <= this.spritePositions[this.waypoints[row][2]][0] + this.waypoints[row][0] + (this.playerImages[this.hitState].getWidth() >> 1)) && ((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) >= this.spritePositions[this.waypoints[row][2]][1] + this.waypoints[row][1] - (this.playerImages[this.hitState].getHeight() >> 1)))
        {
          int playerY = (this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8);
          int limitY = this.spritePositions[this.waypoints[row][2]][1] + this.waypoints[row][1] + (this.playerImages[this.hitState].getHeight() >> 1);
        }

        hit = 0;
      }
      this.hitState = hit;

      // A hidden target cannot be hit: the sprite that waypoints[index] names must still have its
      // visible flag at 1.
      if (this.spritePositions[this.waypoints[this.index][2]][3] != 1) {
        this.hitState = 0;
      }

      this.playerPos.step();
      // A countdown ends when its sprite wraps to frame 0, and the update returns there.
      if (this.countdownRunning) {
        this.countdownSprite.update(now);
        if (this.countdownSprite.frameIndex == 0) {
          this.countdownRunning = false; return;
        }
      }
      break;
    case 4:
      if (this.countdownRunning) {
        this.countdownSprite.update(now);
        if (this.countdownSprite.frameIndex == 0) {
          this.countdownRunning = false;
        }
      }

      // A miss goes straight back to phase 1; everything below handles a hit.
      if (this.hitState != 2) {
        this.phase = 1; return;
      }

      if (this.swing != 0) {
        this.playerOffset.step();

        if (!this.playerOffset.moving) {
          // Here the steps are signed, -49..49, and a step is dropped only when the marker is
          // already off screen on that axis.
          int offY = this.game.random.nextInt() % 50;
          int offX = this.game.random.nextInt() % 50;

          if (((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) > this.game.screenWidth) || ((this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8) < 0))
          {
            offX = 0;
          }
          if (((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) > this.game.screenHeight) || ((this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8) < 0))
          {
            offY = 0;
          }
          this.playerOffset.setTarget((this.playerOffset.curX >> 8) + offX, (this.playerOffset.curY >> 8) + offY, this.swing);
        } 
      }
      this.phase = 1;

      this.hitState = 0;

      // On levels 2 and 3 a hit counts toward completed and moves index to the next waypoint row.
      if (this.levelType != 4) {
        this.completed += 1;

        this.index += 1;
        this.active = false;
        // The view fields are reset for every hit except the one that completes all count rows.
        if (this.completed != this.count) {
          this.scrollOffsetX = 0;
          this.viewWidth = this.game.screenWidth;
          this.viewOffsetX = 0;
          this.viewHeight = this.game.screenHeight;
        }

        switch (this.levelType)
        {
        case 2:
          // Level 2 has three hits. The first hides sprites 0 and 1, starts the previous target's
          // token animation, and nudges the marker 25 px left over 1000. The second sets the next
          // target's frame to 2. The third hides sprites 2 and 3 and starts the 2 s win pause.
          if (this.index == 1)
          {
            this.spritePositions[0][3] = 0;
            this.spritePositions[1][3] = 0;
            this.sprites[this.waypoints[this.index][2]].frameIndex = 0;
            this.tokens[this.spritePositions[this.waypoints[(this.index - 1)][2]][2]].lastTime = now;

            this.playerOffset.setTarget((this.playerOffset.curX >> 8) - 25, this.playerOffset.curY >> 8, 1000);
          } else if (this.index == 2) {
            this.sprites[this.waypoints[this.index][2]].frameIndex = 2;
          } else if (this.index == 3) {
            this.spritePositions[2][3] = 0;
            this.spritePositions[3][3] = 0;
            this.tokens[this.spritePositions[this.waypoints[(this.index - 1)][2]][2]].lastTime = now;
            this.deadline = (now + 2000L);
            this.phase = 5;
            this.game.ticker.running = false;
          }

          break;
        case 3:
          if (this.index == 1) {
            // Level 3's second target is limited to frames 3..4, with its current frame clamped
            // into that range, while the target just hit jumps to frame 3, restarts its timing,
            // and is hidden. The 2 s win pause then starts.
            this.sprites[this.waypoints[this.index][2]].firstFrame = 3;
            this.sprites[this.waypoints[this.index][2]].lastFrame = 4;
            if (this.sprites[this.waypoints[this.index][2]].frameIndex < 3)
              this.sprites[this.waypoints[this.index][2]].frameIndex = 3;
            else if (this.sprites[this.waypoints[this.index][2]].frameIndex > 4) {
              this.sprites[this.waypoints[this.index][2]].frameIndex = 4;
            }
            this.sprites[this.waypoints[this.index][2]].mode = 1;

            this.sprites[this.waypoints[(this.index - 1)][2]].frameIndex = 3;
            this.sprites[this.waypoints[(this.index - 1)][2]].lastTime = now;
            this.spritePositions[this.waypoints[(this.index - 1)][2]][3] = 0;
            this.deadline = (now + 2000L);
            this.phase = 5;
            this.game.ticker.running = false;
          }
        }

        // Wraps index so it stays a valid waypoint row.
        this.index %= this.count;
        return;
      }

      // Level 4's second hit swaps in the final sprite, shifts it 40 px up and left, and starts a
      // 4 s pause with the ending animation.
      if (this.bonusStarted) {
        this.finalRound = true;
        this.sprites[1] = new Sprite(23, 28, 50);
        this.lastTickTime = System.currentTimeMillis();
        this.spritePositions[1][0] -= 40;
        this.spritePositions[1][1] -= 40;
        this.deadline = (now + 4000L);
        this.phase = 5;
        this.game.ticker.running = false;
        return;
      }
      // Level 4's first hit moves to the second target, starts the bonus slide, and stops the
      // wander.
      this.index = 1;
      this.bonusStarted = true;

      this.sprites[0].frameIndex += 1;
      this.sprites[1].frameIndex += 1;
      this.lastTickTime = System.currentTimeMillis();
      this.swing = 0;
      break;
    }
  }

  /**
   * Phases 0 and 6 draw only the scroll and buttons. Other phases draw the footer, then the
   * level's scene, then the bar or marker for the current phase, and finally the button and ticker
   * on top.
   */
  public final void paint(Graphics g)
  {
    if ((this.phase == 0) || (this.phase == 6)) {
      this.game.paintScroll(g);
      if (this.phase == 0) {
        this.game.paintButtons(g, 3, 1);
        return;
      }
      this.game.paintButton(g, 1, true);
    } else {
      g.drawImage(this.footerImage, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
      if (this.levelType != 4) {
        if ((this.phase == 2) && (this.showCaption)) {
          // Box height is three text lines plus 11 px. Example: line height 10 gives 41.
          int boxHeight = this.game.fonts[0].lineHeight * 3 + 6 + 5;
          g.setColor(0);
          g.fillRect(44, this.game.ticker.clockImage.getHeight() + 5, 127, boxHeight);
          g.setColor(16777215);
          g.drawRect(44, this.game.ticker.clockImage.getHeight() + 5, 127, boxHeight);
          g.setClip(44, this.game.ticker.clockImage.getHeight() + 10, 122, this.game.fonts[0].lineHeight * 3 + 4);

          int elapsed = (int)(30000L - this.game.ticker.elapsedMs);
          // The caption rises linearly from 0 to captionHeight - boxHeight as 30 s run down. Example:
          // 15 s elapsed puts it halfway.
          int pos = elapsed * (this.captionHeight - boxHeight) / 30000;

          // With 0 ms elapsed the text starts a full box height below the clip's top, so it begins
          // hidden and scrolls up into view.
          this.game.fonts[0].drawText(g, this.caption, 49, this.game.ticker.clockImage.getHeight() + 10 + boxHeight - pos, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        }

        // Visible sprites draw normally. A hidden sprite draws its token when it has one; on a
        // level without tokens it keeps drawing its own frames until the last. Advancing those
        // animations happens here in paint, not in update.
        for (int i = 0; i < this.spritePositions.length; i++) {
          if (this.spritePositions[i][3] != 0) {
            this.sprites[i].drawFrame(g, this.spritePositions[i][0], this.spritePositions[i][1], this.sprites[i].frameIndex, 0, Graphics.HCENTER | Graphics.VCENTER);
          }
          else if ((this.tokens == null) || (this.spritePositions[i][2] == -1)) {
            if (this.tokens == null) {
              this.sprites[i].drawFrame(g, this.spritePositions[i][0], this.spritePositions[i][1], this.sprites[i].frameIndex, 0, Graphics.HCENTER | Graphics.VCENTER);
              if (this.sprites[i].frameIndex != this.sprites[i].lastFrame) {
                this.sprites[i].update(System.currentTimeMillis());
              }
            }
          }
          else {
            this.tokens[this.spritePositions[i][2]].drawFrame(g, this.tokenPositions[this.spritePositions[i][2]][0], this.tokenPositions[this.spritePositions[i][2]][1], this.tokens[this.spritePositions[i][2]].frameIndex, 0, Graphics.HCENTER | Graphics.VCENTER);
            if (this.tokens[this.spritePositions[i][2]].frameIndex != this.tokens[this.spritePositions[i][2]].lastFrame) {
              this.tokens[this.spritePositions[i][2]].update(System.currentTimeMillis());
            }
          }
        }
        if (this.decorPositions != null) {
          for (int i = 0; i < this.decorPositions.length; i++)
            g.drawImage(this.decorImages[this.decorPositions[i][2]], this.decorPositions[i][0], this.decorPositions[i][1], Graphics.LEFT | Graphics.TOP);  }
      }
      else {
        if ((this.phase == 2) && (this.showCaption)) {
          int boxHeight = this.game.fonts[0].lineHeight * 3 + 6 + 5;
          g.setColor(0);
          g.fillRect(44, this.game.ticker.clockImage.getHeight() + 5, 127, boxHeight);
          g.setColor(16777215);
          g.drawRect(44, this.game.ticker.clockImage.getHeight() + 5, 127, boxHeight);
          g.setClip(44, this.game.ticker.clockImage.getHeight() + 10, 122, this.game.fonts[0].lineHeight * 3 + 4);

          int elapsed = (int)(30000L - this.game.ticker.elapsedMs);
          int pos = elapsed * (this.captionHeight - boxHeight) / 30000;

          this.game.fonts[0].drawText(g, this.caption, 49, this.game.ticker.clockImage.getHeight() + 10 + boxHeight - pos, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        }

        // Once introOffset reaches 150 sprite 0 has slid fully below the screen, so it is no
        // longer drawn.
        if (this.introOffset < 150) {
          this.sprites[0].drawFrame(g, 53, this.game.screenHeight + this.introOffset, this.sprites[0].frameIndex, 0, Graphics.LEFT | Graphics.BOTTOM);
        }
        this.sprites[1].drawFrame(g, this.spritePositions[1][0], this.spritePositions[1][1], this.sprites[1].frameIndex, 0, Graphics.LEFT | Graphics.TOP);
      }

      switch (this.phase)
      {
      case 2:
        // Paint writes swing here, and update reads it for the indicator interval and the phase 1
        // wander.
        this.swing = (this.targetPos.curX - this.barPos.curX);

        // The catch sprite drops up to 3/8 of the bar height as it nears either end. Example: bar
        // height 16 gives 6<<8 = 1536; at half width the fraction is 128, so 1536*128>>16 = 3 px.
        int barDrop = (3 * this.barImage.getHeight() >> 3 << 8) * ((Math.abs(this.swing) << 8 << 8) / ((this.barImage.getWidth() >> 1) * 256)) >> 8 >> 8;

        this.indicatorSprite.drawFrame(g, this.game.screenWidth >> 1, 220, this.indicatorSprite.frameIndex, 0, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(this.barImage, 88, 220, Graphics.HCENTER | Graphics.BOTTOM);
        this.catchSprite.drawFrame(g, this.barPos.curX, this.barPos.curY + barDrop, this.catchSprite.frameIndex, 0, Graphics.HCENTER | Graphics.VCENTER);

        // For 500 ms after a key the popup is drawn against the catch sprite's left edge after
        // LEFT and its right edge after RIGHT.
        if (this.popupUntil > System.currentTimeMillis()) {
          if (this.swingDirection == 1) {
            this.popupSprite.drawFrame(g, this.barPos.curX - (this.catchSprite.frameWidth >> 1), this.barPos.curY + barDrop, this.popupSprite.frameIndex, this.swingDirection, Graphics.RIGHT | Graphics.VCENTER);
          }
          else
          {
            this.popupSprite.drawFrame(g, this.barPos.curX + (this.catchSprite.frameWidth >> 1), this.barPos.curY + barDrop, this.popupSprite.frameIndex, this.swingDirection, Graphics.LEFT | Graphics.VCENTER);
          }

        }
        break;
      case 1:
      case 4:
        g.drawImage(this.playerImages[this.hitState], (this.playerPos.curX >> 8) + (this.playerOffset.curX >> 8), (this.playerPos.curY >> 8) + (this.playerOffset.curY >> 8), Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(this.hudImage, 5, this.game.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

        if (this.ammo > 0) {
          this.countdownSprite.drawFrame(g, this.game.screenWidth >> 1, this.game.screenHeight - 2, this.countdownSprite.frameIndex, 0, Graphics.RIGHT | Graphics.BOTTOM);

          // After the base layer, (ammo - 1) % 6 + 1 layers are drawn on top. Example: ammo 6
          // draws 6 layers, ammo 3 draws 3, and ammo 7 wraps to 1.
          for (int t = 0; t < (this.ammo - 1) % 6 + 1; t++)
            this.countdownSprite.drawFrame(g, this.game.screenWidth >> 1, this.game.screenHeight - 2, this.countdownSprite.frameIndex, 1 + t, Graphics.RIGHT | Graphics.BOTTOM);
        }
        break;
      }
      this.game.paintButton(g, 1, true);
      this.game.ticker.draw(g);
    }
  }

  /**
   * Drops references to the stage's images and sprites so they can be collected; startLevel calls
   * this first, then System.gc(). The playerImages array itself is kept and only emptied, because
   * startLevel refills it in place.
   */
  public final void release() {
    this.footerImage = null;

    this.game.background = null;

    this.game.ticker.release();
    this.game.cachedImage = null;

    if (this.playerImages != null)
    {
      this.playerImages[0] = null;
      this.playerImages[1] = null;
      this.playerImages[2] = null;
    }

    this.hudImage = null;
    this.barImage = null;

    this.indicatorSprite = null;
    this.background = null;
    int i;
    if (this.decorImages != null) {
      for (i = 0; i < this.decorImages.length; i++)
        this.decorImages[i] = null;
      this.decorImages = null;
    }

    if (this.sprites != null) {
      for (i = 0; i < this.sprites.length; i++)
        this.sprites[i] = null;
      this.sprites = null;
    }

    if (this.tokens != null) {
      for (i = 0; i < this.tokens.length; i++)
        this.tokens[i] = null;
      this.tokens = null;
    }
  }
}
