/*
 * Runs one fight level in which item sprites slide across a band, each pass turning into a player
 * or enemy attack animation and moving two health bars. initialize loads every image and sets
 * starting values; after that, updateLevel and paintLevel are called repeatedly and share the
 * fields below. updateLevel advances both sprite sheets on a 200 ms tick, moves the items and
 * judges the pass once the newest item crosses the center. A miss hits the player and a clean pass
 * hits the enemy. When both fighters are back at rest, spawnItems starts the next wave, until a
 * restart, a win or a loss ends the level.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameLevel implements Screen {
    int playerFrame;
    int enemyFrame;
    /**
     * Row of playerAnim being shown. Row 7 is the looping rest row, rows 1 to 6 are attack rows
     * whose last frame applies targetHealthB, and row 0 is set on a miss.
     */
    int pendingState;
    /**
     * Row of enemyAnim being shown. When any other row finishes, the enemy returns to row 9, or to
     * row 10 in round kind 4.
     */
    int state;
    boolean missed;
    private boolean burstActive;
    private boolean enemyOnTop;
    boolean waveEnded;
    private boolean playerHit;
    boolean koSoundPlayed;
    /**
     * Frame on which the hit sound plays. It is compared with playerFrame after a miss and with
     * enemyFrame after a clean pass.
     */
    private int impactFrame;
    int barLength;
    /**
     * Index of the newest item in items, which is also the leftmost one. It is decremented on each
     * removal so that elementAt(lastItemIndex) keeps pointing at that item.
     */
    int lastItemIndex;
    int levelNumber;
    int iconCellWidth;
    /**
     * Set by paintLevel once the player's bar has been drawn at zero or less. updateLevel waits
     * for it before declaring a loss.
     */
    boolean finished;
    private int nextEnemyState;
    private int nextPlayerState;
    int enemyStateDelay;
    int playerStateDelay;
    /**
     * Player health, drawn in the lower bar. healthB is the enemy's health, drawn in the upper
     * bar; both start at 100 and only drop to their target values.
     */
    int healthA;
    int healthB;
    /**
     * Health each side will have once the current blow lands. It is clamped at 0 when set.
     */
    int targetHealthA;
    int targetHealthB;
    
    private int blinkPhase;
    /**
     * Phase 0 shows the scrolling text and spawns nothing. Phase 1 runs while a wave moves, and
     * phase 2 lasts from the moment a pass is judged until both fighters rest.
     */
    int phase;
    long nextTickTime;
    private long nextBlinkTime;
    int speed;
    /**
     * ListItem entries in spawn order. Their x positions are read as fixed point with 8 fraction
     * bits (curX >> 8).
     */
    Vector items = new Vector();
    
    Sprite burstSprite;
    Sprite itemSprite;
    Sprite answeredItemSprite;
    Sprite activeItemSprite;
    Sprite meterSprite;
    Image playerSheetImage;
    Image enemySheetImage;
    Image backgroundImage;
    Image playerIconImage;
    Image enemyIconImage;
    Image frameImage;
    SpriteSheet playerAnim;
    SpriteSheet enemyAnim;
    int centerX;
    /**
     * Index into roundSequence of the round to spawn. It advances only after a wave that ran no
     * burst, so a missed round is played again.
     */
    int roundIndex;
    private int currentRound;
    int enemyBarX;
    int enemyBarY;
    int playerBarX;
    int playerBarY;
    int itemY;
    int leftBound;
    int rightBound;
    int[] roundSequence;
    /**
     * True after any updateLevel call in which some item was active (state 3) and the wave had not
     * ended.
     */
    boolean itemAnswerable;
    private boolean warned;
    
    MainCanvas game;

    GameLevel(MainCanvas game) {
        this.game = game;
    }
    
    /**
     * Must run before updateLevel or paintLevel, which both rely on the images and positions set
     * here. Each sheet's source image is dropped and System.gc called once its SpriteSheet is
     * built, so that memory can be reclaimed before the next load. tickLoading advances the
     * loading display between steps.
     */
    public final void initialize() {
        playerSheetImage = MainCanvas.loadPng(2);
        enemySheetImage = MainCanvas.loadPng(1);
        game.tickLoading();
        playerAnim = new SpriteSheet(playerSheetImage, 58);
        playerSheetImage = null;
        System.gc();
        game.tickLoading();
        enemyAnim = new SpriteSheet(enemySheetImage, 57);
        enemySheetImage = null;
        System.gc();
        game.tickLoading();
        backgroundImage = MainCanvas.loadBinImage(0, 53);
        itemSprite = new Sprite(0, 26, 50);
        answeredItemSprite = new Sprite(MainCanvas.loadBinImage(0, 50, MainCanvas.loadPalette(5)), 26);
        System.gc();
        activeItemSprite = new Sprite(MainCanvas.loadBinImage(0, 50, MainCanvas.loadPalette(6)), 26);
        System.gc();
        frameImage = MainCanvas.loadBinImage(4, 53);
        barLength = 58;
        burstSprite = new Sprite(6, 5, 50);
        playerIconImage = MainCanvas.loadBinImage(6, 53);
        enemyIconImage = MainCanvas.loadBinImage(5, 53);
        meterSprite = new Sprite(45, 59, 50);
        game.tickLoading();
        centerX = game.screenWidth >> 1;
        // Subtraction binds tighter than the shift, so this is (176 - width) / 2 and centers the
        // frame in a 176 px layout. A 120 px frame gives leftBound 28 and rightBound 148.
        leftBound = 176 - frameImage.getWidth() >> 1;
        rightBound = leftBound + frameImage.getWidth();
        pendingState = 7;
        state = 9;
        playerFrame = 0;
        enemyFrame = 0;
        missed = false;
        healthA = 100;
        healthB = 100;
        targetHealthA = healthA;
        targetHealthB = healthB;
        nextTickTime = System.currentTimeMillis() + 200L;
        game.textIndex = 254;
        // Round order is read from this copy rather than from the table itself.
        roundSequence = new int[GameTables.roundKinds.length];
        for (int index = 0; index < GameTables.roundKinds.length; index++) {
            roundSequence[index] = GameTables.roundKinds[index];
        }
        phase = 0;
        // The ticker restarts from zero in the paused state.
        game.ticker.reset();
        game.ticker.elapsedMs = 0L;
        game.ticker.paused = true;
        enemyStateDelay = 0;
        playerStateDelay = 0;
        roundIndex = 0;
        // Level 1 passes 400 to the item tweens and every other level passes 600; spawnItems hands
        // this straight to setTarget.
        if (levelNumber == 1) {
            speed = 400;
        } else {
            speed = 600;
        }
        game.tickLoading();
        System.gc();
        game.prepareScroll(true);
        waveEnded = false;
        // The meter image is a strip of five equal cells; a 100 px strip gives iconCellWidth 20.
        iconCellWidth = enemyIconImage.getWidth() / 5;
        // The player bar starts 4 px to the right of the player's meter cell, which is drawn from
        // x 4.
        playerBarX = 4 + iconCellWidth + 4;
        playerBarY = 210;
        // Right-aligns the enemy bar against the meter cell; with iconCellWidth 20 and barLength 58
        // this is 172 - 20 - 58 - 3 = 91.
        enemyBarX = 172 - iconCellWidth - barLength - 2 - 1;
        // The bar is 7 px tall, so its bottom edge lines up with the bottom of the enemy meter
        // cell, which is drawn from y 4.
        enemyBarY = 4 + enemyIconImage.getHeight() - 7;
        // Places items below the player icon row. Minus binds tighter than the shift, so half of
        // (frame height - item height) is added.
        itemY = 4 + playerIconImage.getHeight() + 4 + (frameImage.getHeight() - answeredItemSprite.frameHeight >> 1);
        koSoundPlayed = false;
        finished = false;
    }
    
    /**
     * Builds the wave for roundSequence[roundIndex] and puts both fighters on their rest rows.
     * Round kind 4 rests on row 10 and draws the enemy beneath the player; other kinds rest on row
     * 9 with the enemy on top. New items are appended without clearing items.
     */
    final void spawnItems() {
        currentRound = roundSequence[roundIndex];
        if (currentRound == 4) {
            enemyOnTop = false;
            state = 10;
        } else {
            enemyOnTop = true;
            state = 9;
        }
        pendingState = 7;
        playerFrame = 0;
        enemyFrame = 0;
        missed = false;
        phase = 1;
        burstActive = false;
        burstSprite.frameIndex = 0;
        // items start off screen to the left, spaced by their spec
        int offset = 0 - itemSprite.frameWidth;
        // The text range comes from answerRanges for this round kind. roundKinds[roundIndex]
        // equals roundSequence[roundIndex], since roundSequence is a copy of roundKinds.
        for (int i = Screen.answerRanges[GameTables.roundKinds[roundIndex]][0]; i <= Screen.answerRanges[GameTables.roundKinds[roundIndex]][1]; i++) {
            // Each item sits further left than the one before by textRanges[i][1] percent of a
            // frame width. With a 20 px frame and a value of 150 the step is 30 px, so the item
            // enters later.
            offset -= Screen.textRanges[i][1] * itemSprite.frameWidth / 100;
            ListItem item = new ListItem(offset, 0, Screen.textRanges[i][0], 0L);
            // Every item heads for the right screen edge, and updateLevel drops it once its x
            // passes screenWidth.
            item.tween.setTarget(game.screenWidth, 0, speed);
            items.addElement(item);
        }
        lastItemIndex = items.size() - 1;
    }
    
    /**
     * The now argument is unused; timing comes from System.currentTimeMillis. Each call does the
     * following in order: applies pending damage, advances the tick, resolves row endings for the
     * player and then the enemy, moves the items, and finally judges the wave or spawns the next
     * one.
     */
    public final void updateLevel(long now) {
    	// Queues sound 13 once when enemy row 5 reaches frame 10. koSoundPlayed is cleared only
    	// when the level is set up again.
    	if (state == 5 && enemyFrame == 10 && !koSoundPlayed) {
            game.soundPlayer.queueSound(13, false);
            koSoundPlayed = true;
        }
        // Damage is deferred: targetHealthB holds the health to reach, and the bar drops only on the
        // last frame of the player's attack, when the blow lands.
        if (pendingState >= 1 && pendingState <= 6) {
            if (playerFrame == playerAnim.frames[pendingState].length - 1 && targetHealthB < healthB) {
                healthB = targetHealthB;
                if (healthB <= 0)  {
                	// The ticker stops once the enemy's health reaches zero.
                	game.ticker.running = false;
                }
            }
        } else if (state >= 5 && state <= 8 && enemyFrame == enemyAnim.frames[state].length - 1 && targetHealthA < healthA) {
            healthA = targetHealthA;
        }

        // Both animations advance one frame per 200 ms tick, however often this method runs. The
        // delays and the burst also count in these ticks.
        if(System.currentTimeMillis() > this.nextTickTime) {
            enemyFrame++;
            playerFrame++;
            // enemyStateDelay and playerStateDelay count ticks before the queued nextEnemyState or
            // nextPlayerState takes over, restarting that animation.
            if(this.enemyStateDelay > 0) {
                this.enemyStateDelay--;
                if(this.enemyStateDelay == 0) {
                    this.state = this.nextEnemyState;
                    this.enemyFrame = 0;
                }
            }
            if(this.playerStateDelay > 0) {
                this.playerStateDelay--;
                if(this.playerStateDelay == 0) {
                    this.pendingState = this.nextPlayerState;
                    this.playerFrame = 0;
                }
            }
            this.nextTickTime = System.currentTimeMillis() + 200L;
            if (this.burstActive) {
                this.burstSprite.frameIndex++;
            }
        }
        // Row 7 simply loops. Every other player row reaches its end in the transition block
        // below.
        if (pendingState == 7) {
            if (playerFrame >= playerAnim.frames[pendingState].length) {
                playerFrame = 0;
            }
        } else {
            // After a miss, the hit sound plays when the player's row reaches impactFrame.
            if (playerHit && playerFrame == impactFrame) {
                game.soundPlayer.queueSound(18, false);
            }
            // Ending the fight needs the enemy at zero health in row 5, with both animations on
            // their last frame.
            if (healthB <= 0 && state == 5 && enemyFrame == enemyAnim.frames[state].length - 1 && playerFrame == playerAnim.frames[pendingState].length - 1) {
                // The post-increment compares the old number, so levels 0 and 1 restart as 1 and
                // 2, while the check at level 2 wins the game with gameState 14. For example,
                // levelNumber 1 passes 1 < 2, becomes 2 and restarts with speed 600.
                if(levelNumber++ < 2) {
                    game.gameOverScreen.addPending(55, game.ticker.elapsedMs);
                    // restart the level with the next level number
                    // Repeats initialize's state reset without reloading any images.
                    this.items.removeAllElements();
                    barLength = 58;
                    centerX = game.screenWidth >> 1;
                    pendingState = 7;
                    state = 9;
                    playerFrame = 0;
                    enemyFrame = 0;
                    missed = false;
                    healthA = 100;
                    healthB = 100;
                    nextTickTime = System.currentTimeMillis() + 200L;
                    game.textIndex = 254;
                    roundSequence = new int[GameTables.roundKinds.length];
                    for (int index = 0; index < GameTables.roundKinds.length; index++) {
                        roundSequence[index] = GameTables.roundKinds[index];
                    }
                    phase = 0;
                    game.ticker.reset();
                    game.ticker.elapsedMs = 0L;
                    game.ticker.paused = true;
                    enemyStateDelay = 0;
                    playerStateDelay = 0;
                    roundIndex = 0;
                    if (levelNumber == 1) {
                        speed = 400;
                    } else {
                        speed = 600;
                    }
                    System.gc();
                    game.prepareScroll(true);
                    waveEnded = false;
                    koSoundPlayed = false;
                } else {
                    game.gameState = 14;
                    game.gameOverScreen.active = true;
                    game.won = true;
                    game.gameOverScreen.addPending(60, game.ticker.elapsedMs);
                }
            }
            // While the enemy lies at zero health in row 5, enemy frames 3 and 12 restart player
            // row 6, and frames 1 and 11 queue sounds.
            if (healthB == 0 && state == 5) {
                if (enemyFrame == 3 || enemyFrame == 12) {
                    playerFrame = 0;
                    pendingState = 6;
                }
                if (enemyFrame == 1) {
                    game.soundPlayer.queueSound(14, false);
                } else if (enemyFrame == 11) {
                    game.soundPlayer.queueSound(13, false);
                }
            }
            // Handles a finished player row. Row 4 chains into row 5 while the enemy still has
            // health. At zero health it moves the enemy into row 5 once and holds row 4's last
            // frame. Row 6 falls back to holding row 4's last frame, and any other row returns to
            // rest row 7.
            if (playerFrame >= playerAnim.frames[pendingState].length) {
                if (pendingState == 4) {
                    if (healthB > 0) {
                        playerFrame = 0;
                        pendingState = 5;
                    } else {
                        if (state != 5) {
                            state = 5;
                            enemyFrame = 0;
                        }
                        playerFrame = playerAnim.frames[pendingState].length - 1;
                    }
                } else if (pendingState == 6) {
                    pendingState = 4;
                    playerFrame = playerAnim.frames[pendingState].length - 1;
                } else {
                    playerFrame = 0;
                    pendingState = 7;
                }
            }
        }
        // Enemy handling for every row except the rest rows 9 and 10.
        if (state != 9 && state != 10) {
            // warned lets the hit sound play once per enemy animation; it is cleared when that
            // animation ends.
            if (!playerHit && enemyFrame == impactFrame) {
                // Row 4 queues sound 13 on each call that lands on impactFrame. Other rows queue
                // sound 17 only once, guarded by warned.
                if (state != 4) {
                    if (!warned) {
                        game.soundPlayer.queueSound(17, false);
                        warned = true;
                    }
                } else {
                    game.soundPlayer.queueSound(13, false);
                }
            }
            // A loss needs the player at zero, the enemy on its last frame and finished set by
            // paintLevel. gameState becomes 15, and the entry posted depends on levelNumber.
            if (healthA <= 0 && (state != 9 || state != 10) && enemyFrame >= enemyAnim.frames[state].length - 1 && finished) {
                game.gameState = 15;
                if (levelNumber == 1) {
                    game.gameOverScreen.addPending(55, game.ticker.elapsedMs);
                } else {
                    game.gameOverScreen.addPending(60, game.ticker.elapsedMs);
                }
                game.gameOverScreen.active = true;
                game.won = false;
                game.gameOverScreen.update(-1L);
            }
            // A finished enemy row returns to the rest row of the current round kind.
            if (enemyFrame >= enemyAnim.frames[state].length) {
                enemyFrame = 0;
                warned = false;
                if (currentRound == 4) {
                    state = 10;
                } else {
                    state = 9;
                }
            }
        } else if (enemyFrame >= enemyAnim.frames[state].length) {
            enemyFrame = 0;
        }
        // Recomputed from scratch on every call.
        itemAnswerable = false;
        for (int index = 0; index < items.size(); index++) {
            ListItem item = (ListItem)items.elementAt(index);
            item.tween.step();
            // Drops items past the right edge. index-- makes the loop revisit the slot the next
            // item shifted into, and lastItemIndex follows the removal.
            if (item.tween.curX >> 8 > game.screenWidth) {
                items.removeElementAt(index--);
                lastItemIndex--;
            } else {
                // An idle item (state 0) becomes active (state 3) when its center crosses
                // leftBound, unless the wave is already missed.
                if (item.state == 0 && (item.tween.curX >> 8) + (itemSprite.frameWidth >> 1) > leftBound && !missed) {
                    item.state = 3;
                }
                if (!waveEnded && item.state == 3) {
                    itemAnswerable = true;
                    // Active items switch between two blink frames every 200 ms.
                    if (System.currentTimeMillis() > this.nextBlinkTime) {
                        blinkPhase++;
                        blinkPhase %= 2;
                        nextBlinkTime = System.currentTimeMillis() + 200L;
                    }
                    // An active item whose center passes rightBound is marked 2, and the wave
                    // counts as missed.
                    if ((item.tween.curX >> 8) + (itemSprite.frameWidth >> 1) > rightBound) {
                        item.state = 2;
                        missed = true;
                    }
                }
            }
        }
        // The newest item decides the round. Once it is a quarter frame width past centerX, or as
        // soon as a miss is seen, phase 1 becomes 2 and the outcome is set once. With centerX 88
        // and a 20 px frame, its x must exceed 93.
        if (items.size() > 0) {
            ListItem item = (ListItem)items.elementAt(lastItemIndex);
            if (!waveEnded && phase == 1 && ((item.tween.curX >> 8) - (itemSprite.frameWidth >> 2) > centerX || missed)) {
                // On a miss the player loses 20 health, clamped at 0, and the burst replaces item
                // drawing. Four ticks later the enemy switches to row 7 from rest row 10, to row 6
                // otherwise, or to row 8 when the blow is lethal.
                if (missed) {
                    playerFrame = 0;
                    burstActive = true;
                    phase = 2;
                    if (state == 10) {
                        nextEnemyState = 7;
                    } else {
                        nextEnemyState = 6;
                    }
                    targetHealthA = healthA - 20;
                    BaseGameCanvas.vibrate(500);
                    playerHit = true;
                    pendingState = 0;
                    enemyStateDelay = 4;
                    impactFrame = 4;
                    targetHealthA = Math.max(targetHealthA, 0);
                    if (targetHealthA == 0) {
                        nextEnemyState = 8;
                    }
                } else {
                    // On a clean pass, round kinds 0 to 4 set the enemy row, the damage to the
                    // enemy (3, 8, 12, 15 or 20) and the ticks before the player's attack row
                    // starts. For example, kind 2 at healthB 10 sets the target to max(-2, 0) = 0
                    // and starts player row 2 one tick later.
                    playerHit = false;
                    phase = 2;
                    enemyFrame = 0;
                    switch(currentRound) {
                        case 0:
                            targetHealthB = healthB - 3;
                            state = 0;
                            nextPlayerState = 1;
                            playerStateDelay = 3;
                            impactFrame = 3;
                            break;
                        case 1:
                            targetHealthB = healthB - 8;
                            state = 1;
                            nextPlayerState = 1;
                            playerStateDelay = 4;
                            impactFrame = 4;
                            break;
                        case 2:
                            targetHealthB = healthB - 12;
                            state = 2;
                            nextPlayerState = 2;
                            playerStateDelay = 1;
                            impactFrame = 3;
                            break;
                        case 3:
                            targetHealthB = healthB - 15;
                            state = 3;
                            nextPlayerState = 3;
                            playerStateDelay = 1;
                            impactFrame = 3;
                            break;
                        case 4:
                            targetHealthB = healthB - 20;
                            state = 4;
                            nextPlayerState = 4;
                            playerStateDelay = 5;
                            impactFrame = 5;
                            break;
                    }
                    targetHealthB = Math.max(targetHealthB, 0);
                }
            }
            // Phase returns to 1 once both fighters are back at rest.
            if (phase == 2 && (state == 9 || state == 10) && pendingState == 7) {
                phase = 1;
            }
            // The wave ends when the burst has played past its last frame, or in phase 1 when the
            // newest item is past the center. The first such call only marks waveEnded and
            // returns; a later call spawns the next wave once both fighters rest.
            if (burstActive && burstSprite.frameIndex >= burstSprite.lastFrame + 1 || phase == 1 && (item.tween.curX >> 8) - (itemSprite.frameWidth >> 2) > centerX) {
                if (!waveEnded) {
                    if (!burstActive) {
                        roundIndex++;
                    }
                    if (missed) {
                        items.removeAllElements();
                    }
                    waveEnded = true;
                    return;
                }
                if ((state == 9 || state == 10) && pendingState == 7) {
                    spawnItems();
                    waveEnded = false;
                }
            }
            // While items remain, the empty-list handling below is skipped.
            return;
        }
        // With no items left the same end-of-wave steps run. Here the spawn also requires a phase
        // other than 0, so nothing spawns while the scroll is shown.
        if (!waveEnded) {
            if (!burstActive) {
                roundIndex++;
            }
            if (missed) {
                items.removeAllElements();
            }
            waveEnded = true;
            return;
        }
        if ((state == 9 || state == 10) && pendingState == 7 && phase != 0) {
            spawnItems();
            waveEnded = false;
        }
    }
    
    /**
     * Draws the scrolling text in phase 0, and the fight otherwise. The fight view has the
     * background, ticker, items, both fighters, two meter cells and two health bars. It also sets
     * finished when healthA is 0 or less, which updateLevel needs before ending the level as lost.
     */
    public final void paintLevel(Graphics graphics) {
        if (phase == 0) {
            game.paintScroll(graphics);
            game.paintButtons(graphics, 3, 1);
        } else {
            graphics.setColor(8022626);
            // Fills the area below the background image down to the 220 px layout height.
            graphics.fillRect(0, backgroundImage.getHeight(), 176, 220 - backgroundImage.getHeight());
            graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            game.ticker.draw(graphics);
            for (int index = 0; index < items.size(); index++) {
                ListItem item = (ListItem)items.elementAt(index);
                // While the burst plays, every item is drawn as the current burst frame instead.
                if (!burstActive) {
                    switch(item.state) {
                        case 0:
                            itemSprite.drawFrame(graphics, item.tween.curX >> 8, itemY, item.stage, 0, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 1:
                            answeredItemSprite.drawFrame(graphics, item.tween.curX >> 8, itemY, item.stage, 0, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            activeItemSprite.drawFrame(graphics, item.tween.curX >> 8, itemY, item.stage, blinkPhase, Graphics.LEFT | Graphics.TOP);
                            break;
                    }
                } else {
                    burstSprite.drawFrame(graphics, item.tween.curX >> 8, itemY, burstSprite.frameIndex, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so both fighters stand centered on
            // the bottom screen edge, and the one drawn second appears on top.
            if (enemyOnTop) {
                playerAnim.drawFrame(graphics, game.screenWidth >> 1, game.screenHeight, playerFrame, pendingState, 33);
                enemyAnim.drawFrame(graphics, game.screenWidth >> 1, game.screenHeight, enemyFrame, state, 33);
            } else {
                enemyAnim.drawFrame(graphics, game.screenWidth >> 1, game.screenHeight, enemyFrame, state, 33);
                playerAnim.drawFrame(graphics, game.screenWidth >> 1, game.screenHeight, playerFrame, pendingState, 33);
            }
            // Clips to one meter cell and shifts the strip so that cell max(3 - healthB / 20, 0)
            // shows. Health 100 or 60 shows cell 0, 40 shows cell 1, 30 shows cell 2, and 10 or 0
            // shows cell 3.
            graphics.setClip(172 - iconCellWidth, 4, iconCellWidth, enemyIconImage.getHeight());
            int emptyMeter = Math.max(3 - healthB / 20, 0);
            graphics.drawImage(enemyIconImage, 172 + enemyIconImage.getWidth() / 5 * (4 - emptyMeter), 4, Graphics.RIGHT | Graphics.TOP);
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16777215);
            graphics.drawRect(172 - enemyIconImage.getWidth() / 5, 3, enemyIconImage.getWidth() / 5 + 2, enemyIconImage.getHeight() + 1);
            // The player's meter uses the same cell mapping with healthA, anchored right-bottom
            // against a clip that starts at x 4.
            graphics.setClip(4, 216 - playerIconImage.getHeight(), iconCellWidth, playerIconImage.getHeight());
            int emptyHealth = Math.max(3 - healthA / 20, 0);
            graphics.drawImage(playerIconImage, 4 + playerIconImage.getWidth() / 5 * (5 - emptyHealth), 216, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.setClip(0, 0, 176, 220);
            graphics.drawRect(3, 216 - playerIconImage.getHeight(), enemyIconImage.getWidth() / 5 + 1, enemyIconImage.getHeight() + 1);
            graphics.setColor(16777215);
            graphics.drawRect(-1, 4 + playerIconImage.getHeight() + 2 + 1, 178, frameImage.getHeight() - 3);
            graphics.drawImage(frameImage, 88, 4 + playerIconImage.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
            meterSprite.drawFrame(graphics, playerBarX, playerBarY - 2 - meterSprite.frameHeight, 1, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            // Draws the track and its border, then the fill clipped to barLength * health / 100.
            // With barLength 58 and health 50 the fill is 29 px wide.
            graphics.fillRect(playerBarX, playerBarY, barLength, 7);
            graphics.setColor(16777215);
            graphics.drawRect(playerBarX - 1, playerBarY - 1, barLength + 1, 8);
            graphics.setClip(playerBarX, playerBarY, barLength * healthA / 100, 7);
            graphics.setColor(14424340);
            graphics.fillRect(playerBarX, playerBarY, barLength * healthA / 100, 7);
            if (healthA <= 0) {
                finished = true;
            }
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The enemy bar repeats these steps at enemyBarX, with its label right-anchored just
            // past the bar's end.
            meterSprite.drawFrame(graphics, enemyBarX + barLength + 2, enemyBarY - 2 - meterSprite.frameHeight, 0, 0, Graphics.RIGHT | Graphics.TOP);
            graphics.setColor(0);
            graphics.fillRect(enemyBarX, enemyBarY, barLength, 7);
            graphics.setColor(16777215);
            graphics.drawRect(enemyBarX - 1, enemyBarY - 1, barLength + 1, 8);
            graphics.setClip(enemyBarX, enemyBarY, barLength * healthB / 100, 7);
            graphics.setColor(14424340);
            graphics.fillRect(enemyBarX, enemyBarY, barLength * healthB / 100, 7);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            game.paintButton(graphics, 1,true);
        }
    }
}
