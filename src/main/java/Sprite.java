import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite cut from a bank-1 image. A definition (bank 2, file r/&lt;id&gt;: a short
 * tag, a short count, then count shorts) holds:
 * [0] bank-1 index of the frame sheet (image id 0x10000 | index), -1 for none;
 * [1] frame width; [2] frame height; [3] frame duration in ms (0 = still);
 * [4] frame count; [5] hotspot x; [6] hotspot y.
 * Frames are cut from the sheet left to right, then top to bottom.
 */
public class Sprite
{
	/**
	 * No sheet and zero frames, so a missing definition adds no frames.
	 */
	private static final short[] EMPTY = { -1, 0, 0, 0, 0, 0, 0 };
	// Bank-2 indices that loadAll scans.
	private static final int BANK_SIZE = 0x80;
	private static final Hashtable defCache = new Hashtable();
	private static final Hashtable sheetCache = new Hashtable();

	private final short[] firstDef;
	// Per frame: its definition, the sheet it is cut from and its index in that sheet.
	private final short[][] frameDefs;
	private final Image[] frameImages;
	private final int[] frameIndex;
	private final boolean loop;
	private int time;
	public int frame;

	public Sprite(short[] def, boolean loop)
	{
		this(new short[][] { def }, loop);
	}

	// The frames of all definitions, one after the other.
	public Sprite(short[][] defs, boolean loop)
	{
		this.loop = loop;
		// The array is cloned so that replacing null entries does not write into the caller's
		// array.
		defs = defs.clone();
		int count = 0;
		for (int i = 0; i < defs.length; i++)
		{
			if (defs[i] == null)
				defs[i] = EMPTY;
			count += defs[i][4];
		}
		frameDefs = new short[count][];
		frameImages = new Image[count];
		frameIndex = new int[count];
		int n = 0;
		for (int i = 0; i < defs.length; i++)
		{
			Image img = sheet(defs[i]);
			for (int j = 0; j < defs[i][4]; j++, n++)
			{
				frameDefs[n] = defs[i];
				frameImages[n] = img;
				frameIndex[n] = j;
			}
		}
		// defs needs at least one entry; a null first entry leaves firstDef as EMPTY.
		firstDef = defs[0];
	}

	// The definition of a bank-2 id; null for -1 or a missing resource.
	public static short[] load(int id)
	{
		if (id == -1)
			return null;
		short[] def = (short[]) defCache.get(new Integer(id));
		// Only definitions that were read are cached; a missing resource is looked up again on
		// every call.
		if (def == null)
		{
			try
			{
				def = read(id);
			}
			catch (IOException e)
			{
				def = null;
			}
		}
		return def;
	}

	// Preloads every bank-2 definition.
	public static void loadAll() throws IOException
	{
		for (int i = 0; i < BANK_SIZE; i++)
			read(0x20000 | i);
	}

	private static short[] read(int id) throws IOException
	{
		DataInputStream in = Platform.openStream(id);
		if (in == null)
			return null;
		try
		{
			// The tag is skipped.
			in.readShort();
			short[] def = new short[in.readShort()];
			for (int i = 0; i < def.length; i++)
				def[i] = in.readShort();
			defCache.put(new Integer(id), def);
			return def;
		}
		finally
		{
			in.close();
		}
	}

	private static Image sheet(short[] def)
	{
		if (def[0] < 0)
			return null;
		Integer key = new Integer(0x10000 | def[0]);
		Image img = (Image) sheetCache.get(key);
		if (img == null && (img = Platform.loadImage(key.intValue())) != null)
			sheetCache.put(key, img);
		return img;
	}

	/** Frames first .. first + count - 1 of a bank-2 sprite side by side in one image; null when missing. */
	public static Image loadImage(int id, int first, int count)
	{
		short[] def = load(id);
		Image src;
		if (def == null || (src = sheet(def)) == null)
			return null;
		int w = def[1], h = def[2];
		// A 96-pixel sheet of 24-pixel frames has 4 columns, so frame 6 sits at (48, h).
		int cols = src.getWidth() / w;
		int[] rgb = new int[w * count * h];
		for (int k = 0; k < count; k++)
		{
			int f = first + k;
			// The scan length w * count places frame k at x = k * w in the strip.
			src.getRGB(rgb, k * w, w * count, f % cols * w, f / cols * h, w, h);
		}
		return Image.createRGBImage(rgb, w * count, h, true);
	}

	public short[] getDefinition()
	{
		return firstDef;
	}

	private short[] def()
	{
		// A frame out of range falls back to the first definition.
		return frame >= 0 && frame < frameDefs.length ? frameDefs[frame] : firstDef;
	}

	public int getWidth()
	{
		return def()[1];
	}

	public int getHeight()
	{
		return def()[2];
	}

	public int getOffsetX()
	{
		return def()[5];
	}

	public int getOffsetY()
	{
		return def()[6];
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
		time = 0;
	}

	// Advances by ms; a sprite that does not loop stops on its last frame.
	public void update(int ms)
	{
		int duration = def()[3];
		// Still sprites and single-frame sprites never advance.
		if (duration <= 0 || frameDefs.length < 2)
			return;
		time += ms;
		// A long step can pass several frames at once.
		while (time >= duration)
		{
			time -= duration;
			if (frame + 1 < frameDefs.length)
				frame++;
			else if (loop)
				frame = 0;
			else
			{
				time = 0;
				return;
			}
		}
	}

	// Draws the current frame with its hotspot at (x, y).
	public void paint(Graphics g, int x, int y)
	{
		if (frame < 0 || frame >= frameDefs.length || frameImages[frame] == null)
			return;
		short[] def = frameDefs[frame];
		int w = def[1], h = def[2];
		int cols = frameImages[frame].getWidth() / w;
		int f = frameIndex[frame];
		// The hotspot is subtracted, so (x, y) is where the hotspot lands.
		g.drawRegion(frameImages[frame], f % cols * w, f / cols * h, w, h, 0, x - def[5], y - def[6],
				Graphics.TOP | Graphics.LEFT);
	}
}
