/*
 * Picks the start menu's last item, reached by wrapping the cursor up from the top, and checks
 * that the loop thread ends, the MIDlet's canvas reference is cleared and the cash set beforehand
 * is what the record store holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Game.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest
{
    @Test
    public void exitEndsTheLoopSavesTheCashAndDestroysTheMIDlet() throws Exception
    {
        start();
        GameState.loadHighScore();
        GameState.playerStats.cash = 321;
        action(Canvas.UP);
        press(Canvas.KEY_NUM0);
        waitFor("the loop to end", () -> !loop.isAlive());
        assertNull(midlet.gameCanvas);
        assertEquals(321, storedCash());
    }
}
