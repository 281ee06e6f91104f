import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Memory card board of 3 rows by 5 columns. Cells are indexed cells[row][column], so the cursor
 * uses curY as the row and curX as the column.
 */
final class GameBoard implements Screen
{
    MainCanvas           game;           //reference to MainCanvas
    Cell[][]             cells;          //array of cell objects, each containing x/y position, flipping, symbol, hint, mark & shadow info
    Tween                cursor;         //cursor position on the board
    Selection            selection;      //remember the two last picked cards
    int guessPending;
    int shuffleSeed;

    int matchedCount;      //number of correctly clicked cards
    int level;             //current round number
    Sprite               flipAnim;
    Sprite               symbolAnim;
    Sprite               hintAnim;
    Image tileImage;
    int barWidth;
    Image                shadowImage;
    Image markImage;
    Sprite counterSprite;
    Image timerIcon;

    private Random random;

    GameBoard(MainCanvas g) {
        game            = g;
        // Fifteen cells hold seven pairs and one single card, as set up by layoutCards().
        cells           = new Cell[3][5];

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 5; j++)
                cells[i][j] = new Cell();

        selection       = new Selection();
        random          = new Random();
    }

    public final void update(long timestamp)   //called once every cycle by the parent run()
    {
        // Whatever subState holds after its case has run becomes screenType. A case that
        // overwrites subState therefore redirects the transition.
        if (game.subState !=0) {
            switch (game.subState) {
                case 1:
                    // Returning early keeps subState at 3, so the hint state is applied on the
                    // next cycle instead of this one.
                    if (level > 1) {
                        cursor = new Tween(0, 0);
                        game.textIndex = 370;
                        game.subState = 3;
                        game.prepareScroll(true);
                        return;
                    }
                    break;
                case 2:
                    selection.count = 0;
                    game.timeout = System.currentTimeMillis() + 2000; //give the user time
                    break;              //to remember the numbers
                case 3:
                    cells[cursor.curY][cursor.curX].hint.visible = true;
                    guessPending = 0; //clear the guess flag
                    break;
                case 4:
                    game.timeout = System.currentTimeMillis() + 2000;
                    game.ticker.running = false;
                    if (level == 1) {
                        game.textIndex = 5;
                        game.subState = 1;
                        game.gameOverScreen.addPending(40, game.ticker.elapsedMs);
                        // reset() sets subState to 1, so after the first round this transition
                        // lands in state 1 rather than 4.
                        reset();
                        level++;
                    }
                    else {
                        game.textIndex = 379;
                        game.won = true;
                    }
                    game.prepareScroll(false);
                    break;
                case 5:
                    game.ticker.running = false;
                    layoutCards();
                    shuffleCards();
                    game.timeout = System.currentTimeMillis() + 2000;
                    game.textIndex = 4;
                    game.prepareScroll(false);
                    selection.count = 0;
                    break;
                case 6:
                    game.textIndex = 3;
                    game.prepareScroll(false);
                    game.won = false;
                    break;
                default:
                    break;
                 }
                 game.screenType = game.subState;
                 game.subState = 0;
        }
        //object movement
        switch (game.screenType) {
            case 2: //if two number tiles revealed then wait for timeout to expire
                if (game.timeout < System.currentTimeMillis()) {
                    // Both picks must already be filled before state 2 is entered. A match sets
                    // both symbols to -1, so they can never match again and are no longer drawn.
                    if (cells[selection.picks[0].curY][selection.picks[0].curX].symbol.frame ==
                        cells[selection.picks[1].curY][selection.picks[1].curX].symbol.frame) {
                        //disable hitting the flipped tiles again
                        for (int i = 0; i < 2; i++) {
                            int p1 = selection.picks[i].curY;
                            int p2 = selection.picks[i].curX;
                            cells[p1][p2].symbol.frame = -1;
                            if (i == 1)
                                game.soundPlayer.queueSound(4, false);
                            // Counted once per card, so each pair adds 2.
                            matchedCount++;
                            cells[p1][p2].mark.visible = true;
                        }
                    }
                    else { //no match
                        game.soundPlayer.queueSound(19, false);
                        // This blocks update() for the whole half second.
                        MainCanvas.sleepMillis(500);    //display the number tiles for an extra half sec
                    }
                    // Matched cards flip down too; afterwards only their mark is drawn.
                    for (int i = 0; i < 2; i++) {          //flip down the two revealed number tiles
                        int p1 = selection.picks[i].curY;
                        int p2 = selection.picks[i].curX;
                        cells[p1][p2].flip.visible = false;
                        cells[p1][p2].hint.visible = false;
                    }
                    cells[cursor.curY][cursor.curX].hint.visible = true;
                    game.screenType = 3;    //continue with the game
                }
                break;
        }
    }

    public final void paint(Graphics g)
    {
        int imgx = 0;
        int imgy = 220;
        //plot background board
        for (int i = 0; i < 6; i++) { //first plot the background tiles (6 columns x 3 rows)
        	for (int j = 0; j < 3; j++) {
                g.drawImage(tileImage, imgx, imgy, Graphics.BOTTOM | Graphics.LEFT);
                // The shift binds looser than the subtraction. With a 100 px tile the step is
                // (220-100)>>1 = 60 px, so the rows stack upward from the bottom edge.
                imgy -= 220-tileImage.getHeight()>>1;
            }
            imgx += tileImage.getWidth();
            imgy = 220;
        }

        //clock
        g.drawImage(timerIcon, 174, 2, Graphics.TOP | Graphics.RIGHT);

        // Flip frames move by one per paint call, so flip speed follows the repaint rate. Frame 0
        // means face down.
        for (int i = 0; i < 3; i++)//plot the cards
            for (int j = 0; j < 5; j++) {
                Cell cp = cells[i][j];
                if (cp.flip.visible) {
                    cp.flip.frame++; 
                    if (cp.flip.frame >= cp.flip.maxFrame) {
                        cp.flip.frame = cp.flip.maxFrame - 1;
                    }
                }
                else {
                    cp.flip.frame--;
                    if (cp.flip.frame < 0) {
                        cp.flip.frame = 0;
                    }
                }
                if (cp.flip.frame>0) { //if tile is (partly) open then draw its shadow and symbol under it
                    g.drawImage(cp.shadow.image, cp.tween.curX + (cp.flip.sprite.frameWidth >> 1), 
                    	cp.tween.curY + cp.flip.sprite.frameHeight, 
                        Graphics.BOTTOM | Graphics.HCENTER);
                    //matched cards have no symbol left
                    if (cp.symbol.frame != -1) {
                        cp.symbol.sprite.drawFrame(g, cp.tween.curX + (cp.flip.sprite.frameWidth >> 1), cp.tween.curY,
                                                    cp.symbol.frame, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                    cp.flip.sprite.drawFrame(g, cp.tween.curX, cp.tween.curY,
                                                cp.flip.frame, 0, Graphics.TOP | Graphics.LEFT);
                }
                else
            		cp.flip.sprite.drawFrame(g, cp.tween.curX, cp.tween.curY,
                                            cp.flip.frame, 0, Graphics.TOP | Graphics.LEFT);
                if (cp.mark.visible) { //correct mark
                	g.drawImage(cp.mark.image, cp.tween.curX + (cp.flip.sprite.frameWidth >> 1), cp.tween.curY, 
                		Graphics.TOP | Graphics.HCENTER);
    			}
                if (cp.hint.visible) { //draw bottom HINT transparent layer
                    cp.hint.sprite.drawFrame(g,cp.tween.curX+(cp.flip.sprite.frameWidth >> 1),
                                         cp.tween.curY+cp.flip.sprite.frameHeight,
                                         cp.hint.frame, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    // Wraps at maxFrame, which layoutCards sets to 4.
                    cp.hint.frame++;
                    if (cp.hint.frame >= cp.hint.maxFrame)
                    	cp.hint.frame = 0;
                }
            }
        
        game.ticker.draw(g); //plot current time
        // 300000 ms is a five-minute limit. The timeout transition is raised here in paint, not in
        // update.
        if (game.ticker.elapsedMs > 300000 && game.screenType != 6)
        	game.subState = 6;
        
	    // The bar shrinks linearly with elapsed time: barWidth 60 at 150000 ms gives 30. A stopped
	    // timer shows the bar full.
	    int w_bar = (game.ticker.running)?(barWidth - (int)(game.ticker.elapsedMs * barWidth / 300000)):barWidth;
	    //places where the progress grid etc should be drawn  (want to have 1px border all around)
	    int x_bar = 172 - timerIcon.getWidth() - barWidth - 1;
	    int y_bar = 2 + timerIcon.getHeight() - 7 - 1;
	    //draw the empty bar section
	    g.setColor(0x000000);
	    g.fillRect(x_bar, y_bar, barWidth, 7);
	    g.setColor(0xffffff);
	    g.drawRect(x_bar-1, y_bar-1, barWidth+2, 8);
	    //draw filled part of bar
	    g.setClip(x_bar, y_bar, w_bar, 7);
	    g.setColor(0xdc1914);
	    // The clip set above limits this full-width fill to the first w_bar pixels.
	    g.fillRect(x_bar, y_bar, barWidth, 7);
	    // The clip must be restored, or later HUD and message drawing would be cut.
	    g.setClip(0, 0, game.screenWidth, game.screenHeight);
	    
	    counterSprite.drawFrame(g, 174-timerIcon.getWidth()-2,
                                y_bar-2-counterSprite.frameHeight+1,
                                2, 0, Graphics.TOP | Graphics.RIGHT);
        
        if (game.screenType == 1 || game.screenType == 5 || game.screenType == 4 ||
        	game.screenType == 6) {
			game.paintScroll(g);
			game.paintButtons(g, 3, 1);
		}
        game.paintButton(g, 1, true);
    
    }
    final void shuffleCards () {
        // Fifteen random swaps. Each one draws a single int and takes two cell coordinates from
        // its four low bytes.
        for (int i = 0; i < 15; i++) {
            int k = random.nextInt();    //each byte of the random number picks one coordinate
            // Masking to one byte before the modulo keeps the index in range even when the value
            // is negative.
            byte i1 = (byte)((Math.abs(k) & 0xFF) % 5);   //0-4
            int y1 = k >> 8;
            byte j1 = (byte)((Math.abs(y1) & 0xFF) % 3);   //0-2
            int y2 = y1 >> 8;
            byte i2 = (byte)((Math.abs(y2) & 0xFF) % 5);   //0-4
            int y3 = y2 >> 8;
            byte j2 = (byte)((Math.abs(y3) & 0xFF) % 3);   //0-2
            int temp = cells[j1][i1].symbol.frame;   //swap content on these two randomly selected locations
            cells[j1][i1].symbol.frame = cells[j2][i2].symbol.frame;
            cells[j2][i2].symbol.frame = temp;
        }
        return;
    }
    final void layoutCards () {
        //initialize the deck of cards
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 5; j++) {
                // Indexes 0..14 halved give 0,0,1,1,...,6,6,7: seven pairs and a single 7.
                cells[i][j].symbol.frame = (i * 5 + j) >> 1;
            }
        int k = Math.abs(random.nextInt());
        // One value 0..7 is picked, and its first copy from column 1 onward becomes a 7. That
        // gives 7 a partner and leaves the picked value single. For example, 3 turns cell [1][1]
        // into 7. Picking 7 leaves the layout unchanged.
        shuffleSeed = (k & 0xFF) % 8;
        outerloop:
        for (int i = 0; i < 3; i++)
        	for (int j = 1; j < 5; j++) {
        		if (shuffleSeed == cells[i][j].symbol.frame) {
        			cells[i][j].symbol.frame = 7;
        			break outerloop;
        		}
        	}
        // Five cards and six equal gaps share 176 px. With 30 px cards this gives a 4 px gap and a
        // 34 px column step.
        int x = (176 - flipAnim.frameWidth * 5) / 6;
        int top = tileImage.getHeight()-(220-tileImage.getHeight())/2;
        int y = top + (tileImage.getHeight()-top-flipAnim.frameHeight);
        int delx = x + flipAnim.frameWidth;
        int dely = flipAnim.frameHeight+(tileImage.getHeight()-top-flipAnim.frameHeight);  //remember cell coordinates, too

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 5; j++) {
                cells[i][j].tween.curX = x + j * delx;
                cells[i][j].tween.curY = y + i * dely;
                cells[i][j].flip.sprite = flipAnim;
                cells[i][j].flip.frame = 0;
                cells[i][j].flip.maxFrame = flipAnim.frameCount;
                cells[i][j].flip.visible = false;
                cells[i][j].hint.sprite = hintAnim;
                cells[i][j].hint.frame = 0;
                cells[i][j].hint.maxFrame = 4;
                cells[i][j].hint.visible = false;
                cells[i][j].mark.image = markImage;
                cells[i][j].mark.frame = 0;
                cells[i][j].mark.maxFrame = 0;
                cells[i][j].mark.visible = false;
                cells[i][j].symbol.sprite = symbolAnim;
                cells[i][j].symbol.maxFrame = 0;
                cells[i][j].symbol.visible = false;
                cells[i][j].shadow.image = shadowImage;
                cells[i][j].shadow.maxFrame = 0;
                cells[i][j].shadow.visible = false;
            }
    }
    /**
     * Needs flipAnim, tileImage and the other images assigned first, since layoutCards reads their
     * sizes.
     */
    final void reset () {
        layoutCards();
        shuffleCards();
        game.ticker.reset();
        game.subState = 1; //go into HINT mode for a quick peek
        guessPending = 0;
        selection.count = 0;
        matchedCount = 0;
        cursor = new Tween(0, 0);
    }

    /**
     * There is no bounds check, so the caller must keep curX in 0..4 and curY in 0..2. The old
     * hint is cleared so only the cursor cell shows one.
     */
    final void moveCursor(int delx, int dely) {
        Cell cp = cells[cursor.curY][cursor.curX];
        if (cp.hint.visible)
            cp.hint.visible = false;
        cursor.curX += delx;
        cursor.curY += dely;
        cp = cells[cursor.curY][cursor.curX];
        cp.hint.visible = true;
    }

}
