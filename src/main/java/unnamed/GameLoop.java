package unnamed;

import com.lanredex.casino.client.midp.GameMIDlet;

import java.util.Random;

public class GameLoop extends Thread {

    /** The GameMIDlet that runs the game */
    private GameMIDlet midlet;

    /** TableCanvas view */
    private TableCanvas canvas;

    public Random random;

    private GameState gameState;
    private VersionInfo versionInfo;

    
    /**
     * Main game constructor method
     *
     * @param gameMIDlet the GameMIDlet that runs the game
     * @param inCanvas TableCanvas view object
     */
    public GameLoop(GameMIDlet gameMIDlet, TableCanvas inCanvas) {
        midlet = gameMIDlet;
        canvas = inCanvas;
        
        // The seed comes from GameState.randomSeed; the loop also advances the generator once per
        // pass.
        random = new Random(GameState.randomSeed);
        
        gameState = new GameState(midlet, canvas);
        versionInfo = new VersionInfo(midlet);
        setState(1);
        // The canvas shares this GameState instance for drawing.
        canvas.gameState = gameState;
        
    }

    /**
     * Reset member variables
     */
    public void release () {

        midlet = null;
        canvas = null;
        gameState = null;

    }

    public void run() {


        while (GameState.screenState != 13) {

            // Each pass first waits 50 ms, so pass-counted delays (intro, banners, pauses) last a
            // fixed time, and the first pass loads the images only once the MIDlet has started.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }

            // Advancing the generator every pass makes dealt cards depend on how many passes have
            // run, not only on the seed.
            random.nextInt();

            switch (GameState.screenState)
            {

                case 14:
                    runStartMenu();
                    break;

                case 11:
                    runPauseMenu();
                    break;

                case 3:
                    runMainMenu();
                    break;

                case 20:
                    runCashMenu();
                    break;

                case 4:
                    runGameState();
                    break;

                case 18:
                    runHelp();
                    break;

                case 1:
                    runIntro();
                    break;
                default:
                    break;
            }


            // The pause check runs after the handler, and only if the round is still active. The
            // screen and the round step are saved before setState clears step, so the resume
            // path (steps 39 and savedStep) can return to the exact step.
            if(GameState.keyHeld[10] && GameState.screenState == 4) {
                canvas.addCommand(midlet.selectCommand);
                canvas.removeCommand(midlet.pauseCommand);
                GameState.savedScreen = GameState.screenState;
                GameState.savedStep = GameState.step;
                setState(11);
            }

            canvas.repaint();
            canvas.serviceRepaints();
            
            // Each press is seen by handlers as keyHeld for exactly one pass and is then cleared,
            // so a held key does not repeat.
            for (int ii = 0; ii < 30; ii++) {
                GameState.keyHeld[ii] = GameState.keyPressed[ii];
                GameState.keyPressed[ii] = false;
            }

            Thread.yield();
        }

        midlet.exitApp();
        
    }


    /** Sets the screen and program state */
    public void setState(int state) {

        // The previous screen is kept in previousScreen so the help and cash screens can return to
        // whichever screen opened them.
        GameState.previousScreen = GameState.screenState;    //Save the Current State
        GameState.screenState = state;
        // A step of 0 makes each screen handler run its first-pass setup. Handlers then call
        // setStep(7) so the setup does not repeat.
        GameState.step = 0;
        GameState.countdown = 0;
        GameState.cursorRow = 0;
        GameState.needsRepaint = true;
        GameState.labelLine1 = null;
        GameState.labelLine2 = null;
        GameState.labelLine3 = null;
        GameState.labelLine4 = null;
        GameState.labelLine5 = null;
        GameState.labelLine6 = null;
        GameState.labelLine7 = null;
        GameState.labelLine8 = null;
        GameState.hideCursor = true;

    }

    /** Sets the step to the given one and zeroes stepCounter */
    public void setStep(int step) {

        // stepCounter is cleared on every step change, so counters like the split banner start from
        // zero.
        GameState.stepCounter = 0;
        GameState.step = step;

    }

    /** Draws the given number in the given position using fixed width font */
    public void drawNumber(int xx, int yy, int value) {

        // Columns are skipped until the first non-zero digit; the units digit is always drawn, so
        // 0 shows as a single "0". For example, 1050 draws 1, 0, 5, 0, each 8 pixels to the right.
        // The digit is used as a frame index into fontSprite, which is set up with 10 frames.
        int zero;
        int ndraw;
        
        zero = 0;    // don't draw leading zeros

        // hundred thousands column
        ndraw = value / 100000;
        if(ndraw != 0) {
            canvas.addClippedSprite(GameState.fontSprite, xx, yy, ndraw, 0);
            xx += 8<<8;
            value -= ndraw * 100000;
            zero = 1;
        }

        // ten thousands column
        ndraw = value / 10000;
        if(ndraw != 0 || zero == 1) {
            canvas.addClippedSprite(GameState.fontSprite, xx, yy, ndraw, 0);
            xx += 8<<8;
            value -= ndraw * 10000;
            zero = 1;
        }

        // thousands column
        ndraw = value / 1000;
        if(ndraw != 0 || zero == 1) {
            canvas.addClippedSprite(GameState.fontSprite, xx, yy, ndraw, 0);
            xx += 8<<8;
            value -= ndraw * 1000;
            zero = 1;
        }

        // hundreds column
        ndraw = value / 100;
        if(ndraw != 0 || zero == 1) {
            canvas.addClippedSprite(GameState.fontSprite, xx, yy, ndraw, 0);
            xx += 8<<8;
            value -= ndraw * 100;
            zero = 1;
        }

        // tens column
        ndraw = value / 10;
        if(ndraw != 0 || zero == 1) {
            canvas.addClippedSprite(GameState.fontSprite, xx, yy, ndraw, 0);
            xx += 8<<8;
            value -= ndraw * 10;
            zero = 1;
        }
        // units column
        canvas.addClippedSprite(GameState.fontSprite, xx, yy, value, 0);
        xx += 8<<8;
    }

