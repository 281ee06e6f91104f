/*
 * Runs a stage of stacked animated cells centered at (88, 133), with marks and orbiting images on
 * circles of set radii. setupStage(count) must run first to build the cell and orbit arrays.
 * update applies one queued pendingCommand per call, copies it into stageCommand and clears it,
 * then acts on stageCommand. Command 3 waits out a 2 s timeout and then picks 4 or 6 from
 * tickCounter. paint shows the cells and orbits except under commands 1, 4, 5 and 6, which show
 * scrolling text instead. The stage is won when roundStep reaches 4.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StageScreen implements Screen {
    Image hubImage;
    Image orbiterImage;
    Image backgroundImage;
    Sprite markSprite;
    SpriteSlot[] cellsA;
    SpriteSlot[] cellsB;
    SpriteSlot[] activeCells;
    boolean backgroundPending;
    int cellIndex;
    int roundStep;
    int cellCount;
    int tickCounter;
    private int scoreEntry;
    SlotPair[] sprinklesA;
    SlotPair[] sprinklesB;
    
    /**
     * The command in force. pendingCommand holds the next one, with 0 meaning none, and update
     * moves it here.
     */
    int stageCommand;
    int pendingCommand;
    private Random random;
    
    MainCanvas game;

    StageScreen(MainCanvas game) {
        this.game = game;
        random = new Random();
    }
    
    public final void update(long now) {
        System.currentTimeMillis();
        if (pendingCommand != 0) {
            switch(pendingCommand) {
                case 1:
                    // Command 1 shows the intro text for the current step.
                    game.textIndex = GameTables.introTexts[roundStep];
                    game.prepareScroll(true);
                    break;
                case 2:
                    // Command 2 starts play: the first active cell spins, the ticker runs, and
                    // each mark gets a random angle on its circle.
                    game.beginLoading();
                    cellIndex = 0;
                    activeCells[0].speed = 1;
                    for (int i = 0; i < cellCount; i++) {
                        // Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can be
                        // negative; the & 0xff mask folds it into 0 to 255.
                        sprinklesB[i].startY = Math.abs(random.nextInt()) % 255;
                        sprinklesB[i].startY = sprinklesB[i].startY & 0xff;
                        // Places the sprinkle on its circle; the radius was shifted left 8 in
                        // setupStage, and the 16-bit shift returns pixels from the center kept in
                        // yTween.
                        sprinklesB[i].xTween.curX = sprinklesB[i].yTween.curX + (sprinklesB[i].startX * MainCanvas.cosValue(sprinklesB[i].startY) >> 8 >> 8);
                        sprinklesB[i].xTween.curY = sprinklesB[i].yTween.curY + (sprinklesB[i].startX * MainCanvas.sinValue(sprinklesB[i].startY) >> 8 >> 8);
                    }
                    game.tickLoading();
                    game.ticker.running = true;
                    break;
                case 3:
                    // Command 3 allows 2 s before the step is judged in the switch below.
                    game.timeout = System.currentTimeMillis() + 2000L;
                    break;
                case 4:
                    // Finishing step 4 wins the stage. Because pendingCommand is set to 5 here,
                    // the copy after the switch makes 5 the command in force instead of 4.
                    if (++roundStep >= 4)
                    {
                        game.textIndex = 292;
                        pendingCommand = 5;
                        game.won = true;
                        scoreEntry = 27;
                        game.prepareScroll(false);
                    } else
                    {
                        backgroundPending = true;
                        game.textIndex = GameTables.introTexts[roundStep];
                        // Only 3, 4 or 5 cells set a new code; any other count posts the previous
                        // scoreEntry.
                        if (cellCount - 3 == 0)
                            scoreEntry = 20;
                        else
                        if (cellCount - 3 == 1)
                            scoreEntry = 22;
                        else
                        if (cellCount - 3 == 2)
                            scoreEntry = 24;
                        game.prepareScroll(true);
                    }
                    // Both branches post scoreEntry with the elapsed time and then restart the
                    // elapsed count.
                    game.gameOverScreen.addPending(scoreEntry, game.ticker.elapsedMs);
                    game.ticker.elapsedMs = 0L;
                    break;
                case 6:
                    // Command 6 shows text 19 and marks the background of the same step for
                    // reloading.
                    game.textIndex = 19;
                    game.prepareScroll(false);
                    backgroundPending = true;
                    break;
            }
            stageCommand = pendingCommand;
            pendingCommand = 0;
        }
        switch(stageCommand) {
            case 3:
                if (game.timeout < System.currentTimeMillis()) {
                    // Averages tickCounter over the cells, which setupStage resets to 0. With 3
                    // cells, 279 or more leads to command 4 (279 / 3 = 93), while 278 leads to
                    // command 6.
                    if (tickCounter / cellCount >= 93) {
                        pendingCommand = 4;
                    } else {
                        pendingCommand = 6;
                    }
                }
                break;
            case 1:
            case 4:
            case 5:
            case 6:
            default:
                if(stageCommand == 6 || stageCommand == 4 ) {
                    // backgroundPending makes the background for the new round step load only once.
                    if(backgroundPending) {
                        backgroundImage = MainCanvas.loadBinImage(GameTables.backgroundIds[roundStep], 56);
                        backgroundPending = false;
                    }
                }
                break;
        }
    }
        
    /**
     * Every call advances each spinning cell by its speed and each orbiter by its step, so the
     * animation rate follows the paint rate.
     */
    public final void paint(Graphics graphics) {
        long now = System.currentTimeMillis();
        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        game.paintButton(graphics, 1, true);
        if(stageCommand!= 1 && stageCommand!= 4 && stageCommand!= 6 && stageCommand!= 5) {
            for (int i = 0; i < cellCount; i++) {

                SpriteSlot cell;
                (cell = activeCells[i]).sprite.drawFrame(graphics, cell.state.curX, cell.state.curY, cell.frame, 0, Graphics.HCENTER | Graphics.VCENTER);
                if (cell.speed > 0) {
                    cell.frame = cell.frame + cell.speed;
                    if (cell.frame >= cell.frameTotal) {
                        cell.frame = 0;
                    }
                }
                // A negative speed runs the frames backwards, wrapping to the last frame.
                if (cell.speed < 0) {
                    cell.frame = cell.frame + cell.speed;
                    if(cell.frame < 0) {
                        cell.frame = cell.frameTotal - 1;
                    }
                }
                // Marks stay where command 2 placed them. Their frame is max(cellCount - i - 2,
                // 0), so with 5 cells, indices 0, 1 and 2 use frames 3, 2 and 1, and the last two
                // use frame 0.
                markSprite.drawFrame(graphics, sprinklesB[i].xTween.curX, sprinklesB[i].xTween.curY, Math.max(cellCount - i - 2, 0), 0, Graphics.HCENTER | Graphics.VCENTER);
                // advance the angle and place the sprinkle on its circle around the center
                sprinklesA[i].startY = sprinklesA[i].startY + sprinklesA[i].stepCount & 0xff;
                sprinklesA[i].xTween.curX = sprinklesA[i].yTween.curX + (sprinklesA[i].startX * MainCanvas.cosValue(sprinklesA[i].startY) >> 8>>8);
                sprinklesA[i].xTween.curY = sprinklesA[i].yTween.curY + (sprinklesA[i].startX * MainCanvas.sinValue(sprinklesA[i].startY) >> 8>>8);
                graphics.drawImage(orbiterImage, sprinklesA[i].xTween.curX, sprinklesA[i].xTween.curY, Graphics.HCENTER | Graphics.VCENTER);
            }
            graphics.drawImage(hubImage, 88, 133, Graphics.HCENTER | Graphics.VCENTER);
            game.ticker.draw(graphics);
        }else{
        	game.paintScroll(graphics);
        	game.paintButtons(graphics, 3, 1);
        }
    }
    
    /**
     * Rebuilds the stage for count cells: it drops the previous cell references and images, then
     * builds every array at length count. With five or more cells only cellsA gets sprites and
     * every active cell comes from it. With fewer, both sets are built and the active list uses
     * cellsB, except cell 0, which comes from cellsA.
     */
    final void setupStage(int count) 
    {
        tickCounter = 0;
        if(activeCells != null)
        {
            for(int i = 0; i < cellCount; i++)
                activeCells[i] = null;

            orbiterImage = null;
            hubImage = null;
        }
        markSprite = null;
        game.cachedImage = null;
        game.background = null;
        System.gc();
        sprinklesB = new SlotPair[count];
        activeCells = new SpriteSlot[count];
        cellsA = new SpriteSlot[count];
        cellsB = new SpriteSlot[count];
        sprinklesA = new SlotPair[count];
        cellCount = count;
        for(int i = 0; i < cellCount; i++)
        {
            System.gc();
            cellsA[i] = new SpriteSlot();
            cellsB[i] = new SpriteSlot();
            // The step background and game.background load in the pass where i equals count - 3,
            // so they load only when count is at least 3.
            if(cellCount - i - 1 == 2)
            {
                backgroundImage = MainCanvas.loadBinImage(GameTables.backgroundIds[roundStep], 56);
                game.background = MainCanvas.loadBinImage(13, 51);
            }
            game.tickLoading();
            if(cellCount >= 5)
            {
                // Sprite ids count down with i. For 5 cells, cell 0 uses 40 and 46 and cell 4 uses
                // 36 and 42.
                cellsA[i].sprite = new Sprite(36 + (cellCount - i - 1), 42 + (cellCount - i - 1), 50);
                cellsA[i].state.curX = 88;
                cellsA[i].state.curY = 133;
            } else
            {
                cellsA[i].sprite = new Sprite(36 + (cellCount - i - 1), 42 + (cellCount - i - 1), 50);
                cellsB[i].sprite = new Sprite(32 + (cellCount - i - 1), 38 + (cellCount - i - 1), 50);
                cellsA[i].state.curX = 88;
                cellsA[i].state.curY = 133;
                cellsB[i].state.curX = 88;
                cellsB[i].state.curY = 133;
            }
            if(cellCount >= 5)
                activeCells[i] = cellsA[i];
            else
                activeCells[i] = cellsB[i];
        }

        if(cellCount < 5)
            activeCells[0] = cellsA[0];
        for(int i = 0; i < cellCount; i++)
        {
            sprinklesB[i] = new SlotPair();
            sprinklesA[i] = new SlotPair();
            sprinklesB[i].stepCount = GameTables.stepCounts[i];
        }
        int num = cellCount;
        for(int i = 0; i < num; i++)
        {
            sprinklesB[i].yTween.curX = 88;
            sprinklesB[i].yTween.curY = 133;
            // Radii come from the tail of orbitRadii: 3 cells with 5 entries use indices 2 to 4.
            sprinklesB[i].startX = GameTables.orbitRadii[i + (GameTables.orbitRadii.length - num)] << 8;
        }
        for(int i = 0; i < num; i++)
        {
            sprinklesA[i].yTween.curX = 88;
            sprinklesA[i].yTween.curY = 133;
            sprinklesA[i].startX = GameTables.orbitRadii[i + (GameTables.orbitRadii.length - num)] << 8;
            // sprinklesA starts at angle 0 and moves by stepCount on each paint. sprinklesB angles
            // are set at random in command 2.
            sprinklesA[i].startY = 0;
            sprinklesA[i].stepCount = GameTables.stepCounts[i];
        }
        game.tickLoading();
        markSprite = new Sprite(42, 48, 50);
        for(int i = 0; i < num; i++)
        {
            // Each cell starts still on frame 0 of 2. Command 2 sets the first active cell's speed
            // to 1.
            activeCells[i].frame = 0;
            activeCells[i].frameTotal = 2;
            activeCells[i].speed = 0;
            if(cellCount < 5)
            {
                cellsA[i].frame = 0;
                cellsA[i].frameTotal = 2;
                cellsA[i].speed = 0;
                cellsB[i].frame = 0;
                cellsB[i].frameTotal = 2;
                cellsB[i].speed = 0;
            }
        }

        // The orbiter and hub images are loaded last, after every cell.
        orbiterImage = MainCanvas.loadBinImage(3, 56);
        hubImage = MainCanvas.loadBinImage(1, 56);
        cellIndex = 0;
    }
}
