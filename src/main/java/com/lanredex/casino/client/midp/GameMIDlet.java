/*
 * Hosts the game as a MIDlet: the constructor builds a TableCanvas, shows it, starts a GameLoop
 * over this MIDlet and canvas, and listens for the canvas's commands. Commands and resume events
 * become writes to GameState statics, and destroyApp saves the cash record before releasing the
 * loop and disposing the canvas.
 */
package com.lanredex.casino.client.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.GameState;
import unnamed.TableCanvas;

public class GameMIDlet extends MIDlet implements CommandListener
{
    public Command selectCommand = new Command("SELECT", Command.SCREEN, 60);
    public Command doneCommand = new Command("DONE", Command.SCREEN, 60);
    public Command pauseCommand = new Command("PAUSE", Command.SCREEN, 60);
	public TableCanvas gameCanvas = null;
	private GameLoop gameThread = null;
	
	public GameMIDlet()
	{
		super();
        gameCanvas = new  TableCanvas();
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameThread = new GameLoop(this, gameCanvas);
		gameThread.start();
        gameCanvas.setCommandListener(this);
	}
	
	public void startApp()
	{
		try
		{
			Displayable d = Display.getDisplay(this).getCurrent();
			if(d != null)
				Display.getDisplay(this).setCurrent(d);
			// Resuming empties the canvas's sprite queue and raises needsRepaint, so the next
			// paint draws only what is queued from here on.
			TableCanvas.spriteCount = 0;
			gameThread.redrawTable();
			GameState.needsRepaint = true;
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }

    public void commandAction(Command c, Displayable s)
    {
        // SELECT and DONE both set key flag 0, the same flag the canvas sets for keys 0, 5 and
        // FIRE; PAUSE sets flag 10.
        if (c == selectCommand)
        {
            GameState.keyPressed[0] = true;
        }
        else if (c == pauseCommand)
        {
            GameState.keyPressed[10] = true;
        }
        else if (c == doneCommand)
        {
            GameState.keyPressed[0] = true;
        }
    }

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// The cash record is written before anything is released.
		GameState.saveHighScore();
		if(gameThread != null)
		{
            gameThread.release();
			gameThread = null;
		}
		if(gameCanvas != null)
		{
			gameCanvas.dispose();
            gameCanvas = null;
		}
	}

	public void exitApp()
	{
        destroyApp(true);
		notifyDestroyed();
	}

}
