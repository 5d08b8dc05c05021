/*
 * Base screen controller run as a state machine: 1 and 3 are loading states stepped by
 * runLoadStep, which on the last step moves to 2 or 4, and 5 shows numbered pages opened by
 * openDialog. handleInput, render and handleKeyPress dispatch first on menuActive, then on state,
 * to methods the subclass supplies. Switches asked for through requestPrimary and requestSecondary
 * are consumed once in handleInput, which returns a nonzero code on each switch. Save and settings
 * bytes are read at construction and written by persist, and static helpers cover border drawing,
 * 8-bit fixed point and colour blending.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2
{
	public static int[] colorPalette =
	{
		0xf0b010,
		0x559043,
		0xd86b13,
		0xdbd41c,
		0x6aa9ca,
		0xad4244,
		0x86880c,
		0x6e62b5
	};

	/**
	 * Holds 1 to 5 as handled below; the constructor starts it at 1.
	 */
	public int state;

	/**
	 * null when nothing was read; hasSaveData and openSaveStream test for that.
	 */
	public byte[] saveData;
	public byte[] settingsData;

	/**
	 * 0 for none, 1 or 2 when requested; handleInput acts on it and clears it only in states 2 and
	 * 4.
	 */
	private int pendingRequest;

	/**
	 * Separate totals built by addPoints and handed out and zeroed by takePendingPoints.
	 */
	private int pendingChips;
	private int pendingDelta;

	public Menu menu;
	public boolean menuActive;

	private boolean exitRequested;

	public static Random random = new Random();

	private static Sprite[] borderFrames;
	private static Sprite[] altBorderFrames;

	public static int selectedIndex;//Selected item
	public static int elapsedTicks;//Accumulated ticks

	/**
	 * State to return to when a page closes; only openDialog with pause true sets it.
	 */
	private static int savedState;

	private static Sprite pauseIcon;
	private static Sprite confirmIcon;

	public static String title;

	private static GameScreen2 singleton;

	/**
	 * Creates the single GameScreen3 on first call; getItemValue reads the field directly, so this
	 * must run first.
	 */
	public static GameScreen2 getInstance()
	{
		if (singleton == null)
		{
			singleton = new GameScreen3();
		}

		return singleton;
	}

	public GameScreen2()
	{
		saveData = Platform.readRecord("GAME_SAVE");
		settingsData = Platform.readRecord("GAME_SETS");

		state = 1;

		loadTitle();
	}

	public final void persist()
	{
		// In guest mode only the settings record is written.
		if (!DCNavy.guestMode)
		{
			Platform.writeRecord("GAME_SAVE", saveData);
		}

		Platform.writeRecord("GAME_SETS", settingsData);
	}

	public void setActive(boolean active)
	{
		// Has effect only in state 4; turning the menu off resets the commands to the single
		// command 9.
		if (state == 4)
		{
			menuActive = active;

			if (menuActive)
			{
				menu.activate();
			}
			else
			{
				Platform.clearCommands();
				Platform.addCommand(9, 0);
			}
		}
	}
	public abstract void handleMenuCommand(int[] ev);

	public abstract void reset();

	public abstract void onTimer(int elapsed);

	public abstract int getSecondLoadStepCount();

	public final int getLoadStepCount()
	{
		if (state == 3)
		{
			return getSecondLoadStepCount();
		}
		else if (state == 1)
		{
			return getFirstLoadStepCount();
		}
		
		return 0;
	}

	public abstract int getFirstLoadStepCount();

	public final void runLoadStep(int step)
	{
		if (state == 1)
		{
			runFirstLoadStep(step);
			// Only the last step index moves on: with 5 steps, step 4 takes state 1 to 2.
			if (step == getLoadStepCount() - 1)
			{
				state = 2;
			}
		}
		else if (state == 3)
		{
			runSecondLoadStep(step);
			if (step == getLoadStepCount() - 1)
			{
				state = 4;
			}
		}
	}

	public abstract void runFirstLoadStep(int step);

	public abstract void runSecondLoadStep(int step);

	public abstract int advanceFirst(int elapsed);
	
	public abstract int advanceSecond(int elapsed);

	public abstract void paintSecond(Graphics g);

	public abstract void paintFirst(Graphics g);

	public abstract void handleKeySecond(int type, int key);

	public abstract void handleKeyFirst(int type, int key);

	public abstract void resetAllSettings();

	public abstract void clearCache();

	public final int handleInput(int elapsed)
	{
		int[] item;

		if (menuActive)
		{
			GameMidlet.skipNextTiming();
			if ((item = menu.update(elapsed)) != null)
			{
				// 100 closes the menu, 102 applies the sound choice read from menu item 4, and 1,
				// or 13 on item 0, leaves to state 2 with code 1; any other item goes to
				// handleMenuCommand.
				if (item[1] == 100)
				{
					setActive(false);
				}
				else if (item[1] == 102)
				{
					Platform.setSoundLevel(menu.getChoice(4));
					Platform.applySoundLevel(menu.getChoice(4));

					Platform.playSound(65574, 1);
				}
				else if (item[1] == 1 || (item[0] == 0 && item[1] == 13))
				{
					menuActive = false;
					state = 2;
					return 1;
				}
				else
				{
					handleMenuCommand(item);
				}
			}
		}
		else if (state == 2)
		{
			// A pending switch is taken instead of advancing, so the advance call is skipped on a
			// tick that returns a code. Request 1 keeps state 2 and returns 1; request 2 moves to
			// state 3 and returns 2.
			if (pendingRequest == 1)
			{
				pendingRequest = 0;
				state = 2;
				return 1;
			}
			else if (pendingRequest == 2)
			{
				pendingRequest = 0;
				state = 3;
				return 2;
			}

			advanceFirst(elapsed);
		}
		else if (state == 4)
		{
			// In state 4, request 1 moves to state 1 with code 3 and request 2 to state 2 with
			// code 4.
			if (pendingRequest == 1)
			{
				pendingRequest = 0;
				state = 1;
				
				return 3;
			}
			if (pendingRequest == 2)
			{
				pendingRequest = 0;
				state = 2;
				
				return 4;
			}

			advanceSecond(elapsed);
		}
		else if (state == 5)
		{
			if (exitRequested)
			{
				exitRequested = false;

				// Closing a page restores the state saved by openDialog and returns 5.
				state = savedState;

				return 5;
			}

			advanceTime(elapsed);
		}

		return 0;
	}

	public abstract void setParent(Menu menu, int id);

	public void initMenu()
	{
		Menu menu;

		// Ids 1 and 100 given here are the ones handleInput treats as leaving to state 2 and
		// closing the menu.
		this.menu = menu = new Menu();
		menu.setLayout(0, 20, 0);

		menu.addItem(Platform.getString(56), null, 1);

		menu.setItem(0, 0, Platform.getString(45), null, 100);

		setParent(menu, 7);
		menu.setCommand(0, 0);
		menu.setCommand(13, 1);

		GameScreen.addSoundChoice(menu);

		menu.setSize(GameScreen3.menuWidth, GameScreen3.menuHeight);
	}

	public final void render(Graphics g)
	{
		if (menuActive)
		{
			// While the menu is up it is drawn over the background in place of the state's own
			// paint.
			drawBackground(g);

			// Subtraction binds before the shift, so this centres the menu: a 240-wide screen and
			// a 200-wide menu give 20.
			int mx = Platform.getWidth() - GameScreen3.menuWidth >> 1;
			int my = Platform.getHeight() - GameScreen3.menuHeight >> 1;

			Menu.drawBox(g, mx, my, GameScreen3.menuWidth, GameScreen3.menuHeight, 0x9ea876, 0xc0c233, 4);
			drawFramedBox(g, mx, my, GameScreen3.menuWidth, GameScreen3.menuHeight, 0);

			menu.layout();
			menu.paint(g, mx, my);
		}
		else if (state == 2)
		{
			paintFirst(g);
		}
		else if (state == 4)
		{
			paintSecond(g);
		}
		else if (state == 5)
		{
			drawStatsPage(g, selectedIndex);
		}
	}

	public abstract void drawStatsPage(Graphics g, int id);

	public final void handleKeyPress(int keyEvent, int key)
	{
		int code = Platform.getKeyChar(key);
		// Next is key char 53 on event 0 or command kind 0 on event 3; back is only command kind 2
		// on event 3.
		boolean nextPressed = keyEvent == 0 && (code == 53);
		boolean backPressed = false;

		if (keyEvent == 3)
		{
			code = Platform.getCommandKind(key);

			nextPressed |= (code == 0);
			backPressed = (code == 2);
		}

		if (menuActive)
		{
			menu.onKey(key, keyEvent);
		}
		else if (state == 2)
		{
			handleKeyFirst(keyEvent, key);
		}
		else if (state == 4)
		{
			handleKeySecond(keyEvent, key);
		}
		else if (state == 5)
		{
			// With one page, next is swallowed; with none, it falls through to onAction. Paging
			// wraps, so with 3 pages index 2 goes to 0.
			if (nextPressed && getStatsPageCount() > 0)
			{
				if (getStatsPageCount() != 1)
				{
					selectedIndex = (selectedIndex + 1) % getStatsPageCount();

					// pause false keeps savedState from the call that opened the first page.
					openDialog(selectedIndex, false);
				}
			}
			else if (backPressed)
			{
				exitRequested = true;
			}
			else
			{
				onAction(keyEvent, key);
			}
		}
	}

	public abstract int getStatsPageCount();

	public abstract void onAction(int keyEvent, int key);

	public final boolean isInGame()
	{
		if (state == 2)
		{
			return true;
		}
		return false;
	}

	public final void requestPrimary()
	{
		pendingRequest = 1;
	}

	public final void requestSecondary()
	{
		pendingRequest = 2;
	}

	public final boolean hasSaveData()
	{
		if (saveData != null)
		{
			return true;
		}
		return false;
	}

	public final DataInputStream openSaveStream()
	{
		if (saveData != null)
		{
			return new DataInputStream(new ByteArrayInputStream(saveData));
		}
		return null;
	}

	public final DataInputStream openSettingsStream()
	{
		if (settingsData != null)
		{
			return new DataInputStream(new ByteArrayInputStream(settingsData));
		}
		return null;
	}

	public final static boolean isPlaying()
	{
		return DCNavy.player.isAutomatic();
	}

	public final void addPoints(int points, boolean chips)
	{
		if (chips)
		{
			pendingChips += points;
		}
		else
		{
			pendingDelta += points;
		}
	}

	public final int takePendingPoints(boolean chips)
	{
		int points;

		if (chips)
		{
			points = pendingChips;
			pendingChips = 0;
		}
		else
		{
			points = pendingDelta;
			pendingDelta = 0;
		}

		return points;
	}
	
	public abstract int pollFlag();
	
	public abstract int pollValue(int id);
	public static int getItemValue(int id)
	{
		return singleton.pollValue(id);
	}
	
	public static int nextRandom()
	{
		// Masking to 28 bits keeps the result in 0 to 0xfffffff, never negative.
		return random.nextInt() & 0xfffffff;
	}

	public static void drawBackground(Graphics g)
	{
		Menu.drawBox(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 0xb57126, 0x974407, 4);
	}

	public static void loadBorderFrames()
	{
		// Both sets load together, guarded by borderFrames alone.
		if (borderFrames == null)
		{
			borderFrames = new Sprite[10];
			altBorderFrames = new Sprite[8];

			borderFrames[0] = new Sprite(Sprite.load(131090), false);
			borderFrames[1] = new Sprite(Sprite.load(131092), false);
			borderFrames[2] = new Sprite(Sprite.load(131093), false);
			borderFrames[3] = new Sprite(Sprite.load(131095), false);
			borderFrames[4] = new Sprite(Sprite.load(131096), false);
			borderFrames[5] = new Sprite(Sprite.load(131098), false);
			borderFrames[6] = new Sprite(Sprite.load(131099), false);
			borderFrames[7] = new Sprite(Sprite.load(131100), false);
			borderFrames[8] = new Sprite(Sprite.load(131101), false);
			borderFrames[9] = new Sprite(Sprite.load(131103), false);

			altBorderFrames[0] = new Sprite(Sprite.load(131104), false);
			altBorderFrames[1] = new Sprite(Sprite.load(131106), false);
			altBorderFrames[2] = new Sprite(Sprite.load(131107), false);
			altBorderFrames[3] = new Sprite(Sprite.load(131109), false);
			altBorderFrames[4] = new Sprite(Sprite.load(131110), false);
			altBorderFrames[5] = new Sprite(Sprite.load(131112), false);
			altBorderFrames[6] = new Sprite(Sprite.load(131113), false);
			altBorderFrames[7] = new Sprite(Sprite.load(131114), false);
		}
	}

	public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int style)
	{
		Sprite[] frames;

		// A nonzero style picks the ten-frame set. Only that set has frames 8 and 9, used by the
		// 4 and 8 flags below.
		frames = style != 0 ? borderFrames : altBorderFrames;

		// The box grows outward by the frame sizes so the border sits outside x, y, w, h. Corners
		// 6, 7, 4 and 5 go at the grown box's corners, top and bottom tile frames 2 and 3, and the
		// sides tile 1 and 0.
		x -= frames[0].getWidth();
		y -= frames[2].getHeight();

		w += frames[0].getWidth() << 1;
		h += frames[2].getHeight() << 1;

		int sx, sy;
		int ex, ey;

		frames[6].paint(g, x, y);

		frames[7].paint(g, x + w, y);

		frames[4].paint(g, x, y + h);

		frames[5].paint(g, x + w, y + h);

		sx = x + frames[6].getWidth();
		ex = x + w - frames[7].getWidth();

		// Each tiling run is clipped to the span between corners so a partial last tile cannot
		// cover them.
		g.setClip(sx, y, ex - sx, h);

		for (int i = sx; i < ex; i += frames[2].getWidth())
		{
			frames[2].paint(g, i, y);

			frames[3].paint(g, i, y + h);
		}

		sy = y + frames[6].getHeight();
		ey = y + h - frames[4].getHeight();

		g.setClip(x, sy, w, ey - sy);

		for (int j = sy; j < ey; j += frames[1].getHeight())
		{
			frames[1].paint(g, x, j);

			frames[0].paint(g, x + w, j);
		}

		// Resets the clip to the full screen, replacing any clip the caller had set.
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());

		if ((style & 4) == 4)
		{
			frames[9].paint(g, sx + 20, y + h);
		}
		else if ((style & 8) == 8)
		{
			frames[8].paint(g, ex - 20, y + h);
		}
	}

	public static int getBorderWidth()
	{
		// Reads the eight-frame set, so loadBorderFrames must have run.
		return altBorderFrames[0].getWidth();
	}

	public static void loadTitle()
	{
		title = Platform.getString(145);
	}

	public void resetInput()
	{
		Platform.addCommand(9, 0);
	}

	public void openStatsPage(int id)
	{
	}

	public void onShow()
	{
	}

	public void onHide()
	{
	}

	public final void openDialog(int id, boolean pause)
	{
		if (pause)
		{
			// Only a pausing call records where to return and loads the two icons, each once.
			savedState = state;

			if (pauseIcon == null)
			{
				pauseIcon = new Sprite(Sprite.load(131125), false);
			}

			if (confirmIcon == null)
			{
				confirmIcon = new Sprite(Sprite.load(131127), false);
			}
		}

		state = 5;
		selectedIndex = id;

		openStatsPage(selectedIndex);

		Platform.clearCommands();
		// Commands are rebuilt: 10 always, and 12 only when there is more than one page.
		Platform.addCommand(10, 0);

		if (getStatsPageCount() > 1)
		{
			Platform.addCommand(12, 0);
		}
	}

	public static final int fixedMul(int a, int b)
	{
		// 8 fractional bits: 384 (1.5) times 512 (2.0) gives 196608 >> 8 = 768 (3.0). The product
		// must fit in an int.
		return a * b >> 8;
	}

	public static final int fixedToInt(int n)
	{
		if (n < 0)
		{
			// Negatives are shifted as magnitudes so the result rounds toward zero: -384 gives -1,
			// where a plain shift gives -2.
			return -(-n >> 8);
		}

		return n >> 8;
	}

	public static final int intToFixed(int n)
	{
		if (n < 0)
		{
			return -(-n << 8);
		}

		return n << 8;
	}

	public static int blendColor(int color1, int color2, int percent)
	{
		int weight1, weight2;
		int rb;

		// percent becomes a weight out of 256 for color1. For example, percent 50 gives weight1
		// 128.
		weight1 = (percent << 8) / 100;
		weight2 = 256 - weight1;

		// Red and blue share one multiply; the weights sum to 256, so each channel's sum stays
		// within 16 bits and red cannot carry into blue. Percent 100 gives weight1 256 and returns
		// color1.
		rb = (color1 & 0xff00ff) * weight1 + (color2 & 0xff00ff) * weight2;

		return (rb >> 8 & 0xff0000) |
			 (((color1 & 0xff00) * weight1 + (color2 & 0xff00) * weight2) >> 8 & 0xff00)
			 | (rb >> 8 & 0xff);
	}

	public final void advanceTime(int elapsed)
	{
		// Ticks add up across calls; onTimer gets only this call's amount.
		elapsedTicks += elapsed;

		onTimer(elapsed);
	}
}
