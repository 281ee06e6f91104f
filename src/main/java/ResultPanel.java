import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Result screen shown after a mission. update does the scoring and saving once, then clears
 * active; render only draws from the fields it stored.
 */
final class ResultPanel implements Screen {
    Image barImage;      // bar image for the share of missions unlocked
    int pendingScore;    // score held until the results screen shows
    boolean bonusAwarded; // whether the bonus mission was achieved
    boolean active;      // results screen active flag (update runs once)
    private boolean newHighScore; // whether a new high score was set
    boolean finished;
    int rankIndex;       // current player rank index
    String rankMessage; // rank-up message

    int messageCode;     // result message string index (-1 shows none)
    MainCanvas game;

    ResultPanel(MainCanvas game) {
        this.game = game;
        active = true;
        rankIndex = -1;

        int i = 0;
        // The loop stops at the first threshold not reached, so rankThresholds must be ascending.
        // rankIndex stays -1 when level is below the first entry.
        while (i < GameTables.rankThresholds.length && MainCanvas.saveData.level >= GameTables.rankThresholds[i]) {
            rankIndex = i;
            i++;
        }

        newHighScore = false;
        messageCode = -1;
        finished = false;
    }

    public final void render(Graphics g) {
        if (game.subState != 2) {
            // Loads the results screen background image
            if (game.cachedImage == null) {
                game.cachedImage = MainCanvas.loadBinImage(22, 51);
            }
            // Both images load lazily on the first frame and are then reused.
            if (barImage == null) {
                barImage = MainCanvas.loadBinImage(3, 51);
            }
            g.setColor(0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.drawImage(game.cachedImage, game.screenWidth, game.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

            // Counts the unlocked missions, then draws the bar's outline
            int unlockedCount = 0;
            for (int i = 0; i < 10; i++) {
                if (MainCanvas.saveData.unlocked[i]) {
                    unlockedCount++;
                }
            }
            for (int i = 0; i < colors.length; i++) {
                g.setColor(colors[i]);
                g.fillRect(i, i, barImage.getWidth() - (i << 1), barImage.getHeight() - (i << 1));
            }

            // Fills the bar from the bottom by the share of missions unlocked
            int fillHeight = unlockedCount * barImage.getHeight() / 10;
            g.setClip(0, barImage.getHeight() - fillHeight, barImage.getWidth(), fillHeight);
            g.drawImage(barImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Restore the full-screen clip so the text drawn below is not cut to the bar area.
            g.setClip(0, 0, game.screenWidth, game.screenHeight);

            // On a new high score shows the mission score and the total, otherwise only the total
            if (newHighScore) {
                game.fonts[0].drawText(g, game.strings[255],
                        barImage.getWidth() + 20, 5, Graphics.LEFT | Graphics.TOP);
                game.fonts[0].drawText(g,
                        Integer.toString(MainCanvas.saveData.scores[game.levelIndex]),
                        barImage.getWidth() + 20, 20, Graphics.LEFT | Graphics.TOP);
                game.fonts[0].drawText(g, game.strings[260],
                        barImage.getWidth() + 20, 35, Graphics.LEFT | Graphics.TOP);
                game.fonts[0].drawText(g,
                        Integer.toString(MainCanvas.saveData.level),
                        barImage.getWidth() + 20, 50, Graphics.LEFT | Graphics.TOP);
            } else {
                game.fonts[0].drawText(g, game.strings[260],
                        barImage.getWidth() + 20, 5, Graphics.LEFT | Graphics.TOP);
                game.fonts[0].drawText(g,
                        Integer.toString(MainCanvas.saveData.level),
                        barImage.getWidth() + 20, 20, Graphics.LEFT | Graphics.TOP);
            }

            // Result message
            if (messageCode != -1) {
                game.fonts[0].drawText(g,
                        new StringBuffer().append(game.strings[messageCode])
                                .append(game.strings[262]).toString(),
                        10, barImage.getHeight() + 1, 0);
            }

            // Rank message
            game.fonts[0].drawText(g,
                    new StringBuffer().append(rankMessage).append("|")
                            .append(game.strings[267 + rankIndex]).toString(),
                    10, game.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * The body runs only while active, and every path clears active, so scoring, saving and the
     * popup happen once per result.
     */
    public final void update(long currentTime) {
        if (active) {
            if (game.won) {
                // Mission won: caps the pending score at 10, then compares it with the best so far
                if (!MainCanvas.saveData.flagged[game.levelIndex]) {
                    // This mission's first record: always a high score
                    MainCanvas.saveData.scores[game.levelIndex] = Math.max(
                            Math.min(pendingScore, 10),
                            MainCanvas.saveData.scores[game.levelIndex]);
                    MainCanvas.saveData.flagged[game.levelIndex] = true;
                    newHighScore = true;
                } else {
                    // An earlier record exists: updated only when the current score beats the best
                    int finalScore = Math.min(pendingScore, 10);
                    int best = Math.max(finalScore, MainCanvas.saveData.scores[game.levelIndex]);
                    // Passes only when the capped score is strictly above the stored best. A tie
                    // leaves newHighScore false.
                    if (best > MainCanvas.saveData.scores[game.levelIndex]) {
                        MainCanvas.saveData.scores[game.levelIndex] = Math.max(
                                Math.min(pendingScore, 10),
                                MainCanvas.saveData.scores[game.levelIndex]);
                        MainCanvas.saveData.flagged[game.levelIndex] = true;
                        newHighScore = true;
                    } else {
                        newHighScore = false;
                    }
                }
            } else {
                newHighScore = false;
            }

            // Sums the ten mission scores, then updates the rank
            pendingScore = 0;
            // level is rebuilt from all ten scores rather than incremented, so it always equals
            // their sum.
            MainCanvas.saveData.level = 0;
            for (int i = 0; i < 10; i++) {
                MainCanvas.saveData.level += MainCanvas.saveData.scores[i];
            }

            // Checks whether the rank went up
            int previousRank = rankIndex;
            rankMessage = "";
            int i = 0;
            while (i < GameTables.rankThresholds.length && MainCanvas.saveData.level >= GameTables.rankThresholds[i]) {
                rankIndex = i;
                i++;
            }
            if (rankIndex > previousRank) {
                rankMessage = game.strings[271];
            }

            if (game.won) {
                // Marks the won mission unlocked (indexes below 10 only)
                if (game.levelIndex < 10) {
                    MainCanvas.saveData.unlocked[game.levelIndex] = true;
                }
                // Bonus mission: sets 256 (bonus achieved) or 259 (plain win)
                if (bonusAwarded && !MainCanvas.saveData.cleared[game.levelIndex]) {
                    messageCode = 256;
                    MainCanvas.saveData.cleared[game.levelIndex] = true;
                    bonusAwarded = false;
                } else {
                    messageCode = 259;
                }
                active = false;
            } else {
                // Failure: the message depends on whether the bonus was ever achieved
                if (!MainCanvas.saveData.cleared[game.levelIndex]) {
                    messageCode = 257;
                } else {
                    messageCode = 258;
                }
                active = false;
            }

            // Saved after every score and flag change above. The boolean result of save is not
            // checked.
            MainCanvas.saveData.save();

            // Queues the win/fail sound
            if (game.won) {
                game.soundPlayer.queueSound(11, true);
            } else {
                game.soundPlayer.queueSound(10, true);
            }
        }
    }

    // Works out the time bonus from elapsed and adds it to pendingScore
    final void addPending(int boundsBase, long elapsed) {
        // Starts from scoreBounds[boundsBase] and drops 1 for each following entry that elapsed
        // exceeds, stopping at 1. With entries 5, 1000, 2000, 3000 and elapsed 2500, it adds 3.
        int points = GameTables.scoreBounds[boundsBase];
        for (int i = 1; elapsed > GameTables.scoreBounds[boundsBase + i] && points > 1; i++) {
            points--;
        }
        pendingScore += points;
    }
}
