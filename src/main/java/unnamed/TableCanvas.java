/*
 * Draws the game from shared static tables: images holds up to 21 loaded images, and parallel
 * arrays form a queue of up to 21 sprite placements that addSprite and addClippedSprite fill and
 * drawSprites empties. paint chooses a draw path from GameState.screenState only while
 * GameState.needsRepaint is set, and each path clears that flag. keyPressed turns key codes into
 * flags in GameState.keyPressed. Because the tables are static, constructing another canvas resets
 * them for every user.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableCanvas extends Canvas
{
    /**
     * Image slots filled by addImage and indexed by Sprite.imageSlot and the imageIndex queue.
     */
    static public Image images[];
	static public int imageIndex[] = null;
	static public int spriteX[] = null;
	static public int spriteY[] = null;
	static public int sourceX[] = null;
	static public int sourceY[] = null;
	static public int offsetX[] = null;
	static public int offsetY[] = null;
	static public int spriteHeight[] = null;
	static public int spriteWidth[] = null;
	static public boolean clipped[] = null;
	public GameState gameState;
	static public int spriteCount = 0;
	/**
	 * Slot addImage hands out when no slot above 0 is requested; it wraps from 20 back to 0.
	 */
	static private int nextImageSlot = 0;

    public Font font;

	public TableCanvas()
	{
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        nextImageSlot = 0;
        spriteCount = 0;

		images = new Image[21];
		imageIndex = new int[21];
		spriteX = new int[21];
		spriteY = new int[21];
		sourceX = new int[21];
		sourceY = new int[21];
		offsetX = new int[21];
		offsetY = new int[21];
		spriteHeight = new int[21];
		spriteWidth = new int[21];
		clipped = new boolean[21];
	}

    public void dispose()
    {
        this.gameState = null;
        this.font = null;
    }
    
	public void paint(Graphics g)
	{
		g.setColor(0xffffff);
		// Nothing is drawn unless something raised needsRepaint, and screen states not listed
		// below draw nothing.
		if(GameState.needsRepaint == true)
		{
			switch(GameState.screenState)
			{
				case 1:
					drawSplash(g);
					break;
				case 4:
					drawSprites(g);
					break;
                case 3:
                case 11:
                case 14:
                case 18:
                case 20:
                    drawHud(g);
                    break;
			}
		}
	}

	public void drawSprites(Graphics g)
	{
		int w = this.getWidth();
		int h = this.getHeight();
		for(int i = 0; i < spriteCount; i++)
		{
			// The clip is reset for every entry because a clipped entry leaves its smaller clip in
			// place for the next one.
			g.setClip(0, 0, w, h);
			if(images[imageIndex[i]] != null)
			{
				if(clipped[i] == true)
				{
					// Clip to one frame's rectangle at the sprite position, then shift the whole
					// sheet back by the frame's offset; offsetY 32 draws the sheet 32 pixels
					// higher, bringing frame 2 of a 16-pixel strip into the window.
					g.setClip(spriteX[i], spriteY[i], spriteWidth[i], spriteHeight[i]);
					g.drawImage(images[imageIndex[i]],
                        spriteX[i] - offsetX[i], spriteY[i] - offsetY[i], Graphics.TOP | Graphics.LEFT);
				}
				else
					g.drawImage(images[imageIndex[i]], spriteX[i], spriteY[i], Graphics.TOP | Graphics.LEFT);
			}
		}
        // The queue is emptied after each draw, so a sprite appears in a later frame only if it is
        // queued again.
        spriteCount = 0;
		GameState.needsRepaint = false;
	}

	public void keyPressed(int code)
	{
		// Number keys are matched on the raw code first; any other code falls through to its game
		// action.
		switch(code)
		{
			case Canvas.KEY_NUM0:
				GameState.keyPressed[0] = true;
				break;
			case Canvas.KEY_NUM1:
				GameState.keyPressed[14] = true;
				break;
			case Canvas.KEY_NUM2:
				GameState.keyPressed[15] = true;
				break;
			case Canvas.KEY_NUM3:
				GameState.keyPressed[16] = true;
				break;
			case Canvas.KEY_NUM4:
				GameState.keyPressed[17] = true;
				break;
			case Canvas.KEY_NUM5:
				GameState.keyPressed[0] = true;
				break;
			case Canvas.KEY_NUM6:
				GameState.keyPressed[19] = true;
				break;
			case Canvas.KEY_NUM7:
				GameState.keyPressed[20] = true;
				break;
			case Canvas.KEY_NUM8:
				GameState.keyPressed[21] = true;
				break;
			case Canvas.KEY_NUM9:
				GameState.keyPressed[22] = true;
				break;
			default:
				switch(this.getGameAction(code))
				{
					case Canvas.UP:
						GameState.keyPressed[2] = true;
						break;
                    case Canvas.LEFT:
                        GameState.keyPressed[5] = true;
                        break;
					case Canvas.RIGHT:
                        GameState.keyPressed[4] = true;
                        break;
					case Canvas.DOWN:
						GameState.keyPressed[3] = true;
						break;
					case Canvas.FIRE:
						GameState.keyPressed[0] = true;
						break;
				}

		}
	}

	/**
	 * Queues a whole-image draw; x and y carry 8 fractional bits, so an x of 2560 places the image
	 * at pixel 10.
	 */
	public void addSprite(Sprite sprite, int screenState, int x, int y)
	{
        // Keeps the index within the 21 slots: an add after the 21st wraps the count to 0 and
        // overwrites from slot 0.
        if(spriteCount > 20)
            spriteCount = 0;
		imageIndex[spriteCount] = sprite.imageSlot;
		spriteX[spriteCount] = x >> 8;
		spriteY[spriteCount] = y >> 8;
		sourceX[spriteCount] = sprite.cellX >> 8;
		sourceY[spriteCount] = sprite.cellY >> 8;
		spriteHeight[spriteCount] = sprite.frameHeight;
		spriteWidth[spriteCount] = sprite.frameWidth;
		clipped[spriteCount] = false;
        spriteCount++;
		GameState.needsRepaint = true;
	}

	/**
	 * Queues one frame of a sheet; drawSprites clips to the frame size and uses the offset set
	 * below to bring that frame into view.
	 */
	public void addClippedSprite(Sprite sprite, int x, int y, int frameNumber, int imageSlot)
	{
        if(spriteCount > 20)
            spriteCount = 0;
		imageIndex[spriteCount] = sprite.imageSlot;
		spriteX[spriteCount] = x >> 8;
		spriteY[spriteCount] = y >> 8;
		sourceX[spriteCount] = sprite.cellX >> 8;
		sourceY[spriteCount] = sprite.cellY >> 8;
		// verticalStrip marks frames stacked top to bottom, so the offset runs along y. Example:
		// frameHeight 16, frame 2 gives offsetY 32.
		if(sprite.verticalStrip == true)
		{
			offsetX[spriteCount] = 0;
			offsetY[spriteCount] = sprite.frameHeight * frameNumber;
		} else
		{
			// Side-by-side frames offset along x; frameWidth 32 and frame 1 give offsetX 32.
			offsetX[spriteCount] = sprite.frameWidth * frameNumber;
			offsetY[spriteCount] = 0;
		}
		spriteHeight[spriteCount] = sprite.frameHeight;
		spriteWidth[spriteCount] = sprite.frameWidth;
		clipped[spriteCount] = true;
        spriteCount++;
		GameState.needsRepaint = true;
	}

	static public int addImage(Image image, int requestedSlot)
	{
		// A slot above 0 is overwritten and returned as given; 0 or below takes nextImageSlot, so
		// slot 0 is filled only through the rotation, with the first such call returning 0 and the
		// next 1.
		if(requestedSlot > 0)
		{
			images[requestedSlot] = image;
				return requestedSlot;
		}
		int slot = nextImageSlot;
		images[slot] = image;
        nextImageSlot++;
        if(nextImageSlot > 20)
            nextImageSlot = 0;
		return slot;
	}

	static public int loadImage(String filePath, int slot)
	{
		Image image = null;
		try
		{
			// If the image can't be created the failure is printed and null is still stored in the
			// slot; drawSprites skips entries whose slot is null.
			image = Image.createImage(filePath);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return addImage(image, slot);
	}

	public void drawSplash(Graphics g)
	{
		g.drawImage(images[GameState.splashSprite.imageSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameState.needsRepaint = false;
	}

	/**
	 * Draws the menu image, then up to eight label lines in 25-pixel rows from y 55, then the
	 * cursor image beside the row chosen by GameState.cursorRow.
	 */
	public void drawHud(Graphics g)
	{
		int x = 0, y = 0;
		int cursorX = 10;
		int labelX = 0;
		int hudHeight = 55;
		int rowShift = 0;
		int row = 0;

		int displayRowHeight = 25;
		g.drawImage(images[GameState.menuSprite.imageSlot], x, y, Graphics.TOP | Graphics.LEFT);

		labelX = 27;
		// With the cursor hidden, labels start at x 10, the x where the cursor image is otherwise
		// drawn.
		if(GameState.hideCursor == true)
			labelX = 27 - 17;
		{
			y = hudHeight + (displayRowHeight * row);
			// The first line is a heading drawn slightly left and up; it pushes the other lines down one row
			if(GameState.labelLine1 != null)
			{
				g.drawString(GameState.labelLine1, labelX - 12, y - 1, Graphics.TOP | Graphics.LEFT);
				row += 1;
				rowShift = 1;
			}
			y = hudHeight + (displayRowHeight * row);
			if(GameState.labelLine2 != null)
			{
				g.drawString(GameState.labelLine2, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
			y = hudHeight + (displayRowHeight * row);

			if(GameState.labelLine3 != null)
			{
				g.drawString(GameState.labelLine3, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
			y = hudHeight + (displayRowHeight * row);
			if(GameState.labelLine4 != null)
			{
				g.drawString(GameState.labelLine4, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
			y = hudHeight + (displayRowHeight * row);
			if(GameState.labelLine5 != null)
			{
				g.drawString(GameState.labelLine5, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
			y = hudHeight + (displayRowHeight * row);
			if(GameState.labelLine6 != null)
			{
				g.drawString(GameState.labelLine6, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
			y = hudHeight + (displayRowHeight * row);
			if(GameState.labelLine7 != null)
			{
				g.drawString(GameState.labelLine7, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
			y = hudHeight + (displayRowHeight * row);
			if(GameState.labelLine8 != null)
			{
				g.drawString(GameState.labelLine8, labelX, y, Graphics.TOP | Graphics.LEFT);
			}
			row += 1;
		}
		if(GameState.hideCursor == false)
		{
			// Example: cursorRow 2 with a heading gives 55 + 25 * 3 + 3 = 133.
			y = hudHeight + (displayRowHeight * (GameState.cursorRow + rowShift)) + 3;
			g.drawImage(images[GameState.cursorSprite.imageSlot], cursorX, y, Graphics.TOP | Graphics.LEFT);

		}
		GameState.needsRepaint = false;
	}
}