    /** Removes amount from the player */
    public void withdrawBet(PlayerStats playerStats) {

        playerStats.cash -= playerStats.bet;

    }

    /** Credits the player with amount */
    public void addCash(PlayerStats playerStats, int amount) {

        playerStats.cash += amount;

    }

    /** Shuffles the deck */
    public void shuffleDeck() {

        int ii;
        for(ii=0; ii<52; ii++) {
            Math.abs(random.nextInt());
            GameState.usedCards[ii] = 0;    // 0 - card has not been played, 1 - already used
        }

    }

    /** Picks a card for the deck */
    public int drawCardIndex() {

        int card,miss;
        miss = 0;
        // Indices run 0-51. Index / 13 is the suit and the remainder is the rank.
        card = Math.abs(random.nextInt()) % 52; // get a card index from the random number generator
        // Each taken index is replaced by a new draw. After 52 misses in a row the deck is reset
        // before the next draw.
        while(GameState.usedCards[card] != 0) {  // check it against the card lists
            miss++;
            if(miss > 51) {
                shuffleDeck();
                miss = 0;
            }
            card = Math.abs(random.nextInt()) % 52;
        }
        // The card is marked used before it is returned, so the same index cannot be drawn twice
        // between shuffles.
        GameState.usedCards[card] = 1;
        return(card);

    }

    /** Adds a card index value to the player's hand */
    public int dealCard(PlayerStats playerStats) {

        int ii,card;
        card = drawCardIndex();
        // 255 marks an empty slot. When all 10 slots are full, 255 is returned and the drawn card
        // is still marked used.
        for(ii=0; ii<10; ii++) {
            if(playerStats.cards[ii] == 255) {
                playerStats.cards[ii] = card;
                return(card);
            }
        }
        return(255);

    }

    /** Draws the value of the given card index at the given position */
    public void drawCardSprite(int card, int xx, int yy) {

        int suit,value;
        // Bit 128 marks a face-down card, drawn as frame 0 of cardBackSprite. Otherwise the suit
        // picks one of four 13-frame sheets and the rank picks the frame.
        if((card & 128) == 128) {
            canvas.addSprite(GameState.cardBackSprite, 0, xx, yy);
        } else {
            suit = card / 13;
            value = card - (suit * 13);
            switch(suit) {
                case 0:
                    canvas.addClippedSprite(GameState.clubsSprite, xx, yy, value, 0);
                    break;
                case 1:
                    canvas.addClippedSprite(GameState.heartsSprite, xx, yy, value, 0);
                    break;
                case 2:
                    canvas.addClippedSprite(GameState.diamondsSprite, xx, yy, value, 0);
                    break;
                case 3:
                    canvas.addClippedSprite(GameState.spadesSprite, xx, yy, value, 0);
                    break;
                default:
                    break;
            }
        }

    }

    /** Checks input for selection of menu items and cursor movement */
    public int pollMenu(int maxItems) {

        // maxItems is the highest index, not the item count, and the cursor wraps between 0 and
        // it. For example, pollMenu(2) serves three items. -1 means nothing was selected this
        // pass.
        if(GameState.keyHeld[2]) {   // check menu keys
            GameState.needsRepaint = true;
            GameState.cursorRow--;
            if(GameState.cursorRow < 0) GameState.cursorRow = maxItems;
        }
        else if(GameState.keyHeld[3]) {
            GameState.needsRepaint = true;
            GameState.cursorRow++;
            if(GameState.cursorRow > maxItems) GameState.cursorRow = 0;
        }
        else if(GameState.keyHeld[0]) {
            return GameState.cursorRow;
        }
        return -1;
    }




    /** Shows the intro screen and loads the sprites */
    public void runIntro() {

        if(GameState.step == 0) {                            // initialize if first run
            Sprite.setupSprite(GameState.packPair(6,7), GameState.splashSprite, 0, 0);
            GameState.needsRepaint = true;
            GameState.countdown = 50;
            Sprite.setupSprite(GameState.packPair(6,17), GameState.menuSprite, 0, 0);
            Sprite.setupSprite(GameState.packPair(6,8), GameState.cursorSprite, 0, 0);
            Sprite.setupSprite(GameState.packPair(6,2), GameState.tableSprite, 0, 0);
            Sprite.setupSprite(GameState.packPair(6,15), GameState.heartsSprite, 13, 0);
            Sprite.setupSprite(GameState.packPair(6,12), GameState.diamondsSprite, 13, 0);
            Sprite.setupSprite(GameState.packPair(6,9), GameState.clubsSprite, 13, 0);
            Sprite.setupSprite(GameState.packPair(6,18), GameState.spadesSprite, 13, 0);
            Sprite.setupSprite(GameState.packPair(6,14), GameState.fontSprite, 10, 0);
            Sprite.setupSprite(GameState.packPair(6,6), GameState.cardBackSprite, 0, 0);
            setStep(7);
        }

        // The countdown is set to 50 on the first pass, so the splash holds for 51 passes.
        if(--GameState.countdown < 0) {                                        // hold the splash screen for a while
            setState(14);
            canvas.addCommand(midlet.selectCommand);
        }
    }

