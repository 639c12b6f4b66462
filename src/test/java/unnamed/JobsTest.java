/*
 * Plays each feature of the game through the one shared MIDlet: splash and sprite loading, the
 * start, help, main and cash menus, betting, hit and stand, blackjack, insurance, double down,
 * split, going broke, pause, and requeueing the table in startApp. Tests use only Game's blocking
 * inputs, so each assertion runs after the loop has handled the last key. Test order is not fixed,
 * so each begins by going to the start menu or a new game, and rounds are steered by laying out
 * the cards. Payouts are measured from cash read after the bet was taken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the game, played through the running MIDlet. */
public class JobsTest
{
    /**
     * Cards are indexes: ranks ACE to KING are 0 to 12, adding OTHER_SUIT, 13, moves to the next
     * suit, and HIDDEN is the bit the deal sets on the dealer's first card.
     */
    static final int HIDDEN = 128, ACE = 0, TWO = 1, THREE = 2, FIVE = 4, SIX = 5, SEVEN = 6, EIGHT = 7,
        TEN = 9, KING = 12, OTHER_SUIT = 13;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    static int cash()
    {
        return GameState.playerStats.cash;
    }

    /**
     * Each UP at step 19 adds 5 to the bet of 5, so raiseBet(2) makes 15 and raiseBet(3) makes 20.
     */
    static void raiseBet(int times) throws InterruptedException
    {
        for(int i = 0; i < times; i++)
            action(Canvas.UP);
    }

    @Test
    public void startHoldsTheSplashLoadsTheSpritesAndOpensTheStartMenu()
    {
        assertTrue("the splash was up " + (menuMillis - startMillis) + " ms", menuMillis - startMillis > 2000);
        // Every sprite's image slot must be filled; clubs has 13 frames, as many as the rank
        // indexes 0 to 12.
        Sprite[] sprites = {GameState.splashSprite, GameState.menuSprite, GameState.cursorSprite,
            GameState.tableSprite, GameState.heartsSprite, GameState.diamondsSprite, GameState.clubsSprite,
            GameState.spadesSprite, GameState.fontSprite, GameState.cardBackSprite};
        for(Sprite sprite : sprites)
            assertNotNull(TableCanvas.images[sprite.imageSlot]);
        assertEquals(13, GameState.clubsSprite.frameCount);
    }

    @Test
    public void startMenuCursorWrapsAndFiveFireAndSelectChoose() throws Exception
    {
        toStartMenu();
        // The cursor starts at row 0 of three, so UP wraps to 2 and DOWN wraps back to 0.
        action(Canvas.UP);
        assertEquals(2, GameState.cursorRow);
        action(Canvas.DOWN);
        assertEquals(0, GameState.cursorRow);
        action(Canvas.DOWN);
        // 5 selects like 0: on row 1 it opens help, screen 18.
        press(Canvas.KEY_NUM5);
        assertEquals(18, GameState.screenState);
        press(Canvas.KEY_NUM0);
        // Back on the start menu at row 0, FIRE selects too and opens the main menu, screen 3.
        action(Canvas.FIRE);
        assertEquals(3, GameState.screenState);
        toStartMenu();
        command(midlet.selectCommand);
        assertEquals(3, GameState.screenState);
    }

    @Test
    public void helpTurnsItsFourPagesAndDoneGoesBack() throws Exception
    {
        toStartMenu();
        action(Canvas.DOWN);
        press(Canvas.KEY_NUM0);
        // The help pages turn on their own; the second look after a second shows the first page is
        // not skipped at once.
        waitFor("how to play", () -> "How to Play:  ".equals(GameState.labelLine2));
        Thread.sleep(1000);
        assertEquals("How to Play:  ", GameState.labelLine2);
        waitFor("customer service", () -> "Customer      ".equals(GameState.labelLine2));
        // The version page shows the MIDlet-Version that start read from the JAR manifest.
        waitFor("the version", () -> ("Version: " + midletVersion).equals(GameState.labelLine2));
        waitFor("the credits", () -> "Developed by: ".equals(GameState.labelLine2));
        command(midlet.doneCommand);
        assertEquals(14, GameState.screenState);
    }

