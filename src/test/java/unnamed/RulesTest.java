/*
 * Checks the rules underneath the jobs on the same shared MIDlet: the total and flag bits
 * handValue gives a hand, the payouts for push, loss and busts, the bet's limits, how the cash is
 * seeded and stored, and that the deck deals without repeats. Hand values are computed directly on
 * a fresh PlayerStats; the rest is played through the loop with Game's helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;
import static unnamed.JobsTest.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: hand values, payouts, the bet's bounds, the record store, the deck. */
public class RulesTest
{
    static final int NINE = 8;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    /**
     * Fills a fresh hand the way layOut does, 255 in empty slots, and has the running loop value
     * it: the total in the low bits, flags above.
     */
    static int value(int... cards)
    {
        PlayerStats hand = new PlayerStats(midlet, GameState.canvas);
        for(int i = 0; i < 10; i++)
            hand.cards[i] = i < cards.length ? cards[i] : 255;
        return loop.handValue(hand);
    }

    @Test
    public void handValueFlagsAndTheThreeCardAceRule() throws Exception
    {
        toStartMenu();
        // The round flags as layOut sets them, so values are taken in the state of a fresh round.
        GameState.splitState = 2;
        GameState.playerStood = 0;
        GameState.insuranceAnswered = 0;
        // Flags seen here: 256 with an 11, 512 on a bust, 1024 on a pair, 2048 on a blackjack in
        // either order, and 4096 when an ace shows over the hidden card.
        assertEquals(256 | 11, value(FIVE, SIX));
        assertEquals(512 | 26, value(TEN, SIX, TEN));
        assertEquals(1024 | 16, value(EIGHT, EIGHT + OTHER_SUIT));
        assertEquals(1024 | 12, value(ACE, ACE + OTHER_SUIT));
        assertEquals(2048 | 21, value(ACE, KING));
        assertEquals(2048 | 21, value(KING, ACE));
        assertEquals(4096 | 11, value(SEVEN | HIDDEN, ACE));
        assertEquals(4096 | 2048 | 11, value(KING | HIDDEN, ACE));
        // A hidden card adds nothing: TEN under SIX counts 6, and a hidden KING under an ace
        // leaves 11 while still raising the blackjack flag.
        assertEquals(6, value(TEN | HIDDEN, SIX));
        // With three cards an ace counts 1 unless 11 fits: 1 + 9 + 5 = 15, but two aces and a nine
        // make 11 + 1 + 9 = 21.
        assertEquals(15, value(ACE, NINE, FIVE));
        assertEquals(21, value(ACE, ACE + OTHER_SUIT, NINE));
    }

    @Test
    public void pushReturnsTheBetLossAndBustPayNothingDealerBustPaysTwice() throws Exception
    {
        newGame();
        // Bet 5: a push returns 5, a loss 0, a dealer bust pays 10, a player bust 0; the last two
        // settle without a stand.
        settle(new int[] {TEN | HIDDEN, NINE}, new int[] {TEN, NINE}, true, 5);
        settle(new int[] {TEN | HIDDEN, NINE}, new int[] {TEN, EIGHT}, true, 0);
        settle(new int[] {TEN | HIDDEN, SIX, TEN}, new int[] {TEN, EIGHT}, false, 10);
        settle(new int[] {TEN | HIDDEN, SEVEN}, new int[] {TEN, SIX, TEN}, false, 0);
    }

    @Test
    public void betStaysWithinFiveAndNinetyFiveAndTheCashInStepsOfFive() throws Exception
    {
        newGame();
        int cash = GameState.playerStats.cash;
        // Steps of 5 stop at 95 going up and at 5 going down.
        GameState.playerStats.bet = 90;
        action(Canvas.UP);
        action(Canvas.UP);
        assertEquals(95, GameState.playerStats.bet);
        GameState.playerStats.bet = 10;
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        assertEquals(5, GameState.playerStats.bet);
        GameState.playerStats.bet = 50;
        // Lowering the cash to 47 under a bet of 50 makes the loop cut the bet to 45, the multiple
        // of 5 below 47; the cash is then restored.
        GameState.playerStats.cash = 47;
        waitFor("the bet rounded down to the cash", () -> GameState.playerStats.bet == 45);
        GameState.playerStats.cash = cash;
    }

    @Test
    public void recordStoreSeedsFiveHundredAndKeepsTheCashAsFourBigEndianBytes() throws Exception
    {
        toStartMenu();
        // Creating the store first gives the delete a store to remove, so loadHighScore starts
        // with none.
        RecordStore.openRecordStore("HighScores", true).closeRecordStore();
        RecordStore.deleteRecordStore("HighScores");
        // With no store it loads 500 and also writes it.
        GameState.loadHighScore();
        assertEquals(500, GameState.playerStats.cash);
        assertEquals(500, storedCash());
        // 70000 needs more than two bytes, so this checks the full int survives save and load.
        GameState.playerStats.cash = 70000;
        GameState.saveHighScore();
        assertEquals(70000, storedCash());
        GameState.playerStats.cash = 0;
        GameState.loadHighScore();
        assertEquals(70000, GameState.playerStats.cash);
    }

    @Test
    public void deckDealsNoCardTwiceInARoundAndEveryCardComes() throws Exception
    {
        toStartMenu();
        // A varied Random, replacing any fixed one nextCards left.
        loop.random = new Random();
        boolean[] seen = new boolean[52];
        // 2000 shuffles of 30 draws each: no index repeats within a shuffle, and across them all
        // every one of the 52 turns up.
        for(int round = 0; round < 2000; round++)
        {
            loop.shuffleDeck();
            boolean[] dealt = new boolean[52];
            for(int i = 0; i < 30; i++)
            {
                int card = loop.drawCardIndex();
                assertFalse("card " + card + " dealt twice", dealt[card]);
                dealt[card] = seen[card] = true;
            }
        }
        for(int card = 0; card < 52; card++)
            assertTrue("card " + card + " never dealt", seen[card]);
    }

    @Test
    public void fastCreditOfTheFirstSplitHandIsNotPaidAgainAfterTheDealerDraws() throws Exception
    {
        newGame();
        deal(new int[] {TEN | HIDDEN, SIX}, new int[] {ACE, ACE + OTHER_SUIT});
        int cash = GameState.playerStats.cash;
        waitForStep(33);
        // Both aces get a KING, then the second hand's second card becomes a SEVEN, so the hands
        // are 21 and 18.
        nextCards(KING);
        press(Canvas.KEY_NUM1);
        GameState.playerStats.splitCards[1] = SEVEN;
        waitForStep(27);
        press(Canvas.KEY_NUM0);
        waitFor("the second hand", () -> GameState.step == 16 && GameState.activeHand == 1);
        action(Canvas.RIGHT);
        waitForStep(19);
        // -5 for the split, 12 for the first hand (5 × 2.5 with the half dropped) and 10 for the
        // second; paying the first hand again would show as more.
        assertEquals(cash - 5 + 12 + 10, GameState.playerStats.cash);
    }
}
