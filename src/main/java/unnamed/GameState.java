/*
 * Holds the game's shared state as statics: sprites, both players' stats, screen and step
 * counters, key flags, HUD label lines and hand results, read and written directly by the MIDlet,
 * Sprite and TableCanvas. Constructing it with a MIDlet and canvas fills every sprite and stats
 * field, so that must happen before anything reads them. loadHighScore and saveHighScore move
 * playerStats.cash to and from a one-record store as four big-endian bytes.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameState
{
    static public TableCanvas canvas;
    public static Sprite splashSprite;
    public static Sprite menuSprite;
    public static Sprite cursorSprite;
    public static Sprite tableSprite;
    public static Sprite dealerSprite;
    public static Sprite bannerSprite;
    public static Sprite heartsSprite;
    public static Sprite diamondsSprite;
    public static Sprite clubsSprite;
    public static Sprite spadesSprite;
    public static Sprite cardBackSprite;
    public static Sprite fontSprite;
    public static PlayerStats dealerStats;
    public static PlayerStats playerStats;
    static public int countdown = 0;
    static public int stepCounter = 0;
    static public int savedStep = 0;
    static public int screenState = 0;
    static public int step = 0;
    static public boolean needsRepaint;
    static public int randomSeed = 0;
    static public int helpTimer = 0;
	/**
	 * Slot 0 is select (keys 0, 5, FIRE, SELECT, DONE), 2 to 5 are up, down, right and left, 10 is
	 * PAUSE, and number keys 1 to 4 and 6 to 9 map to 14 to 17 and 19 to 22; thirty entries leave
	 * room above the highest slot set, 22.
	 */
	static public boolean[] keyPressed = new boolean[30];
	static public boolean[] keyHeld = new boolean[30];
    static public int cursorRow = 0;
    static public String labelLine1, labelLine2, labelLine3, labelLine4,
        labelLine5, labelLine6, labelLine7, labelLine8;
    public static boolean hideCursor = false;
    public static int playerStood = 0;
    public static int insuranceAnswered = 0;
    public static int payout = 0;
    public static int usedCards[] = new int[52];
    public static int savedScreen = 0;
    public static int previousScreen = 0;
    public static int activeHand = 0;
    public static int splitState = 0;
    public static String imagePath = null;
    public static int firstHandResult = 0;
    public static int secondHandResult = 0;
    public static int resultNone = 0;
    public static int resultBust = 1;
    public static int resultBlackjack = 2;

	/**
	 * Every assignment here goes to a static field, so each new GameState replaces all sprites and
	 * both stats objects for every user of the class.
	 */
	public GameState(MIDlet midlet, TableCanvas gameCanvas)
	{
        canvas = gameCanvas;
        splashSprite = new Sprite(midlet, gameCanvas);
        menuSprite = new Sprite(midlet, gameCanvas);
        cursorSprite = new Sprite(midlet, gameCanvas);
        tableSprite = new Sprite(midlet, gameCanvas);
        dealerSprite = new Sprite(midlet, gameCanvas);
        bannerSprite = new Sprite(midlet, gameCanvas);
        heartsSprite = new Sprite(midlet, gameCanvas);
        diamondsSprite = new Sprite(midlet, gameCanvas);
        clubsSprite = new Sprite(midlet, gameCanvas);
        spadesSprite = new Sprite(midlet, gameCanvas);
        cardBackSprite = new Sprite(midlet, gameCanvas);
        fontSprite = new Sprite(midlet, gameCanvas);

        dealerStats = new PlayerStats(midlet, gameCanvas);
        playerStats = new PlayerStats(midlet, gameCanvas);
    }

    /**
     * Puts typeId in the high 16 bits and the low 16 bits of valueId below; for example
     * packPair(6, 14) gives 0x6000E, which Sprite.selectImagePath splits back into type 6 and name
     * index 14, keeping only 8 bits of the type.
     */
    public static int packPair(int typeId, int valueId)
    {
        return ((typeId << 16) | (valueId & 0xffff));
    }

    /**
     * Reads record 1 into playerStats.cash when the store has any records; an empty store gets a
     * starting cash of 500, written straight back as its first record so the next load finds it.
     * playerStats must already exist.
     */
    public static void loadHighScore()
    {
        byte[] scoreBytes = new byte[4];
        int cash = 0;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore("HighScores", true);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            if(records.numRecords() > 0)
            {
                try
                {
                    // Score is stored as a big-endian 32-bit int
                    scoreBytes = rs.getRecord(1);
                    // Example: bytes 00 00 01 F4 give (1 << 8) | 0xF4 = 500; each & 0xff keeps a
                    // byte above 0x7F from sign-extending into the higher bits.
                    cash = (scoreBytes[0] & 0xff) << 24;
                    cash |= ((scoreBytes[1] & 0xff) << 16);
                    cash |= ((scoreBytes[2] & 0xff) << 8);
                    cash |= ((scoreBytes[3] & 0xff) << 0);
                    playerStats.cash = cash;
                } catch(Exception ex)
                {
                    // A record that can't be read, or is shorter than four bytes, sets cash to 0
                    // rather than to the starting 500.
                    playerStats.cash = 0;
                }
            } else
            {
                playerStats.cash = 500;
                cash = playerStats.cash;
                scoreBytes[0] = (byte)((cash >>> 24) & 0xff);
                scoreBytes[1] = (byte)((cash >>> 16) & 0xff);
                scoreBytes[2] = (byte)((cash >>> 8) & 0xff);
                scoreBytes[3] = (byte)((cash >>> 0) & 0xff);
                rs.addRecord(scoreBytes, 0, 4);
            }
            rs.closeRecordStore();
            rs = null;
            records = null;
            scoreBytes = null;
        } catch(RecordStoreException ex)
        {
            // Store errors only print a trace, leaving cash at whatever it already held.
            ex.printStackTrace();
        }
    }

    /**
     * Writes playerStats.cash as four big-endian bytes, the layout loadHighScore expects.
     */
    public static void saveHighScore()
    {
        byte[] scoreBytes = new byte[4];
        int cash = 0;
        RecordStore rs = null;

        try
        {
            // Recreate the store so it holds only the current score as record 1
            RecordStore.deleteRecordStore("HighScores");

            rs = RecordStore.openRecordStore("HighScores", true);
            cash = playerStats.cash;
            // Example: cash 500 (0x1F4) becomes bytes 0, 0, 1, 0xF4; the unsigned shift carries a
            // negative value's raw bits through unchanged.
            scoreBytes[0] = (byte)((cash >>> 24) & 0xff);
            scoreBytes[1] = (byte)((cash >>> 16) & 0xff);
            scoreBytes[2] = (byte)((cash >>> 8) & 0xff);
            scoreBytes[3] = (byte)((cash >>> 0) & 0xff);
            rs.addRecord(scoreBytes, 0, 4);
            rs.closeRecordStore();
            rs = null;
        } catch(RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }
}
