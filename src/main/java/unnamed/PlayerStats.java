package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Per-player counters. slotValues and slotCounts hold ten entries each.
 */
public class PlayerStats
{
    public int [] slotValues = new int[10];
    public int [] slotCounts = new int[10];

    public int wins;
    public int losses;
    public int pushes;
    public int streak;
    public int bankroll;
    public int highScore;


    private MIDlet midlet;

	public PlayerStats(MIDlet midlet, TableCanvas gameCanvas)
	{
		this.midlet = midlet;
	}
}
