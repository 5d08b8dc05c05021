/*
 * Draws text from a glyph sheet and falls back to the system font for each character missing from
 * the map. The constructor splits the sheet width evenly among the map's characters. stringWidth
 * adds up the charWidth of each character, and drawString uses that total to resolve the
 * horizontal anchor before stepping x across each glyph or fallback character.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a glyph sheet: a strip of equal cells, one per character of the map, in map
 * order. Characters missing from the map are drawn with the system font.
 */
public class BitmapFont
{
	private final Image glyphs;
	private final String charMap;
	private final Font fallback;
	private final int cellWidth, cellHeight;

	public BitmapFont(Image glyphs, String charMap, Font fallback)
	{
		// With no sheet or no map, the map becomes empty, so every character takes the fallback
		// path and both cell sizes stay 0.
		this.charMap = charMap == null || glyphs == null ? "" : charMap;
		this.glyphs = glyphs;
		this.fallback = fallback;
		// This is integer division: a 205-pixel sheet over a 10-character map gives 20-pixel cells
		// and leaves the last 5 pixels unused.
		cellWidth = this.charMap.length() == 0 ? 0 : glyphs.getWidth() / this.charMap.length();
		cellHeight = this.charMap.length() == 0 ? 0 : glyphs.getHeight();
	}

	public int getHeight()
	{
		return Math.max(cellHeight, fallback.getHeight());
	}

	private int charWidth(char c)
	{
		return charMap.indexOf(c) >= 0 ? cellWidth : fallback.charWidth(c);
	}

	public int stringWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += charWidth(s.charAt(i));
		return w;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		// BOTTOM and BASELINE both lift y by the full line height, because glyphs and characters
		// are drawn from their top.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= getHeight();
		Font old = g.getFont();
		g.setFont(fallback);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int k = charMap.indexOf(c);
			if (k >= 0)
				g.drawRegion(glyphs, k * cellWidth, 0, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			else
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth(c);
		}
		g.setFont(old);
	}
}
