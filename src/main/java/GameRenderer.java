/*
 * Static drawing layer over one shared Graphics. init chooses the two fonts: the GameScreen bitmap
 * fonts when both exist, otherwise system fonts wrapped in glyphless BitmapFonts. It also caches
 * their heights and sizes the image array. begin must run before any draw call in a frame, because
 * every method reads the graphics and screen size it stores. Clip changes go through a fixed
 * ten-entry stack, where intersectClip pushes and its caller pops after drawing, and alignRect
 * places boxes relative to the whole screen for menus and images.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer
{
	/**
	 * Index 0 is the small font behind bodyFontHeight and index 1 the large font behind
	 * titleFontHeight; measuring and drawing methods take these indices.
	 */
	public static BitmapFont[] fonts;
	public static Font[] systemFonts;

	/**
	 * Parallel to imageIds: images[i] stays null until loadImage fills it from imageIds[i], and a
	 * negative id marks a slot with nothing to load.
	 */
	public static Image[] images;
	public static int[] imageIds;

	//Text metrics cache
	public static int bodyFontHeight;
	public static int titleFontHeight;

	public static Graphics graphics;

	public static int screenWidth, screenHeight;

	private static int clipDepth;
	/**
	 * Saved clips as x, y, width, height; clipDepth counts used entries, so at most ten pushes may
	 * be open at once.
	 */
	private static final int[][] clipStack = new int[10][4];
	/**
	 * Shared scratch output of alignRect; drawMenu and drawImageAt overwrite it on every call.
	 */
	public static int[] alignedRect = new int[4];

	public static final void init(int imageCount)
	{
		if (GameScreen.fontSmall != null && GameScreen.fontLarge != null)
		{
			// Bitmap fonts are set up once and kept, while the else branch rebuilds fonts on every
			// call and caches only the system fonts.
			if (fonts == null)
			{
				fonts = new BitmapFont[2];

				fonts[0] = GameScreen.fontSmall;
				fonts[1] = GameScreen.fontLarge;
			}
		}
		else
		{
			if (systemFonts == null)
			{
				systemFonts = new Font[2];

				systemFonts[0] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				systemFonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			}
			// Without the bitmap fonts, fonts holds glyphless BitmapFonts that draw with the system
			// fonts.
			fonts = new BitmapFont[2];

			fonts[0] = new BitmapFont(null, null, systemFonts[0]);
			fonts[1] = new BitmapFont(null, null, systemFonts[1]);
		}

		titleFontHeight = getFontHeight(1);
		bodyFontHeight = getFontHeight(0);

		// With an imageCount of zero or less, any previous image array is kept.
		if (imageCount > 0)
		{
			images = new Image[imageCount];
		}
	}

	/**
	 * Loads slot i on first use only; images and imageIds must both be set and hold index i.
	 */
	public static final void loadImage(int i)
	{
		if (images[i] != null || imageIds[i] < 0)
		{
			return;
		}

		images[i] = Platform.loadImage(imageIds[i]);
	}

	public static final void begin(Graphics g, int w, int h)
	{
		graphics = g;

		screenWidth = w;
		screenHeight = h;

		// Resetting the depth discards any pushes left open by the previous frame.
		clipDepth = 0;

		resetClip();
	}

	public static final void resetClip()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void pushClip()
	{
		// Stores the current clip at clipDepth and then increments it; popClip undoes the latest
		// push, so calls must pair.
		int i = clipDepth++;

		clipStack[i][0] = graphics.getClipX();
		clipStack[i][1] = graphics.getClipY();
		clipStack[i][2] = graphics.getClipWidth();
		clipStack[i][3] = graphics.getClipHeight();
	}

	public static final void popClip()
	{
		int i = --clipDepth;

		graphics.setClip(clipStack[i][0], clipStack[i][1], clipStack[i][2], clipStack[i][3]);
	}

	/**
	 * Clamps the rectangle to the screen and sets it as the clip, without intersecting the current
	 * clip or pushing. For example, x -10 with width 50 becomes x 0 with width 40. Returns false
	 * when nothing is left, with the clip still set to that empty rectangle.
	 */
	public static final boolean setClipRect(int x, int y, int w, int h)
	{
		if (x < 0)
		{
			w += x;
			x = 0;
		}

		if (y < 0)
		{
			h += y;
			y = 0;
		}

		if (x + w > screenWidth)
		{
			w = screenWidth - x;
		}

		if (y + h > screenHeight)
		{
			h = screenHeight - y;
		}

		graphics.setClip(x, y, w, h);

		if (w <= 0 || h <= 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * On success the old clip is pushed and the caller must popClip; on false nothing is pushed
	 * and the clip is unchanged.
	 */
	private static boolean intersectClip(int x, int y, int w, int h)
	{
		int cw, ch;
		int d;

		cw = graphics.getClipWidth();
		ch = graphics.getClipHeight();

		if ((d = graphics.getClipX() - x) > 0)
		{
			x += d;
			w -= d;

			if (w <= 0)
			{
				return false;
			}
		}
		else
		{
			// Here x lies at or right of the clip's left edge, so cw becomes the clip width left
			// from x: a clip from 10, 100 wide, with x 50 gives cw 60, and a width of 80 is then
			// cut to 60.
			cw += d;
		}

		if ((d = graphics.getClipY() - y) > 0)
		{
			y += d;
			h -= d;

			if (h <= 0)
			{
				return false;
			}
		}
		else
		{
			ch += d;
		}

		// When x lies past the clip's right edge, cw is negative, which cuts w to zero or below
		// and returns false.
		if ((d = w - cw) > 0)
		{
			w -= d;

			if (w <= 0)
			{
				return false;
			}
		}

		if ((d = h - ch) > 0)
		{
			h -= d;

			if (h <= 0)
			{
				return false;
			}
		}

		pushClip();
		graphics.setClip(x, y, w, h);

		return true;
	}

	private static int getFontHeight(int font)
	{
		return fonts[font].getHeight();
	}

	public static final int getTextWidth(String s, int font)
	{
		return fonts[font].stringWidth(s);
	}

	public static final String[] wrapText(String s, int lineWidth, int font)
	{
		return Menu.wrapText(s, fonts[font], lineWidth);
	}

	private static void drawTextAligned(String s, int x, int y, int font, int anchor)
	{
		//Vertical centering is done here from the font height
		if ((anchor & Graphics.VCENTER) != 0)
		{
			anchor &= ~Graphics.VCENTER;

			// For example, a 12-pixel font moves y up by 6 before the flag is cleared and defaults
			// are added.
			y -= getFontHeight(font) / 2;
		}

		anchor = toAnchorFlags(anchor);

		fonts[font].drawString(graphics, s, x, y, anchor);
	}

	public static final void drawText(String s, int x, int y, int font)
	{
		drawTextAligned(s, x, y, font, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The given x and y are offsets added to the placement, and padding applies only on
	 * edge-aligned axes, never on centred ones.
	 */
	public static final void alignRect(int[] dst, int x, int y, int w, int h, int padding, int anchor)
	{
		int free;

		dst[2] = w;
		dst[3] = h;

		// The free space on an axis is spread by anchor. For example, on a 240-wide screen a
		// 100-wide rect centred gets x += 70, and right-aligned with padding 4 gets x += 136.
		free = screenWidth - w;

		if ((anchor & Graphics.HCENTER) != 0)
		{
			x += free / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x += free - padding;
		}
		else
		{
			x += padding;
		}

		free = screenHeight - h;

		if ((anchor & Graphics.VCENTER) != 0)
		{
			y += free / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y += free - padding;
		}
		else
		{
			y += padding;
		}

		dst[0] = x;
		dst[1] = y;
	}

	public static final void drawFullPanel(int colorTop, int colorBottom)
	{
		Menu.drawBox(graphics, 0, 0, screenWidth, screenHeight, colorTop, colorBottom, 4);
	}

	public static final void drawImage(int i, int x, int y)
	{
		Platform.drawImage(graphics, images[i], x, y, 0);
	}

	public static final void drawImageAt(int i, int x, int y, int anchor, int align)
	{
		drawImageAligned(images[i], x, y, 0, anchor, align);
	}

	public static final void drawImageFrame(int i, int w, int h, int frame, int x, int y)
	{
		if (x + w < 0 || y + h < 0 || x >= screenWidth || y >= screenHeight)
		{
			return;
		}

		Image image;
		int perColumn;
		int column, row;

		image = images[i];
		// The image is a grid of w by h frames laid out column by column. perColumn is the frame
		// count per column, so frame 5 with perColumn 3 is column 1, row 2.
		perColumn = image.getHeight() / h;

		column = frame / perColumn;
		row = frame % perColumn;

		if (intersectClip(x, y, w, h))
		{
			// With 16 by 16 frames, frame 5 at perColumn 3 draws the whole sheet at x - 16, y - 32
			// under a 16 by 16 clip, so only that frame shows.
			Platform.drawImage(graphics, image, x - column * w, y - row * h, 0);

			popClip();
		}
	}

	private static void drawImageAligned(Image image, int x, int y, int padding, int anchor, int align)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rect = alignedRect;

		alignRect(rect, x, y, w, h, padding, align);
		anchor = toAnchorFlags(anchor);

		Platform.drawImage(graphics, image, rect[0], rect[1], anchor);
	}

	/**
	 * Adds LEFT when no horizontal flag is set and TOP when no vertical one is; 0 becomes TOP |
	 * LEFT, and HCENTER alone becomes HCENTER | TOP.
	 */
	private static final int toAnchorFlags(int anchor)
	{
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.TOP | Graphics.BASELINE)) == 0)
		{
			//Default to top
			anchor |= Graphics.TOP;
		}

		return anchor;
	}

	public static final void drawFrame(int[] rect, int color, int outset, int rings)
	{
		DirectGraphics gr;

		//Colors with an alpha part go through DirectGraphics
		if (color >> 24 != 0)
		{
			// The shift is signed, so any nonzero top byte, including 0xff, takes this branch.
			gr = DirectUtils.getDirectGraphics(graphics);

			gr.setARGBColor(color);
		}
		else
		{
			graphics.setColor(color & 0x00ffffff);
		}

		// When the inset would leave no hollow centre, a solid fill is drawn instead. For example,
		// a 2-wide box with outset 0 and rings 2 gives 2 - 4 <= 0.
		if (MathUtil.min(rect[2], rect[3]) + ((outset - rings) << 1) <= 0)
		{
			graphics.fillRect(rect[0] - outset, rect[1] - outset, rect[2] + (outset << 1), rect[3] + (outset << 1));
		}
		else if (rings <= 1)
		{
			// drawRect covers width + 1 by height + 1 pixels, so one is taken off to match the
			// area fillRect would cover.
			graphics.drawRect(rect[0] - outset, rect[1] - outset, rect[2] + (outset << 1) - 1, rect[3] + (outset << 1) - 1);
		}
		else
		{
			int ring, out;

			// Each pass draws one ring one pixel further in, starting outset pixels outside the frame.
			for (ring = 0; ring < rings; ring++)
			{
				// For example, outset 2 with 3 rings draws at 2, 1 and 0 pixels outside rect, the
				// last on its edge.
				out = outset - ring;

				graphics.drawRect(rect[0] - out, rect[1] - out, rect[2] + (out << 1) - 1, rect[3] + (out << 1) - 1);
			}
		}
	}

	public static final void fillClip(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	/**
	 * Draws a filled triangle of depth rows, row i being 2i + 1 wide, turned by facing. With
	 * facing 0 and depth 3, rows at sy - 1, sy and sy + 1 have widths 1, 3 and 5 centred on sx, so
	 * the tip points up.
	 */
	public static final void drawWedge(int sx, int sy, int depth, int color, int facing)
	{
		graphics.setColor(color);

		for (int i = 0; i < depth; i++)
		{
			fillRotatedRect(-i, -depth / 2 + i, i * 2 + 1, 1, sx, sy, facing);
		}
	}

	public static final void fillRectColor(int x, int y, int w, int h, int color)
	{
		graphics.setColor(color);

		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Maps a local rectangle through facing, which must be 0 to 3; facing 0 leaves it unchanged,
	 * and facing 1 turns local x into screen y and local y into negative screen x. A negative
	 * extent is flipped by moving the origin back extent + 1, so the mapped origin pixel stays
	 * covered.
	 */
	private static void fillRotatedRect(int x, int y, int w, int h, int sx, int sy, int facing)
	{
		int dx = MathUtil.dirX[facing];
		int dy = MathUtil.dirY[facing];

		int x0, y0;
		int extentX, extentY;

		x0 = sx + (-dx*y - dy*x);
		y0 = sy + ( dx*x - dy*y);

		extentX = -dx*h - dy*w;
		extentY = dx*w - dy*h;

		if (extentX < 0)
		{
			x0 += extentX + 1;
			extentX = -extentX;
		}

		if (extentY < 0)
		{
			y0 += extentY + 1;
			extentY = -extentY;
		}

		graphics.fillRect(x0, y0, extentX, extentY);
	}

	/**
	 * Needs loadBorderFrames to have run, since style 0 draws the eight-frame border.
	 */
	private static void drawPanel(int x, int y, int w, int h, int colorTop, int colorBottom)
	{
		Menu.drawBox(graphics, x, y, w, h, colorTop, colorBottom, 4);

		GameScreen2.drawFramedBox(graphics, x, y, w, h, 0);
	}

	public static final void drawMenu(Menu menu, int padding, int anchor, int cx, int cy)
	{
		alignRect(alignedRect, 0, 0, menu.width, menu.height, padding, anchor);

		drawMenuFrame(menu, alignedRect, cx, cy);
	}

	public static final void drawMenuFrame(Menu menu, int[] rect, int cx, int cy)
	{
		// The panel is skipped when a side is 1 or less, but the menu is still painted at the
		// rectangle's corner.
		if (rect[2] > 1 && rect[3] > 1)
		{
			drawPanel(rect[0], rect[1], rect[2], rect[3], 0x9ea876, 0xc0c233);
		}

		menu.paint(graphics, rect[0], rect[1]);
	}
}