    /** Displays the help screens as indexed by the helpTimer variable */
    public void runHelp() {

        if(GameState.step == 0) {
            canvas.addCommand(midlet.doneCommand);
            canvas.removeCommand(midlet.selectCommand);
            // helpTimer counts passes here. A new page appears at 0, 50, 100 and 150, and the
            // count wraps at 200.
            GameState.helpTimer = -1;
            GameState.needsRepaint = true;
            setStep(7);
        }

        // Key 0 leaves help for the screen saved in previousScreen by setState.
        if(GameState.keyHeld[0] == true) {   // leave help screen
            setState(GameState.previousScreen);
            canvas.removeCommand(midlet.doneCommand);
            canvas.addCommand(midlet.selectCommand);
        }
        else if(++GameState.helpTimer == 0) {    // index into display table to find text to print
            GameState.labelLine2 = "How to Play:  ";
            GameState.labelLine3 = "0 = Deal Cards";
            GameState.labelLine4 = "1 = Hit       ";
            GameState.labelLine5 = "2 = Stay      ";
            GameState.labelLine6 = "Arrows =      ";
            GameState.labelLine7 = "Change Bet    ";
            GameState.needsRepaint = true;
        }
        else if(GameState.helpTimer == 50) {     // customer service
            GameState.labelLine2 = "Customer      ";
            GameState.labelLine3 = "Service:      ";
            GameState.labelLine4 = "Send email to ";
            GameState.labelLine5 = "help@        ";
            GameState.labelLine6 = "game.example";
            GameState.labelLine7 = null;
            GameState.needsRepaint = true;
        }
        else if(GameState.helpTimer == 100) {    // version info
            GameState.labelLine2 = VersionInfo.versionLabel;
            GameState.labelLine3 = "Published by: ";
            GameState.labelLine4 = "Acme Games   ";
            GameState.labelLine5 = "Ltd.          ";
            GameState.labelLine6 = null;
            GameState.labelLine7 = null;
            GameState.needsRepaint = true;
        }
        else if(GameState.helpTimer == 150) {    // credits
            GameState.labelLine2 = "Developed by: ";
            GameState.labelLine3 = "NORTHWIND:    ";
            GameState.labelLine4 = "Jane Doe      ";
            GameState.labelLine5 = null;
            GameState.labelLine6 = null;
            GameState.labelLine7 = null;
            GameState.needsRepaint = true;
        }
        else if(GameState.helpTimer == 200) GameState.helpTimer = -1;   // loop forever

    }



    /** Shows the cash menu with the player's score and highlights the selected option */
    public void runCashMenu() {

        if(GameState.step == 0) {
            GameState.loadHighScore();
            GameState.labelLine1 = "Cash $" + GameState.playerStats.cash;
            GameState.labelLine2 = "Reset";
            GameState.labelLine3 = "Exit";
            GameState.hideCursor = false;
            GameState.needsRepaint = true;
            setStep(7);
        }
        else {
            if(pollMenu(1) != -1) {
                if(GameState.cursorRow == 0) {
                    // Reset restores 500 cash and saves it immediately.
                    GameState.playerStats.cash = 500;
                    GameState.labelLine1 = "Cash $" + GameState.playerStats.cash;
                    GameState.needsRepaint = true;
                    GameState.saveHighScore();
                } else if(GameState.cursorRow == 1) {
                    setState(GameState.previousScreen);
                }
            }
        }
    }

    /** Shows the main menu with Blackjack, Cash, and Main Menu */
    public void runMainMenu() {
        if(GameState.step == 0) {
            GameState.labelLine2 = "Blackjack";
            GameState.labelLine3 = "Cash";
            GameState.labelLine4 = "Main Menu";
            GameState.hideCursor = false;
            GameState.needsRepaint = true;
            setStep(7);
        }
        else {
            if(pollMenu(2) != -1) {
                if(GameState.cursorRow == 0) {  //Run Game
                    // The sprite list is emptied before the table is laid out for a new game.
                    TableCanvas.spriteCount = 0;
                    initTable();
                    setState(4);
                } else if(GameState.cursorRow == 1) {   //Cash menu
                    GameState.loadHighScore();
                    setState(20);
                } else if(GameState.cursorRow == 2){    //Back to the start menu
                    setState(14);
                }
            }
        }
    }

