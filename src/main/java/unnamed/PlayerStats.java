package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * One player's hand, bet, card row and cash. cards and splitCards hold ten entries each.
 */
public class PlayerStats
{
    public int [] cards = new int[10];
    public int [] splitCards = new int[10];

    public int bet;
    public int savedBet;
    public int rowX;
    public int rowY;
    public int handTotal;
    public int cash;


    private MIDlet midlet;

	public PlayerStats(MIDlet midlet, TableCanvas gameCanvas)
	{
		this.midlet = midlet;
	}
}
