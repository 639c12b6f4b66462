/*
 * Describes one image cut into equal frames and loads it through TableCanvas. setupSprite is the
 * entry: it resets the sprite, turns a packed id into GameState.imagePath, then loadSprite places
 * the image in a canvas slot, reusing a static per-path cache, and derives frame size and count
 * from the column or row count. GameState.imagePath carries the path between these steps, so
 * selectImagePath has to run right before loadSprite.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Sprite
{
	private MIDlet midlet;
	private TableCanvas canvas;
	public int imageSlot;
	public int imageId;
	public int currentFrame;
	public int frameHeight;
	public int frameWidth;
    public int offsetX, offsetY;
	public int scaledWidth;
	public int scaledHeight;
    public int cellX, cellY;
    public boolean verticalStrip;
	public int frameCount;
	/**
	 * Keyed by image path and shared by every Sprite, so a path loaded before is not decoded
	 * again.
	 */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * Indexed by the low 16 bits of an id passed to selectImagePath.
	 */
	public static final String[] imageNames =
        {
            //0-19
            "ArmAnim_Down.png", "Blackjack.png", "Blackjack_Base.png", "Blank_Chip_Cursor.png", "Bust.png",
	        "Buy_Insurance.png", "cardback.png", "Casino_Splash2.png", "Chip_Cursor.png", "clubs_m.png",
            "Coin.png", "Deal_anim01.png", "diamonds_m.png", "Double.png", "Font.png",
            "hearts_m.png", "Hit_select.png", "Menu.png", "spades_m.png", "Split.png",
            //20-28
            "Wait.png", "Winner.png", "YouLose.png", "hand1.png", "hand2.png",
            "Push.png", "yourebroke.png", "blackjackcontrols.png", null
        };

	public Sprite(MIDlet midlet, TableCanvas gameCanvas)
	{
		this.midlet = midlet;
		this.canvas = gameCanvas;
		imageId = 0;
		imageSlot = 0;
	}

	static public void resetSprite(Sprite sprite)
	{
		sprite.currentFrame = 0;
		sprite.imageId = -1;
	}



    static public int loadSprite(Sprite sprite, int columns, int rows, int imageLocation)
    {
        String key = GameState.imagePath;
        // Reuse the cached image if this path was loaded before; it goes into a slot the same
        // way a newly loaded one does.
        if(imageCache.containsKey(key) == true)
            sprite.imageSlot = sprite.canvas.addImage((Image)imageCache.get(key), imageLocation);
        else
        {
            sprite.imageSlot = sprite.canvas.loadImage(GameState.imagePath, imageLocation);
            imageCache.put(key, sprite.canvas.images[sprite.imageSlot]);
        }
        sprite.frameCount = 1;
        // Columns take precedence: with more than one column the sheet is cut into side-by-side
        // frames and rows is ignored; a 96x32 image with 3 columns gives 32x32 frames and
        // frameCount 3.
        if(columns > 1)
        {
            sprite.frameHeight = sprite.canvas.images[sprite.imageSlot].getHeight();
            sprite.frameWidth = sprite.canvas.images[sprite.imageSlot].getWidth() / columns;
            sprite.frameCount = columns;
            sprite.verticalStrip = false;
        } else
        {
            sprite.frameWidth = sprite.canvas.images[sprite.imageSlot].getWidth();
            if(rows > 1)
            {
                sprite.frameHeight = sprite.canvas.images[sprite.imageSlot].getHeight() / rows;
                sprite.frameCount = rows;
                sprite.verticalStrip = true;
            } else
                sprite.frameHeight = sprite.canvas.images[sprite.imageSlot].getHeight();
        }
        sprite.offsetY = 0;
        sprite.offsetX = 0;
        // Frame size with 8 fractional bits, matching the >> 8 applied to positions in
        // TableCanvas.addSprite; a 32-pixel frame becomes 8192.
        sprite.scaledHeight = sprite.frameHeight << 8;
        sprite.scaledWidth = sprite.frameWidth << 8;
        
		return 0;
	}

    public static void selectImagePath(int imageId)
    {
        // High 16 bits hold the image type, low 16 bits the index into imageNames
        int nameIndex = imageId & 0xffff;
        int imageType = (imageId >> 16) & 0xff;

        switch(imageType)
        {
            // Only type 6 sets a path; any other type leaves GameState.imagePath unchanged, so
            // loadSprite loads the previous path again.
            case 6:
                GameState.imagePath = "/images/" + imageNames[nameIndex];
                break;
            default:
                break;
        }
    }

    public static int setupSprite(int imageId, Sprite sprite, int columns, int rows)
    {
        resetSprite(sprite);
        selectImagePath(imageId);
        sprite.imageId = imageId;
        // The sprite's current slot is passed as the requested one: slot 0, as set by the
        // constructor, takes the canvas's next rotating slot, while a slot above 0 is overwritten
        // in place.
        loadSprite(sprite, columns, rows, sprite.imageSlot);
        return 0;
    }
}