    /** Shows the start menu with Play, Help, and Exit */
    public void runStartMenu() {
        if(GameState.step == 0) {
            GameState.labelLine2 = "Play";
            GameState.labelLine3 = "Help";
            GameState.labelLine4 = "Exit";
            GameState.hideCursor = false;
            GameState.needsRepaint = true;
            setStep(7);
        }
        else {
            if(pollMenu(2) != -1) {
                if(GameState.cursorRow == 0) {       // Play
                    setState(3);
                } else if(GameState.cursorRow == 1) {   // Help
                    setState(18);
                } else if(GameState.cursorRow == 2){   // Exit
                    // Setting screenState directly ends the run loop, which then calls exitApp.
                    GameState.screenState = 13;
                }
            }
        }
    }

    /** Shows the pause menu with Resume or Quit Game */
    public void runPauseMenu() {
        if(GameState.step == 0) {
            GameState.labelLine2 = "Resume";
            GameState.labelLine3 = "Quit";
            GameState.hideCursor = false;
            GameState.needsRepaint = true;
            setStep(7);
        }
        else {
            if(pollMenu(1) != -1) {
                if(GameState.cursorRow == 0) {
                    // The saved screen is restored first, since setState zeroes step. Step
                    // 39 then restores the round step from savedStep.
                    setState(GameState.savedScreen);
                    setStep(39);
                    canvas.removeCommand(midlet.selectCommand);
                    canvas.addCommand(midlet.pauseCommand);
                } else if(GameState.cursorRow == 1) {
                    setState(14);
                    // Quitting a game saves the current cash.
                    GameState.saveHighScore();
                }
            }
        }
    }

    /** Calculates the card value from its index */
    public int cardValue(int card) {

        int temp;
        card = (card & 127);
        temp = card / 13;
        card = card - temp * 13;
        if(card == 0) card = 11;
        else if(card > 9) card = 10;
        else card++;
        return card;

    }

    /** Tallies the hand value for the given player */
    public int handValue(PlayerStats playerStats) {

        int temp,ii;
        int cards,aces,value;
        cards = 0;
        for(ii=0; ii<10; ii++) {
            if(playerStats.cards[ii] != 255) cards++;
        }
        value = 0;
        // With three or more cards, every ace first counts as 11. Then 10 is taken off once per
        // ace until the total is 21 or less. For example, A,9,5 gives 25 and drops to 15. If the
        // total stays over 21, the bust flag 512 is set.
        if(cards > 2) {
            aces = 0;
            for(ii=0; ii<10; ii++) {
                if(playerStats.cards[ii] != 255) {   // roll over the cards
                    temp = cardValue(playerStats.cards[ii]);
                    if(temp == 11) aces++;
                    value += temp;
                }
            }
            if(value > 21) {
                for(ii=0; ii<aces; ii++) {
                    value -= 10;
                    if(value <= 21) break;
                }
                if(value > 21) value |= 512;
            }
            return(value);
        }
        // In the two-card path, cards and aces are reused to hold the ranks (0-12) of the first
        // and second cards. A rank of 0 is an ace.
        temp = (playerStats.cards[0] & 127) / 13;
        cards = (playerStats.cards[0] & 127) - temp * 13;
        temp = (playerStats.cards[1] & 127) / 13;
        aces = (playerStats.cards[1] & 127) - temp * 13;
        // A pair is only reported while splitState is 2 (split not yet decided this hand) and the
        // first card is face up, so the dealer's hand never offers a split. Two aces score 12, not
        // 22.
        if(cards == aces && GameState.splitState == 2 && (playerStats.cards[0] & 128) != 128) {
            if(cards == 0 && aces == 0) value = 1024 | (cardValue(playerStats.cards[0]) + 1);
            else value = 1024 | (cardValue(playerStats.cards[0]) + cardValue(playerStats.cards[1]));
            return(value);
        }
        // The first card is an ace. If it is face down, only the showing second card counts.
        if(cards == 0) {
            if((playerStats.cards[0] & 128) == 128) return(cardValue(playerStats.cards[1]));
            if(cardValue(playerStats.cards[1]) == 10) return(2069);
            if(aces == 0) return(cardValue(playerStats.cards[1])+1);
            return(cardValue(playerStats.cards[1])+11);
        }
        // The second card is an ace. For the dealer this is the face-up card, so before the player
        // stands the result flags an ace showing (4096). It also carries 2048 when the hole card
        // is ten-valued.
        if(aces == 0) {
            if(cardValue(playerStats.cards[0]) == 10) {
                if(GameState.playerStood == 1) return(2069);
                if((playerStats.cards[0] & 128) == 128) return(6155);
                return(2069); 
            }
            if(GameState.playerStood == 1) {
                return cardValue(playerStats.cards[0]) + 11;
            }
            // Once the insurance question has been answered only the showing card counts, so the
            // insurance offer is not raised again.
            if(GameState.insuranceAnswered == 1) {
                if((playerStats.cards[0] & 128) == 128) return(cardValue(playerStats.cards[1]));
                return(cardValue(playerStats.cards[0]) + 11);
            }
            if((playerStats.cards[0] & 128) == 128) return(cardValue(playerStats.cards[1]) | 4096);
            return(cardValue(playerStats.cards[0])+11);
        }
        // A face-down first card is left out, so the dealer's shown total is the up card alone.
        if((playerStats.cards[0] & 128) == 128) return(cardValue(playerStats.cards[1]));
        value = cardValue(playerStats.cards[0]) + cardValue(playerStats.cards[1]);
        if(value == 10 || value == 11) value = 256 | value;
        return(value);

    }