    @Test
    public void mainMenuLeadsToTheGameOrBack() throws Exception
    {
        toStartMenu();
        press(Canvas.KEY_NUM0);
        waitFor("the main menu", () -> "Main Menu".equals(GameState.labelLine4));
        // The main menu's last item, reached by wrapping UP, goes back to the start menu.
        action(Canvas.UP);
        press(Canvas.KEY_NUM0);
        assertEquals(14, GameState.screenState);
        newGame();
    }

    @Test
    public void cashMenuShowsTheStoredCashAndResetSavesFiveHundred() throws Exception
    {
        toStartMenu();
        // 123 is saved and the live cash zeroed, so the label proves the menu reads the store, not
        // playerStats.
        GameState.playerStats.cash = 123;
        GameState.saveHighScore();
        GameState.playerStats.cash = 0;
        press(Canvas.KEY_NUM0);
        action(Canvas.DOWN);
        press(Canvas.KEY_NUM0);
        waitFor("the cash", () -> "Cash $123".equals(GameState.labelLine1));
        // The first item resets: both the label and the stored record become 500.
        press(Canvas.KEY_NUM0);
        assertEquals("Cash $500", GameState.labelLine1);
        assertEquals(500, storedCash());
        // The item below leads back to the main menu, screen 3.
        action(Canvas.DOWN);
        press(Canvas.KEY_NUM0);
        assertEquals(3, GameState.screenState);
    }

    @Test
    public void bettingStartsAtFiveWithFiveHundredAfterBrokeAndDealTakesTheBet() throws Exception
    {
        toStartMenu();
        // A saved cash of 0 makes the new game start with 500.
        GameState.playerStats.cash = 0;
        GameState.saveHighScore();
        newGame();
        assertEquals(500, cash());
        assertEquals(5, GameState.playerStats.bet);
        action(Canvas.UP);
        assertEquals(10, GameState.playerStats.bet);
        press(Canvas.KEY_NUM0);
        // 0 at step 19 deals and takes the bet: 500 - 10 = 490.
        waitFor("the deal", () -> GameState.step != 3);
        assertEquals(490, cash());
        assertEquals(HIDDEN, GameState.dealerStats.cards[0] & HIDDEN);
        assertEquals(0, GameState.dealerStats.cards[1] & HIDDEN);
    }

    @Test
    public void handHitsStandsLetsTheDealerDrawAndPaysTwiceTheBet() throws Exception
    {
        newGame();
        raiseBet(3);
        // Bet 20; the player's 10 + 7 = 17 against the dealer's visible 6.
        deal(new int[] {TEN | HIDDEN, SIX}, new int[] {TEN, SEVEN});
        int cash = cash();
        waitForStep(16);
        // Index 1 is TWO, so the hit makes 19 and the dealer's 10 + 6 ends at 18.
        nextCards(1);
        press(Canvas.KEY_NUM1);
        waitForStep(16);
        assertEquals(19, GameState.playerStats.handTotal);
        action(Canvas.RIGHT);
        waitForStep(27);
        assertEquals(18, GameState.dealerStats.handTotal);
        // Waits for the cash to start rising, presses 0 and then expects the full 40, twice the
        // bet of 20.
        waitFor("the count", () -> cash() > cash);
        press(Canvas.KEY_NUM0);
        assertEquals(cash + 40, cash());
        waitForStep(19);
    }

