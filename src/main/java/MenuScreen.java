/*
 * Drives every menu, option and text screen of the game from one reused object that the canvas
 * calls through onKey, onTick and onPaint. setScreen, and showTextPage for paged text, free the
 * previous screen's resources and push the old state onto game.stateStack on a real change. They
 * then load the images, fonts, strings and item positions the new state draws. popScreen goes back
 * by re-entering the popped state without pushing. onKey reads screenState and selected to move
 * the cursor or act: it switches screens, flips and saves saveData flags, or hands control to the
 * game through gameState. onTick applies a state requested in game.subState one tick later and
 * steps the intro animation, while onPaint skips drawing while such a request is pending, then
 * draws by layoutType and finishes with soft-key buttons chosen by screenState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu / UI screen: main menu, options, info pages, item list, etc.
// One instance is reused; setScreen(screen, noHistoryPush) switches
// between screen states and reloads what the new state needs.
//
// Screen states:
//   0 = start question         1 = main menu
//   2 = level select           3 = scrolling text pages
//   4 = options menu           5 = reset confirmation
//   6 = info menu              7, 9, 19 = multi-page text
//   8, 18 = info sub-menus     10 = pause menu
//  11 = sound settings         12 = return-to-menu confirmation
//  13 = item browser           14, 15, 16 = item messages
//  17 = level restart confirmation
//
// Layout types:
//   0 = image menu (items with selector box)
//   1 = single-screen text (title and body)
//   2 = scrolling text
//   3 = multi-page text
//   4 = text list with title
//   5 = item carousel
final class MenuScreen implements Screen
{
    /**
     * Canvas that owns the state read and written here: strings, fonts, cachedImage, stateStack,
     * sound player, ticker and the gameState, screenType and subState fields.
     */
    private MainCanvas              game;

    private Sprite titleAnim;              // 4-frame intro animation
    private Sprite lockMarkerAnim;        // lock/unlock marker on the level select
    /**
     * Created only for screen 2 and drawn with frame number selected, so its frames are indexed by
     * level; every other screen sees it null after releaseResources.
     */
    private Sprite overlayAnim;           // per-item overlay on the level select

    // Current screen configuration
    int screenState;                  // active screen state (see table above)
    /**
     * 0 draws every label and centres the selected one in the selector; 1 (level select) draws
     * only the selected label, wrapped to four fifths of the selector width.
     */
    private int layoutMode;                 // label style of the image menu
    int layoutType;                   // layout type (0-5 above)
    /**
     * Also the page index for screen 3 (string 317 + selected), the level for screen 2 and the
     * item index into the moreGames arrays for screen 13.
     */
    int selected;                 // cursor position
    boolean repaintNeeded;             // set when the text page changes
    /**
     * Only curX and curY are read here; for screen 2 entries 0-4 form the top row at y 36 and 5-9
     * the bottom row at y 85.
     */
    private Tween[] menuItems;           // per-item positions

    // Multi-page text viewer state (layout type 3)
    private int currentPage;                  // current page number (1-based)
    private int pageCount;                  // total page count
    private int pageScrollY;               // Y at which the page text is drawn
    private int pageClipY;             // top of the text clip area
    private int pageHeight;             // height of one page (11 lines)
    private int pageTotalHeight;                  // total text height
    /**
     * Prefix is "{ " on page 1, "} " on the last page and "{ } " in between, followed by string
     * 412 and current/total.
     */
    private String pageLabel;                // page indicator label
    private Image[] thumbnails; // item preview images (screen 13)
    /**
     * Layout 4 keeps the title at 0 and wrapped entries at 1..n; layout 3 keeps title at 0 and
     * body at 1; screen 13 keeps three texts per item at 3k, 3k + 1 and 3k + 2.
     */
    private String[] itemTexts;    // title and text lines of the current screen
    /**
     * Only 0 or 1; up/down toggle it only when both action lines of the item are shown, and
     * left/right reset it to 0.
     */
    private int subIndex;                // highlighted action below the item (screen 13)
    private int savedSelection;              // selection restored when screen 13 is reopened

    private BitmapFont font;              // current font
    private Image selectorImage;            // selected-item box
    private Image highlightImage;          // drawn beneath the selected-item box
    /**
     * Bounds the wrap-around of selected; on screen 13 it equals moreGamesCount, though left/right
     * there wrap with moreGamesCount directly.
     */
    private int itemCount;                  // total menu items
    private Image backdropImage;          // shown on the main menu while no item is unlocked
    private Image toggleImage;            // on/off toggle strip (two halves)
    /**
     * Read as game.strings[itemIds[i]]; for layout 1, entry 0 is the title and entry 1 the body.
     */
    private int[] itemIds;               // string resource indices per item
    /**
     * Replaced when left/right change the screen 3 page, and by onPaint with string 371 while that
     * page is still locked.
     */
    private char[] wrappedText;             // wrapped text of the scrolling page
    /**
     * 1 on the main menu and sound list, 5 on the level select, where up/down jump between the two
     * rows of five.
     */
    private int itemStep;                  // cursor step between items
    private int offsetX;                  // X draw offset for cachedImage center
    private int offsetY;                  // Y draw offset for cachedImage center
    private boolean scrollDone;           // scroll completed
    private long lockTime;             // time after which scrolling may restart
    /**
     * One tween whose curX and curY are in 1/256 px units; onPaint shifts them right by 8 before
     * drawing.
     */
    private Tween[] scrollItems;      // scroll position tween
    /**
     * Counts intro ticks; onTick requests screen type 2 once it reaches 4.
     */
    private int animFrame;             // animation frame counter
    private boolean skipNextPaint;             // set when the next paint is to be skipped
    /**
     * False only for screen 9 opened from the screen 8 list, where the title is frame selected of
     * game.listSprite.
     */
    private boolean textMode;              // title drawn as text instead of the list sprite

    // Opens screen 0 and creates the title animation.
    MenuScreen( MainCanvas game)
    {
        this.game = game;
        // screenState starts at 0, so this is not a change: nothing is pushed and selected keeps
        // its default 0.
        setScreen(0, false);
        // Requests screen type 2 on the first tick, so screen 0 appears as a normal menu without
        // the intro animation.
        game.subState = 2;
        // Created after setScreen, because the releaseResources call inside it nulls titleAnim.
        titleAnim = new Sprite( 19, 27, 50);
        savedSelection = 0;
    }

    // Reloads the shared assets and enters the main menu.
    public final void start()
    {
        // Both calls run before setScreen(1), which sizes the main menu and picks the backdrop
        // from moreGamesCount.
        MainCanvas.isSubscriptionEnabled();
        MainCanvas.loadMoreGames();
        lockMarkerAnim = new Sprite( 4, 1, 50);
        setScreen(1, false);
        // Zeroed after setScreen, which leaves the cursor alone when screenState was already 1.
        selected = 0;
        animFrame = 0;
        // subState 1 makes the next tick switch to the intro animation, during which onKey drops
        // every key.
        game.subState = 1;
    }

    // Multi-page text screen. Wraps title and body, sets up
    // page scrolling (pageScrollY/pageClipY/layoutType=3).
    private void showTextPage(int screen, boolean noHistoryPush, int titleIdx, int bodyIdx)
    {
        // Same teardown and history step as setScreen, but selected is not reset: coming from
        // screen 8, selected still names the chosen entry, which onPaint uses as the title frame.
        releaseResources();
        System.gc();
        if ( screenState != screen)
        {
            if ( screen != 1)
            {
                game.stateStack.push(new Integer( screenState));
            }
            screenState = screen;
        }
        game.cachedImage = MainCanvas.loadBinImage(13, 51);
        font = game.fonts[6];
        // Screen 7, screen 19 and screen 9 opened with title 278 keep textMode on and draw the
        // title as text.
        if ( screen == 9 && titleIdx != 278 && titleIdx != 280 && titleIdx != 275)
        {
            textMode = false;
        }
        else
        {
            textMode = true;
        }
        itemTexts = new String[2];
        // Title 286 is swapped for 402 before wrapping; the body index is used as given.
        if (titleIdx == 286)
        {
            titleIdx = 402;
        }
        // Both texts are wrapped to 156 px, the width of the page clip set in onPaint.
        itemTexts[0] = new String(game.fonts[6].wrapText(game.strings[titleIdx],  156));
        itemTexts[1] = new String(game.fonts[6].wrapText(game.strings[bodyIdx],  156));
        // Total height is the measured body height minus half a line; with 10 px lines, 300 px
        // measured gives 295.
        pageTotalHeight = game.fonts[6].measureHeight(itemTexts[1].toCharArray()) - (game.fonts[6].lineHeight >> 1);
        // The text window starts below a two-line title drawn at y 6, plus 2 px; with 10 px lines
        // that is 28.
        pageClipY = 6 +  (game.fonts[6].lineHeight << 1) + 2;
        // Eleven lines per page, each lineHeight + 1 tall; 10 px lines give 121.
        pageHeight = (game.fonts[6].lineHeight + 1) * 11;
        layoutType = 3;
        pageScrollY = pageClipY;
        currentPage = 1;
        // Pages round up: 295 / 121 is 2 with remainder 53, so pageCount becomes 3.
        pageCount = pageTotalHeight / pageHeight;
        if (pageTotalHeight % pageHeight != 0)
        {
            pageCount++;
        }
        // Page 1 always starts with the "{ " prefix; the label is drawn only when pageCount is
        // above 1.
        pageLabel = new StringBuffer().append("{ ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
        repaintNeeded = true;
    }

    // Reinitializes UI for a new screen state. Sets up fonts, layout type,
    // item strings, animations, and item positions for menus.
    final void setScreen(int screen, boolean noHistoryPush)
    {
        releaseResources();
        System.gc();
        // The old state goes on history only on a real change. It is never pushed when entering
        // the main menu, and never when noHistoryPush is set, which popScreen uses so going back
        // does not push again. selected is reset only on a real change, so re-entering the same
        // screen keeps the cursor.
        if ( screenState != screen)
        {
            if ( screen != 1 && !noHistoryPush)
            {
                game.stateStack.push(new Integer( screenState));
            }
            screenState = screen;
            selected = 0;
        }
        // Entering screen 1 or 2 replays the intro: subState 1 selects the animation type on the
        // next tick, and keys are ignored for 500 ms.
        if ( (screen == 1) || (screen == 2))
        {
            // releaseResources above always nulls titleAnim, so both sprites are rebuilt every
            // time screen 1 or 2 is entered. lockMarkerAnim is rebuilt as well, although
            // releaseResources keeps it.
            if ( titleAnim == null)
            {
                System.gc();
                titleAnim = new Sprite( 19, 27, 50);
                lockMarkerAnim = new Sprite( 4, 1, 50);
            }
            animFrame = 0;
            game.subState = 1;
            game.ignoreKeysUntil = (System.currentTimeMillis() +  500);
        }
        switch (screen)
        {
        case 0:
            game.cachedImage = MainCanvas.loadBinImage(13, 51);
            font = game.fonts[6];
            itemIds = new int[2];
            itemIds[0] = 380;
            itemIds[1] = 381;
            // Layout 1 draws itemIds[0] as the title and itemIds[1] as wrapped body text.
            layoutType = 1;
            break;
        case 4:
            // Items 0 and 1 carry a toggle drawn from flags[0] and flags[1]; item 2 opens the
            // reset confirmation.
            itemCount = 3;
            menuItems = new Tween[itemCount];
            menuItems[0] = new Tween( 50, 30);
            menuItems[1] = new Tween( 88, 69);
            menuItems[2] = new Tween( 48, 104);
            toggleImage = MainCanvas.loadBinImage(4, 51);
            game.cachedImage = MainCanvas.loadBinImage(12, 51);
            selectorImage = MainCanvas.loadBinImage(10, 51);
            highlightImage = MainCanvas.loadBinImage(11, 51);
            font = game.fonts[6];
            itemIds = new int[itemCount];
            System.out.println(new StringBuffer().append("numItems :").append(itemCount).toString());
            for (int i = 0; i < itemCount; i++)
            {
                // Labels are strings 293, 294 and 295.
                itemIds[i] = 293 + i;
            }
            layoutType = 0;
            break;
        case 6:
            game.cachedImage = MainCanvas.loadBinImage(13, 51);
            font = game.fonts[6];
            itemTexts = new String[4];
            // Title 276 with three wrapped entries 278-280; FIRE maps entry 0 to a text page, 1 to
            // screen 8 and any other to screen 18.
            itemTexts[0] = game.strings[276];
            for (int i = 0; i < 3; i++)
            {
                itemTexts[1 + i] = new String(font.wrapText(game.strings[278 + i],  156));
            }
            layoutType = 4;
            itemCount = 3;
            break;
        case 8:
            game.cachedImage = MainCanvas.loadBinImage(13, 51);
            font = game.fonts[6];
            itemTexts = new String[11];
            // Ten entries from strings 281-290; FIRE opens showTextPage(9) with title 281 +
            // selected and body 383 + selected.
            itemTexts[0] = game.strings[279];
            for (int i = 0; i < 10; i++)
            {
                itemTexts[1 + i] = new String(font.wrapText(game.strings[281 + i],  156));
            }
            layoutType = 4;
            itemCount = 10;
            break;
        case 1:
            // Six positions are built even when only five items are used; item 5 opens screen 13
            // and exists only while moreGamesCount > 0.
            menuItems = new Tween[6];
            menuItems[0] = new Tween( 42, 36);
            menuItems[1] = new Tween( 92, 55);
            menuItems[2] = new Tween( 42, 72);
            menuItems[3] = new Tween( 98, 93);
            menuItems[4] = new Tween( 42, 106);
            menuItems[5] = new Tween( 100, 120);
            itemCount = MainCanvas.moreGamesCount > 0 ? 6 :  5;
            itemIds = new int[itemCount];
            if (MainCanvas.moreGamesCount <= 0)
            {
                // With no sixth item, onPaint draws this image at the board's bottom-right corner
                // instead.
                backdropImage = MainCanvas.loadBinImage(21, 51);
            }
            for (int i = 0; i < itemCount; i++)
            {
                // Labels are strings 272 onward, one per item.
                itemIds[i] = 272 + i;
            }
            System.gc();
            game.cachedImage = MainCanvas.loadBinImage(8, 51);
            // The main menu uses its own BitmapFont with a line height one pixel smaller, not one
            // of game.fonts.
            font = new BitmapFont( 9, -1);
            font.lineHeight--;
            selectorImage = MainCanvas.loadBinImage(10, 51);
            highlightImage = MainCanvas.loadBinImage(11, 51);
            itemStep = 1;
            layoutMode = 0;
            layoutType = 0;
            // Subtraction binds before the shift, so this is (176 - width) >> 1: a 160 px wide
            // board gives 8, centring it on 176x220.
            offsetX = 176 -  game.cachedImage.getWidth() >> 1;
            offsetY = 220 -  game.cachedImage.getHeight() >> 1;
            break;
        case 2:
            // Created out of order but indexed by level: cells 0-4 on the top row, 5-9 on the
            // bottom row.
            menuItems = new Tween[10];
            menuItems[3] = new Tween( 78, 36);
            menuItems[6] = new Tween( 28, 85);
            menuItems[7] = new Tween( 53, 85);
            menuItems[0] = new Tween( 2, 36);
            menuItems[1] = new Tween( 28, 36);
            menuItems[2] = new Tween( 53, 36);
            menuItems[4] = new Tween( 105, 36);
            menuItems[5] = new Tween( 2, 85);
            menuItems[8] = new Tween( 78, 85);
            menuItems[9] = new Tween( 105, 85);
            game.cachedImage = MainCanvas.loadBinImage(16, 51);
            font = game.fonts[6];
            selectorImage = MainCanvas.loadBinImage(14, 51);
            highlightImage = MainCanvas.loadBinImage(15, 51);
            overlayAnim = new Sprite( 21, 8, 50);
            itemIds = new int[10];
            for (int i = 0; i < 10; i++)
            {
                itemIds[i] = 281 + i;
            }
            itemCount = 10;
            // With five cells per row, up/down add or subtract 5 to move to the cell in the other
            // row.
            itemStep = 5;
            layoutMode = 1;
            layoutType = 0;
            offsetX = 176 -  game.cachedImage.getWidth() >> 1;
            offsetY = 220 -  game.cachedImage.getHeight() >> 1;
            // The cursor starts on level 0 on every entry, even when re-entering screen 2.
            selected = 0;
            break;

            case 3: {
                font = game.fonts[0];
                // scrollDone true with lockTime 0 lets the first paint start the scroll run.
                scrollDone = true;
                lockTime = 0;
                layoutType = 2;
                itemCount = 10;
                // The bottom image is kept in game.splashImage, which releaseResources does not
                // clear, so it is loaded only once.
                if (game.splashImage == null) {
                    game.splashImage = MainCanvas.loadBinImage(5, 51);
                }
                game.cachedImage = game.splashImage;
                // Wrapped to screenWidth - 2 so the centred text keeps 1 px at each side.
                wrappedText = font.wrapText(game.strings[317 + selected],  game.screenWidth - 2);
                int imgH = game.cachedImage.getHeight();
                int textH = font.measureHeight(wrappedText);
                // How far the text overruns the space above the image: screen 220, image 60 and
                // text 200 give 40.
                int scrollH = textH - ( game.screenHeight - imgH);
                System.out.println(new StringBuffer().append("h: ").append(scrollH).toString());
                scrollItems = new Tween[1];
                if (scrollH > 0) {
                    System.out.println(new StringBuffer().append("hd: ").append(scrollH).toString());
                    // Overrunning text starts just below the text area, 2 px into the image's top,
                    // in 1/256 px units; onPaint then moves it upward.
                    scrollItems[0] = new Tween( game.screenWidth >> 1 << 8, ( game.screenHeight - imgH) + 2 << 8);
                    scrollItems[0].startMove( game.screenWidth >> 1,  ( game.screenHeight - imgH) + 2, 0);
                } else {
                    System.out.println(new StringBuffer().append("hs: ").append(scrollH).toString());
                    // Text that fits is placed at y 2 and never scrolls, since onPaint only starts
                    // a move when the overrun is positive.
                    scrollItems[0] = new Tween( game.screenWidth >> 1 << 8, 2 << 8);
                }
                break;
            }
            case 5:
                // Reset confirmation: FIRE clears and saves the data, then pops back.
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                font = game.fonts[6];
                itemIds = new int[2];
                itemIds[0] = 295;
                itemIds[1] = 297;
                layoutType = 1;
                break;
            case 10:
                font = game.fonts[6];
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                // Title at 0, five entries at 1-5; FIRE maps them to resume, restart confirmation
                // (17), sound settings (11), info menu (6) and return-to-menu confirmation (12).
                itemTexts = new String[6];
                itemTexts[0] = game.strings[7];
                itemTexts[1] = game.strings[397];
                itemTexts[2] = game.strings[420];
                itemTexts[3] = game.strings[274];
                itemTexts[4] = game.strings[276];
                itemTexts[5] = game.strings[398];
                layoutType = 4;
                itemCount = 5;
                selected = 0;
                break;
            case 15:
            case 16:
                // Screens 15 and 16 share title 418 and body 411; FIRE opens the item's first or
                // second URI.
                font = game.fonts[6];
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                itemIds = new int[2];
                itemIds[0] = 418;
                itemIds[1] = 411;
                layoutType = 1;
                break;
            case 11:
                font = game.fonts[6];
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                // Two toggles, strings 293 and 294, backed by flags[0] and flags[1]; onPaint draws
                // their check boxes.
                itemTexts = new String[3];
                itemTexts[0] = game.strings[274];
                for (int i = 0; i < 2; i++) {
                    itemTexts[1 + i] = new String(font.wrapText(game.strings[293 + i],  156));
                }
                layoutType = 4;
                itemCount = 2;
                itemStep = 1;
                break;
            case 12:
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                font = game.fonts[6];
                itemIds = new int[2];
                itemIds[0] = 398;
                itemIds[1] = 399;
                layoutType = 1;
                break;
            case 14:
                font = game.fonts[6];
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                itemIds = new int[2];
                itemIds[0] = 418;
                itemIds[1] = 410;
                layoutType = 1;
                break;
            case 17:
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                font = game.fonts[6];
                itemIds = new int[2];
                itemIds[0] = 420;
                itemIds[1] = 421;
                layoutType = 1;
                break;
            case 18:
                game.cachedImage = MainCanvas.loadBinImage(13, 51);
                font = game.fonts[6];
                // Five entries from strings 422-426; FIRE opens showTextPage(19) with title 422 +
                // selected and body 427 + selected.
                itemTexts = new String[6];
                itemTexts[0] = game.strings[280];
                for (int i = 0; i < 5; i++) {
                    itemTexts[1 + i] = new String(font.wrapText(game.strings[422 + i],  156));
                }
                layoutType = 4;
                itemCount = 5;
                break;
        case 13:
            if ( MainCanvas.moreGamesCount <= 0)
            {
                // Entered with noHistoryPush, so screen 13 itself is not pushed. Back from 14
                // returns to the state pushed on the way into 13.
                setScreen(14, true);
                return;
            }
            itemCount = MainCanvas.moreGamesCount;
            font = game.fonts[6];
            game.cachedImage = MainCanvas.loadBinImage(13, 51);
            // Arrays sized by moreGamesCount; the slot for item k is filled from the k-th
            // moreGamesTypes entry that is not -1.
            thumbnails = new Image[MainCanvas.moreGamesCount];
            itemTexts = new String[ MainCanvas.moreGamesCount * 3];
            int count=0;
            // Packs the moreGamesTypes entries that are not -1 into slots 0..count-1. The arrays are
            // sized from moreGamesCount, so there must be no more such entries than that. Each item
            // gets three texts: name 404 + 2k, the shared line 403, and 405 + 2k. For k = 2 that
            // is strings 408, 403, 409 and image 20.
            for (int i=0; i<MainCanvas.moreGamesTypes.length; i++)
            {
                if (MainCanvas.moreGamesTypes[i] != -1)
                {
                    thumbnails[count] = MainCanvas.loadBinImage(18 +  MainCanvas.moreGamesTypes[i], 51);
                    itemTexts[3 * count] = new String(font.wrapText(game.strings[404 +  ( MainCanvas.moreGamesTypes[i] << 1)],  game.screenWidth - 10));
                    itemTexts[3 * count + 1] = new String(font.wrapText(game.strings[403],  game.screenWidth - 10));
                    itemTexts[3 * count + 2] = new String(font.wrapText(game.strings[405 +  ( MainCanvas.moreGamesTypes[i] << 1)],  game.screenWidth - 10));
                    count++;
                }
            }
            subIndex = 0;
            // A nonzero savedSelection, stored when an item was opened, puts the cursor back; it
            // is then cleared so a later entry starts at item 0.
            if ( savedSelection != 0)
            {
                selected =  savedSelection;
            }
            savedSelection = 0;
            layoutType = 5;
            break;
        default:
            break;
        }
    }

    // Pops a screen from history. Back-button handler.
    final void popScreen()
    {
        // The popped value becomes the new state with noHistoryPush set, so going back never grows
        // the stack; it needs an earlier push to pop.
        setScreen(((Integer) game.stateStack.pop()).intValue(), true);
    }

    // Button handler — debounces by ignoring keys received within 250ms of
    // the last accepted key event.
    public final void onKey(int key)
    {
        // Read as (key >= 0 && now < ignoreKeysUntil) || screenType == 1. Negative key codes get
        // past the lockout, and every key is dropped while the intro animation (state 1) runs.
        if (key >= 0 && System.currentTimeMillis() < game.ignoreKeysUntil || game.screenType == 1)
        {
            game.lastKey = 0;
            skipNextPaint = false;
            return;
        }
        // The first accepted key clears the lockout; a new 250 ms lockout is set at the end only
        // for positive key values.
        game.ignoreKeysUntil = -1;
        // game.cachedImage must be loaded here; its height is the bottom image height used when
        // screen 3 changes page.
        int imgH = game.cachedImage.getHeight();
        // A negative cursor is clamped before it is used as an index below.
        if (selected < 0)
        {
            selected = 0;
        }
        // Only the resume entry of the pause menu clears this.
        boolean resumeTicker = true;
        switch (key)
        {
        // The same switch accepts game-action constants and numeric key codes; -6 is handled the
        // same as FIRE and KEY_NUM5.
        case -6:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            switch (screenState)
            {
            case 0:
                {
                    // Sets option flag 0, saves, and enters the main menu through start(); skipNextPaint
                    // makes onPaint skip the next paint.
                    MainCanvas.saveData.flags[0] = true;
                    game.soundPlayer.queueSound(3, true);
                    MainCanvas.saveData.save();
                    start();
                    skipNextPaint = true;
                    return;
                }

            case 1:
                // Items map 0 to level select, 1 to text pages (3), 2 to options (4), 3 to text
                // page 7, 4 to the info menu (6) and 5 to the item browser (13).
                if (selected == 0)
                {
                    setScreen(2, false);
                    skipNextPaint = true;
                }
                if (selected == 1)
                {
                    setScreen(3, false);
                    skipNextPaint = true;
                }
                if (selected == 2)
                {
                    setScreen(4, false);
                    skipNextPaint = true;
                }
                if (selected == 4)
                {
                    setScreen(6, false);
                    skipNextPaint = true;
                }
                if (selected == 3)
                {
                    showTextPage(7, false, 275, 395);
                    skipNextPaint = true;
                }
                if (selected == 5)
                {
                    setScreen(13, false);
                    skipNextPaint = true;
                }
                break;

            case 2:
                // Level 0 is always playable; level n needs unlocked[n - 1]. Play starts by
                // setting gameState 1 with levelIndex, while screenState stays 2.
                if (selected == 0 || MainCanvas.saveData.unlocked[selected - 1])
                {
                    game.soundPlayer.stopSound();
                    game.gameState = 1;
                    game.levelIndex = selected;
                }
                break;

            case 4:
                switch (selected)
                {
                case 0:
                    game.soundPlayer.stopSound();
                        // flags[0] is flipped and saved; sound 3 is queued after stopping the
                        // current one.
                        MainCanvas.saveData.flags[0] = !MainCanvas.saveData.flags[0];
                    game.soundPlayer.queueSound(3, true);
                    MainCanvas.saveData.save();
                    break;

                case 1:
                        MainCanvas.saveData.flags[1] = !MainCanvas.saveData.flags[1];
                    BaseGameCanvas.vibrate(200);
                    MainCanvas.saveData.save();
                    break;

                case 2:
                    // Returns at once so the 250 ms lockout and the skipNextPaint reset at the end
                    // are skipped.
                    setScreen(5, false);
                    skipNextPaint = true;
                    return;
                }
                break;

            case 5:
            {
                // After the reset, sound 3 is queued or sound stops according to flags[0] as the
                // reset left it; popScreen returns to the state pushed on entering screen 5.
                game.gameOverScreen.rankIndex = -1;
                    MainCanvas.saveData.reset();
                    MainCanvas.saveData.save();
                game.gameOverScreen.pendingScore = 0;
                    if (MainCanvas.saveData.flags[0])
                    {
                    game.soundPlayer.queueSound(3, true);
                }
                else
                {
                    game.soundPlayer.stopSound();
                }
                popScreen();
                skipNextPaint = true;
                return;
            }

            case 6:
                if (selected == 0)
                {
                    // Title 278 keeps textMode on; any other selection goes to a sub-menu.
                    showTextPage(9, false , 278, 382);
                }
                else
                    if (selected == 1)
                    {
                        setScreen(8, false);
                    }
                    else
                    {
                        setScreen(18, false);
                    }
                break;

            case 8:
                showTextPage(9, false, 281 + selected, 383 + selected);
            break;

            case 10:
                switch (selected)
                {
                case 0:
                    // Resume restores the gameState and screenType saved when pausing, and puts
                    // ticker.lastTickMs at the current time.
                    game.ticker.lastTickMs = System.currentTimeMillis();
                    game.inSubMenu = false;
                    MainCanvas.inSubState = false;
                    game.gameState = game.savedState;
                    game.screenType = game.savedScreenType;
                    // resumeTicker only decides whether ticker.running is set below; each of these
                    // conditions leaves ticker.running as it was.
                    if (game.choiceScreen != null && game.choiceScreen.state != 2)
                    {
                        resumeTicker = false;
                    }
                    // The ticker is left alone while a puzzle screen exists in screen type 0, 1,
                    // 2, 6 or 8 and above.
                    if (game.puzzleScreen != null && (game.screenType == 6 || game.screenType == 1 || game.screenType == 2 || game.screenType == 0 || game.screenType >= 8))
                    {
                        resumeTicker = false;
                    }
                    if (game.inputLocked)
                    {
                        resumeTicker = false;
                    }
                    if (game.choiceScreen != null && game.choiceScreen.ready)
                    {
                        resumeTicker = false;
                    }
                    if (resumeTicker)
                    {
                        game.ticker.running = true;
                    }
                    if (game.gameScreen == null && game.puzzleScreen != null && game.puzzleScreen.animating == true)
                    {
                        // With no overlay and the puzzle animating, puzzleScreen.animatingUntil is set
                        // 5000 ms on from now on the game clock.
                        game.puzzleScreen.animatingUntil = (game.ticker.elapsedMs +  5000);
                    }
                    selected = 0;
                    // gameState 15 gets no cached image, so the menu's image is dropped at once.
                    if ( game.gameState == 15)
                    {
                        game.cachedImage = null;
                        System.gc();
                    }
                    if ( game.dialsScreen != null)
                    {
                        game.soundPlayer.queueSound(9, true);
                    }
                    if (game.gameState == 9 && game.stageTwoScreen != null && game.stageTwoScreen.phase == 2)
                    {
                        game.soundPlayer.queueSound(3, true);
                    }
                    skipNextPaint = false;
                    // Menu resources are released before play resumes; for a puzzle in screen type
                    // 10 the background, which releaseResources also nulled, is loaded again.
                    releaseResources();
                    System.gc();
                    if (game.puzzleScreen != null && game.screenType == 10)
                    {
                        if ( game.background == null)
                        {
                            game.background = MainCanvas.loadBinImage(13, 51);
                        }
                    }
                    return;

                case 1:
                    {
                        // Goes to the restart confirmation (17), pushing the pause menu for back.
                        setScreen(17, false);
                        skipNextPaint = false;
                        return;
                    }

                case 2:
                    setScreen(11, false);
                    break;

                case 3:
                    setScreen(6, false);
                    break;

                case 4:
                    {
                        // setScreen(12) runs between beginLoading and endLoading, with one
                        // tickLoading before it.
                        game.beginLoading();
                        game.tickLoading();
                        setScreen(12, false);
                        game.endLoading();
                    }
                    break;
                }
                break;

            case 11:
                switch (selected)
                {
                case 0:
                    {
                        game.soundPlayer.stopSound();
                        MainCanvas.saveData.flags[0] = !MainCanvas.saveData.flags[0];
                        // flags[0] is flipped; with savedState below 4 sound 3 is queued with
                        // true, otherwise sound 19 with false.
                        if (game.savedState < 4)
                        {
                            game.soundPlayer.queueSound(3, true);
                        }
                        else
                        {
                            game.soundPlayer.queueSound(19, false);
                        }
                        MainCanvas.saveData.save();
                        break;
                    }

                case 1:
                    {
                        MainCanvas.saveData.flags[1] = !MainCanvas.saveData.flags[1];
                        BaseGameCanvas.vibrate(200);
                        MainCanvas.saveData.save();
                        break;
                    }
                }
                break;

            case 12:
                // Return to main menu: the pending score is dropped and frameDelay set to 100
                // before the state change.
                game.gameOverScreen.pendingScore = 0;
                game.frameDelay = 100;
                // For gameState 3 to 14 the saved state is applied before gameState becomes 2.
                if (game.gameState >= 3 && game.gameState <= 14)
                {
                    game.lastState = game.savedState;
                    game.clearState();
                }
                game.gameState = 2;
                game.lastState =  game.gameState;
                MainCanvas.inSubState = false;
                game.tickLoading();
                // Set first so setScreen(1) sees no change: nothing is pushed and selected stays
                // until zeroed below.
                screenState = 1;
                setScreen(screenState , false);
                game.lastKey = 0;
                game.soundPlayer.queueSound(3, true);
                selected = 0;
                game.levelIndex = -1;
                game.tickLoading();
                if (game.inputLocked)
                {
                    game.inputLocked = false;
                }
                skipNextPaint = true;
                game.endLoading();
                // Replaces the 500 ms lockout that setScreen(1) just set with 3000 ms.
                game.ignoreKeysUntil = System.currentTimeMillis() +  3000;
                return;

            case 13:
                // Stored before leaving, so setScreen(13) can restore the cursor and screens 15
                // and 16 can read moreGamesUris for this item.
                savedSelection = selected;
                if ( !MainCanvas.moreGamesEnabled[selected])
                {
                    openItemIfUnlocked();
                    return;
                }
                if (subIndex == 0)
                {
                    setScreen(15, false);
                    return;
                }
                openItemIfUnlocked();
                return;

            case 15:
                // Screen 15 opens URI 0 and screen 16 URI 1 of the item saved on screen 13.
                game.soundPlayer.openUrl( MainCanvas.moreGamesUris[ savedSelection][0]);
                break;

            case 16:
                game.soundPlayer.openUrl( MainCanvas.moreGamesUris[ savedSelection][1]);
                break;

            case 17:
                // Restart: the saved state is restored and recorded in lastState, then gameState
                // 1, the value the level select uses to start play, runs levelIndex again.
                game.gameOverScreen.pendingScore = 0;
                game.ticker.lastTickMs = System.currentTimeMillis();
                game.inSubMenu = false;
                MainCanvas.inSubState = false;
                game.gameState = game.savedState;
                game.screenType = game.savedScreenType;
                game.lastState = game.gameState;
                game.gameState = 1;
                // The cursor follows the level, so a later level select entry matches the replayed
                // level.
                selected =  game.levelIndex;
                skipNextPaint = true;
                return;

            case 18:
                // Title 422 + selected keeps textMode on, since only screen 9 turns it off.
                showTextPage(19, false, 422 + selected, 427 + selected);
                break;

            default:
            break;
            }
            break;

        case Canvas.UP:
        case Canvas.KEY_NUM2:
            // Page up adds one page to pageScrollY, so page n is drawn at pageClipY - (n - 1) *
            // pageHeight; on page 1 only a repaint is requested.
            if ( screenState == 7 || screenState == 9 || screenState == 19)
            {
                repaintNeeded = true;
                if (currentPage > 1)
                {
                    pageScrollY += pageHeight;
                    currentPage--;
                    if (currentPage == 1)
                    {
                        pageLabel = new StringBuffer().append("{ ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
                    }
                    else
                        if (currentPage == pageCount)
                        {
                            pageLabel = new StringBuffer().append("} ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
                        }
                        else
                        {
                            pageLabel = new StringBuffer().append("{ } ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
                        }
                }
            }
            else
                if ( screenState == 13)
                {
                    // Toggles only when the item shows both action lines; ++subIndex % 2 turns 0
                    // into 1 and 1 into 0.
                    if ( MainCanvas.moreGamesShow[selected][0] && MainCanvas.moreGamesEnabled[selected])
                    {
                        subIndex = ++subIndex % 2;
                    }
                }
                else
                    if ( screenState == 3)
                    {
                        // Screen 3 ignores up; its pages change with left/right.
                        break;
                    }
                    else
                        if ( layoutType == 4)
                        {
                            // Text lists step by one and wrap from the first entry to the last.
                            selected--;
                            if (selected < 0)
                            {
                                selected = itemCount - 1;
                            }
                        }
                        else
                        {
                            // On screen 2, cell 2 - 5 = -3 wraps to 7, the cell below; elsewhere a
                            // negative value jumps to the last item.
                            selected -= itemStep;
                            if ( screenState == 2)
                            {
                                if (selected < 0)
                                {
                                    selected += itemCount;
                                }
                            }
                            else
                            {
                                if (selected < 0)
                                {
                                    selected = itemCount - 1;
                                }
                            }
                        }
            break;

        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            // Screen 9 ignores left/right; its pages change with up/down.
            if ( screenState == 9)
            {
                return;
            }
            // Screen 3 changes page: the text is rewrapped and the scroll restarts from the same
            // start positions setScreen(3) uses, with imgH read above.
            if ( screenState == 3)
            {
                selected--;
                if (selected < 0)
                {
                    selected = itemCount - 1;
                }
                wrappedText = font.wrapText(game.strings[317 + selected],  game.screenWidth - 2);
                int textHeight =  font.measureHeight(wrappedText);
                int scrollH = textHeight -  ( game.screenHeight - imgH);
                if (scrollH > 0)
                {
                    scrollItems[0].curY = ( game.screenHeight - imgH) + 2 << 8;
                    scrollItems[0].startMove( game.screenWidth >> 1,  ( game.screenHeight - imgH) + 2, 0);
                }
                else
                {
                    scrollItems[0].curY = 2 << 8;
                    scrollItems[0].startMove( game.screenWidth >> 1, 2, 0);
                }
            }
            // On screen 13 left/right change the item, wrap with moreGamesCount and reset subIndex
            // to 0.
            if ( screenState == 13)
            {
                subIndex = 0;
                if (--selected < 0)
                {
                    selected =  MainCanvas.moreGamesCount - 1;
                }
            }
            // Screen 2 moves one cell; the else branch keeps screens 3, 13 and text lists from
            // moving twice.
            if ( screenState == 2)
            {
                selected--;
                if (selected < 0)
                {
                    selected = itemCount - 1;
                }
            }
            else
                if ( screenState == 3 || screenState == 13 || layoutType == 4)
                {
                    break;
                }
                else
                {
                    // Other image menus treat left like up, stepping back by itemStep.
                    selected -= itemStep;
                    if ( screenState == 2)
                    {
                        if (selected < 0)
                        {
                            selected += itemCount;
                        }
                    }
                    else
                    {
                        if (selected < 0)
                        {
                            selected = itemCount - 1;
                        }
                    }
                }
            break;

        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            {
                if ( screenState == 9)
                {
                    return;
                }
                // Same page switch as left, forward and wrapping from page 9 to page 0.
                if ( screenState == 3)
                {
                    selected++;
                    if (selected >= itemCount)
                    {
                        selected = 0;
                    }
                    wrappedText = font.wrapText(game.strings[317 + selected],  game.screenWidth - 2);
                    int textHeight =  font.measureHeight(wrappedText);
                    int scrollH = textHeight -  ( game.screenHeight - imgH);
                    if (scrollH > 0)
                    {
                        scrollItems[0].curY = ( game.screenHeight - imgH) + 2 << 8;
                        scrollItems[0].startMove( game.screenWidth >> 1,  ( game.screenHeight - imgH) + 2, 0);
                    }
                    else
                    {
                        scrollItems[0].curY = 2 << 8;
                        scrollItems[0].startMove( game.screenWidth >> 1, 2, 0);
                    }
                }
                // Next item, wrapping from the last item to 0.
                if ( screenState == 13)
                {
                    subIndex = 0;
                    if (++selected > ( MainCanvas.moreGamesCount - 1))
                    {
                        selected = 0;
                    }
                }
                if ( screenState == 2)
                {
                    selected++;
                    if (selected >= itemCount)
                    {
                        selected = 0;
                    }
                }
                else
                    if ( screenState == 3 || screenState == 13 || layoutType == 4)
                    {
                        break;
                    }
                    else
                    {
                        // Wraps by subtracting itemCount, so with itemStep 5 and 10 cells, cell 7
                        // becomes 2.
                        selected += itemStep;
                        if (selected >= itemCount)
                        {
                            selected -= itemCount;
                        }
                    }
            }
            break;

        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            // Page down subtracts one page from pageScrollY; on the last page only a repaint is
            // requested.
            if ( screenState == 7 || screenState == 9 || screenState == 19)
            {
                repaintNeeded = true;
                if (currentPage < pageCount)
                {
                    pageScrollY -= pageHeight;
                    currentPage++;
                    if (currentPage == 1)
                    {
                        pageLabel = new StringBuffer().append("{ ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
                    }
                    else
                        if (currentPage == pageCount)
                        {
                            pageLabel = new StringBuffer().append("} ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
                        }
                        else
                        {
                            pageLabel = new StringBuffer().append("{ } ").append(game.strings[412]).append(Integer.toString(currentPage)).append("/").append(Integer.toString(pageCount)).toString();
                        }
                }
            }
            else
                if ( screenState == 13)
                {
                    if ( MainCanvas.moreGamesShow[selected][0] && MainCanvas.moreGamesEnabled[selected])
                    {
                        subIndex = ++subIndex % 2;
                    }
                }
                else
                    if ( screenState == 3)
                    {
                        break;
                    }
                    else
                        if ( layoutType == 4)
                        {
                            // Wraps to 0 after the last entry: with 5 entries, 4 goes to 0.
                            selected = ++selected % itemCount;
                        }
                        else
                        {
                            // On screen 2, cell 7 + 5 = 12 becomes 2, the cell above.
                            selected += itemStep;
                            if (selected >= itemCount)
                            {
                                selected -= itemCount;
                            }
                        }
            break;

        default:
            break;
        }
        if (key > 0)
        {
            // Only accepted keys with a positive value reach here and start the 250 ms lockout.
            game.ignoreKeysUntil = System.currentTimeMillis() +  250;
        }
        skipNextPaint = false;
    }

    // Tick handler — only advances the startup animation (state 1).
    public final void onTick(long now)
    {
        // A state requested through subState takes effect on the next tick.
        if (game.subState != 0)
        {
            game.screenType = game.subState;
            game.subState = 0;
        }
        switch (game.screenType)
        {
        // Each tick advances animFrame; at 4 the menu type is requested for the next tick and the
        // key lockout is lifted.
        case 1:
            animFrame++;
            if (animFrame >= 4)
            {
                game.subState = 2;
                game.ignoreKeysUntil = -1;
            }
            return;

        default:
            return;
        }
    }

    // Paint handler: renders the current screen based on screenState.
    public final void onPaint(Graphics g)
    {
        // Skips one paint while a state change is pending or after a handler has switched screens;
        // skipNextPaint is cleared here.
        if (game.subState != 0 || skipNextPaint)
        {
            skipNextPaint = false;
            return;
        }
        switch (game.screenType)
        {
        case 1:
            // The black clear happens only when gameOverScreen.finished is set. Otherwise each intro
            // frame is drawn over the last one.
            if (game.gameOverScreen.finished)
            {
                game.gameOverScreen.finished = false;
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
            }
            // Frame animFrame of titleAnim, centred on the 176x220 board.
            titleAnim.drawFrame(g, 88, 110, animFrame, 0, Graphics.HCENTER | Graphics.VCENTER);
            return;

        case 2:
            // Screen type 2 clears the screen, draws by layoutType, then the soft keys by
            // screenState.
            g.setColor(0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            switch (layoutType)
            {
            case 0:
                {
                    g.drawImage(game.cachedImage, game.screenWidth >> 1, game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (layoutMode == 0)
                    {
                        // Mode 0 draws unselected labels centred on the selector width; screen 4
                        // drops them 4 px.
                        for (int i = 0; i < itemCount; i++)
                        {
                            if (itemIds != null && i != selected)
                            {
                                if ( screenState == 4)
                                {
                                    this.font.drawText(g, game.strings[itemIds[i]], offsetX + menuItems[i].curX + ( selectorImage.getWidth() >> 1), offsetY + menuItems[i].curY + 4, Graphics.HCENTER | Graphics.TOP);
                                }
                                else
                                {
                                    this.font.drawText(g, game.strings[itemIds[i]], offsetX + menuItems[i].curX + ( selectorImage.getWidth() >> 1), offsetY + menuItems[i].curY, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        }
                    }
                    // The selected box stays at least 2 px from the left; labels, toggle and
                    // overlay follow this clamped x, while the lock marker uses the raw curX.
                    int clampedX = Math.max(menuItems[selected].curX, 2);
                    if ( screenState == 1 &&  MainCanvas.moreGamesCount <= 0 && backdropImage != null)
                    {
                        // BOTTOM|RIGHT puts the backdrop at the board's bottom-right
                        // corner, one px up.
                        g.drawImage(backdropImage, 176 - offsetX, 220 - offsetY - 1, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    // The highlight goes beneath the selector, and the overlay frame (selected) on
                    // top of both.
                    g.drawImage(highlightImage, offsetX + clampedX, offsetY + menuItems[selected].curY, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(selectorImage, offsetX + clampedX, offsetY + menuItems[selected].curY, Graphics.LEFT | Graphics.TOP);
                    if (overlayAnim != null)
                    {
                        overlayAnim.drawFrame(g, offsetX + clampedX, offsetY + menuItems[selected].curY, selected, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    if (itemIds != null)
                    {
                        switch (layoutMode)
                        {
                        case 0:
                            // The label centres on the band from h/10 to 7h/10 of the selector,
                            // plus 2 px: for h 40, curY + 4 + 12 + 2 = curY + 18.
                            this.font.drawText(g, game.strings[itemIds[selected]], offsetX + clampedX + ( selectorImage.getWidth() >> 1), offsetY + menuItems[selected].curY + (1 * selectorImage.getHeight() /  10) + (( 6 * selectorImage.getHeight() / 10) >> 1) + 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 1:
                                // Level labels wrap to four fifths of the selector width and
                                // centre at h/2 + h/4 - h/20: for h 40, curY + 28.
                                this.font.drawText(g, new String(this.font.wrapText(game.strings[itemIds[selected]],  selectorImage.getWidth() -  selectorImage.getWidth() / 5)), offsetX + clampedX + ( selectorImage.getWidth() >> 1), offsetY + menuItems[selected].curY + ( selectorImage.getHeight() >> 1) + ( selectorImage.getHeight() >> 2) -  selectorImage.getHeight() / 20, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                    }
                    if ( screenState == 4 && selected < 2)
                    {
                        // The clip shows half the strip, tw/2 wide and centred on the selector;
                        // frame 1 shifts the image left by tw/2. For tw 40 the clip starts at
                        // centre - 10, and the image is drawn at centre - 10 or centre - 30.
                        int toggleFrame = MainCanvas.saveData.flags[selected] ? 1 :  0;
                        g.setClip(offsetX + clampedX + ( selectorImage.getWidth() >> 1) - (toggleImage.getWidth() >> 2), 0, toggleImage.getWidth() >> 1,  game.screenHeight);
                        // The bottom edge sits h/12 above the selector's
                        // bottom: for h 48, at top + 44.
                        g.drawImage(toggleImage, ( offsetX + clampedX + ( selectorImage.getWidth() >> 1) - ( toggleFrame *  (toggleImage.getWidth() >> 1))) - (toggleImage.getWidth() >> 2), offsetY + menuItems[selected].curY + selectorImage.getHeight() - (1 * selectorImage.getHeight() / 12), Graphics.LEFT | Graphics.BOTTOM);
                        g.setClip(0, 0,  game.screenWidth,  game.screenHeight);
                    }
                    if ( screenState == 2)
                    {

                            // Marker frame 1 for a playable level (level 0 or unlocked[selected -
                            // 1]), frame 0 otherwise; the break ends the layout switch.
                            if (selected == 0 || MainCanvas.saveData.unlocked[selected - 1])
                        {
                            lockMarkerAnim.drawFrame(g, offsetX + menuItems[selected].curX, offsetY + menuItems[selected].curY, 1, 0, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        lockMarkerAnim.drawFrame(g, offsetX + menuItems[selected].curX, offsetY + menuItems[selected].curY, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }

            case 1:
                // Title in fonts[5] at y 6; the body is wrapped to screenWidth - 19 and centred on
                // the screen.
                g.drawImage(game.cachedImage, game.screenWidth >> 1, game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                ( game.fonts[5]).drawText(g, game.strings[itemIds[0]],  game.screenWidth >> 1, 6, Graphics.HCENTER);
                (game.fonts[6]).drawText(g, new String(game.fonts[6].wrapText(game.strings[itemIds[1]],  game.screenWidth - 19)),  game.screenWidth >> 1,  game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 2:
                {
                    // The image is anchored to the bottom edge; the text clip below ends 2 px into
                    // its top.
                    g.drawImage(game.cachedImage, game.screenWidth >> 1,  game.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    int imgH =  game.cachedImage.getHeight();
                    // A locked page shows string 417 with the page number selected + 1 at the top,
                    // and string 371 with its top at half the text area height; the scroll logic
                    // below is skipped.
                    if ( !MainCanvas.saveData.unlocked[selected])
                    {
                        font.drawText(g, new StringBuffer().append( game.strings[417]).append(Integer.toString(selected + 1)).toString(), 88, 2, Graphics.HCENTER | Graphics.TOP);
                        wrappedText = font.wrapText( game.strings[371],  game.screenWidth - 2);
                        scrollItems[0].curX =  game.screenWidth >> 1 << 8;
                        scrollItems[0].curY = ( game.screenHeight - imgH) >> 1 << 8;
                    }
                    String displayText = new String(wrappedText);
                    if ( MainCanvas.saveData.unlocked[selected])
                    {
                        if ( !scrollDone)
                        {
                            scrollItems[0].advance(System.currentTimeMillis());
                        }
                        int textHeight = font.measureHeight(wrappedText);
                        int scrollableH = textHeight - ( game.screenHeight - imgH);
                        // Reaching the target ends a scroll run.
                        if (scrollItems[0].curY == scrollItems[0].targetY && !scrollDone)
                        {
                            scrollDone = true;
                            lockTime = -1;
                        }
                        // lockTime is only 0 or -1 here, so a finished run restarts on the next
                        // paint: text that has left the top jumps back below the area, otherwise a
                        // new move upward starts.
                        if (scrollDone && System.currentTimeMillis() > lockTime)
                        {
                            if (scrollItems[0].curY == scrollItems[0].targetY && scrollItems[0].curY < 0 && scrollableH > 0)
                            {
                                // Uses the board height 220 for the start position, the same as
                                // screenHeight on a 176x220 screen.
                                scrollItems[0].curY = ( 220 - imgH) + 2 << 8;
                                lockTime = -1;
                            }
                            else
                                if (scrollableH > 0)
                                {
                                    // Targets minus the text height, so the run ends when the last
                                    // line has left the top; 18000 is the third startMove
                                    // argument.
                                    scrollItems[0].startMove( game.screenWidth >> 1, -font.measureHeight(wrappedText), 18000);
                                    scrollDone = false;
                                }
                        }
                    }
                    g.setClip(0, 0,  game.screenWidth,  game.screenHeight - imgH + 2);
                    font.drawText(g, displayText, scrollItems[0].curX >> 8, scrollItems[0].curY >> 8, Graphics.HCENTER | Graphics.TOP);
                    g.setClip(0, 0,  game.screenWidth,  game.screenHeight);
                    (game.fonts[1]).drawText(g, game.strings[400], 2, ( 220 - imgH) + 2, Graphics.LEFT | Graphics.TOP);
                    (game.fonts[1]).drawText(g, game.strings[401], 174, ( 220 - imgH) + 2, Graphics.RIGHT | Graphics.TOP);
                    break;
                }

            case 3:
                g.drawImage(game.cachedImage, game.screenWidth >> 1, game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if ( !textMode)
                {
                    // Frame selected of listSprite stands in for the title; selected still holds
                    // the entry chosen on screen 8.
                    game.listSprite.drawFrame(g,  game.screenWidth >> 1, 3, selected, 0, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    (game.fonts[5]).drawText(g, itemTexts[0],  game.screenWidth >> 1, 6, Graphics.HCENTER);
                }
                // One-page window, 156 px wide at x 10 and pageHeight tall from pageClipY. Page n
                // is drawn at pageClipY - (n - 1) * pageHeight.
                g.setClip(10, pageClipY, 156, pageHeight);
                font.drawText(g, itemTexts[1], 10, pageScrollY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, 176, 220);
                if (pageCount > 1)
                {
                    // The page label sits just above the button row, drawn only with more than one
                    // page.
                    font.drawText(g, pageLabel, 174, 220 - game.buttonSprite.frameHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;

            case 4:
                {
                    g.drawImage(game.cachedImage, game.screenWidth >> 1, game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    (game.fonts[5]).drawText(g, itemTexts[0],  game.screenWidth >> 1, 6, Graphics.HCENTER);
                    // Centres the list in the area above the buttons: frameHeight 20, 5 items and
                    // 12 px lines give 99 - 30 = 69.
                    int listTop = ((220 - game.buttonSprite.frameHeight - 2) >> 1) - (itemCount * font.lineHeight >> 1);
                    // Check boxes sit right of centre by the width of string 294 plus 6 px, and
                    // labels start the same distance left of centre.
                    int boxOffsetX = font.measureWidth(game.strings[294]) + 2 + 4;
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (i == selected)
                        {
                            if ( screenState == 11)
                            {
                                (game.fonts[4]).drawText(g, itemTexts[1 + i],  ( game.screenWidth >> 1) - boxOffsetX, listTop, Graphics.LEFT | Graphics.TOP);
                                if (selected < 2)
                                {
                                    g.setColor(11665408);
                                    // The box is a lineHeight - 2 square ending 2 px left of
                                    // centre + boxOffsetX; when the flag is set, a square
                                    // lineHeight - 5 wide is filled 2 px inside it.
                                    g.drawRect((( game.screenWidth >> 1) + boxOffsetX) -  font.lineHeight, listTop, font.lineHeight - 2, font.lineHeight - 2);
                                    if ( MainCanvas.saveData.flags[selected])
                                    {
                                        g.fillRect((( game.screenWidth >> 1) + boxOffsetX + 2) -  font.lineHeight, listTop + 2, (font.lineHeight - 4) - 1, (font.lineHeight - 4) - 1);
                                    }
                                }
                            }
                            else
                            {
                                (game.fonts[4]).drawText(g, itemTexts[1 + i],  game.screenWidth >> 1, listTop, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        else
                            if ( screenState == 11)
                            {
                                // Unselected rows draw the boxes of the options that are not
                                // selected, at positions taken from box0Y; the selected option's
                                // box is drawn in the branch above with its own colour.
                                this.font.drawText(g, itemTexts[1 + i],  ( game.screenWidth >> 1) - boxOffsetX, listTop, Graphics.LEFT | Graphics.TOP);
                                int box0Y = ((220 - game.buttonSprite.frameHeight - 2) >> 1) - (itemCount * font.lineHeight >> 1);
                                if (selected != 0)
                                {
                                    g.setColor(0);
                                    g.drawRect((( game.screenWidth >> 1) + boxOffsetX) -  font.lineHeight, box0Y, font.lineHeight - 2, font.lineHeight - 2);
                                    if ( MainCanvas.saveData.flags[0])
                                    {
                                        g.fillRect((( game.screenWidth >> 1) + boxOffsetX + 2) -  font.lineHeight, box0Y + 2, (font.lineHeight - 4) - 1, (font.lineHeight - 4) - 1);
                                    }
                                }
                                // itemTexts[i] is the row above when i is 1, the only row for
                                // which this box is drawn (selected is then 0), so box1Y matches
                                // that row's listTop.
                                int box1Y = box0Y + (( game.fonts[0].measureHeight(itemTexts[i].toCharArray())) + 1);
                                if (selected != 1)
                                {
                                    g.setColor(0);
                                    g.drawRect((( game.screenWidth >> 1) + boxOffsetX) -  font.lineHeight, box1Y, font.lineHeight - 2, font.lineHeight - 2);
                                    if ( MainCanvas.saveData.flags[1])
                                    {
                                        g.fillRect((( game.screenWidth >> 1) + boxOffsetX + 2) -  font.lineHeight, box1Y + 2, (font.lineHeight - 4) - 1, (font.lineHeight - 4) - 1);
                                    }
                                }
                            }
                            else
                            {
                                this.font.drawText(g, itemTexts[1 + i],  game.screenWidth >> 1, listTop, Graphics.HCENTER | Graphics.TOP);
                            }
                        // Rows advance by the fonts[0] height of the wrapped entry plus 1, so
                        // multi-line entries take more room than the centring above allows for.
                        listTop += ( game.fonts[0].measureHeight(itemTexts[1 + i].toCharArray())) + 1;
                    }
                    break;
                }

            case 5:
                {
                    int colMid =  game.screenWidth >> 1;
                    // The thumbnail's top is one sixth of the way down the screen.
                    int imgY =  game.screenHeight / 6;
                    g.drawImage(game.cachedImage,  game.screenWidth >> 1,  game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    (game.fonts[5]).drawText(g, game.strings[418], colMid, 6, Graphics.HCENTER);
                    g.drawImage(thumbnails[selected], colMid, imgY, Graphics.HCENTER | Graphics.TOP);
                    // Arrow centre at the thumbnail's mid-height.
                    int curY = imgY + (thumbnails[selected].getHeight() >> 1);
                    if ( MainCanvas.moreGamesCount > 1)
                    {
                        // Arrows appear only with more than one item; frameCount % 5 pushes them 0..4
                        // px outward.
                        game.buttonSprite.drawFrame(g,
                                colMid + (thumbnails[selected].getWidth() >> 1) + 2 +  (game.frameCount % 5),
                                curY, 5, 0, Graphics.LEFT | Graphics.VCENTER);
                        game.buttonSprite.drawFrame(g,
                                colMid - (thumbnails[selected].getWidth() >> 1) - 2 -  (game.frameCount % 5),
                                curY, 4, 0, Graphics.RIGHT | Graphics.VCENTER);
                    }
                    // The name starts 4 px below the thumbnail.
                    curY += ( (thumbnails[selected].getHeight() >> 1) + 4);
                    font.drawText(g, itemTexts[3 * selected], colMid, curY, Graphics.HCENTER | Graphics.TOP);
                    curY += (( font.measureHeight(itemTexts[3 * selected].toCharArray()) + 2));

                        // font is swapped to fonts[1] for the highlighted line and put back after
                        // each line, so it holds its screen font again when the loop ends.
                        BitmapFont savedFont = font;
                    for (int i = 0; i < 2; i++)
                    {
                        // Line 0 is shown when the item is available, line 1 when
                        // moreGamesShow[selected][0] is set.
                        if ((i == 0 && MainCanvas.moreGamesEnabled[selected]) || (i == 1 && MainCanvas.moreGamesShow[selected][0]))
                        {
                            // The normal font is used only when subIndex is elsewhere and the
                            // other line is shown; a lone line is therefore always highlighted.
                            if (subIndex != i && (i != 1 || MainCanvas.moreGamesEnabled[selected]) && (i != 0 || MainCanvas.moreGamesShow[selected][0]))
                            {
                                font = savedFont;
                            }
                            else
                            {
                                font = game.fonts[1];
                            }
                            font.drawText(g, itemTexts[3 * selected + 1 + i], colMid, curY, Graphics.HCENTER | Graphics.TOP);
                            curY += (font.measureHeight(itemTexts[3 * selected + 1 + i].toCharArray()) + 2);
                                    font = savedFont;
                        }
                    }
                    break;
                }

            default:
                break;
            }
            // Soft-key buttons follow the content and depend only on screenState and, for some
            // screens, the selected flag.
            switch ( screenState)
            {
            case 0:
            case 5:
            case 12:
            case 15:
            case 16:
            case 17:
                game.paintButtons(g, 3, 2);
                return;

            case 1:
                game.paintButtons(g, 3, 0);
                return;

            case 2:
            case 4:
                // On options items 0 and 1, a set flag changes the first argument from 3 to 2.
                if ( screenState == 4 && selected < 2 && MainCanvas.saveData.flags[selected])
                {
                    game.paintButtons(g, 2, 4);
                    return;
                }
                game.paintButtons(g, 3, 4);
                return;

            case 3:
            case 9:
            case 14:
            case 19:
                game.paintButton(g, 4, true);
                return;

            case 6:
            case 8:
            case 18:
                game.paintButtons(g, 3, 4);
                return;

            case 7:
                game.paintButton(g, 4, true);
                return;

            case 10:
                game.paintButtons(g, 3, 4);
                return;

            case 11:
                // With the selected option's flag clear, this falls through to the shared
                // paintButtons(g, 3, 4) call.
                if ( MainCanvas.saveData.flags[selected])
                {
                    game.paintButtons(g, 2, 4);
                    return;
                }
                break;

            case 13:
                // A single button only when the item shows neither action line; otherwise the
                // shared call below.
                if ( !MainCanvas.moreGamesShow[selected][0] && !MainCanvas.moreGamesEnabled[selected])
                {
                    game.paintButton(g, 4, true);
                    return;
                }
                break;

            default:
                return;
            }
            game.paintButtons(g, 3, 4);
            return;

        default:
            return;
        }
    }

    // For a flagged item opens screen 16 when the extra unlock is still
    // missing, otherwise screen 14. Returns true when nothing was opened.
    private boolean openItemIfUnlocked()
    {
        // Callers ignore the result. Screen 16 opens when moreGamesShow[selected][1] is set and
        // staticMoreGames is off.
        if ( MainCanvas.moreGamesShow[selected][0])
        {
            if ( MainCanvas.moreGamesShow[selected][1] && !MainCanvas.staticMoreGames)
            {
                setScreen(16, false);
                return false;
            }
            // Otherwise, including whenever staticMoreGames is on, screen 14 opens.
            setScreen(14, false);
            return false;
        }
        return true;
    }

    // Frees the images, fonts and texts held by the current screen.
    public final void releaseResources()
    {
        // Also drops game.background and titleAnim; lockMarkerAnim and backdropImage are kept.
        // Whatever a screen needs must be loaded again after this call.
        game.cachedImage = null;
        game.background = null;
        itemIds = null;
        font = null;
        toggleImage = null;
        thumbnails = null;
        scrollItems = null;
        itemIds = null;
        itemTexts = null;
        titleAnim = null;
        overlayAnim = null;
        menuItems = null;
        selectorImage = null;
        highlightImage = null;
        System.gc();
    }
}