    /** Draws the basic game design with buttons, text, and interface labels */
    public void redrawTable() {
        canvas.addSprite(GameState.tableSprite, 0, 0, 0);
        // Coordinates are 8.8 fixed point (pixel << 8).
        drawNumber(86<<8,35<<8,(GameState.dealerStats.handTotal & 255));
        drawNumber(86<<8,57<<8,(GameState.playerStats.handTotal & 255));
        drawNumber(17<<8,10<<8,GameState.playerStats.cash);
        drawNumber(24<<8,54<<8,GameState.playerStats.bet);

        int ii;
        for(ii=0; ii<10; ii++) {
            // Cards in a row sit 16 pixels apart, starting at the hand's rowX/rowY position.
            if(GameState.playerStats.cards[ii] != 255) drawCardSprite(GameState.playerStats.cards[ii], GameState.playerStats.rowX + ((ii * 16)<<8), GameState.playerStats.rowY);
            // Once the player has stood (playerStood 1), bit 128 is cleared in the stored value.
            // The hole card then stays revealed and counts in later handValue calls.
            if(GameState.dealerStats.cards[ii] != 255) {    // reveal the dealer's hidden card once the player stands
                if(GameState.playerStood == 1) GameState.dealerStats.cards[ii] &= 127;
                drawCardSprite(GameState.dealerStats.cards[ii], GameState.dealerStats.rowX + ((ii * 16)<<8), GameState.dealerStats.rowY);
            }
        }

    }

    /** Switches between the two split hands */
    public void swapHands() {

        // The second split hand lives in splitCards. The two arrays are swapped element by
        // element, and the active hand's total is refreshed into handTotal.
        int ii,temp;
        int slots[] = new int[10];
        // Toggling activeHand also selects the banner and the step (34 or 35) announcing which
        // hand is now active.
        if(GameState.activeHand == 1) {
            GameState.activeHand = 0;
            Sprite.setupSprite(GameState.packPair(6,23), GameState.bannerSprite, 0, 0);
            setStep(34);
        }
        else {
            GameState.activeHand = 1;
            Sprite.setupSprite(GameState.packPair(6,24), GameState.bannerSprite, 0, 0);
            setStep(35);
        }
        for(ii=0; ii<10; ii++) {
            slots[ii] = GameState.playerStats.cards[ii];
            GameState.playerStats.cards[ii] = GameState.playerStats.splitCards[ii];
            GameState.playerStats.splitCards[ii] = slots[ii];
        }
        temp = handValue(GameState.playerStats);
        GameState.playerStats.handTotal = (temp & 127);
    }