    @Test
    public void blackjackPaysTwoAndAHalfTheDealersTakesTheBetBothReturnIt() throws Exception
    {
        newGame();
        raiseBet(2);
        // Bet 15: a player blackjack pays 37, 15 × 2.5 with the half dropped, and blackjack on
        // both sides returns the 15.
        settle(new int[] {TEN | HIDDEN, SEVEN}, new int[] {ACE, KING}, false, 37);
        settle(new int[] {KING | HIDDEN, ACE}, new int[] {ACE, TEN}, false, 15);
        // Answering 2 at step 29 leaves the cash as it was after the deal, so the dealer's
        // blackjack keeps the bet.
        deal(new int[] {TEN | HIDDEN, ACE}, new int[] {TEN, EIGHT});
        int cash = cash();
        waitForStep(29);
        press(Canvas.KEY_NUM2);
        waitForStep(19);
        assertEquals(cash, cash());
    }

    @Test
    public void insuranceCostsHalfTheBetAndCoversADealerBlackjack() throws Exception
    {
        newGame();
        raiseBet(2);
        // A seven under the dealer's ace stops the round at step 30, where 1 costs 7, half of 15
        // with the half dropped.
        deal(new int[] {SEVEN | HIDDEN, ACE}, new int[] {TEN, EIGHT});
        int cash = cash();
        waitForStep(30);
        press(Canvas.KEY_NUM1);
        assertEquals(cash - 7, cash());
        // Both hands make 18, so standing pushes and the 15 comes back while the 7 stays spent.
        waitForStep(16);
        action(Canvas.RIGHT);
        waitForStep(19);
        assertEquals(cash - 7 + 15, cash());

        // With a ten under the ace the round stops at step 29 instead, and 1 there returns 15
        // against the dealer's blackjack.
        deal(new int[] {TEN | HIDDEN, ACE}, new int[] {TEN, EIGHT});
        cash = cash();
        waitForStep(29);
        press(Canvas.KEY_NUM1);
        waitForStep(19);
        assertEquals(cash + 15, cash());
    }

    @Test
    public void doubleDownDealsOneCardForTwiceTheBetOnlyWithCashForIt() throws Exception
    {
        newGame();
        deal(new int[] {TEN | HIDDEN, SEVEN}, new int[] {TEN, EIGHT});
        int cash = cash();
        // With cash 4, below the bet of 5, the laid-out 11 goes straight to hit or stand; the cash
        // is put back before standing.
        GameState.playerStats.cash = 4;
        layOut(new int[] {TEN | HIDDEN, SEVEN}, new int[] {FIVE, SIX});
        waitForStep(16);
        GameState.playerStats.cash = cash;
        action(Canvas.RIGHT);
        waitForStep(19);

        // With enough cash the same 11 stops at step 31; 1 doubles for another 5, the bet becomes
        // 10, and the TEN drawn makes 21, paid 20 against the dealer's 17.
        deal(new int[] {TEN | HIDDEN, SEVEN}, new int[] {FIVE, SIX});
        cash = cash();
        waitForStep(31);
        nextCards(TEN);
        press(Canvas.KEY_NUM1);
        assertEquals(cash - 5, cash());
        assertEquals(10, GameState.playerStats.bet);
        waitForStep(19);
        assertEquals(cash - 5 + 20, cash());
        assertEquals(TEN, GameState.playerStats.cards[2]);
        waitFor("the bet back at 5", () -> GameState.playerStats.bet == 5);
    }

