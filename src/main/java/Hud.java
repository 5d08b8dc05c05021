/*
 * Keeps all state for the battle screen and the campaign map in static fields and draws both, with
 * their top and bottom bars and a rotating status message. layoutHud fills layoutValues with bar
 * heights and text widths. buildTileGrid turns Fleet cell bits into a grid of tile images and
 * marker overlays for two stacked layers. updateCursor computes camera and cursor targets into
 * hudValues as fixed-point numbers, and copyShownValues copies them into shownValues, which is
 * what the draw methods read. The layout and the grid must therefore exist before drawBoard or
 * drawCampaignMap runs, and tickCount drives both the timer and the message rotation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{
	/**
	 * Pixel bounds {x, y, w, h} of the campaign map: 5 columns and 6 rows of 44-pixel cells plus a
	 * closing grid line, so 5 * 44 + 1 = 221 and 6 * 44 + 1 = 265. updateCursor passes it to
	 * placeRect as the hole.
	 */
	public static final int[] BOARD_BOUNDS = { 0, 0, 221, 265 };
	/**
	 * Width and height of the repeating background image 101 in drawBoard; toCellRange uses them
	 * to find which copies of it cover the view.
	 */
	public static final int[] CELL_STEP = { 68, 64 };

	/**
	 * Compared against timerEnd, messageExpiry and nextMessageTime; resetState sets it to zero.
	 */
	public static int tickCount;
	/**
	 * Tick at which isTimerActive turns false; resetState and resetTimer set it to zero, which
	 * means no timer is running.
	 */
	private static int timerEnd;
	/**
	 * Only entries 2 and 3 are written, with the screen size; drawBoard uses them as the size of
	 * the view window when it picks background images.
	 */
	private static int[] frameRect = new int[4];
	/**
	 * Width and height of the area left between the top and bottom bars, worked out in
	 * updateCursor; drawBoard clips to it and placeRect treats it as the screen.
	 */
	private static int[] viewSize = new int[2];
	/**
	 * Screen position of board pixel (0, 0) in drawBoard: the negated scroll plus layoutValues[3]
	 * across, and the top bar height down. drawSprites and drawTokens add layer offsets to it.
	 */
	private static int[] anchorOffset = new int[2];
	/**
	 * Set by event 0x15000000 and cleared by init; while it is set, slots with bit 0x80 are drawn
	 * and event 0x1B000000 holds the timer for 3000 ticks.
	 */
	public static boolean bonusReady;
	/**
	 * By index: 0 and 6 status text width, 1 widest unwrapped message, 2 width of the shown
	 * message line, 7 and 8 font-based status offsets, 10 and 11 counter and page text widths, 12
	 * and 14 campaign top and bottom bar heights, 15 and 18 battle top and bottom bar heights, 13
	 * and 19 paddings, 16 and 17 two choices of top inset, 21 and 22 the frame size of image 12.
	 */
	public static int[] layoutValues = new int[23];
	/**
	 * Scratch rect {x, y, w, h}; computeRect and drawBox both overwrite it, so callers copy what
	 * they need into locals before calling either one.
	 */
	private static int[] tmpRect = new int[4];
	private static int[] cellRect = new int[4];
	/**
	 * The rect that placeRect fits; its x and y become the scroll target stored in hudValues.
	 */
	private static int[] drawRect = new int[4];
	/**
	 * Slot references packed as side << 8 | slot index and sorted by slot row and column; null
	 * makes drawSprites sort them again.
	 */
	private static int[] drawOrder;
	/**
	 * Pads for placeRect as {min, max} pairs per axis, that is left, right, top and bottom;
	 * updateCursor switches the top one between layoutValues[16] and [17].
	 */
	private static int[] markerInsets = new int[4];
	/**
	 * Same pair layout as markerInsets; it keeps a 4-pixel margin around the campaign map.
	 */
	private static int[] paddings = new int[4];
	/**
	 * The current message split into lines no wider than layoutValues[1]; every line except the
	 * last ends with text 13.
	 */
	public static String[] messageLines;
	public static String message;
	private static int messageLineIndex;
	private static int nextMessageTime;
	/**
	 * Tick at which the message is cleared; zero means it stays until it is cleared or replaced.
	 */
	private static int messageExpiry;
	/**
	 * Targets in MathUtil.toFixed form: 0 and 1 board scroll, 5 and 6 token offset, 7 and 8
	 * campaign scroll, 9 and 10 campaign cursor, 11 charge bar width.
	 */
	public static int[] hudValues = new int[12];
	/**
	 * Drawing reads these. They lag behind hudValues until copyShownValues runs, except where a
	 * method writes both arrays.
	 */
	private static int[] shownValues = new int[12];
	/**
	 * updateCounterText fills both texts, layoutHud resets them to null, and drawCampaignMap
	 * rebuilds them when either one is null.
	 */
	private static String counterText;
	private static String pageText;
	/**
	 * Layer that gets the grid, tokens and slots this frame: selected * 2, plus one unless a slide
	 * is running and the current player is the selected one.
	 */
	private static int activeLayer;
	/**
	 * One int per 25-pixel cell of both stacked layers. The low 12 bits are an image index (101 is
	 * a plain cell), bit 15 is a marker flag, bits 16 to 19 hold the marker frame, and the top
	 * byte holds alignment flags 0x20 (bottom) and 0x08 (right).
	 */
	public static int[][] tileGrid;
	/**
	 * Board cell offset inside each layer, taken from Fleet.boardInfo; lowerOriginY is originY
	 * moved down by one layer height plus the three-row gap.
	 */
	public static int originX;
	public static int originY;
	public static int lowerOriginY;
	public static Vector animationQueue = new Vector();
	public static int idleTicks;
	/**
	 * Copy of slotData[side][slot][4] for up to 20 slots per side, refreshed by copySlots.
	 */
	public static int[][] slotBits = new int[2][20];
	public static byte[][] markers;
	// Tutorial highlight on the campaign map: 0 none, 1 own base, 2 outpost, 3 enemy base, 4 treasure.
	public static int tutorialHighlight;
	/**
	 * Iteration state of nextSlot: the position in drawOrder and the side and slot it unpacked
	 * there.
	 */
	private static int orderIndex;
	private static int orderSide;
	private static int orderSlot;
	/**
	 * Rows are tried in order and the first whose mask is fully present in the pattern wins, so
	 * entries that need more matching neighbours come first. Low bit 1 or 2 of the mask must match
	 * the cell's own flag, and bits 4 to 11 must match the neighbour bits from directionTable. The
	 * mask-1 row catches any leftover flag-1 cell, and the final mask-0 row matches anything and
	 * yields image 101.
	 */
	public static final int[] tileFlagTable =
	{	
		// tile image, neighbour mask in the low 12 bits | orientation flags
		0x00000018, 0x00000FF2, 
		0x00000021, 0x00000FE2, 
		0x00000024, 0x00000F72, 
		0x00000022, 0x00000FD2, 
		0x00000023, 0x00000FB2, 
		0x00000018, 0x00000F02, 
		0x00000019, 0x20000E02, 
		0x0000001B, 0x00000D02, 
		0x0000001D, 0x00000B02, 
		0x0000001F, 0x08000702, 
		0x0000001A, 0x20000C42, 
		0x0000001C, 0x00000982, 
		0x0000001E, 0x08000312, 
		0x00000020, 0x28000622,
		0x00000025, 0x00000FF1, 
		0x0000002E, 0x00000FE1, 
		0x00000031, 0x00000F71, 
		0x0000002F, 0x00000FD1,
		0x00000030, 0x00000FB1, 
		0x00000025, 0x00000F01, 
		0x00000026, 0x20000E01, 
		0x00000028, 0x00000D01,
		0x0000002A, 0x00000B01, 
		0x0000002C, 0x08000701, 
		0x00000027, 0x20000C41, 
		0x00000029, 0x00000981, 
		0x0000002B, 0x08000311, 
		0x0000002D, 0x28000621, 
		0x00000025, 0x00000001, 
		0x00000065, 0x00000000,
	};
	/**
	 * One row per neighbour, clockwise from the one above: the orthogonal neighbours give bits
	 * 0x100 to 0x800 and the diagonal ones 0x10 to 0x80.
	 */
	public static final int[] directionTable =
	{
		// flag, dx, dy
		0x00000100, 0x00000000, 0xFFFFFFFF, 
		0x00000010, 0x00000001, 0xFFFFFFFF, 
		0x00000200, 0x00000001, 0x00000000, 
		0x00000020, 0x00000001, 0x00000001, 
		0x00000400, 0x00000000, 0x00000001, 
		0x00000040, 0xFFFFFFFF, 0x00000001, 
		0x00000800, 0xFFFFFFFF, 0x00000000, 
		0x00000080, 0xFFFFFFFF, 0xFFFFFFFF, 
	};

	/**
	 * Indexed by slot type, and each type has as many parts as its number, so type 2 holds 13 + 2
	 * * 5 = 23 ints. Type 0 is empty.
	 */
	public static final int[][] spriteSlots =
	{	
		// per orientation: x, y, image, overlay dx, overlay dy, overlay image; then part count and parts of (frame row, x, y, mirrored x, mirrored y)
		new int[0],
		new int[] { 2, 3, 54, 6, 11, 58, 3, 2, 77, -3, 1, 81, 1, 0, 23, 9, 8, 26 },
		new int[] { 3, -1, 55, 5, 14, 59, 2, 4, 78, -3, 5, 82, 2, 2, 18, 11, 9, 19, 0, 53, 10, 9, 54 },
		new int[] { 2, -4, 56, 3, 18, 60, -1, 5, 79, -4, 3, 83, 3, 2, 25, 13, 12, 26, 3, 50, 16, 12, 53, 2, 78, 11, 12, 75 },
		new int[] { -1, -9, 57, 18, 24, 61, 2, 3, 80, -4, 4, 84, 4, 2, 29, 16, 9, 24, 1, 56, 20, 9, 45, 1, 83, 18, 9, 71, 4, 111, 13, 10, 94 },
	};
	/**
	 * Indexed by a part's frame row, with six {image, dx, dy} triples. drawSlot starts at triple
	 * index frameSet * 6 + 3 * orientation for a part whose bit is set, and at 12 + 3 *
	 * orientation otherwise, then subtracts dx and dy from the part position.
	 */
	public static final int[][] frameTable =
	{
		// image, offset x, offset y
		new int[] { 62, 12, 33, 85, 8, 32, 67  , 12, 33, 90, 8, 32, 72, 12, 33, 95, 5, 32, },
		new int[] { 63, 9, 41, 86, 9, 40, 68   , 8, 39, 91, 9, 40, 73, 6, 26, 96, 8, 29, },
		new int[] { 64, 18, 31, 87, 5, 31, 69  , 18, 31, 92, 5, 31, 74, 2, 31, 97, 1, 25, },
		new int[] { 65, 8, 42, 88, 9, 39, 70   , 8, 42, 93, 9, 40, 75, 6, 30, 98, 7, 32, },
		new int[] { 66, 7, 31, 89, 9, 36, 71   , 7, 31, 94, 9, 36, 76, 0, 18, 99, 0, 17, },
	};

	/**
	 * Indexed by slot type; drawSlot reads it only for orientation 0, as its comment describes.
	 */
	private static final int[][] clipStrips =
	{	
		// clip strips as pairs of (x, extra height)
		new int[0],
		new int[] { 0, 14, 10, 17, 13, 23, 50 },
		new int[] { 0, 13, 10, 20, 15, 26, 66 , 20, 75},
		new int[] { 0, 14, 7, 20, 13, 25, 73, 21, 76, 18, 100 },
		new int[] { 0, 15, 19, 22, 25, 27, 101, 25, 107, 18, 125 },
	};

	/**
	 * {x, y, image} triples drawn on the campaign map; layoutHud builds them from image sizes, but
	 * only when state is 4 and game mode is 2.
	 */
	private static int[][] mapImages;

	/**
	 * Triples {dx, dy, wedge direction} for the four neighbours of the campaign cursor: left,
	 * right, up and down.
	 */
	private static final int[] neighborOffsets = { 0xFFFFFFFF, 0x00000000, 0x00000003, 0x00000001, 0x00000000, 0x00000001, 0x00000000, 0xFFFFFFFF, 0x00000000, 0x00000000, 0x00000001, 0x00000002 };
	public static final int[][] slotOrigins = new int[2][2];
	/**
	 * For selected side s, side s draws on layer 2s + 1 and the other side on 2s; drawSprites
	 * fills this array and slotOrigins.
	 */
	public static final int[] sideLayers = new int[2];

	/**
	 * Drops the grid, the draw order, the markers and the message. rebuildLayout and init have to
	 * run before the next drawBoard, because drawTiles reads tileGrid directly.
	 */
	public static final void releaseBuffers()
	{
		drawOrder = null;
		clearMessage();
		tileGrid = null;
		markers = null;
	}

	/**
	 * Zeroes both value arrays apart from index 3, plus the timer and the message, so the next
	 * frame starts with no leftover targets.
	 */
	public static final void resetState()
	{
		MathUtil.fillInts(shownValues, 0);
		MathUtil.fillInts(hudValues, 0);
		shownValues[3] = hudValues[3] = 8192;
		tickCount = 0;
		timerEnd = 0;
		clearMessage();
	}

	/**
	 * Per-battle set-up. Markers restored with a saved battle are kept; the special reveal of the
	 * last battle is not.
	 */
	public static final void init()
	{
		if(markers == null)
			markers = new byte[0][4];
		bonusReady = false;
	}

	/**
	 * copySlots picks up the current slot bits, and clearDrawOrder then makes drawSprites sort the
	 * slots again on the next frame.
	 */
	public static final void rebuildLayout()
	{
		layoutHud();
		buildTileGrid();
		copySlots();
		clearDrawOrder();
	}

	public static final void refresh()
	{
		rebuildLayout();
		clearMessage();
	}

	/**
	 * Drawing reads shownValues, so values set during an update only show after this copy.
	 */
	public static final void copyShownValues()
	{
		System.arraycopy(hudValues, 0, shownValues, 0, hudValues.length);
	}

	public static final void setActive(boolean active)
	{
		if(active)
			updateCursor();
		idleTicks = 0;
	}

	public static final void layoutHud()
	{
		// Marks the bars (bit 1) and the map (bit 2) for redraw, as drawCampaignMap reads those
		// bits, and also sets bit 4.
		GameScreen3.screenFlags |= 7;
		frameRect[2] = GameScreen3.screenWidth;
		frameRect[3] = GameScreen3.screenHeight;

		MathUtil.fillInts(layoutValues, 0);
		pageText = null; 
		counterText = null; 

		// Pins the four map images to the corners of the 221 by 265 map, one pixel in from the
		// right and bottom edges, with the fourth 39 pixels above the bottom. In other states
		// mapImages keeps its previous value.
		if(GameScreen3.instance.state == 4 && Fleet.gameMode == 2) {
			mapImages = new int[][] { { 0, 0, 5 }, 
				{ 0, 265 - GameRenderer.images[4].getHeight() - 1, 4 }, 
				{ 221 - GameRenderer.images[6].getWidth() - 1, 0, 6 }, 
				{ 221 - GameRenderer.images[3].getWidth() - 1, 265 - GameRenderer.images[3].getHeight() - 39, 3 }, };
			// Image 12 holds six equal frames side by side; drawCampaignMap uses frames 0 to 2 for
			// side 1 and 3 to 5 for side 0.
			layoutValues[21] = (GameRenderer.images[12].getWidth() / 6); 
			layoutValues[22] = (GameRenderer.images[12].getHeight()); 
		}

		// Texts may not be loaded yet, in which case the status widths stay zero.
		if(GameScreen3.texts != null)
		{
			layoutValues[0] = GameRenderer.getTextWidth(GameScreen3.texts[14], 1);
			layoutValues[6] = layoutValues[0];
			layoutValues[7] = GameRenderer.titleFontHeight;
			// drawHud starts the status text at screenHeight - [8] - fontHeight / 2, so a 16-pixel
			// font puts its top at screenHeight - 18.
			layoutValues[8] = 2 + (GameRenderer.titleFontHeight >> 1);
		}

		// 80 percent of the screen width less 8: on a 240-pixel screen, 192 - 8 = 184 pixels
		// before showMessage wraps.
		layoutValues[1] = (GameScreen3.screenWidth * 80) / 100 - 8;

		// With a 20-pixel softkey bar and a 16-pixel font, barHeight is 24 and lineHeight is 22.
		// That gives a battle top bar of max(22, 27) = 27, a campaign bottom bar of 24 and a
		// battle bottom bar of 24.
		int barHeight = Platform.getSoftkeyHeight() + 2 + 2;
		int lineHeight = GameRenderer.titleFontHeight + 4 + 2;
		layoutValues[12] = lineHeight;
		layoutValues[15] = MathUtil.max(lineHeight, 27);
		layoutValues[14] = MathUtil.max(lineHeight, barHeight);
		layoutValues[18] = MathUtil.max(barHeight, 10);
		layoutValues[13] = 4;
		layoutValues[16] = 12; 
		// [17] = 12 + 37 = 49. When the board (cols rows of 25 pixels) plus 49 fits between the
		// bars, the smaller inset [16] is raised to 49 as well; with 10 rows that needs 299 free
		// pixels.
		layoutValues[17] = layoutValues[16] + 35 + 2;
		if (Fleet.cols * 25 + layoutValues[17] < GameScreen3.screenHeight - layoutValues[15] - layoutValues[18]) {
			layoutValues[16] = layoutValues[17];
		}
		layoutValues[19] = 12;
		layoutValues[20] = layoutValues[19];
		// Re-wraps any shown message, because the line width above may have changed; a timed message
		// keeps the time it had left.
		if(message != null)
		{
			messageLines = null;
			// The minimum of 1 keeps a message whose time is up from becoming one that never
			// expires, since 0 means no expiry.
			showMessage(message, messageExpiry == 0 ? 0 : MathUtil.max(1, messageExpiry - tickCount));
		}

		// placeRect reads a four-entry pad array on a two-axis rect as {left, right, top, bottom}.
		paddings[0] = 4;
		paddings[1] = 4;
		paddings[2] = layoutValues[13];
		paddings[3] = 4;
		markerInsets[0] = 12;
		markerInsets[1] = layoutValues[19];
		markerInsets[2] = layoutValues[16];
		markerInsets[3] = 12;
	}

	public static final void updateHud()
	{
		// Written to both arrays so the value shows without waiting for copyShownValues.
		if(Fleet.slideTicks > 0)
			shownValues[4] = hudValues[4] = 8192;
		// The status message and cursor targets are set before the copy, so the next draw sees
		// both.
		showStatusMessage();
		updateCursor();
		copyShownValues();
	}

	public static final void updateBoard()
	{
		tickMessage();
		updateLevelBar();
		copyShownValues();
	}

	public static final void updateLevelBar()
	{
		// Charge is clamped to 5 and scaled to an 18-pixel bar: level 3 gives 18 * 3 / 5 = 10
		// pixels. Both arrays are set so the bar does not lag.
		hudValues[11] = MathUtil.toFixed(18 * MathUtil.min(5, Fleet.chargeLevels[Fleet.currentPlayer()]) / 5);
		shownValues[11] = hudValues[11];
	}

	public static final void updateCursor()
	{
		// The view size becomes the area visible between the top and bottom bars. placeRect uses it
		// as the screen size.
		viewSize[0] = GameScreen3.screenWidth;
		viewSize[1] = GameScreen3.screenHeight;
		// ready is true on the campaign map, where the top bar is [12] instead of [15]. The bottom
		// is the popup content on screens 26 and 13, otherwise [14] on the map or [18] in battle.
		boolean ready = Fleet.isCampaign();
		boolean popupShown = 
		GameScreen3.instance.currentScreen() == 26
		|| GameScreen3.instance.currentScreen() == 13;
		if(ready)
			viewSize[1] -= layoutValues[12];
		else
			viewSize[1] -= layoutValues[15];
		if(popupShown)
			viewSize[1] -= GameScreen3.instance.getContentHeight();
		else if(ready)
			viewSize[1] -= layoutValues[14];
		else
			viewSize[1] -= layoutValues[18];

		// Outside the campaign, targets move only during a slide or on a human turn; otherwise the
		// camera keeps its last target.
		if(Fleet.isCampaign() || (Fleet.slideTicks > 0 || Fleet.isHumanTurn()))
		{
			if(Fleet.isCampaign())
			{
				// Traced on the x axis with a 240-pixel view and the cursor in column 2: drawRect
				// starts as {88, 44}. The first placeRect widens it to the padded map, -4 to 225,
				// because 229 fits in 240. The second centres 240 pixels on that: -4 + ((229 -
				// 240) >> 1) = -10, so the map sits 10 pixels in from the left.
				int x = GameBoard.cursor[0] * 44;
				int y = GameBoard.cursor[1] * 44;
				drawRect[0] = x;
				drawRect[1] = y;
				drawRect[2] = 44;
				drawRect[3] = 44;

				placeRect(drawRect, BOARD_BOUNDS, viewSize, paddings);
				placeRect(drawRect, null, viewSize, null);

				hudValues[7] = MathUtil.toFixed(drawRect[0]);
				hudValues[8] = MathUtil.toFixed(drawRect[1]);
				// The cursor cell itself, without adjustment, is kept separately for drawing the
				// cursor box.
				hudValues[9] = MathUtil.toFixed(x);
				hudValues[10] = MathUtil.toFixed(y);
			}
			else
			{
				// Footprint of the current player: 0 and 1 token cell, 2 part count, 4 to 7 min x,
				// max x, min y and max y, and from index 8 the part offsets as x, y byte pairs.
				byte[] spec = Fleet.footprints[Fleet.currentPlayer()];
				byte minx = spec[4];
				byte maxx = spec[5];
				byte miny = spec[6];
				byte maxy = spec[7];
				// The larger top inset applies when no slide is running, when a slide runs without
				// moves, or in game mode 4.
				if(Fleet.slideTicks == 0 || (Fleet.slideTicks > 0 && !Fleet.hasMoves()) || Fleet.gameMode == 4) 
				markerInsets[2] = layoutValues[17];
				else
				markerInsets[2] = layoutValues[16];

				// A minimum of -1 means there are no footprint bounds, and the board scroll target
				// stays where it was.
				if(minx != -1 && miny != -1)
				{
					int layer = Fleet.selected << 1;
					if(Fleet.slideTicks == 0 || Fleet.currentPlayer() != Fleet.selected)
						layer++;
					computeRect(tmpRect, layer);

					// One more pixel in each direction so the rect includes the closing grid line.
					tmpRect[2]++;
					tmpRect[3]++;

					// Footprint in board pixels, one cell every 25 pixels plus a line: cells 2 to
					// 4 give 3 * 25 + 1 = 76.
					cellRect[0] = minx * 25 + tmpRect[0];
					cellRect[1] = miny * 25 + tmpRect[1];
					cellRect[2] = (maxx - minx + 1) * 25 + 1;
					cellRect[3] = (maxy - miny + 1) * 25 + 1;

					// Starts as a one-pixel strip along the bottom of the footprint. Item 0x39
					// first fits that strip against the footprint, while other items use the whole
					// footprint. The result is then fitted into the layer and centred to the view.
					drawRect[0] = cellRect[0];
					drawRect[1] = cellRect[1] + cellRect[3] - 1;
					drawRect[2] = cellRect[2];
					drawRect[3] = 1;

					if(Fleet.selectedItem[Fleet.currentPlayer()] == 0x39)
						placeRect(drawRect, cellRect, viewSize, markerInsets);
					else
					{
						drawRect[1] = cellRect[1];
						drawRect[3] = cellRect[3];
					}

					placeRect(drawRect, tmpRect, viewSize, markerInsets);
					placeRect(drawRect, null, viewSize, null);

					hudValues[0] = MathUtil.toFixed(drawRect[0]);
					hudValues[1] = MathUtil.toFixed(drawRect[1]);
				}

				if(Fleet.hasMoves())
				{
					// Token offset in board pixels; drawTokens reads it back from shownValues.
					hudValues[5] = MathUtil.toFixed(spec[0] * 25);
					hudValues[6] = MathUtil.toFixed(spec[1] * 25);
				}
			}
		}
	}

	/**
	 * Only ever moves the end later: at tick 100 with the end at 500, a 300-tick request gives 400
	 * and has no effect.
	 */
	public static final void extendTimer(int duration)
	{
		if(timerEnd < tickCount + duration)
			timerEnd = tickCount + duration;
	}

	public static final boolean isTimerActive()
	{
		if(timerEnd > tickCount)
			return true;
		return false;
	}

	public static final void resetTimer()
	{
		timerEnd = 0;
		GameScreen3.screenFlags |= 7;
	}

	public static final void handleEvent(int type)
	{
		// The event kind sits in the top byte and the low 24 bits are ignored.
		int event = type & ~0x00FFFFFF;
		switch(event)
		{
			case 0x04000000:
				return;
			case 0x05000000:
				if(Fleet.slideTicks > 1)
				{
					extendTimer(1000);
					return;
				}
				break;
			// Slots changed, so the copied bits are refreshed and a re-sort is forced; a human
			// turn where findIndex returns -1 also holds the timer.
			case 0x06000000:
				copySlots();
				clearDrawOrder();

				if(Fleet.isHumanTurn() && Fleet.findIndex() == -1)
				{
					extendTimer(1000);
				}
				break;
			// On a human turn where the two shot counts differ, the timer is held (500 ticks) only
			// while paused; in every other case it is held for 1000.
			case 0x07000000:
				if(Fleet.isHumanTurn() &&
						Fleet.shotCounts[0 + (Fleet.currentPlayer()<<1)] != Fleet.shotCounts[1 + (Fleet.currentPlayer()<<1)])
				{
					if(Fleet.paused)
					{
						extendTimer(500);
						return;
					}
					break;
				}
				extendTimer(1000);
				return;
			case 0x08000000:
				return;
			case 0x09000000:
			case 0x15000000:
				// The two kinds share a branch, but only 0x15000000 arms the bonus.
				if(event == 0x15000000)
				{
					bonusReady = true;
					return;
				}
				break;
			case 0x19000000:
				extendTimer(1000);
				return;
			case 0x1B000000:
				if(bonusReady)
				{
					extendTimer(3000);
					return;
				}
				break;
			case 0x1C000000:
				extendTimer(1500);
				return;
			default:
				break;
		}
	}

	public static final void showSplash()
	{
		int backColor = 0xBB7722;
        int textColor = 0xA34411;
        GameRenderer.drawFullPanel(backColor, textColor);
	}

	public static final void drawBoard()
	{
		// Same layer rule as updateCursor, kept in activeLayer for the other draw methods.
		activeLayer = (Fleet.selected << 1);
		if(Fleet.slideTicks == 0 || Fleet.currentPlayer() != Fleet.selected)
			activeLayer++;

		// The view window in board pixels, which toCellRange turns into a range of 68 by 64
		// background images. With scroll x 100 on a 240-pixel screen, columns 1 to 4 are drawn,
		// the first at 68 - 100 = -32.
		cellRect[0] = MathUtil.fixedFloor(shownValues[0]) - layoutValues[3];
		cellRect[1] = MathUtil.fixedFloor(shownValues[1]);
		cellRect[2] = frameRect[2];
		cellRect[3] = frameRect[3];
		toCellRange(tmpRect, cellRect, CELL_STEP);
		int boardRight = tmpRect[2];
		int boardBottom = tmpRect[3];

		///
		//// draw terrain
		///

		int drawY = tmpRect[1] * 64 - cellRect[1];
		for(int y = tmpRect[1]; y < boardBottom; y++)
		{
			int drawX = tmpRect[0] * 68 - cellRect[0];
			for(int x = tmpRect[0]; x < boardRight; x++)
			{
				GameRenderer.drawImage(101, drawX, drawY);
				drawX += 68;
			}
			drawY += 64;
		}

		///
		//// draw tiles (pass 0: tile images, pass 1: overlays)
		///

		anchorOffset[0] = -MathUtil.fixedFloor(shownValues[0]) + layoutValues[3];
		anchorOffset[1] = -MathUtil.fixedFloor(shownValues[1]);
		anchorOffset[1] += layoutValues[15];
		int anchorX = anchorOffset[0];
		int anchorY = anchorOffset[1];

		// Everything below is clipped to the area between the bars until drawSprites resets the
		// clip.
		GameRenderer.setClipRect(0, layoutValues[15], viewSize[0], viewSize[1]);

		// Records whether the active layer is flagged, which decides whether its grid goes under
		// or over the marker overlays.
		int unflaggedActive = 0;
		int flaggedActive = 0;
		for (int layer = 0; layer < 2; layer++)	
		if(layer + (Fleet.selected << 1) == activeLayer)
		{
			computeRect(tmpRect, layer + (Fleet.selected << 1)); 
			tmpRect[0] += anchorX;
			tmpRect[1] += anchorY;
			tmpRect[2]++;
			tmpRect[3]++;
			boolean flagged;
			if(Fleet.playerFlags[layer + (Fleet.selected << 1)])
			{
				flagged = true;
				flaggedActive = 1;
			}
			else
			{
				flagged = false;
				unflaggedActive = 1;
			}
			if(flagged)
				fillGrid(tmpRect, 25, 25, 0xFFFFFF);
		}

		drawTiles(anchorX, anchorY, 0);

		// Unflagged active layer: overlays now, then grid lines over them on both layers. Flagged:
		// the grid went under the tiles, and overlays come after.
		if (flaggedActive == 0) 
		drawTiles(anchorX, anchorY, 1);

		for (int layer = 0; layer < 2; layer++)	
		{
			computeRect(tmpRect, layer + (Fleet.selected << 1)); 
			tmpRect[0] += anchorX;
			tmpRect[1] += anchorY;
			tmpRect[2]++;
			tmpRect[3]++;
			if (unflaggedActive != 0) 
				fillGrid(tmpRect, 25, 25, 0xFFFFFF);
		}
		if (flaggedActive != 0) { 
			drawTiles(anchorX, anchorY, 1);
			noteAnimation(2);
		}


		///
		//// draw pieces
		///

		drawSprites();
		drawTokens();
		drawHud();
	}

	private static void drawTokens()
	{
		// Item -1 means nothing is selected. Item 0x39 marks a whole column plus one cell in it,
		// items with bit 0x10 frame the footprint, and other items frame each part cell.
		int plr = Fleet.currentPlayer();
		int item = Fleet.selectedItem[plr];
		if(Fleet.hasMoves() && item != 0xFFFFFFFF)
		{
			computeRect(tmpRect, Fleet.cursorLayer);
			// Token position on screen, using the drawn offset from shownValues.
			int tokenX = tmpRect[0] + anchorOffset[0] + MathUtil.fixedFloor(shownValues[5]);
			int tokenY = tmpRect[1] + anchorOffset[1] + MathUtil.fixedFloor(shownValues[6]);

			byte[] spec = Fleet.footprints[plr];
			// Boxes are white while shots remain and red when none are left.
			boolean enabled = Fleet.shotsLeft[plr] > 0;
			if(item == 0x39)
			{
				int columnX = tmpRect[0] + anchorOffset[0];
				int columnY = tmpRect[1] + anchorOffset[1];
				int markX = columnX + spec[0] * 25;
				drawBox(enabled, markX, columnY, 26, Fleet.cols * 25, 0xFFFFFF, 0xC43C12, 0);

				int markY = columnY + spec[1] * 25;
				markY += 4;
				// In the last row the inner box moves up one pixel.
				if(spec[1] == Fleet.cols - 1)
					markY -= 1;
				drawBox(enabled, markX + 4, markY, 18, 18, 0xFFFFFF, 0xC43C12, 0);
			}
			else if((item & 0x10) != 0)
			{
				byte minx = spec[4];
				byte maxx = spec[5];
				byte miny = spec[6];
				byte maxy = spec[7];
				int outMinx = minx - spec[0];
				int outMiny = miny - spec[1];
				int outWidth = maxx - minx + 1;
				int outHeight = maxy - miny + 1;
				drawBox(enabled,
						tokenX + outMinx * 25,
						tokenY + outMiny * 25,
						outWidth * 25 + 1,
						outHeight * 25 + 1, 0xFFFFFF, 0xC43C12, 0);
			}
			else
			{
				int xy = 8;
				for(int i = 0; i < spec[2]; i++)
				{
					byte px = spec[xy++];
					byte py = spec[xy++];
					int cx = spec[0] + px; 
					int cy = spec[1] + py;

					// A part cell is white only if it can be placed and is not blocked on the
					// shown board; parts off the board get no box.
					boolean placeable =
						Fleet.canPlace(cx, cy, (Fleet.slideTicks == 0) ? 0 : 1) 
						&& 
						!Fleet.isBlocked(cx, cy, Fleet.shownBoard());

					// draw target border 
					if(Fleet.inBounds(cx, cy))
						drawBox(placeable, tokenX + px * 25, tokenY + py * 25, 26, 26, 0xFFFFFF, 0xC43C12, 0);
				}
			}
		}
	}

	private static void drawHud()
	{
		// Battle bars use heights [15] and [18], the same ones updateCursor subtracts outside the
		// campaign.
		drawTray(layoutValues[15], layoutValues[18]);

		// draw status
		if(Fleet.slideTicks == 0)
		{
			if(Fleet.hasMoves() && GameScreen3.instance.currentScreen() == 6)
			{
				// Right-aligns the text inside a centred block of width [6]; because layoutHud
				// sets [6] = [0], this amounts to plain centring.
				int left = (GameScreen3.screenWidth - layoutValues[6]) >> 1;
				int top  = GameScreen3.screenHeight - layoutValues[8];
				int x = left + layoutValues[6] - layoutValues[0];
				int y = top - (GameRenderer.titleFontHeight >> 1);
				GameRenderer.drawText(GameScreen3.texts[14], x, y, 1);
			}
		}
		else
		{
			byte shotsOfTurn = Fleet.shotCounts[1 + (Fleet.currentPlayer() << 1)]; 
			byte shotsFired = Fleet.shotCounts[0 + (Fleet.currentPlayer() << 1)]; 
			// Pips are 7 pixels wide, one every 9 pixels, followed by a 7-pixel gap and the charge
			// bar, with the whole row centred. With 3 shots, pipsWidth = 4 * 7 + 2 * 2 = 32 and
			// the row is 54 wide.
			int pipsWidth = (shotsOfTurn + 1) * 7 + (shotsOfTurn - 1) * 2;
			int rowWidth = pipsWidth + 22;
			int pipSize = 7;
			int barImage = 2;
			int barHeight = layoutValues[18];
			int x = (GameScreen3.screenWidth - rowWidth) >> 1;
			int y = GameScreen3.screenHeight - barHeight + ((barHeight - pipSize) >> 1);
			for(int i = 0; i < shotsOfTurn; i++)
			{
				GameRenderer.drawImage(1, x, y);
				int pipColor;
				// Fired shots are black and the rest gold.
				if(i < shotsFired)
					pipColor = 0;
				else if(i < shotsOfTurn)
					pipColor = 0xF1BF40;
				else
					pipColor = 0x606060;
				GameRenderer.fillRectColor(x + 2, y + 2, 3, 3, pipColor);
				x += 9;
			}
			x += 7;
            GameRenderer.drawImage(barImage, x, y);
            int barColor = 0;
            // The fill turns bright once charge reaches 5, the level at which updateLevelBar makes
            // the bar full.
            if(Fleet.chargeLevels[Fleet.currentPlayer()] >= 5)
                barColor = 0xFFA680;
            else
                barColor = 0xAE2C03;
            GameRenderer.fillRectColor(x + 2, y + 2, MathUtil.fixedFloor(shownValues[11]), 3, barColor);

			// Top-right counter: on an unflagged target layer a column segment comes first, then
			// image 102 (or image 22 on a flagged layer) if it is loaded, and last the alive count
			// as a frame of image 23. Each step moves the next anchor by the image size less the 6
			// by 8 frame.
			int loadimg = 102;
			int loadx = GameScreen3.screenWidth - 31;
			int loady = 0;
			if(!Fleet.playerFlags[Fleet.targetLayer()])
			{
				int columnHeight = GameRenderer.images[21].getHeight(); 
				GameRenderer.drawImageFrame(21, 25, columnHeight, 2, loadx, loady);
				loadx += 19;
				loady += columnHeight - (25 - 17);
			}
			else
				loadimg = 22;
			Image loadimage = GameRenderer.images[loadimg];
			if(loadimage != null) {
				GameRenderer.drawImage(loadimg, loadx, loady);
				loadx += loadimage.getWidth() - (25 - 19);
				loady += loadimage.getHeight() - (25 - 17);
			}
			GameRenderer.drawImageFrame(23, 25 - 19, 25 - 17, Fleet.getAliveCount(Fleet.shownBoard()), loadx, loady);
		}

		drawMessage();
	}

	private static final void drawTray(int topHeight, int bottomHeight)
	{
		// The top bar is a border with a 2-pixel light line as its bottom edge, and the bottom bar
		// has that line on top with the border below. A zero height skips that bar.
		int bottomY = GameScreen3.screenHeight - bottomHeight;
		if(topHeight > 0)
		{
			Menu.drawBorder(GameRenderer.graphics, 0, 0, GameScreen3.screenWidth, topHeight-2, 0xE38B38, 0xB15C10, 2); 
			GameRenderer.fillRectColor(0, topHeight - 2, GameScreen3.screenWidth, 2, 0xF1D8BA);
		}
		if(bottomHeight > 0)
		{
			GameRenderer.fillRectColor(0, bottomY, GameScreen3.screenWidth, 2, 0xF1D8BA);
			Menu.drawBorder(GameRenderer.graphics, 0, bottomY+2, GameScreen3.screenWidth, bottomHeight-2, 0xB15C10, 0xE38B38, 2); 
		}
	}

	private static void drawMessage()
	{
		if(messageLines != null)
		{
			// Centred across by the width tickMessage stores in [2], and centred down within the
			// battle top bar height.
			int left = (GameScreen3.screenWidth - layoutValues[2]) >> 1;
			int top = (layoutValues[15] - 2 - GameRenderer.titleFontHeight) >> 1;
			GameRenderer.drawText(messageLines[messageLineIndex], left, top, 1);
		}
	}

	private static void fillGrid(int[] rect, int stepX, int stepY, int color)
	{
		// Interior lines run every step starting one step in, then the top and left edges are
		// drawn. Callers pass n * 25 + 1, so the last interior line is the right or bottom edge:
		// 10 cells give 251 and lines up to x1 + 250. Interior lines stop one pixel short, and the
		// last fill adds the missing corner.
		int x1 = rect[0];
		int x2 = x1 + rect[2] - 1;
		int y1 = rect[1];
		int y2 = y1 + rect[3] - 1;
		GameRenderer.graphics.setColor(color);
		for(int x = x1 + stepX; x <= x2; x += stepX)
			GameRenderer.graphics.fillRect(x, y1, 1, y2 - y1);
		for(int y = y1 + stepY; y <= y2; y += stepY)
			GameRenderer.graphics.fillRect(x1, y, x2 - x1, 1);
		GameRenderer.graphics.fillRect(rect[0], rect[1], rect[2], 1);
		GameRenderer.graphics.fillRect(rect[0], rect[1], 1, rect[3]);
		GameRenderer.graphics.fillRect(rect[0] + rect[2] - 1, rect[1] + rect[3] - 1, 1, 1);
	}

	public static final void drawCampaignMap()
	{
		// get board dimensions
		int barHeight = layoutValues[14];
		int viewHeight = GameScreen3.screenHeight - layoutValues[12] - barHeight;

		// Map origin on screen: the negated scroll, moved below the campaign top bar.
		int boardX = - MathUtil.fixedFloor(shownValues[7]); 
		int boardY = layoutValues[12] - MathUtil.fixedFloor(shownValues[8]);
		int areaBottom = GameRenderer.screenHeight - barHeight;
		int areaRight = GameRenderer.screenWidth;

		// screenFlags bit 2 requests the map and bit 1 the bars; without bit 1, the clip keeps map
		// drawing off the bars.
		boolean boardDirty = (GameScreen3.screenFlags & 2) != 0;
		boolean barsDirty = (GameScreen3.screenFlags & 1) != 0;

		if(!barsDirty) GameRenderer.setClipRect(0, layoutValues[12], GameScreen3.screenWidth, viewHeight);

		if(boardDirty)
		{
			// Clears the view and draws the panel behind it whenever the map does not cover the
			// whole area.
			GameRenderer.fillClip(0xFF0000);
			if(boardX > 0 || boardY > layoutValues[12] 
					|| boardX + 221 < GameRenderer.screenWidth 
					|| boardY + 265 < areaBottom)
				GameRenderer.drawFullPanel(0xBB7722, 0xA34411);
		}

		if(boardDirty)
		{ 
			// The frame size is zero if images were missing at layout time, so layout runs again
			// here.
			if((layoutValues[21] == 0) || (layoutValues[22] == 0)) {
				layoutHud(); 
			}

			// draw tiles 
			GameRenderer.setClipRect(0, layoutValues[12], GameScreen3.screenWidth, viewHeight);
			
			// Water fill for the 5 by 6 cells, skipping rows and columns that start beyond the
			// visible area.
			int outY = boardY;
			for(int row = 0; row < 6; row++, outY += 44)
			{
				if(outY >= areaBottom)
					break;
				int outX = boardX;
				for(int col = 0; col < 5; col++, outX += 44)
				{
					if(outX >= areaRight)
						break;
					GameRenderer.fillRectColor(outX, outY, 44, 44, 0x35AEEF);
				}
			}

			// Relies on layoutHud having built mapImages for this state.
			for(int i = 0; i < mapImages.length; i++) {
				GameRenderer.drawImage(mapImages[i][2], boardX + mapImages[i][0], boardY + mapImages[i][1]);
			}

			outY = boardY;
			for(int row = 0; row < 6; row++, outY += 44)
			{
				if(outY >= areaBottom)
					break;
				int outX = boardX;
				for(int col = 0; col < 5; col++, outX += 44)
				{
					if(outX >= areaRight)
						break;
					drawCell(outX, outY, col, row);
				}
			}

			// lines
			GameRenderer.graphics.setColor(0x335B70);
			// Seven horizontal lines at 0, 44, ..., 264 and six vertical lines at 0, ..., 220.
			for(int i = 0; i <= 265; i += 44)
				GameRenderer.graphics.fillRect(boardX, boardY + i, 221, 1);
			for(int i = 0; i <= 221; i += 44)
				GameRenderer.graphics.fillRect(boardX + i, boardY, 1, 265);

			if(layoutValues[21] > 0) {
				// Side 1 is drawn first so that side 0's pieces end up on top; only pieces with
				// bit 0 of entry 9 set are drawn.
				for(int plr = 1; plr >= 0; plr--)
				{
					for(int c = 0; c < GameBoard.pieceCounts[plr]; c++)
					{
						byte[] cell = GameBoard.pieceData[plr][c];
						if((cell[9] & 1) == 0)
							continue;
						int count = cell[8];
						int cx = cell[0];
						int cy = cell[1];
						int outX = boardX + cx * 44;
						outY = boardY + cy * 44;
						// While pieces move, the fixed-point animationTimer times the step
						// direction in entries 6 and 7 times 44 pixels is added.
						if(GameBoard.animationTimer != 0)
						{
							if(cell[6] != 0)
								outX += MathUtil.fixedFloor(GameBoard.animationTimer * cell[6] * 44);
							if(cell[7] != 0)
								outY += MathUtil.fixedFloor(GameBoard.animationTimer * cell[7] * 44);
						}

						int image = 12; 
						int frame = 0;

						// Frame by strength: 13 or more gives 0, 6 to 12 gives 1, and below 6
						// gives 2; side 0 uses the next three frames.
						if(count >= 13)
							frame = 0;
						else if(count >= 6)
							frame = 1;
						else
							frame = 2;

						if(plr == 0)
							frame += 3;

						GameRenderer.drawImageFrame(image, layoutValues[21], layoutValues[22], frame, outX + (44 - layoutValues[21])/2, outY + (44 - layoutValues[22])/2); 
					}
				}
			}

			// The cursor is hidden while pieces move. With no hover it is a plain box; otherwise
			// wedges point at each neighbour on the map, pulsing green only when the cursor cell
			// is not contested, findSlotAt finds nothing there with 32, and canMoveTo allows that
			// neighbour.
			if(GameBoard.animationTimer == 0)
			{
				int outX = boardX + MathUtil.fixedFloor(shownValues[9]);
				outY = boardY + MathUtil.fixedFloor(shownValues[10]);
				if(GameBoard.hoverIndex == -1)
					drawBox(true, outX, outY, 45, 45, 0xFFFFFF, 0xC43C12, 1);
				else
				{
					boolean ready = !GameBoard.isContested(GameBoard.cursor[0], GameBoard.cursor[1]) && GameBoard.findSlotAt(GameBoard.cursor[0], GameBoard.cursor[1], 32) == -1;
					for(int i = 0; i < neighborOffsets.length; i += 3)
					{
						int dx = neighborOffsets[i+0];
						int dy = neighborOffsets[i+1];
						int ncx = GameBoard.cursor[0] + dx;
						int ncy = GameBoard.cursor[1] + dy;
						if(GameBoard.isInside(ncx, ncy))
						{
							int pulse = 0;
							int cursorColor = 0xFFC106;
							if(ready && GameBoard.canMoveTo(0, ncx, ncy))
							{
								// pulse runs from 0 to 9 over each 500 ticks, placing the wedge 55
								// to 64 percent of a cell away: at tick 1250 it is 5, so 44 * 60 /
								// 100 = 26 pixels.
								pulse += (10 * (tickCount % 500)) / 500;
								cursorColor = 0x58972E;
							}

							int dstCellX = outX + (dx * 44 * (55 + pulse)) / 100;
							int dstCellY = outY + (dy * 44 * (55 + pulse)) / 100;

							GameRenderer.drawWedge(dstCellX + 22, dstCellY + 22, 5, 0xFFFFFF, neighborOffsets[i + 2]);
							GameRenderer.drawWedge(dstCellX + 22, dstCellY + 22, 3, cursorColor, neighborOffsets[i + 2]);
						}
					}
				}
			}
		}

		// Resets the clip, draws the bars, draws the message except on screen 26, then draws the
		// counter and page texts centred as a pair with 10 pixels between them.
		if(barsDirty) 
		{

			GameRenderer.resetClip(); 

			int bottomHeight = layoutValues[14];
			drawTray(layoutValues[12], bottomHeight);

			int bottomY = GameScreen3.screenHeight - bottomHeight;

			// draw message text
			if(GameScreen3.instance.currentScreen() != 26)
				drawMessage();
			if(counterText == null ||  pageText == null)
			{	
				updateCounterText();
			}
			int textsWidth = layoutValues[10] + layoutValues[11] + 10;
			int counterX = (GameScreen3.screenWidth - textsWidth) >> 1;
			int pageX = counterX + textsWidth - layoutValues[11];
			GameRenderer.drawText(counterText, counterX, bottomY + ((bottomHeight - GameRenderer.titleFontHeight) >> 1), 1);
			GameRenderer.drawText(pageText, pageX, bottomY + ((bottomHeight - GameRenderer.titleFontHeight) >> 1), 1);
		}
	}

	private static void drawCell(int cellx, int celly, int cx, int cy)
	{
		// Entry 0 selects the site frame, and entry 4, when positive and loaded, is an image drawn
		// centred in the cell.
		byte fill = GameBoard.cells[cy][cx][0];
		byte biome = GameBoard.cells[cy][cx][4];

		if(biome > 0 && GameRenderer.images[biome] != null)
			GameRenderer.drawImageAt(biome, cellx + 22, celly + 22, Graphics.HCENTER | Graphics.VCENTER, 0);

		int found = 0;
		int pieceImage = -1;
		// findSlotAt packs the site index from bit 8 up and flags below it: 0x20 draws frame 6 at
		// a fixed offset, 0x10 picks a frame from the cell fill, plus 3 with 0x40.
		if((found = GameBoard.findSlotAt(cx, cy, 48)) != -1)
		{
			byte[] piece = GameBoard.sites[found >> 8];
			byte offsetX = piece[4];
			byte offsetY = piece[5];

			if((found & 0x20) != 0)
			{
				pieceImage = 6;
				offsetX = 1;
				offsetY = 2;
			}
			else if((found & 0x10) != 0)
			{
				if(fill == 2 || fill == 1)
					pieceImage = 0;
				else if(fill == 3 || fill == 4)
					pieceImage = 1;
				else
					pieceImage = 2;

				if((found & 0x40) != 0)
					pieceImage += 3;
			}

			if(pieceImage != -1)
			{
				GameRenderer.drawImageFrame(11, 19, 18, pieceImage, cellx + offsetX, celly + offsetY); 
			}
		}
		// pieceImage is reused here: unrevealed cells get image 13 over everything drawn so far.
		if((pieceImage = GameBoard.isRevealed(cx, cy) ? - 1 : 13) != -1)
			GameRenderer.drawImage(pieceImage, cellx, celly); 
	}

	private static void drawCross(int drawX, int drawY, int armWidth, int outerColor, int innerColor)
	{
		// Centres a plus sign 3 arm widths across in a 25-pixel cell: arm 6 gives 18 pixels
		// starting 1 + (24 - 18) / 2 = 4 pixels in. The second pass is inset one pixel in the
		// inner colour, leaving a one-pixel outline.
		int crossX = drawX + (1 + ((24 - 3 * armWidth) >> 1));
		int crossY = drawY + (1 + ((24 - 3 * armWidth) >> 1));
		for(int j = 0; j < 2; j++)
		{
			int color;
			int inset;
			if(j == 0)
			{
				color = outerColor;
				inset = 0;
			}
			else
			{
				color = innerColor;
				inset = 1;
			}
			GameRenderer.fillRectColor(crossX + armWidth + inset, crossY + inset, armWidth - (inset<<1), 3 * armWidth - (inset<<1), color);
			GameRenderer.fillRectColor(crossX + inset, crossY + armWidth + inset, 3 * armWidth - (inset<<1), armWidth - (inset<<1), color);
		}
	}

	private static void drawBox(boolean enabled, int drawX, int drawY, int w, int h, int enabledColor, int disabledColor, int outset)
	{
		// Overwrites tmpRect.
		int c = enabled ? enabledColor : disabledColor;
		tmpRect[0] = drawX;
		tmpRect[1] = drawY;
		tmpRect[2] = w;
		tmpRect[3] = h;
		GameRenderer.drawFrame(tmpRect, c, outset, 3);
	}

	private static void copySlots()
	{
		for(int plr = 0; plr < 2; plr++)
		{
			int count = Fleet.fleetCounts[plr];
			for(int idx = 0; idx < count; idx++)
			{
				// slotBits holds 20 entries per side, so fleetCounts must not exceed 20.
				slotBits[plr][idx] = Fleet.slotData[plr][idx][4];
			}
		}
	}

	/**
	 * Returns early while images are absent. The texts then stay null, and drawCampaignMap calls this
	 * again.
	 */
	public static final void updateCounterText()
	{
		if(GameRenderer.images == null)
			return;
		counterText = Integer.toString(GameBoard.spendableFunds());
		layoutValues[10] = GameRenderer.getTextWidth(counterText, 1);
		// Shows moves used out of 3: with movesLeft 1 the text is 2/3.
		int pagesremaining = 3 - GameBoard.movesLeft;
		pageText = Integer.toString(pagesremaining) + "/" + Integer.toString(3);
		layoutValues[11] = GameRenderer.getTextWidth(pageText, 1);
	}

	private static void computeRect(int[] out, int index)
	{
		// Odd indices use the lower layer's origin. Width comes from Fleet.rows and height from
		// Fleet.cols, matching the layer size in buildTileGrid.
		int y = ((index & 1) != 0) ? lowerOriginY : originY;
		out[0] = originX * 25;
		out[1] = y * 25;
		out[2] = Fleet.rows * 25;
		out[3] = Fleet.cols * 25;
	}

	private static final int cellFlags(int gx, int gy, int index)
	{
		int flags = 0;
		// Cells outside cellBits read as 0; otherwise the flag is byte number index of the cell's
		// int.
		if(gy >= 0 && gy < Fleet.cellBits.length &&
		   gx >= 0 && gx < Fleet.cellBits[0].length)
			flags = (Fleet.cellBits[gy][gx] >> (index<<3)) & 0xFF;
		// On an unflagged layer, values 3 to 6 read as 1, or as 2 when the campaign cursor is at
		// (4, 0).
		if(!Fleet.playerFlags[index]
			&& (flags == 3 || flags == 4 || flags == 5 || flags == 6))
		{
			if(GameBoard.cursor[0] == 4 && GameBoard.cursor[1] == 0)
				flags = 2;
			else
				flags = 1;
		}
		return flags;
	}

	/**
	 * Stacks the two layers vertically with a three-row gap between them. The local cols is each
	 * layer's height in cells and rows is its width. lowerOriginY is the top row of the lower layer,
	 * and computeRect uses it for odd slot indices.
	 */
	public static final void buildTileGrid()
	{
		int cols = Fleet.boardInfo[5];
		int rows = Fleet.boardInfo[4];

		originX = Fleet.boardInfo[0];
		originY = Fleet.boardInfo[1];
		lowerOriginY = originY + cols + 3;

		// two layers stacked with a three-row gap between them
		tileGrid = new int[(cols << 1) + 3][rows]; 

		for(int y = 0; y < tileGrid.length; y++)
		{
			MathUtil.fillInts(tileGrid[y], 101);
			for(int x = 0; x < tileGrid[0].length; x++)
			{
				int layer = Fleet.selected << 1;
				int gx = x;
				int gy = y;
				// Rows from cols + 3 down belong to the odd layer and are rebased to layer-local
				// rows.
				if(y >= cols + 3)
				{
					layer++;
					gy -= cols + 3;
				}

				// Only flags 1 and 2 get a shaped tile. Each neighbour whose full flag value
				// equals this cell's adds its directionTable bit.
				int pattern = cellFlags(gx, gy, layer) & 7;
				if(pattern == 1 || pattern == 2)
				{
					for(int i = 0; i < directionTable.length; i+= 3)
					{
						pattern |= (cellFlags(gx + directionTable[i+1], gy + directionTable[i+2], layer) == cellFlags(gx, gy, layer)) ? directionTable[i+0] : 0;
					}
					for(int i = 0; i < tileFlagTable.length; i+= 2)
					{
						int mask = tileFlagTable[i+1] & 0xFFF;
						if((pattern & mask) == mask)
						{
							tileGrid[y][x] = tileFlagTable[i+0] | (tileFlagTable[i+1] & ~0xFFF);
							break;
						}
					}
				}
				int cellX = gx - originX;
				int cellY = gy - originY;
				// Blocked board cells get a marker frame: 1 or 8 with no block flags, depending on
				// the layer flag; 4 with block flag 4; otherwise 0 on even layers. Shaped tiles on
				// flagged layers get no marker.
				if(Fleet.inBounds(cellX, cellY))
				{
					int kind = Fleet.boardOfLayer(layer);
					if(Fleet.isBlocked(cellX, cellY, kind)) 
					{
						if(tileGrid[y][x] == 101 || (!Fleet.playerFlags[layer] && tileGrid[y][x] != 101))
						{
							int blockFlags = Fleet.flagsAt(cellX, cellY, kind);
							if(blockFlags == 0)
							{
								if(Fleet.playerFlags[layer])
									tileGrid[y][x] |= 0x18000;
								else
									tileGrid[y][x] |= 0x88000;
							}
							else if((blockFlags & 4) != 0)
								tileGrid[y][x] |= 0x48000;
							else if((layer&1) == 0)
							 	tileGrid[y][x] |= 0x8000;
						}
					}
				}
			}
		}
	}

	private static void drawTiles(int anchorX, int anchorY, int pass)
	{
		int outY = anchorY;
		for(int y = 0; y < tileGrid.length; y++)
		{
			int outX = anchorX;
			for(int x = 0; x < tileGrid[0].length; x++)
			{
				// Pass 0 draws shaped tiles, aligned to the bottom or right of the 25-pixel cell
				// by the top-byte flags. Pass 1 draws the frame in bits 16 to 19 of the 26-pixel
				// image 50 wherever bit 15 is set.
				int image = tileGrid[y][x] & 0xFFF;
				if (pass == 0 && image != 101)
				{
					int drawx = outX;
					int drawy = outY;
					int orient = tileGrid[y][x] >> 24;
					if ((orient & 0x20) != 0) drawy += 25 - GameRenderer.images[image].getHeight();
					if ((orient & 8) != 0) drawx += 25 - GameRenderer.images[image].getWidth();
					GameRenderer.drawImage(image, drawx, drawy);
				} else if (pass == 1 && (tileGrid[y][x] & 0x00008000) != 0) {
					GameRenderer.drawImageFrame(50, 26, 26, ((tileGrid[y][x] >> 16) & 0x0F) , outX, outY);
				}
				outX += 25;
			}
			outY += 25;
		}
	}

	private static final void noteAnimation(int type)
	{ 
		animationQueue.size();
	}

	private static void clearDrawOrder()
	{
		drawOrder = null;
	}

	private static final int nextSlot()
	{
		// Returns the next slot's row in pixels, or -1 past the end; drawOrder must not be null.
		int retval = -1;
		if(orderIndex + 1 < drawOrder.length)
		{
			orderIndex++;
			orderSide = drawOrder[orderIndex] >> 8;
			orderSlot = drawOrder[orderIndex] & 0xFF;
			retval = (Fleet.slotData[orderSide][orderSlot][1]) * 25;
		}
		return retval;
	}

	private static void drawSprites()
	{
		// order slots 
		if(drawOrder == null)
		{
			// The sort key is row << 8 plus column, so slots are drawn row by row from the top and
			// lower ones overlap those above. The packed references assume fewer than 256 slots
			// per side.
			int count = MathUtil.sum(Fleet.fleetCounts);
			int[] sortKeys = new int[count];
			int[] order = new int[count];
			int idx = 0;
			for(int plr = 0; plr < 2; plr++)
			{
				int total = Fleet.fleetCounts[plr];
				for(int i = 0; i < total; i++)
				{
					sortKeys[idx] = (Fleet.slotData[plr][i][1] << 8) + Fleet.slotData[plr][i][0];
					order[idx] = (plr << 8) + i;
					idx++;
				}
			}
			MathUtil.quickSortPaired(sortKeys, order, 0, count - 1);
			drawOrder = order;
		}

		// get slot offsets
		for(int i = 0; i < 2; i++)
		{
			int layer = Fleet.selected << 1;
			if(i == Fleet.selected)
				layer++;
			computeRect(tmpRect, layer);
		
			sideLayers[i] = layer;
			slotOrigins[i][0] = anchorOffset[0] + tmpRect[0];
			slotOrigins[i][1] = anchorOffset[1] + tmpRect[1];
		}

		// draw slot overlays
		for(int i = 0; i < drawOrder.length; i++)
		{
			int plr = drawOrder[i] >> 8;
			int idx = drawOrder[i] & 0xFF;
			int type = Fleet.slotData[plr][idx][2];
			int orientation = Fleet.slotData[plr][idx][3];
			int[] layout = spriteSlots[type];

			// A slot is shown when it is on the active layer and either bit 0x10 is clear and it
			// is on the selected side or isPending holds, or the bonus is armed and bit 0x80 is
			// set.
			boolean enabled = sideLayers[plr] == activeLayer 
				&& ((Fleet.slotData[plr][idx][4] & 0x10) == 0
				&& (plr == Fleet.selected || Fleet.isPending()) 
				|| bonusReady && (Fleet.slotData[plr][idx][4] & 0x80) != 0);
			if(enabled && Fleet.playerFlags[sideLayers[plr]])
			{
				int base = 0;
				if(orientation == 1)
					base = 6;
				int outX = slotOrigins[plr][0] + (Fleet.slotData[plr][idx][0]) * 25 + layout[base + 0] + layout[base + 3];
				int outY = slotOrigins[plr][1] + ((Fleet.slotData[plr][idx][1]) * 25) + layout[base + 1] + layout[base + 4];
				GameRenderer.drawImage(layout[base + 5], outX, outY);
			}
		}

		// draw slots in sorted order
		orderIndex = -1;
		int nextY = nextSlot();
		while(nextY >= 0)
		{
			int layer = sideLayers[orderSide]; 
			if(layer == activeLayer)
			{
				int slot = orderSlot;
				boolean enabled = ((Fleet.slotData[orderSide][slot][4] & 0x10) == 0
						&& (orderSide == Fleet.selected || Fleet.isPending())
						|| bonusReady && (Fleet.slotData[orderSide][slot][4] & 0x80) != 0);
				if(enabled)
					drawSlot((Fleet.slotData[orderSide][slot][0]) * 25 + slotOrigins[orderSide][0], (Fleet.slotData[orderSide][slot][1]) * 25 + slotOrigins[orderSide][1], orderSide, slot, 0, !Fleet.playerFlags[layer], false);
			}
			nextY = nextSlot();
		}

		// draw marks
		int anchorX = anchorOffset[0];
		int anchorY = anchorOffset[1];
		// Marks are {x, y, layer} byte triples, and layer -1 marks an empty entry.
		for(int i = 0; i < Fleet.marks.length; i+= 3)
		{
			byte layer = Fleet.marks[i + 2];
			if(layer != -1 && layer == activeLayer)
			{
				computeRect(tmpRect, layer);
				int cx = Fleet.marks[i + 0];
				int cy = Fleet.marks[i + 1];
				drawCross(anchorX + tmpRect[0] + cx * 25, anchorY + tmpRect[1] + cy * 25, 6, 0x000000, 0xFFFFFF);
			}
		}

		// draw end tiles on the active layer
		for (int layer = 0; layer < 2; layer++)	
		if(layer + (Fleet.selected << 1) == activeLayer)
		{
			computeRect(tmpRect, layer + (Fleet.selected << 1));
			tmpRect[0] += anchorX;
			tmpRect[1] += anchorY;
			// Subtraction binds before the shift, so this is (25 - width) / 2, which centres image
			// 100 in the cell.
			int insetX = 25 - GameRenderer.images[100].getWidth() >> 1;
			int insetY = 25 - GameRenderer.images[100].getHeight() >> 1;
			// The outer loop covers Fleet.cols rows and the inner one Fleet.rows columns, the same
			// way computeRect sizes the layer.
			for(int y = tmpRect[1], i = 0; i < Fleet.cols; y += 25, i++)
				for(int x = tmpRect[0], j = 0; j < Fleet.rows; x += 25, j++) 
					if (Fleet.shotAt(j, i, layer + (Fleet.selected << 1)) == 5)
						GameRenderer.drawImage(100, x + insetX, y + insetY);
		}

		// Ends the clip set in drawBoard before the HUD is drawn.
		GameRenderer.resetClip();
	}

	private static void drawColumn(int x, int y, int segments, int orientation, boolean enabled)
	{
		// Frames 0, 1 and 2 are the first, middle and last segment, and a single segment uses
		// frame 0. Orientation 0 runs along x with image 20 and the others run down y with image
		// 21, each bottom-aligned to its 25-pixel cell.
		for(int i = 0; i < segments; i++)
		{
			int frame;

			if(i == 0)
				frame = 0;
			else if(i == segments - 1)
				frame = 2;
			else
				frame = 1;

			if(GameRenderer.images[20].getWidth() > 75 && enabled)
				frame += 3;

			if(orientation == 0)
			{
				int height = GameRenderer.images[20].getHeight();
				GameRenderer.drawImageFrame(20, 25, height, frame, x, y + 25 - height);
				x += 25;
			}
			else
			{
				int height = GameRenderer.images[21].getHeight();
				GameRenderer.drawImageFrame(21, 25, height, frame, x, y + 25 - height);
				y += 25;
			}
		}
	}

	/**
	 * spriteSlots per type: entries 0 to 5 are the normal orientation (x, y, image, overlay dx,
	 * dy, image), 6 to 11 the other orientation, entry 12 the part count, then 5 ints per part.
	 * Orientation 1 selects the second block and the mirrored part coordinates.
	 */
	private static void drawSlot(int x, int y, int plr, int idx, int offsetY, boolean asColumn, boolean withOverlay)
	{
		int type = Fleet.slotData[plr][idx][2];
		int orientation = Fleet.slotData[plr][idx][3];
		int bits = Fleet.slotData[plr][idx][4];

		if (asColumn) {
			drawColumn(x, y, Fleet.pieceLengths[type][1], orientation, false);
			return;
		}

		// Bit 0x20 clears part bits 0 to 3, so every part uses the frame for a clear bit.
		if ((bits & 0x20) != 0)
			bits &= ~0x0F;

		int[] layout = spriteSlots[type];
		// Bits 16 and up select the frame set for parts whose bit is set.
		int frameSet = bits >> 16;

		int frameShift = 0;
		int stripCount = 1;
		int[] strips = null;
		int base = 0;
		int partX;
		int partY;

		if (orientation == 1)
		{
			base = 6;
			frameShift += 3;
			partX = 3;
			partY = 4;
		}
		else
		{
			partX = 1;
			partY = 2;
			strips = clipStrips[type];
		}

		// A non-zero offset draws the sprite as vertical clip strips. Strip j spans from
		// strips[2j] to strips[2j+2], so the odd-length arrays end with the right edge.
		// For example, 7 ints give 3 strips.
		if (offsetY != 0 && strips != null) stripCount = strips.length >> 1;

		// get image coordinates
		int spriteX = x + layout[base + 0];
		int spriteY = y + layout[base + 1] + offsetY;
		int overlayX = spriteX + layout[base + 3]; 
		// The overlay does not follow offsetY.
		int overlayY = spriteY + layout[base + 4] - offsetY; 

		// Strip clips are set inside the push and pop pair, so the caller's clip is restored
		// afterwards.
		GameRenderer.pushClip();
		int i = 0;
		for(int j = 0; j < stripCount; j++, i += 2) 
		{
			if (stripCount > 1)
				GameRenderer.setClipRect(x + strips[i], y - 25, strips[i+2] - strips[i], 25 + strips[i+1]);
	
			// draw base images
			GameRenderer.drawImage(layout[base + 2], spriteX, spriteY);

			if (withOverlay && offsetY == 0)
				GameRenderer.drawImage(layout[base + 5], overlayX, overlayY);

			// Part 0 reads bit 3, part 1 reads bit 2 and so on, so at most four parts have a bit.
			// Each part's entries are {frame row, x, y, mirrored x, mirrored y}.
			int partMask = 8;
			int partIndex = 13;

			for(int part = 0; part < layout[12]; part++)
			{
				int frame;
				if((bits & partMask) != 0)
					frame = frameSet * 6 + frameShift;
				else
					frame = 12 + frameShift; 
				int row = layout[partIndex + 0];
				int spx = spriteX + layout[partIndex + partX];
				int spy = spriteY + layout[partIndex + partY];
				GameRenderer.drawImage(frameTable[row][frame + 0], spx - frameTable[row][frame + 1], spy - frameTable[row][frame + 2]);
				partIndex += 5;
				partMask >>= 1;
			}
		}
		GameRenderer.popClip();
	}

	public static final int hudHeight()
	{
		// Five body lines plus one and a half title lines: with 12- and 16-pixel fonts that is 60
		// + 24 = 84.
		return GameRenderer.bodyFontHeight*5 + GameRenderer.titleFontHeight*3/2;
	}

	public static final void drawMenu(int screenIndex, int terrainIndex, int animIndex)
	{
		int alignment = 0;
		// Screens 26 and 13, which updateCursor treats as popups, get alignment 33 and the others
		// 3. The aligned rect is copied into GameRenderer.alignedRect for drawMenuFrame.
		if(screenIndex != 26
				&& screenIndex != 13)
			alignment |= 3;
		else
			alignment |= 33;
		Menu menu = GameScreen3.instance.items[screenIndex];

		if(menu != null)
		{
			int baseW = menu.width;
			int baseH = GameScreen3.instance.getContentHeight();
			GameRenderer.alignRect(tmpRect, 0, 0, baseW, baseH, 0, alignment);
			System.arraycopy(tmpRect, 0, GameRenderer.alignedRect, 0, 4);
			GameRenderer.drawMenuFrame(menu, GameRenderer.alignedRect, terrainIndex, animIndex);
		}
	}

	public static final void showStatusMessage()
	{
		// Text 15 by default, 18 in a paused hotseat game, and 17 in other modes when player 0 is
		// not the one to move.
		int statusMessageIndex = 15;
		if(Fleet.isHotseat())
		{
			if(Fleet.paused)
				statusMessageIndex = 18;
		}
		else if(Fleet.currentPlayer() != 0)
			statusMessageIndex = 17;
		showMessage(GameScreen3.texts[statusMessageIndex], 1500);
	}

	public static final void showMessage(String s, int duration)
	{
		// Outside the campaign a message never expires by itself.
		if(!Fleet.isCampaign()) 
			duration = 0;
		if(s == null || s.length() == 0)
		{
			clearMessage();
			return;
		}
		int width = GameRenderer.getTextWidth(s, 1);
		// The message fits on one line, or else it wraps to the width left over after the
		// continuation marker.
		if(width <= layoutValues[1])
			messageLines = new String[] { s };
		else
		{
			int markerWidth =  GameRenderer.getTextWidth(GameScreen3.texts[13], 1);
			messageLines = GameRenderer.wrapText(s, layoutValues[1] - markerWidth, 1); 
			// every line but the last gets the continuation marker
			for(int i = 0; i < messageLines.length-1; i++)
				messageLines[i] += GameScreen3.texts[13];
		}
		message = s;
		nextMessageTime = 0;
		messageLineIndex = -1;
		messageExpiry = duration == 0 ? 0 : tickCount + duration;
		tickMessage();
	}

	public static final void clearMessage()
	{
		messageLines = null;
		message = null;
	}

	private static final void tickMessage()
	{
		boolean dirty = false;
		// Expiry is checked first so that a stale message is not advanced. Lines then rotate every
		// 1200 ticks and wrap around: with 3 lines the order is 0, 1, 2, 0.
		if(messageLines != null && messageExpiry > 0 && tickCount >= messageExpiry)
		{
			clearMessage();
			dirty = true;
		}
		if(messageLines != null && tickCount >= nextMessageTime)
		{
			messageLineIndex = MathUtil.positiveMod(messageLineIndex + 1, messageLines.length);
			nextMessageTime = tickCount + 1200;
			layoutValues[2] = GameRenderer.getTextWidth(messageLines[messageLineIndex], 1);
			dirty = true;
		}
		// Bit 1 makes drawCampaignMap redraw the bars.
		if(dirty)
			GameScreen3.screenFlags |= 1;
	}

	private static void toCellRange(int[] out, int[] rect, int[] step)
	{
		for(int i = 0; i < 2; i++)
		{
			// The start cell rounds down: -10 / 68 truncates to 0, and subtracting 1 gives -1. The
			// end is exclusive, the last pixel's cell plus 1. An exact negative multiple such as
			// -68 gives -2, one cell more than needed.
			out[i] = (rect[i] < 0) ? (rect[i] /  step[i]) - 1 : (rect[i] /  step[i]);
			out[i + 2] = ((rect[i] + rect[i + 2] - 1) / step[i]) + 1;
		}
	}

	/**
	 * Fits the rect a ({x, y, w, h}) into a viewport one axis at a time. With a null hole, the
	 * rect is re-centred to the screen size. With a hole, a is widened to cover the hole plus
	 * padding. If that span is larger than the screen, a becomes screen-sized and is clamped
	 * inside the padded span. pads holds one pad for every side, one pad per axis, or {min,
	 * max} pairs per axis.
	 */
	private static void placeRect(int[] a, int[] hole, int[] screen, int[] pads)
	{
		// Rects are laid out as {positions..., sizes...}, so a four-int rect has two axes.
		int size = a.length >> 1;
		int padCount = pads != null ? pads.length : 0;
		for(int i = 0; i < size; i++)
		{
			int padmin = 0;
			int padmax = 0;
			if(pads != null)
			{
				if(padCount == 1)
				{
					padmin = pads[0];
					padmax = pads[0];
				}
				else if(padCount == size)
				{
					padmin = pads[i];
					padmax = pads[i];
				}
				else
				{
					padmin = pads[i << 1];
					padmax = pads[1 + (i << 1)];
				}
			}
			if(hole == null)
			{
				a[i] += (a[i + size] - screen[i]) >> 1;
				a[i + size] = screen[i];
			}
			else
			{
				// A zero size puts the rect at the hole's centre, and a rect already as large as
				// the screen is left unchanged on that axis.
				if(a[i + size] == 0)
					a[i] = hole[i] + (hole[i + size] >> 1);
				else if(a[i + size] >= screen[i])
					continue;
				int mindim = MathUtil.min(a[i], hole[i] - padmin);
				int maxdim = MathUtil.max(a[i] + a[i + size], hole[i] + hole[i + size] + padmax);
				int span = maxdim - mindim;
				// On a 100-pixel screen with a = {40, 10}, hole {0, 200} and no pads, the span is
				// 200 > 100. a becomes 100 wide at 40 + ((10 - 100) >> 1) = -5, then is clamped up
				// to mindim 0.
				if(span > screen[i])
				{
					a[i] += (a[i + size] - screen[i]) >> 1;
					a[i + size] = screen[i];
					if(mindim > a[i])
						a[i] = mindim;
					else if(maxdim < a[i] + a[i + size])
						a[i] = maxdim - a[i + size];
				}
				else
				{
					a[i] = mindim;
					a[i + size] = span;
				}
			}
		}
	}
}
