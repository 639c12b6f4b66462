/*
 * Starts the blackjack MIDlet at most once per JVM inside MicroEmulator's headless host and gives
 * tests blocking steps to drive it. The MIDlet runs in the system class loader, so the tests read
 * and write the very GameState statics the game loop uses. Every input follows one pattern: wait
 * until the loop thread sleeps inside GameLoop, deliver the key or command, then wait until every
 * key flag is cleared, so each call returns only after the loop has acted on it. Rounds are
 * steered by overwriting the dealt cards with layOut and by replacing the loop's Random.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanredex.casino.client.midp.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once a JVM in MicroEmulator's Headless host, in this class loader,
 * with the built JAR's manifest as its descriptor, and drives it by keys and commands.
 */
class Game
{
    /**
     * Set once by start and shared by every test class in the JVM; loop stays null if no GameLoop
     * thread was alive when start looked.
     */
    static GameMIDlet midlet;
    static GameLoop loop;
    /**
     * Taken before the host starts and once the start menu appears; JobsTest checks the splash
     * time from their difference.
     */
    static long startMillis, menuMillis;
    static String midletVersion;

    static synchronized void start() throws Exception
    {
        if(midlet != null)
            return;
        // The host takes a JAD for --propertiesjad, and the manifest of the JAR named by the
        // midlet.jar property carries the MIDlet attributes, so it is copied as the descriptor.
        File descriptor = File.createTempFile("blackjack", ".jad");
        try(JarFile jar = new JarFile(System.getProperty("midlet.jar")))
        {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), descriptor.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            midletVersion = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        startMillis = System.currentTimeMillis();
        // The system class loader puts the MIDlet classes in the tests' own loader; under a
        // separate loader the tests would see other copies of GameState and its statics.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", descriptor.getPath(),
            GameMIDlet.class.getName()});
        midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
        // The loop thread is found by its type among all live threads.
        for(Thread thread : Thread.getAllStackTraces().keySet())
            if(thread instanceof GameLoop)
                loop = (GameLoop)thread;
        waitFor("the start menu", () -> GameState.screenState == 14);
        menuMillis = System.currentTimeMillis();
    }

    interface Condition
    {
        boolean holds() throws InterruptedException;
    }

    /**
     * Polls every 5 ms for up to 15 seconds and fails with the screen and step at that moment, so
     * a hang shows where the game stood; a condition may press keys itself, as deal's does, and
     * that time counts toward the limit.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while(!condition.holds())
        {
            assertTrue("timed out waiting for " + what + " (screen " + GameState.screenState + ", step "
                + GameState.step + ")", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * A step only counts while screen 4 is up, the screen toStartMenu leaves through the pause
     * command.
     */
    static void waitForStep(int step) throws InterruptedException
    {
        waitFor("step " + step, () -> GameState.screenState == 4 && GameState.step == step);
    }

    /** Waits until the loop has handled every raised key flag, one pass after it took them. */
    static void handled() throws InterruptedException
    {
        // Checks the first 30 slots of both flag arrays; a held key counts as unhandled too.
        waitFor("the key to be handled", () -> {
            for(int i = 0; i < 30; i++)
                if(GameState.keyPressed[i] || GameState.keyHeld[i])
                    return false;
            return true;
        });
    }

    /** A flag raised while the loop copies the flags can be lost, so keys go in while it sleeps. */
    static void loopWaiting() throws InterruptedException
    {
        waitFor("the loop to sleep", () -> {
            // A dead loop passes at once, so a key that ends the game, as in ExitTest, does not
            // time out; otherwise the top frame must be sleep called straight from GameLoop, and
            // the length check keeps both indexed frames in range.
            StackTraceElement[] stack = loop.getStackTrace();
            return !loop.isAlive() || stack.length > 1 && stack[0].getMethodName().equals("sleep")
                && stack[1].getClassName().equals(GameLoop.class.getName());
        });
    }

    static void press(int keyCode) throws InterruptedException
    {
        loopWaiting();
        // Key codes go straight to the canvas; action first maps a game action to the device's key
        // code.
        GameState.canvas.keyPressed(keyCode);
        handled();
    }

    static void action(int gameAction) throws InterruptedException
    {
        press(GameState.canvas.getKeyCode(gameAction));
    }

    static void command(Command command) throws InterruptedException
    {
        loopWaiting();
        // The canvas is passed as the displayable the command came from.
        midlet.commandAction(command, GameState.canvas);
        handled();
    }

    /**
     * Has no time limit of its own; each press still fails after 15 seconds if the loop stops
     * handling keys.
     */
    static void toStartMenu() throws InterruptedException
    {
        while(GameState.screenState != 14)
        {
            if(GameState.screenState == 4)
                command(midlet.pauseCommand);
            else if(GameState.screenState == 18)
                press(Canvas.KEY_NUM0);
            else
            {
                // The last item of the main, cash and pause menus leads towards the start menu.
                action(Canvas.UP);
                press(Canvas.KEY_NUM0);
            }
        }
    }

    /** From the start menu, opens a new game and waits for the bet. */
    static void newGame() throws InterruptedException
    {
        toStartMenu();
        // The first 0 opens the main menu and the second takes its first item, which starts a
        // round waiting at the bet, step 19.
        press(Canvas.KEY_NUM0);
        press(Canvas.KEY_NUM0);
        waitForStep(19);
    }

    /**
     * Deals a hand and, once the loop waits for hit or stand, lays out the given cards in place of
     * the dealt ones and has the loop evaluate them (step 2).
     */
    static void deal(int[] dealer, int[] player) throws InterruptedException
    {
        // Replaces any fixed Random left by nextCards, so the deck deals varied cards again.
        loop.random = new Random();
        waitFor("hit or stand", () -> {
            int step = GameState.step;
            // Prompts that come before hit or stand are answered with 2, and at the bet 0 deals;
            // each press blocks until handled, so the next pass sees the step that followed.
            if(step == 29 || step == 30 || step == 31 || step == 33)
                press(Canvas.KEY_NUM2);
            else if(step == 19)
                press(Canvas.KEY_NUM0);
            return GameState.step == 16;
        });
        layOut(dealer, player);
    }

    static void layOut(int[] dealer, int[] player)
    {
        for(int i = 0; i < 10; i++)
        {
            // 255 marks an empty slot; all ten slots are rewritten so no dealt card stays behind.
            GameState.dealerStats.cards[i] = i < dealer.length ? dealer[i] : 255;
            GameState.playerStats.cards[i] = i < player.length ? player[i] : 255;
            GameState.playerStats.splitCards[i] = 255;
        }
        // The round flags as step 3 leaves them.
        GameState.splitState = 2;
        GameState.insuranceAnswered = 0;
        GameState.playerStood = 0;
        // Flags first, then the step, so the loop evaluates a complete layout.
        loop.setStep(2);
    }

    /** Plays the given hand, standing if asked, and checks what it pays. */
    static void settle(int[] dealer, int[] player, boolean stand, int payout) throws InterruptedException
    {
        deal(dealer, player);
        // Read after the deal took the bet, so payout is the whole sum returned: 0 for a loss, the
        // bet for a push.
        int cash = GameState.playerStats.cash;
        if(stand)
        {
            waitForStep(16);
            action(Canvas.RIGHT);
        }
        waitForStep(19);
        assertEquals(cash + payout, GameState.playerStats.cash);
    }

    /** Every card the deck gives from now on has this index. */
    static void nextCards(final int card)
    {
        // Only the no-argument nextInt is overridden; other Random methods such as nextInt(int)
        // still return random values.
        loop.random = new Random()
        {
            public int nextInt()
            {
                return card;
            }
        };
    }

    static int storedCash() throws Exception
    {
        // Opening with create false makes a missing store an error rather than a new empty one.
        RecordStore store = RecordStore.openRecordStore("HighScores", false);
        try
        {
            // The cash is the first four bytes of record 1, read big-endian by DataInputStream;
            // RulesTest's 70000 shows it is wider than two bytes.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally
        {
            store.closeRecordStore();
        }
    }
}
