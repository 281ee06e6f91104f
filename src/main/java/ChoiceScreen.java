import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChoiceScreen implements Screen
{
    MainCanvas game;

    // Variables
    int state; // 1: intro screen, 2: question, 3-5: result messages (5: time up), 6: show frame, 7: hide frame
    int pendingState;
    private int headerId; // index of the header string shown with a result message
    boolean chosen[];
    int choiceOrder[]; // 0-1-2-3
    int questionIndex;
    int questionNumber;
    int questionTotal;
    int choiceCount;
    int answered; // number of correct answers
    boolean easyMode;
    Image images[] = new Image[3];
    int selectedChoice;

    // Strings - we link to the array of strings in MainCanvas.java
    private int messageId; // the index for a given string
    private String choiceTexts[];
    private String questionText;

    // Game variables
    int difficulty;
    int order[]; // array of question indices (usually shuffled)
    int maxQuestions;

    boolean ready = false;

    // Randomizer
    private Random rand;

    ChoiceScreen(MainCanvas game)
    {
        this.game = game;
        rand = new Random();
    }

    // Shuffle the sequence for questions
    final void shuffleOrder()
    {
        // Makes order.length random pair swaps. Indices come from the low two bytes of one random
        // value, taken modulo length minus one, so order needs at least two entries.
        for (int i = 0; i < order.length; i++)
        {
            int randomBits = Math.abs(rand.nextInt());
            int index1 = randomBits & 0xFF;
            int index2 = (randomBits >> 8) & 0xFF;
            index1 = index1 % (order.length - 1);
            index2 = index2 % (order.length - 1);
            int temp = order[index1];
            order[index1] = order[index2];
            order[index2] = temp;
        }
    }

    public final void setup(boolean easy)
    {
        // Set mode
        this.easyMode = easy;

        // Load images
        game.background = MainCanvas.loadBinImage(13, 51);
        images[0] = MainCanvas.loadBinImage(1, 53);

        // Randomize order of questions
        this.difficulty = 0;
        // Easy mode takes difficulty from screenIndex and ends after 3 questions; hard mode ends
        // after 6.
        if (this.easyMode)
        {
            this.questionTotal = GameTables.questionStrings[0].length;
            this.difficulty = game.screenIndex;
            this.maxQuestions = 3;
        }
        else
        {
            this.questionTotal = questionIds.length;
            this.maxQuestions = 6;
        }

        int orderSize;
        if (easyMode)
             orderSize = 3;
        else
            orderSize = 15;

        order = new int[orderSize];
        for (int i = 0; i < orderSize; i++)
        {
            order[i] = i;
        }
        shuffleOrder();
        // questionNumber counts questions shown. Each move to state 2 increments it before the
        // lookup.
        questionNumber = 0;
        questionIndex = order[questionNumber];

        // Reset ticker
        game.ticker.reset();

        // Make array
        this.choiceTexts = new String[4];
        this.chosen = new boolean[4];
        for(int i = 0; i < 4; i++)
        {
            chosen[i] = false;
        }

        // Make array of answer choices
        this.choiceOrder = new int[4];

        // Go to screen 1: introduction to quiz
        state = 1;

        game.textIndex = 20;
        game.prepareScroll(true);
    }

    // Pick a different order for answer choices
    final void pickChoices()
    {
        // Fills choiceOrder with a permutation of 0..3. All entries in chosen must be false first;
        // once all four are true, the retry loop never ends.
        int answer = 0;
        for(int i = 0; i < 4; i++)
        {
            do
            {
                answer = Math.abs(rand.nextInt()) % 4;
            }
            while (this.chosen[answer]);
            this.chosen[answer] = true;
            this.choiceOrder[i] = answer;
        }
    }

    public final void update(long time)
    {
        // Update ticker and states
        if(game.ticker.finished)
        {
            // Time-up overrides any other pending state, but only once. chosen is cleared so the
            // next pickChoices can run.
            if (state != 5)
            {
                // Go to time up screen
                pendingState = 5;
                for(int j = 0; j < 4; j++)
                {
                    chosen[j] = false;
                }
            }
        }

        // Switch to any pending state
        if (pendingState != 0)
        {
            switch(pendingState)
            {
                case 2: // question
                {
                    // Get next question. Wrap around if we've run out of questions
                    questionNumber++;
                    // Wraps by questionTotal. In hard mode, with 14 questions, question 14 reuses
                    // order[0].
                    questionIndex = order[questionNumber % questionTotal];

                    // Start ticker
                    game.ticker.reset();
                    // Counts down from 10 s. The ticker marks finished when under 1 s is left,
                    // which triggers state 5.
                    game.ticker.elapsedMs = 10000; // milliseconds
                    game.ticker.paused = false;
                    game.ticker.running = true;

                    // Get all of the strings needed for this question
                    int thisQuestion = 0;
                    if (easyMode)
                    {
                        // Get question string index from the table
                        thisQuestion = GameTables.questionStrings[this.difficulty][this.questionIndex];
                    }
                    else
                    {
                        // Get question string index from the hard question table
                        switch(this.difficulty)
                        {
                            // thisQuestion stays 0 when difficulty is outside 0..2.
                            case 0:
                                thisQuestion = questionIds[this.questionIndex];
                                break;

                            case 1:
                                thisQuestion = category2Ids[this.questionIndex];
                                break;

                            case 2:
                                thisQuestion = category3Ids[this.questionIndex];
                                break;
                        }
                    }

                    // Make question text - wraps question text to fit within 136 pixels
                    this.questionText = new String(this.game.fonts[0].wrapText(this.game.strings[thisQuestion], 136));

                    // Make strings for choices. Line wrap text to fit within the screen width less 40 pixels
                    for(int i = 0; i < 4; i++)
                    {
                        // Answers follow the question string at thisQuestion+1 to +4, and
                        // choiceOrder maps each shown slot to an answer. With question 29 and
                        // choiceOrder[0] = 2, slot 1 shows strings[32].
                        String s1 = new StringBuffer().append(Integer.toString(i + 1)).append(") ").append(this.game.strings[(thisQuestion + this.choiceOrder[i]) + 1]).toString(); // "1) Answer1", "2) Answer2"

                        this.choiceTexts[i] = new String(this.game.fonts[0].wrapText(s1, this.game.screenWidth - 40));
                    }
                    break;
                }

                case 3: // right
                {
                    // Stop the ticker
                    game.ticker.running = false;

                    // Set message
                    this.headerId = 2;
                    this.answered++; // number of correct answers across game

                    // After maxQuestions the result shows a closing message, chosen per difficulty
                    // in hard mode.
                    if (questionNumber >= maxQuestions) // time to wrap up
                    {
                        if (easyMode)
                        {
                            this.messageId = 28;
                        }
                        else
                        {
                            this.messageId = finalIds[this.difficulty];
                        }
                    }
                    else
                    {
                        // Top message
                        this.messageId = 25;
                    }
                    break;
                }

                case 4: // wrong
                case 5: // timeup
                {
                    // Stop ticker
                    game.ticker.running = false;

                    // Set top message
                    if(pendingState == 4)
                    {
                        // headerId selects the header string: 0 for time up, 1 for wrong, 2 for
                        // right.
                        this.headerId = 1;
                    }
                    else
                    {
                        this.headerId = 0;
                    }

                    // Get message from the table
                    if (easyMode)
                    {
                        // Easy mode uses column 3 on the third question and column 0 otherwise.
                        // Hard mode cycles by choiceCount.
                        this.messageId = answerIds[0][questionNumber == 3 ? 3 : 0];
                    }
                    else
                    {
                        this.messageId = answerIds[this.difficulty][choiceCount % 4];
                    }
                    break;
                }

                case 6: // show
                {
                    game.won = true;
                    break;
                }

                case 7: // hide
                {
                    game.won = false;
                    break;
                }
            }

            // Switch to the new state
            state = pendingState;
            // pendingState 0 means nothing is queued. Clearing it makes each change apply once.
            pendingState = 0;
        }
    }

    public final void paint(Graphics g)
    {
        // The intro screen only draws the frame and overlay
        if(state == 1)
        {
            game.paintScroll(g);
            game.paintButtons(g, 3, 1);
            return;
        }
        else
        {
            // Black background
            g.setColor(0x000000);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);

            if (easyMode)
            {
                // Always show the first picture in easy mode
                g.drawImage(this.images[0], 176, 220, Graphics.RIGHT|Graphics.BOTTOM);
            }
            else
            {
                g.drawImage(this.images[difficulty], 176, 220, Graphics.RIGHT|Graphics.BOTTOM);
            }

            // Screen contents for the current state
            switch (state)
            {
                default:
                    break;

                case 2: /* draw question and answers */
                    int xpos = 0;
                    int ypos = 0;
                    // The header is string 445 followed by the question number.
                    String s1 = new StringBuffer().append(game.strings[445]).append(Integer.toString(questionNumber)).toString();

                    // Top message background
                    g.setColor(0x7B0000);
                    g.fillRect(88, 25, 166, game.fonts[0].lineHeight + 2);

                    // Draw an outline to display message better
                    g.setColor(0xFFFFFF);
                    g.drawRect(88, 25, 166, game.fonts[0].lineHeight + 2);

                    // Show message at top
                    game.fonts[0].drawText(g, s1, 166, 27, Graphics.RIGHT | Graphics.TOP);

                    // Top of the question area
                    ypos = 27 + game.fonts[0].lineHeight + 2 + 10;

                    // Frame around the question area
                    g.setColor(0xFFFFFF);
                    // The frame runs from below the header band down to y 220, less the button
                    // sprite height. A lineHeight of 12 puts its top at 27+2+12+10 = 51.
                    g.drawRect(10, ypos, 156, 220-ypos-game.buttonSprite.frameHeight);

                    // Show question
                    xpos = 22; // x position
                    ypos = 55; // y position
                    String stext2 = new StringBuffer().append(this.questionText).toString();
                    char[] ctext = stext2.toCharArray();
                    game.fonts[0].drawText(g, this.questionText, xpos, 57, 0);

                    // Move to end of question
                    ypos += game.fonts[0].measureHeight(ctext) + 10;

                    // Show answer options
                    for(int l = 0; l < 4; l++)
                    {
                        String ans = this.choiceTexts[l];
                        // The selected choice uses font 1 and the rest use font 0.
                        int fontIndex = l == selectedChoice ? 1 : 0;
                        // Each answer advances by its own wrapped height, so multi-line choices
                        // stack without overlap.
                        int textHeight = game.fonts[0].measureHeight(ans.toCharArray());
                        game.fonts[fontIndex].drawText(g, ans, xpos, ypos, 0);

                        // Next line position
                        ypos += textHeight;
                    }
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 7: // show messages
                    int x2 = 0;
                    int y = 0; // screen

                    // Top message background
                    g.setColor(0x7B0000);
                    g.fillRect(88, 25, 166, game.fonts[0].lineHeight + 2);

                    // Draw an outline to display message better
                    g.setColor(0xFFFFFF);
                    g.drawRect(88, 25, 166, game.fonts[0].lineHeight + 2);

                    // Show message at top
                    game.fonts[0].drawText(g, game.strings[headerId], 166, 27, Graphics.RIGHT | Graphics.TOP);

                    // Top of the message area
                    y = 27 + game.fonts[0].lineHeight + 2 + 10;

                    // Frame around the message area
                    g.setColor(0xFFFFFF);
                    g.drawRect(10, y, 156, 220-y-game.buttonSprite.frameHeight);

                    // Show results
                    x2 = 20;
                    y = 57; // screen
                    String text = this.game.strings[messageId];
                    // Result text wraps at 96 pixels, narrower than the question's 136.
                    String sfinal = new String(game.fonts[0].wrapText(text, 96));
                    game.fonts[0].drawText(g, sfinal, x2, y, 0);
                    break;
            }
        }

        // Draw ticker
        game.ticker.draw(g);

        // Draw HUD
        game.paintButton(g, 1, true);
    }

    public final void dispose()
    {
        // Free ticker images
        game.ticker.release();

        // Drops the board, the order table, the background and all three choice images.
        game.cachedImage = null;
        order = null;

        // Free background and choice images
        game.background = null;
        for(int i = 0; i < 3; i++) {
            this.images[i] = null;
        }
        this.images = null;
    }
}
