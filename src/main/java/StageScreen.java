import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bonus stage: spinning cells at the center with sprinkles orbiting them, driven by numbered
 * commands.
 */
final class StageScreen implements Screen {
    Image bottomImage;
    Image footerImage;
    Image backgroundImage;
    Sprite exitSprite;
    SpinCell[] cellsA;
    SpinCell[] cellsB;
    SpinCell[] activeCells;
    boolean finishing;
    int cellIndex;
    int roundStep;
    int cellCount;
    int tickCounter;
    private int eventCode;
    SprinkleCell[] sprinklesA;
    SprinkleCell[] sprinklesB;
    
    int stageCommand;
    int pendingCommand;
    private Random random;
    
    GameCanvas game;

    StageScreen(GameCanvas game) {
        this.game = game;
        random = new Random();
    }
    
    public final void update(long now) {
        System.currentTimeMillis();
        // A pending command runs its setup once, then becomes the current stageCommand.
        if (pendingCommand != 0) {
            switch(pendingCommand) {
                case 1:
                    game.textIndex = GameTables.textIds[roundStep];
                    game.setTextVisible(true);
                    break;
                case 2:
                    game.resetStage();
                    cellIndex = 0;
                    activeCells[0].speed = 1;
                    for (int i = 0; i < cellCount; i++) {
                        // Math.abs of Integer.MIN_VALUE stays negative, so the remainder can be
                        // negative; the mask below brings the angle into 0..255.
                        int abs = Math.abs(random.nextInt());
                        sprinklesB[i].startY = abs % 255;
                        sprinklesB[i].startY = sprinklesB[i].startY & 0xff;
                        // Places the sprinkle on its circle; the radius was shifted left 8 in
                        // setupStage, and the 16-bit shift returns pixels from the center kept in
                        // tweenY.
                        sprinklesB[i].tweenX.curX = sprinklesB[i].tweenY.curX + (sprinklesB[i].startX * GameCanvas.cosValue(sprinklesB[i].startY) >> 8 >> 8);
                        sprinklesB[i].tweenX.curY = sprinklesB[i].tweenY.curY + (sprinklesB[i].startX * GameCanvas.sinValue(sprinklesB[i].startY) >> 8 >> 8);
                    }
                    game.yieldFrame();
                    game.scorePanel.visible = true;
                    break;
                case 3:
                    // The result is judged 2 s after this command, in the switch below.
                    game.deadline = System.currentTimeMillis() + 2000L;
                    break;
                case 4:
                    // Four round steps finish the stage as won; the next update runs command 5.
                    if (++roundStep >= 4)
                    {
                        game.textIndex = 292;
                        pendingCommand = 5;
                        game.won = true;
                        eventCode = 27;
                        game.setTextVisible(false);
                    } else
                    {
                        finishing = true;
                        game.textIndex = GameTables.textIds[roundStep];
                        // Only 3, 4 or 5 cells set a new code; any other count posts the previous
                        // eventCode.
                        if (cellCount - 3 == 0)
                            eventCode = 20;
                        else
                        if (cellCount - 3 == 1)
                            eventCode = 22;
                        else
                        if (cellCount - 3 == 2)
                            eventCode = 24;
                        game.setTextVisible(true);
                    }
                    game.eventQueue.post(eventCode, game.scorePanel.elapsedTime);
                    // Elapsed time is reported per step, then restarted.
                    game.scorePanel.elapsedTime = 0L;
                    break;
                case 6:
                    game.textIndex = 19;
                    game.setTextVisible(false);
                    finishing = true;
                    break;
            }
            stageCommand = pendingCommand;
            pendingCommand = 0;
        }
        switch(stageCommand) {
            case 3:
                if (game.deadline < System.currentTimeMillis()) {
                    int progress;
                    // Average ticks per cell decides the step; 5 cells with 470 ticks gives 94, a
                    // pass. cellCount must be nonzero.
                    if ( (progress = tickCounter / cellCount) >= 93) {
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
                    // finishing makes the background for the new round step load only once.
                    if(finishing) {
                        backgroundImage = GameCanvas.loadImage(GameTables.iconIds[roundStep], 56);
                        finishing = false;
                    }
                }
                break;
        }
    }
        
    public final void paint(Graphics graphics) {
        long now = System.currentTimeMillis();
        graphics.drawImage(backgroundImage, 0, 0, 20);
        game.drawOverlay(graphics, 1, true);
        // The arena is drawn only while a round is in play; other commands show the canvas
        // screens.
        if(stageCommand!= 1 && stageCommand!= 4 && stageCommand!= 6 && stageCommand!= 5) {
            for (int i = 0; i < cellCount; i++) {

                SpinCell cell;
                (cell = activeCells[i]).sprite.draw(graphics, cell.position.curX, cell.position.curY, cell.frame, 0, 3);
                // Frames advance in paint, so spin rate follows paint rate, wrapping in both
                // directions.
                if (cell.speed > 0) {
                    cell.frame = cell.frame + cell.speed;
                    if (cell.frame >= cell.frameTotal) {
                        cell.frame = 0;
                    }
                }
                if (cell.speed < 0) {
                    cell.frame = cell.frame + cell.speed;
                    if(cell.frame < 0) {
                        cell.frame = cell.frameTotal - 1;
                    }
                }
                // Exit sprite frames count down with the cell index and stop at 0.
                exitSprite.draw(graphics, sprinklesB[i].tweenX.curX, sprinklesB[i].tweenX.curY, Math.max(cellCount - i - 2, 0), 0, 3);
                // advance the angle and place the sprinkle on its circle around the center
                sprinklesA[i].startY = sprinklesA[i].startY + sprinklesA[i].stepCount & 0xff;
                sprinklesA[i].tweenX.curX = sprinklesA[i].tweenY.curX + (sprinklesA[i].startX * GameCanvas.cosValue(sprinklesA[i].startY) >> 8>>8);
                sprinklesA[i].tweenX.curY = sprinklesA[i].tweenY.curY + (sprinklesA[i].startX * GameCanvas.sinValue(sprinklesA[i].startY) >> 8>>8);
                graphics.drawImage(footerImage, sprinklesA[i].tweenX.curX, sprinklesA[i].tweenX.curY, 3);
            }
            graphics.drawImage(bottomImage, 88, 133, 3);
            game.scorePanel.render(graphics);
        }else{
        	game.paintAll(graphics);
        	game.drawLayers(graphics, 3, 1);
        }
    }
    
    /**
     * Frees the previous cells and images before allocating count new ones, to keep peak memory
     * low.
     */
    final void setupStage(int count) 
    {
        tickCounter = 0;
        if(activeCells != null)
        {
            for(int i = 0; i < cellCount; i++)
                activeCells[i] = null;

            footerImage = null;
            bottomImage = null;
        }
        exitSprite = null;
        game.hud = null;
        game.background = null;
        System.gc();
        sprinklesB = new SprinkleCell[count];
        activeCells = new SpinCell[count];
        cellsA = new SpinCell[count];
        cellsB = new SpinCell[count];
        sprinklesA = new SprinkleCell[count];
        cellCount = count;
        for(int i = 0; i < cellCount; i++)
        {
            System.gc();
            cellsA[i] = new SpinCell();
            cellsB[i] = new SpinCell();
            // Loads the background when i is count - 3, so a count below 3 loads none.
            if(cellCount - i - 1 == 2)
            {
                backgroundImage = GameCanvas.loadImage(GameTables.iconIds[roundStep], 56);
                game.background = GameCanvas.loadImage(13, 51);
            }
            game.yieldFrame();
            // Five or more cells use set A only; fewer build both sets, and cell 0 always comes
            // from set A.
            if(cellCount >= 5)
            {
                cellsA[i].sprite = new Sprite(36 + (cellCount - i - 1), 42 + (cellCount - i - 1), 50);
                cellsA[i].position.curX = 88;
                cellsA[i].position.curY = 133;
            } else
            {
                cellsA[i].sprite = new Sprite(36 + (cellCount - i - 1), 42 + (cellCount - i - 1), 50);
                cellsB[i].sprite = new Sprite(32 + (cellCount - i - 1), 38 + (cellCount - i - 1), 50);
                cellsA[i].position.curX = 88;
                cellsA[i].position.curY = 133;
                cellsB[i].position.curX = 88;
                cellsB[i].position.curY = 133;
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
            sprinklesB[i] = new SprinkleCell();
            sprinklesA[i] = new SprinkleCell();
            // count must not exceed the length of stepCounts.
            sprinklesB[i].stepCount = GameTables.stepCounts[i];
        }
        int num = cellCount;
        for(int i = 0; i < num; i++)
        {
            sprinklesB[i].tweenY.curX = 88;
            sprinklesB[i].tweenY.curY = 133;
            // Radii come from the tail of speeds: 3 cells with 5 entries use indices 2 to 4.
            sprinklesB[i].startX = GameTables.speeds[i + (GameTables.speeds.length - num)] << 8;
        }
        for(int i = 0; i < num; i++)
        {
            sprinklesA[i].tweenY.curX = 88;
            sprinklesA[i].tweenY.curY = 133;
            sprinklesA[i].startX = GameTables.speeds[i + (GameTables.speeds.length - num)] << 8;
            sprinklesA[i].startY = 0;
            sprinklesA[i].stepCount = GameTables.stepCounts[i];
        }
        game.yieldFrame();
        exitSprite = new Sprite(42, 48, 50);
        for(int i = 0; i < num; i++)
        {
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

        footerImage = GameCanvas.loadImage(3, 56);
        bottomImage = GameCanvas.loadImage(1, 56);
        cellIndex = 0;
    }
}
