import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shell jobs offline, in the order a user meets them; the tests share one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest {
	/**
	 * The arrows are -1 to -4 in the order up, down, left, right, which point() relies on in -1 -
	 * k.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SL = MainCanvas.SOFT_LEFT, SR = MainCanvas.SOFT_RIGHT;

	static Field field(Class c, String n) throws Exception {
		Field f = c.getDeclaredField(n);
		f.setAccessible(true);
		return f;
	}

	// Read without the event thread: waitFor's conditions already run on it.
	static Object dc(String n) throws Exception {
		return field(DCNavy.class, n).get(null);
	}

	static Object get(Object o, String n) throws Exception {
		return field(o.getClass(), n).get(o);
	}

	static int screen() throws Exception {
		return ((Integer) dc("screen")).intValue();
	}

	static int state() throws Exception {
		return DCNavy.tableView == null ? -99 : DCNavy.tableView.currentState;
	}

	static void keys(int... k) throws Exception {
		for (int i = 0; i < k.length; i++)
			MidpTestSupport.press(k[i]);
	}

	static void await(final int screen, final int state) throws Exception {
		boolean ok;
		do {
			ok = MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
				public boolean holds() throws Exception {
					// A screen given with state -2 matches any state; the welcome panel (state 8)
					// ends the wait unless it is itself awaited.
					return screen() == screen && (state == -2 || state() == state) || state() == 8 && state != 8;
				}
			}, 20000);
			// the map's random welcome message (state 8) is closed with its command 14
			if (ok && state() == 8 && state != 8)
				keys(Platform.shownCommand(0) == 14 ? SL : SR);
		} while (ok && state() == 8 && state != 8);
		// The loop can end on a timeout or on a closed panel, so the goal is checked once more.
		ok = ok && screen() == screen && (state == -2 || state() == state);
		assertTrue("screen " + screen + " state " + state + ", not " + screen() + "/" + state(), ok);
	}

	static Menu menu(int id) throws Exception {
		return ((Menu[]) get(DCNavy.tableView, "widgets"))[id];
	}

	static int value(Menu m, int row) throws Exception {
		return ((Integer) get(((Object[]) get(m, "rows"))[row], "value")).intValue();
	}

	// Moves the highlight of the menu on show onto the row giving v and selects it.
	static void pick(int v) throws Exception {
		Menu m = menu(state());
		for (int n = 0; n < 20; n++) {
			if (m.selectedIndex >= 0 && value(m, m.selectedIndex) == v) {
				keys(FIRE);
				return;
			}
			keys(DOWN);
		}
		fail("no row " + v + " in menu " + state());
	}

	// Moves the map cursor to point p with the arrows (GameScreen's nav tables) and selects it.
	static void point(int p) throws Exception {
		// nav[d][f] is the point reached from point f with arrow d; from point 0, nav[2][0] is 3,
		// so LEFT reaches point 3.
		byte[][] nav = { { 2, 0, 1, 2, 2 }, { 1, 2, 0, 1, 1 }, { 3, 3, 3, 4, 0 }, { 4, 4, 4, 0, 3 } };
		for (int n = 0, f; n < 4 && (f = ((Integer) get(DCNavy.tableView, "focusIndex")).intValue()) != p; n++) {
			// With no direct step to p, LEFT is pressed; at most 4 moves are made before FIRE.
			int k = 2;
			for (int d = 0; d < 4; d++)
				if (nav[d][f] == p)
					k = d;
			keys(-1 - k);
		}
		keys(FIRE);
	}

	static Object call(String name) throws Exception {
		Method m = DCNavy.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	/**
	 * The first int of "set": 3 before any profile and 0 once one is saved.
	 */
	static int setRecord() throws Exception {
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(Platform.readRecord("set"))).readInt();
	}

	@Test
	public void j1StartupReachesTitleMenu() throws Exception {
		MidpTestSupport.startGame("13", "nolink");
		await(5, -2);
		keys(SL); // sound on
		assertEquals(1, screen());
		assertEquals(3, Platform.getSoundLevel());
		keys(FIRE); // logo
		assertEquals(2, screen());
		keys(FIRE); // title
		await(3, 42); // first start: the intro pan, then the welcome panel
		assertEquals(3, setRecord());
		keys(SR);
		await(3, 74);
		// The title menu rows, top to bottom.
		int[] items = { 508, 1001, 78, 75, 17 };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], value(menu(74), i));
	}

	@Test
	public void j2SoundSetting() throws Exception {
		pick(78);
		await(3, 78);
		assertEquals(1, menu(78).getChoice(4)); // on, as chosen at start-up
		pick(102);
		assertEquals(0, Platform.getSoundLevel());
		keys(SR);
		await(3, 74);
	}

	@Test
	public void j3HelpAndInformation() throws Exception {
		pick(17);
		await(3, 17);
		keys(SR);
		await(3, 74);
		pick(75);
		await(3, 75);
		pick(26);
		await(3, 26);
		keys(SR);
		await(3, 75);
		keys(SR);
		await(3, 74);
	}

	@Test
	public void j4LocalProfile() throws Exception {
		assertFalse(DCNavy.player.hasProfile());
		pick(1001); // no profile: the intro and its panel
		await(3, 42);
		keys(SL);
		await(3, 16);
		keys(FIRE); // variant 1
		keys(SR); // confirm
		await(3, 43);
		keys(SL, SL); // 43, 44: code 20 saves "set" and "data"
		await(3, 1001);
		assertTrue(DCNavy.player.hasProfile());
		assertEquals(1, DCNavy.player.variant);
		assertNotNull(Platform.readRecord("data"));
		assertEquals(0, setRecord());
		point(3); // offline: the player panel
		await(3, 69);
		assertTrue(DCNavy.playerStats.level >= 2);
		keys(SR);
		await(3, 1001);
		// The game's own reload (screen 4 from step 10) rebuilds the player from "data".
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				try {
					// Step 10 of the load together with a blank player makes screen 4 rebuild the
					// player from the record.
					field(DCNavy.class, "loadStep").set(null, new Integer(10));
					DCNavy.player = new Player("", 0, true);
					DCNavy.setPendingScreen(4);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		await(4, -2);
		// The wait's result is not asserted; the checks below fail if the reload never finished.
		MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
			public boolean holds() throws Exception {
				return screen() == 3 && state() >= 1000;
			}
		}, 20000);
		assertTrue(DCNavy.player.hasProfile());
		assertEquals(1, DCNavy.player.variant);
	}

	@Test
	public void j5MapHub() throws Exception {
		await(3, 1001);
		point(2); // equipment slots, '6' slides to the next slot
		await(3, 11);
		keys(RIGHT);
		await(3, 12);
		keys(SR);
		await(3, 1001);
		point(4); // options, then the awards list
		await(3, 85);
		pick(48);
		await(3, 48);
		keys(SR);
		await(3, 85);
		keys(SR);
		await(3, 1001);
	}

	@Test
	public void j6GameFromTheShell() throws Exception {
		point(0);
		await(9, -2);
		keys(SR); // back out of the game's own front menu
		await(3, 1001);
		point(0);
		await(9, -2);
		// The chips before the battle's end, which the chip count must raise by exactly 300.
		int chips = ((Integer) dc("totalChips")).intValue();
		// The battle ends a round with 300 points (the shell side only; the battle is tested elsewhere).
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				try {
					GameScreen2 g = GameScreen2.getInstance();
					g.state = 4;
					field(GameScreen2.class, "pendingRequest").set(g, new Integer(2));
					field(GameScreen2.class, "pendingChips").set(g, new Integer(300));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		await(16, -2); // the chip count
		assertEquals(chips + 300, ((Integer) dc("totalChips")).intValue());
		keys(FIRE, FIRE); // the points still needed (panel 15) or, on a full level, a replay
		MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
			public boolean holds() throws Exception {
				return screen() == 15 || screen() == 9;
			}
		}, 5000);
		if (screen() == 15)
			keys(FIRE); // play again: the game's front menu
		await(9, -2);
		keys(SR);
		await(3, 1001);
	}

	@Test
	public void j7DeleteLocalData() throws Exception {
		keys(SR);
		await(3, 74);
		pick(78);
		await(3, 78);
		pick(37);
		await(3, 37);
		keys(SL); // wipe and reload into a first start
		await(3, 42);
		keys(SR);
		await(3, 74);
		assertFalse(DCNavy.player.hasProfile());
		assertNull(Platform.readRecord("data"));
		assertEquals(0, ((Integer) dc("totalChips")).intValue());
		assertEquals(0, menu(78).getChoice(4)); // the sound row shows the kept level (off)
	}

	@Test
	public void j8ExitSavesAndRestartRestores() throws Exception {
		keys(SR);
		// The right soft key on the title menu opens the exit confirmation (46); the left soft key
		// confirms it.
		await(3, 46);
		keys(SL);
		Thread.sleep(1000);
		assertTrue(GameMidlet.getInstance().destroyed);
		assertEquals(0, setRecord());
		assertNotNull(Platform.readRecord("data"));
		// What a new run's loader does with the records (DCNavy's own load path).
		Platform.setSoundLevel(3);
		// Cleared so that loadSettings reads the record again instead of returning early.
		field(DCNavy.class, "settingsLoaded").set(null, Boolean.FALSE);
		call("loadSettings");
		assertEquals(0, Platform.getSoundLevel());
		DCNavy.player = new Player("", 0, true);
		// TRUE here because "data" exists, though it holds no profile after the wipe.
		assertEquals(Boolean.TRUE, call("loadSaveData"));
		assertFalse(DCNavy.player.hasProfile());
	}
}
