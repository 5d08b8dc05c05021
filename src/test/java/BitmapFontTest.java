/*
 * Checks text drawing after MidpTestSupport.boot. A BitmapFont is built from a solid red glyph
 * image mapped to "abc". GameRenderer must fall back to system fonts when GameScreen's bitmap
 * fonts are null.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {
	@Test
	public void mappedGlyphsAndFallbackCentred() {
		MidpTestSupport.boot();
		Image glyphs = Image.createImage(30, 10);
		Graphics gg = glyphs.getGraphics();
		gg.setColor(0xFF0000);
		gg.fillRect(0, 0, 30, 10);
		Font sys = Font.getFont(32, 0, 8);
		BitmapFont font = new BitmapFont(glyphs, "abc", sys);
		// The 30 px image over three glyphs gives 10 px each. "ab?" is 20 px plus the system width
		// of '?', which is not mapped.
		assertEquals(20 + sys.charWidth('?'), font.stringWidth("ab?"));
		assertEquals(Math.max(10, sys.getHeight()), font.getHeight());

		Image out = Image.createImage(40, 20);
		// 'b' is 10 px wide and centred at x 20, so it covers x 15 to 24. Pixel 14 stays white and
		// pixel 15 is red.
		font.drawString(out.getGraphics(), "b", 20, 0, Graphics.TOP | Graphics.HCENTER);
		int[] px = new int[2];
		out.getRGB(px, 0, 2, 14, 5, 2, 1);
		assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
		assertEquals(0xFF0000, px[1] & 0xFFFFFF);
	}

	// Without the bitmap fonts the battle's renderer measures and draws with the system fonts
	@Test
	public void rendererFallsBackToSystemFonts() {
		MidpTestSupport.boot();
		GameScreen.fontSmall = GameScreen.fontLarge = null;
		GameRenderer.init(0);
		Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		assertEquals(title.getHeight(), GameRenderer.titleFontHeight);
		assertEquals(title.stringWidth("ab"), GameRenderer.getTextWidth("ab", 1));
	}
}
