/*
 * Runs a 4x4 sliding-tile puzzle. enter() loads the picture, places the tiles in order with the
 * blank in the bottom-right cell and parks the screen in state 6. Each update() first turns a
 * pending subState into screenType, then acts on that state. States 1 and 2 take turns, picking
 * and animating scramble slides until scrambleMoves is reached. State 3 waits for player moves,
 * state 4 animates a player slide and checks for a solution, and state 8 moves on to the next
 * level or ends the game. blankIndex, cursor, lastDirection and slideDone carry each slide from
 * one state to the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

final class MemoryGame implements Screen
{
	boolean		isActive = false;
	
	MainCanvas 		game;		//reference to MainCanvas
    /**
     * Indices 0 to 3 are up, left, down and right, so (k + 2) & 3 gives the opposite direction of
     * k.
     */
    Tween[] 		directions;	//offsets in table cells to generate a tile random move
    /**
     * row holds the picture index shown in a cell, with 255 for the blank. column counts how often
     * scrambling visited the cell, and tween holds the slide offset in pixels.
     */
    Cursor[][] 		tiles;      //the tiles used for sliding
    Tween 			cursor;		//position of the tile being slid
    Image 			boardImage;
    Sprite 			markerSprite;
    Image pieceImage;

    int 			frame;	//current marker animation frame
	/**
	 * Blank position as row * 4 + column, so 15 is the bottom-right cell.
	 */
	int				blankIndex;
    private int 	scrambleCount;
    int				lastDirection;
    int 			scrambleMoves;
    int 			cellWidth;
    int cellHeight;
    private boolean slideDone;
    boolean 		animating;
    private Random random;
    long			deadline;
    long			animatingUntil;
	private long	nextTick;	//time of the next marker frame change
	int 			level;
	boolean[] movementMap;
	private int[]   neighbourVisits = {0,0,0,0};
	private int 	minVisits;
	private int 	candidateCount;
	private int[]   candidateDirs = new int[4];
	int 			menuChoice;
	int pictureX;
    int pictureY;

	MemoryGame(MainCanvas g) {
        game            = g;
        cursor		    = new Tween();
        movementMap     = new boolean[4];
        random          = new Random();
        tiles         	= new Cursor[4][4];
	    
	    for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
       			tiles[i][j] = new Cursor();
        directions		= new Tween[4];
        directions[0]   = new Tween(0, -1);
    	directions[1]   = new Tween(-1, 0);
        directions[2]   = new Tween(0, 1);
        directions[3]   = new Tween(1, 0);
    }
    
    public final void enter()
	{
		game.background = MainCanvas.loadBinImage(13, 51);
		scrambleMoves = 18;
		boardImage = MainCanvas.loadBinImage(0, 55);
		markerSprite = new Sprite(31, 37, 50);
		frame = 0;
		game.tickLoading();
		int count = 0;
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				tiles[i][j].row = count++;
				tiles[i][j].column = 0;
			}
		// Marks the last cell as the blank, overwriting the 15 the loop gave it.
		tiles[3][3].row = 255;
		blankIndex = 15;
		
		game.ticker.reset();
	    game.ticker.elapsedMs = 0;
	    game.ticker.paused = true;
	    game.screenType = 6; //put the updates on hold
	    pieceImage = MainCanvas.loadBinImage(1 + level, 55);
	    cellWidth = pieceImage.getWidth()>>2;
	    cellHeight = pieceImage.getHeight()>>2;
	    pictureX = 88 - (pieceImage.getWidth() >> 1);
        // Centres the picture vertically in the space between the clock and two lines of text at
        // the bottom of a 220-pixel-high area.
        pictureY = 2+game.ticker.clockImage.getHeight()+(220-(2+game.ticker.clockImage.getHeight()+(game.fonts[0].lineHeight<<1)+2)-pieceImage.getHeight()>>1);
	    game.gameOverScreen.pendingScore = 0;
		game.textIndex = 9;
		game.tickLoading();
        game.prepareScroll(true);
		level = 0;
	}
	
   /**
    * Works in two phases across calls. Each call moves the cursor tile's offset by fast/8 of the
    * distance still left to a full cell, and sets slideDone once it is within 2 pixels. The next
    * call swaps the tile with the blank, zeroes both offsets, makes the tile's old cell the blank
    * and returns true. With cellWidth 40 and fast 4 the offset goes 0, 20, 30, 35, 37, 38, so the
    * commit comes on the seventh call.
    */
   private boolean slideTile() {
        int i2 = blankIndex % 4;
        int j2 = (byte)(blankIndex / 4);
        int i1 = cursor.curX;
        int j1 = cursor.curY;
        int fast = 0;
        // Scrambling in state 2 slides faster, at 7/8 per step, than player moves at 4/8.
        if (game.screenType != 2)
            fast = 4;
        else
            fast = 7;
        if (slideDone) {
            slideDone = false;
	        int t = tiles[j1][i1].row;
            tiles[j1][i1].tween.curX = 0;
            tiles[j1][i1].tween.curY = 0;
            tiles[j1][i1].row = 255;
	        tiles[j2][i2].tween.curX = 0;
	        tiles[j2][i2].tween.curY = 0;
	        tiles[j2][i2].row = t;
	        blankIndex = (byte)((j1 << 2) + i1);
            return true;
        }
        else {                     //point the tile to be moved towards the blank
            if (lastDirection == 3)
                tiles[j1][i1].tween.curX += (fast * (cellWidth - tiles[j1][i1].tween.curX)) >> 3;
            else if (lastDirection == 1)
                tiles[j1][i1].tween.curX += (fast * (-tiles[j1][i1].tween.curX - cellWidth)) >> 3;
            else if (lastDirection == 2)
                tiles[j1][i1].tween.curY += (fast * (cellHeight - tiles[j1][i1].tween.curY)) >> 3;
            if (lastDirection == 0)
                tiles[j1][i1].tween.curY += (fast * (-tiles[j1][i1].tween.curY - cellHeight)) >> 3;
            if (Math.abs(tiles[j1][i1].tween.curY) >= cellHeight - 2 || Math.abs(tiles[j1][i1].tween.curX) >= cellWidth - 2)
                slideDone = true;
        }
        return false;
    }
	public final void update(long timestamp)
	{
		if (animating && game.ticker.elapsedMs > animatingUntil) {
            animating = false;
        }
		if (game.subState != 0) {
	    	switch (game.subState) {
				case 1:                    //from '1' to restart the round
		            slideDone = false;
        		    animating = false;
            		break;	            
        		case 3:
		            // Records which of the four neighbours of the blank lie on the board. With the
		            // blank at 15, only up and left are true.
		            for (int i = 0; i < 4; i++) {
                        movementMap[i] = false;
                        int i1 = blankIndex % 4;
                        int j1 = (byte)(blankIndex / 4);
                        int i2 = i1 + directions[i].curX;
                        int j2 = j1 + directions[i].curY;
                        if (i2 <= 3 && j2 <= 3) {
                            if (j2 < 0 || i2 < 0) continue;
                            movementMap[i] = true;
                        }
                    }
                    break;
				case 6:
                	// Reloads the picture for the current level, because level may have gone up
                	// since enter().
                	pieceImage = MainCanvas.loadBinImage(1 + level, 55);
	    			cellWidth = pieceImage.getWidth()>>2;
	    			cellHeight = pieceImage.getHeight()>>2;
	    			pictureX = 88 - (pieceImage.getWidth() >> 1);
        			pictureY = 2+game.ticker.clockImage.getHeight()+(220-(2+game.ticker.clockImage.getHeight()+(game.fonts[0].lineHeight<<1)+2)-pieceImage.getHeight()>>1);
                	break;
                case 7:
                    game.textIndex = 10;
                    game.won = false;
                    game.prepareScroll(false);
            }
	        game.screenType = game.subState;
        	game.subState = 0;
    	}
		switch (game.screenType) {
			case 1: {
                int i1 = blankIndex % 4;
                int j1 = (byte)(blankIndex / 4);
	            minVisits = 255;
                candidateCount = 0;
            	int l;
	            // Skips the direction that would undo the last slide. Among the remaining
	            // in-bounds neighbours it keeps only those with the fewest recorded visits. A new
	            // minimum resets the list to one entry, and ties are appended.
	            for (int k = 0; k < 4; k++)
    	            if (((k + 2) & 0x3) != lastDirection) {
        	        	int i2 = i1 + directions[k].curX;
            	    	l = j1 + directions[k].curY;
                		if (i2 <= 3 && l <= 3) {
                    		if (l < 0 || i2 < 0)
                        	continue;
	                    	candidateDirs[candidateCount] = k;
    	                    candidateCount++;
        	                neighbourVisits[k] = tiles[l][i2].column;
            	            if (neighbourVisits[k] < minVisits) {
                	            minVisits = neighbourVisits[k];
                    	        candidateDirs[0] = k;
                        	    candidateCount = 1;
	                        }
	                    }
    	            }

				// Picks at random among the tied candidates; Math.abs keeps the remainder in
				// 0..candidateCount-1.
				int f = (candidateCount != 1) ? Math.abs(random.nextInt() % candidateCount) : 0;
                int j = candidateDirs[f];
                cursor.curX = i1+directions[j].curX;
                cursor.curY = j1+directions[j].curY;
                game.subState = 2; // slide the previous order
                // Gives the blank's cell a visit count one higher than the chosen neighbour's. The
                // count stays with the cell rather than the tile, which steers later scramble
                // choices toward cells visited less often.
                tiles[j1][i1].column = tiles[cursor.curY][cursor.curX].column + 1;
                lastDirection = j;
            break;
			}
			case 2:
		        if (slideTile()) {
                   	// Each committed scramble slide is counted. Until scrambleMoves is reached (18,
                   	// then 24 on the second level) it loops back to state 1. After that it starts
                   	// the clock and hands over to the player in state 3.
                   	scrambleCount++;
                	if(scrambleCount<scrambleMoves) {                	
                     	slideDone = false;
	    				animating = false;
	    				game.screenType = 1;
	    				break;
	    			}
	    			game.ticker.running = true;
		            game.subState = 3;
	    			game.soundPlayer.stopSound();
        	    }
			break;
			case 5:
			case 7:
				return;
			case 4:
				if (slideTile()) {
                	boolean solved = true;
	    			for (int i = 0; i < 4 && solved; i++) {
	        			for (int j = 0; j < 4; j++) {
	            			// A mismatch is ignored only for a cell in the last row or column that
	            			// holds the blank. This covers the blank's home cell (3,3), where 255
	            			// never equals 15.
	            			if (tiles[i][j].row != ((i<<2)+j)
	            					&& ((i!=3 && j!=3) || tiles[i][j].row != 255)) {
	                			solved = false;
	                			break;
	            			}
	            		}
	        		}
	        		if (solved) {
                        //puzzle solved
	        			deadline = timestamp + 3000;
	        			game.ticker.running = false;
	            		game.subState = 8;
	            	}
	            	else {
	            		game.subState = 3;
	            	}
	            }
			break;
			case 9:
				if(timestamp>deadline)
					game.subState = 1;
			break;
			case 8:
				if (timestamp > deadline) {
					// After the first picture the game adds a pending score and loads the second
					// picture through state 6, with 24 scramble moves instead of 18. After the
					// second, the game is won.
					if (++level < 2) {
						game.gameOverScreen.addPending(10, game.ticker.elapsedMs);
						game.subState = 6;
						game.textIndex = 261;
				        game.prepareScroll(false);
	        			scrambleMoves = 24;
						scrambleCount = 0;
					}
        			else {
        				game.won = true;
        				// Whole minutes on the clock choose the closing text. For example, 754000
        				// ms gives 12 minutes and text 12.
        				int i = (int)(game.ticker.elapsedMs/60000);
        				if(i<=9)
        					game.textIndex = 11;
           				else if(i<=19)
        					game.textIndex = 12;
        				else if(i<=29)
        					game.textIndex = 13;
        				else
        					game.textIndex = 14;
        				game.prepareScroll(false);
						game.screenType = 5;	        				
     					game.gameOverScreen.addPending(15, game.ticker.elapsedMs);	        				
	        			game.inputLocked = false;
    	    		}					
				}
			break;
		}
		// Cycles the marker through frames 0 to 2 only while the player is choosing a move.
		if (game.screenType==3 && !animating) { //cycle the marker frame every 200 ms
        	if (timestamp > nextTick) {
       			nextTick = timestamp+200;
			    frame++;
            	if(frame>=3)
            		frame = 0;
			}
	    }
	}

}
