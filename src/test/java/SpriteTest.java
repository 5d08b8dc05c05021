/*
 * Checks Sprite's loading of definitions and image sheets, its frame timing, and its empty
 * fallback for a missing definition, with the MIDP test support booted first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void boot() {
		MidpTestSupport.boot();
	}

	@Test
	public void progressBarFromItsDefinition() throws Exception {
		Sprite.loadAll();
		Sprite bar = new Sprite(Sprite.load(131081), false);
		assertEquals(10, bar.getDefinition()[4]);
		assertEquals(120, bar.getWidth());
		assertEquals(8, bar.getHeight());
		assertEquals(60, bar.getOffsetX());
		assertEquals(4, bar.getOffsetY());
	}

	@Test
	public void mapSheetCutAsImage() {
		Image sheet = Sprite.loadImage(131140, 0, 1);
		assertEquals(96, sheet.getWidth());
		assertEquals(48, sheet.getHeight());
	}

	@Test
	public void updateLoopsOrStops() {
		// The assertions bear out 3 frames at 100 ms each. 250 ms reaches frame 2; 100 ms more
		// wraps the looping sprite to 0, while the one-shot sprite holds its last frame.
		short[] def = { -1, 8, 8, 100, 3, 0, 0 };
		Sprite loop = new Sprite(def, true), once = new Sprite(def, false);
		loop.update(250);
		once.update(250);
		assertEquals(2, loop.frame);
		loop.update(100);
		once.update(500);
		assertEquals(0, loop.frame);
		assertEquals(2, once.frame);
	}

	@Test
	public void missingDefinitionGivesEmptySprite() {
		// The sprite built from definition -1 has no frames, yet it still updates and paints
		// without failing.
		assertNull(Sprite.load(0x2007F));
		Sprite empty = new Sprite(Sprite.load(-1), true);
		assertEquals(0, empty.getDefinition()[4]);
		empty.update(1000);
		empty.paint(Image.createImage(4, 4).getGraphics(), 0, 0);
		assertNull(Sprite.loadImage(0x2007F, 0, 1));
	}
}