    /** Handles the game logic */
    public void runGameState() {  // game logic step, runs once per frame
        int dealerValue,total;

        // Each case runs once per loop pass and picks the next step through setStep.
        switch(GameState.step) {  // roll over each state
            case 0:    // start the game frame
                canvas.removeCommand(midlet.selectCommand);
                canvas.addCommand(midlet.pauseCommand);
                clearHand(GameState.dealerStats);
                clearHand(GameState.playerStats);
                redrawTable();
                setStep(19);
                break;
            // The order of these tests sets priority. Dealer bust wins over everything, then the
            // insurance offer, dealer blackjack, player bust, double down, split, player
            // blackjack, and finally dealer play once the player has stood (playerStood 1).
            case 2:    // let the player play
                total = handValue(GameState.playerStats);
                GameState.playerStats.handTotal = total & 127;
                dealerValue = handValue(GameState.dealerStats);
                GameState.dealerStats.handTotal = dealerValue & 127;
                if((dealerValue & 512) == 512) {    // dealer bust
                    setStep(10);
                }
                else if((dealerValue & 4096) == 4096 && (total & 2048) == 0) {  // dealer shows an ace, offer insurance
                    Sprite.setupSprite(GameState.packPair(6,5), GameState.bannerSprite, 0, 0);
                    canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                    if((dealerValue & 2048) == 2048) setStep(29);
                    else setStep(30);
                }
                else if((dealerValue & 2048) != 0) {    // dealer blackjack
                    if((handValue(GameState.playerStats) & 2048) != 0) setStep(18);
                    else setStep(13);
                }
                else if((total & 512) != 0 && GameState.playerStood == 0) setStep(11);  // player bust
                else if((total & 256) != 0 && GameState.playerStood == 0 && GameState.playerStats.cash >= GameState.playerStats.bet) {  // double down offer
                    Sprite.setupSprite(GameState.packPair(6,13), GameState.bannerSprite, 0, 0);
                    canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                    setStep(31);
                }
                else if((total & 1024) != 0 && GameState.playerStood == 0 && GameState.playerStats.cash >= GameState.playerStats.bet) {  // pair, offer split
                    Sprite.setupSprite(GameState.packPair(6,19), GameState.bannerSprite, 0, 0);
                    canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                    setStep(33);
                }
                else if((total & 2048) != 0 && GameState.playerStood == 0) setStep(12);  // player blackjack
                else if(GameState.playerStood == 1) setStep(15);  // player stands, dealer plays
                else setStep(17);
                redrawTable();
                break;
            // The bet is taken from cash before any card is dealt, so later payouts return stake
            // plus winnings. The dealer's first card gets bit 128 to stay face down until the
            // player stands.
            case 3:   // start a new game
                GameState.playerStats.savedBet = 0;
                GameState.firstHandResult = GameState.resultNone;
                GameState.secondHandResult = GameState.resultNone;
                GameState.payout = 0;
                GameState.insuranceAnswered = 0;
                withdrawBet(GameState.playerStats);
                clearHand(GameState.dealerStats);       // dealer clears hand
                clearHand(GameState.playerStats);
                redrawTable();
                // splitState 2 means the split is still undecided, 1 means the hand was split and 0
                // means it was declined. activeHand tells which split hand is active: 0 for the
                // first, 1 for the second.
                GameState.splitState = 2;        // settings for this hand
                GameState.activeHand = 0;
                GameState.playerStood = 0;
                shuffleDeck();
                GameState.dealerStats.cards[0] = (drawCardIndex() | 128);
                GameState.dealerStats.cards[1] = drawCardIndex();
                GameState.playerStats.cards[0] = drawCardIndex();
                GameState.playerStats.cards[1] = drawCardIndex();
                setStep(2);
                break;
            case 10:  // dealer bust, pay the player
                Sprite.setupSprite(GameState.packPair(6,21), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 100<<8);
                // A win pays twice the bet back, because the stake was already withdrawn in step
                // 3.
                GameState.payout = GameState.playerStats.bet * 2;
                GameState.countdown = 16;
                setStep(37);
                break;
            case 11:  // player bust
                Sprite.setupSprite(GameState.packPair(6,4), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                // The bust is recorded per split hand.
                if(GameState.activeHand == 0) GameState.firstHandResult = GameState.resultBust;
                else GameState.secondHandResult = GameState.resultBust;
                GameState.countdown = 16;
                setStep(36);
                break;
            case 12:  // player Blackjack
                Sprite.setupSprite(GameState.packPair(6,1), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                GameState.countdown = 16;
                setStep(37);
                // Blackjack pays two and a half times the bet, using integer halving. For example,
                // bet 20 pays 50 and bet 15 pays 37.
                GameState.payout = (GameState.playerStats.bet * 2) + (GameState.playerStats.bet / 2);
                if(GameState.activeHand == 0) GameState.firstHandResult = GameState.resultBlackjack;
                else  {
                    GameState.playerStood = 1;
                    GameState.secondHandResult = GameState.resultBlackjack;
                }
                break;
            case 13:  // dealer Blackjack
                Sprite.setupSprite(GameState.packPair(6,22), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                GameState.countdown = 16;
                setStep(28);
                withdrawBet(GameState.playerStats);
                break;
            case 14:  // player loses
                Sprite.setupSprite(GameState.packPair(6,22), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                GameState.countdown = 16;
                setStep(28);
                break;
            case 15:  // dealer plays
                // give the dealer the next card while below 17
                redrawTable();
                total = handValue(GameState.dealerStats);
                GameState.dealerStats.handTotal = total & 127;
                // The dealer draws below 17 unless the player is bust. Each draw goes through step
                // 37 for a pause. Since payout is 0 here, step 37 falls back to step 2, which
                // re-evaluates and returns to this step.
                if(GameState.dealerStats.handTotal < 17 && GameState.playerStats.handTotal < 22) {
                    dealCard(GameState.dealerStats);
                    setStep(37);
                    GameState.countdown = 16;
                }
                else if((GameState.firstHandResult != GameState.resultNone || GameState.activeHand != 0) && (GameState.secondHandResult != GameState.resultNone || GameState.activeHand != 1)) {
                    setStep(14);
                }
                else if(GameState.dealerStats.handTotal == GameState.playerStats.handTotal) setStep(20);  // push
                else if(GameState.dealerStats.handTotal > 21) setStep(10);
                else if(GameState.dealerStats.handTotal > GameState.playerStats.handTotal) setStep(14);    // player loses
                else if(GameState.playerStats.handTotal < 22) setStep(10);                   // player wins
                else setStep(14);
                break;
            case 16:  // player hits or stays
                // Keys 14 or 5 take a card and keys 15 or 4 stand. The step-2 evaluation runs
                // again after either.
                if(GameState.keyHeld[14] || GameState.keyHeld[5]) {
                    dealCard(GameState.playerStats);
                    setStep(2);
                }
                else if((GameState.keyHeld[15] || GameState.keyHeld[4]) != false) {
                    // Standing on the first split hand moves play to the second. Standing on the
                    // second while the first is still unresolved switches back and lets the dealer
                    // play.
                    if(GameState.splitState == 1 && GameState.activeHand == 0) swapHands();
                    else if(GameState.splitState == 1 && GameState.activeHand == 1 && GameState.firstHandResult == GameState.resultNone) {
                        swapHands();
                        GameState.playerStood = 1;
                    }
                    else {
                        GameState.playerStood = 1;
                        setStep(2);
                    }
                }
                break;
            case 17:  // wait for player to play
                setStep(16);
                break;
            case 18:  // both have blackjack, return the bet
                Sprite.setupSprite(GameState.packPair(6,25), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 100<<8);
                GameState.countdown = 16;
                setStep(37);
                addCash(GameState.playerStats,GameState.playerStats.bet);
                setStep(28);
                break;
            case 19:  // allow player to change bet
                // savedBet holds the original bet while it is doubled or halved during a round, and
                // the bet is put back here before a new one is chosen.
                if(GameState.playerStats.savedBet != 0) {
                    GameState.playerStats.bet = GameState.playerStats.savedBet;  // protect the bet value
                    GameState.playerStats.savedBet = 0;
                    redrawTable();
                }
                if(GameState.keyHeld[0] == true) {
                    setStep(3);
                }
                else if(GameState.keyHeld[2] == true) {
                    GameState.playerStats.bet += 5;
                    if(GameState.playerStats.bet > 95) GameState.playerStats.bet = 95;
                    redrawTable();
                }
                else if(GameState.keyHeld[3] == true) {
                    GameState.playerStats.bet -= 5;
                    if(GameState.playerStats.bet < 5) GameState.playerStats.bet = 5;
                    redrawTable();
                }
                // The bet can never exceed the cash and is rounded down to a multiple of 5. For
                // example, cash 47 with bet 50 becomes 45.
                if(GameState.playerStats.bet > GameState.playerStats.cash) {
                    GameState.playerStats.bet = (GameState.playerStats.cash / 5) * 5;
                    redrawTable();
                }
                // With less than 5 in cash no minimum bet is possible. The zero balance is saved
                // and the game-over step follows.
                if(GameState.playerStats.cash < 5) {
                    GameState.playerStats.cash = 0;
                    GameState.saveHighScore();
                    setStep(38);
                    GameState.countdown = 16;
                }
                break;
            case 20:  // award bet for push
                Sprite.setupSprite(GameState.packPair(6,25), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 100<<8);
                GameState.countdown = 16;
                setStep(37);
                GameState.payout = GameState.playerStats.bet;
                break;
            case 27:  // award player money
                // Key 0 credits the whole remaining payout at once. Otherwise one unit is counted
                // across per pass.
                if(GameState.keyHeld[0]) {    // check for fast-forward payout
                    addCash(GameState.playerStats,GameState.payout);
                    GameState.payout = 0;
                    if(otherHandPending()) swapHands();
                    else setStep(19);
                    redrawTable();
                }
                else if(GameState.payout > 0) {
                    GameState.payout--;
                    addCash(GameState.playerStats,1);
                    redrawTable();
                }
                else {
                    if(otherHandPending()) swapHands();
                    else setStep(19);
                    redrawTable();
                }
                break;
            case 28:  // wait a few cycles and then restart the game
                if(GameState.countdown-- < 0 || GameState.keyHeld[0]) {
                    if(otherHandPending()) swapHands();
                    else setStep(19);
                    redrawTable();
                }
                break;
            case 29:  // insurance offer, dealer has blackjack
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                if(GameState.keyHeld[14] || GameState.keyHeld[5] != false) {
                    GameState.playerStood = 1;
                    setStep(2);
                    addCash(GameState.playerStats,(GameState.playerStats.bet * 2));
                }
                else if(GameState.keyHeld[15] || GameState.keyHeld[4] != false) {
                    GameState.playerStood = 1;
                    addCash(GameState.playerStats,GameState.playerStats.bet);
                    redrawTable();
                    setStep(2);
                }
                break;
            case 30:  // insurance offer, dealer has no blackjack
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                if(GameState.keyHeld[14] || GameState.keyHeld[5] != false) {
                    // Insurance costs half the bet, with integer halving (bet 15 costs 7). bet is
                    // halved only for withdrawBet and then restored from savedBet.
                    GameState.insuranceAnswered = 1;
                    GameState.playerStats.savedBet = GameState.playerStats.bet;
                    GameState.playerStats.bet /= 2;        // insurance costs half the bet
                    withdrawBet(GameState.playerStats);
                    GameState.playerStats.bet = GameState.playerStats.savedBet;
                    GameState.playerStats.savedBet = 0;
                    redrawTable();
                    setStep(2);
                }
                else if(GameState.keyHeld[15] || GameState.keyHeld[4] != false) {
                    GameState.insuranceAnswered = 1;
                    redrawTable();
                    setStep(2);
                }
                break;
            case 31:  // double down offer
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 100<<8);
                if(GameState.keyHeld[14] || GameState.keyHeld[5] != false) {
                    // Doubling deals exactly one card, charges the bet a second time, and keeps
                    // the original bet in savedBet so step 19 can restore it. On a split hand play
                    // then moves to the other hand.
                    if(GameState.splitState == 1) {
                        if(GameState.activeHand == 0) {
                            dealCard(GameState.playerStats);
                            withdrawBet(GameState.playerStats);
                            GameState.playerStats.savedBet = GameState.playerStats.bet;
                            GameState.playerStats.bet *= 2;
                            swapHands();
                        }
                        else {
                            dealCard(GameState.playerStats);
                            GameState.playerStood = 1;
                            withdrawBet(GameState.playerStats);
                            GameState.playerStats.savedBet = GameState.playerStats.bet;
                            GameState.playerStats.bet *= 2;
                            swapHands();
                        }
                    }
                    else {
                        dealCard(GameState.playerStats);
                        GameState.playerStood = 1;
                        withdrawBet(GameState.playerStats);
                        GameState.playerStats.savedBet = GameState.playerStats.bet;
                        GameState.playerStats.bet *= 2;
                        setStep(2);
                    }
                }
                else if(GameState.keyHeld[15] || GameState.keyHeld[4] != false) {
                    redrawTable();
                    setStep(17);
                }
                break;
            case 33:  // allow player to split the hand once
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                if(GameState.keyHeld[14] || GameState.keyHeld[5] != false) {
                    // The original second card starts the second hand in splitCards. Each hand
                    // receives one new card and the second hand's bet is charged.
                    GameState.splitState = 1;
                    GameState.playerStats.splitCards[0] = GameState.playerStats.cards[1];
                    GameState.playerStats.splitCards[1] = drawCardIndex();
                    GameState.playerStats.cards[1] = drawCardIndex();
                    redrawTable();
                    Sprite.setupSprite(GameState.packPair(6,23), GameState.bannerSprite, 0, 0);
                    setStep(34);
                    GameState.activeHand = 0;
                    withdrawBet(GameState.playerStats);
                }
                else if(GameState.keyHeld[15] || GameState.keyHeld[4] != false) {
                    GameState.splitState = 0;
                    redrawTable();
                    setStep(2);
                }
                break;
            case 34:  // show the first split hand
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                GameState.stepCounter++;
                // The split banner stays up for 17 passes; stepCounter is zeroed by setStep on
                // entry.
                if(GameState.stepCounter > 16) {
                    GameState.stepCounter = 0;
                    setStep(2);
                    redrawTable();
                }
                break;
            case 35:  // show the second split hand
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                GameState.stepCounter++;
                if(GameState.stepCounter > 16) {
                    GameState.stepCounter = 0;
                    // If the player has already stood on the second hand, the dealer plays next
                    // instead of the player.
                    if(GameState.playerStood == 1) {
                        setStep(15);
                        redrawTable();
                    }
                    else {
                        setStep(2);
                        redrawTable();
                    }
                }
                break;
            case 36:  // wait after a player bust, then move on
                // The post-decrement lets the wait run until countdown has passed below zero,
                // about 17 passes, unless key 0 skips it.
                if(GameState.countdown-- < 0 || GameState.keyHeld[0]) {
                    if(otherHandPending()) {
                        // On the second split hand playerStood is set, so after switching back the
                        // round goes to dealer play.
                        if(GameState.activeHand == 1) GameState.playerStood = 1;
                        swapHands();
                    }
                    else setStep(19);
                    redrawTable();
                }
                break;
            case 37:  // wait, then pay the player or continue
                // The nested if belongs to the countdown. Only after 17 passes does it pay out
                // (step 27) or return to evaluation (step 2).
                if(--GameState.countdown < 0)
                if(GameState.payout > 0) setStep(27);
                else setStep(2);
                break;
            case 38:  // game over moment
                Sprite.setupSprite(GameState.packPair(6,26), GameState.bannerSprite, 0, 0);
                canvas.addSprite(GameState.bannerSprite, 0, 24<<8, 15<<8);
                GameState.countdown--;
                if(GameState.countdown < 0 || GameState.keyHeld[0]) {                                        // return to the start menu
                    canvas.addCommand(midlet.selectCommand);
                    canvas.removeCommand(midlet.pauseCommand);
                    setState(14);
                }
                break;
            case 39:  // return back to the game
                canvas.removeCommand(midlet.selectCommand);
                canvas.addCommand(midlet.pauseCommand);
                redrawTable();
                setStep(GameState.savedStep);
                break;
            default:
                break;
        }
        GameState.needsRepaint = true;

    }

    /** Checks whether the other split hand is still pending */
    public boolean otherHandPending() {

        // pendA means a split is active and the first hand is in play. pendB means the first hand
        // is unresolved while the second has an outcome. Only when exactly one holds is the other
        // hand still to be played through swapHands.
        boolean pendA,pendB;
        pendA = (GameState.splitState == 1 && GameState.activeHand == 0);
        pendB = (GameState.firstHandResult == GameState.resultNone && GameState.secondHandResult != GameState.resultNone);
        if(pendA || pendB) {
            if(pendA && pendB) return(false);
            return true;
        }
        return false;
    }

    /** Wipes the hand slots clean! */
    public void clearHand(PlayerStats playerStats) {

        int ii;
        for(ii=0; ii<10; ii++) {
            playerStats.splitCards[ii] = 255;  // clear all the cards
            playerStats.cards[ii] = 255;
        }

    }

    /** Prepares the given hand at the given position */
    public void resetHand(PlayerStats playerStats, int startX, int startY) {

        GameState.loadHighScore();
        // A stored balance of zero or less starts the player again with 500.
        if(playerStats.cash <= 0) {                 // first time player
            playerStats.cash = 500;
            GameState.saveHighScore();
        }
        playerStats.bet = 5;                           // default bet
        playerStats.rowX = startX;                    // card row position
        playerStats.rowY = startY;
        clearHand(playerStats);

    }

    /** Sets up the deck and both hands */
    public boolean initTable() {

        shuffleDeck(); // set the deck up
        // Row positions are 8.8 fixed point: 7680 is x 30, 23040 is y 90 and 30208 is y 118.
        resetHand(GameState.dealerStats, 7680, 23040);
        resetHand(GameState.playerStats, 7680, 30208);

        return false;

    } 
    
}