    @Test
    public void splitPlaysTwoHandsEachWithItsBannerAndSettlesBoth() throws Exception
    {
        newGame();
        // Two EIGHTs of different suits stop the round at step 33, where 1 splits for another 5.
        deal(new int[] {TEN | HIDDEN, SEVEN}, new int[] {EIGHT, EIGHT + OTHER_SUIT});
        int cash = cash();
        waitForStep(33);
        nextCards(TEN);
        press(Canvas.KEY_NUM1);
        assertEquals(cash - 5, cash());
        waitForStep(34);
        // The banner at step 34 comes before the first hand and the one at step 35 before the
        // second.
        assertEquals(GameState.packPair(6, 23), GameState.bannerSprite.imageId);
        waitFor("the first hand", () -> GameState.step == 16 && GameState.activeHand == 0);
        assertEquals(18, GameState.playerStats.handTotal);
        action(Canvas.RIGHT);
        waitForStep(35);
        assertEquals(GameState.packPair(6, 24), GameState.bannerSprite.imageId);
        waitFor("the second hand", () -> GameState.step == 16 && GameState.activeHand == 1);
        // While the second hand plays its cards sit in cards, so the moved EIGHT is at slot 0.
        assertEquals(EIGHT + OTHER_SUIT, GameState.playerStats.cards[0]);
        action(Canvas.RIGHT);
        waitForStep(19);
        // Each hand makes 18 against 17 and pays 10, twice its bet of 5.
        assertEquals(cash - 5 + 20, cash());
    }

    @Test
    public void brokeSavesZeroShowsGameOverAndGoesToTheStartMenu() throws Exception
    {
        newGame();
        // 3 is below the bet of 5, so the round ends the game, saves 0 and returns to the start
        // menu.
        GameState.playerStats.cash = 3;
        waitFor("the game-over banner", () -> GameState.bannerSprite.imageId == GameState.packPair(6, 26));
        assertEquals(0, storedCash());
        waitFor("the start menu", () -> GameState.screenState == 14);
    }

    @Test
    public void pauseResumesTheSameStepOrQuitsSavingTheCash() throws Exception
    {
        newGame();
        deal(new int[] {TEN | HIDDEN, SEVEN}, new int[] {TEN, EIGHT});
        waitForStep(16);
        command(midlet.pauseCommand);
        // Screen 11 is the pause menu: 0 on its first item resumes at the same step, and its
        // second item quits to the start menu with the cash saved.
        assertEquals(11, GameState.screenState);
        press(Canvas.KEY_NUM0);
        waitForStep(16);
        command(midlet.pauseCommand);
        action(Canvas.DOWN);
        press(Canvas.KEY_NUM0);
        assertEquals(14, GameState.screenState);
        assertEquals(cash(), storedCash());
    }

    @Test
    public void newGameReadsTheSavedCash() throws Exception
    {
        toStartMenu();
        GameState.playerStats.cash = 234;
        GameState.saveHighScore();
        GameState.playerStats.cash = 0;
        newGame();
        assertEquals(234, cash());
    }

    @Test
    public void startAppQueuesTheTableAgainForTheNextPaint() throws Exception
    {
        newGame();
        deal(new int[] {TEN | HIDDEN, SEVEN}, new int[] {TEN, EIGHT});
        waitForStep(16);
        // An empty queue and imageIndex filled with -1 mean slot 0 can only hold the table if
        // startApp queued it.
        waitFor("an empty draw queue", () -> TableCanvas.spriteCount == 0);
        Arrays.fill(TableCanvas.imageIndex, -1);
        midlet.pauseApp();
        midlet.startApp();
        assertEquals(GameState.tableSprite.imageSlot, TableCanvas.imageIndex[0]);
        waitFor("the table to be drawn", () -> TableCanvas.spriteCount == 0);

        // Twelve cards, totals 7 and 18, cash 500 and bet 10 make 21 entries, all the queue holds.
        // The pause menu's paint leaves the queue as it is, so the count can be read.
        layOut(new int[] {TEN | HIDDEN, SEVEN}, new int[] {ACE, TWO, ACE + OTHER_SUIT, TWO + OTHER_SUIT,
            ACE + 2 * OTHER_SUIT, TWO + 2 * OTHER_SUIT, ACE + 3 * OTHER_SUIT, TWO + 3 * OTHER_SUIT, THREE,
            THREE + OTHER_SUIT});
        waitForStep(16);
        command(midlet.pauseCommand);
        GameState.playerStats.cash = 500;
        GameState.playerStats.bet = 10;
        midlet.startApp();
        assertEquals(21, TableCanvas.spriteCount);
    }
}
