import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// B6 and the shell side of a game (J6), played through the running game: a battle is paused,
// left for the shell and resumed from the game menu, then played to its result, its statistics
// and the end of the round in the shell.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveResumeJobsTest extends BattleDriver {

	/**
	 * The soft keys have no names in BattleDriver, so they are named here.
	 */
	static final int SL = MainCanvas.SOFT_LEFT, SR = MainCanvas.SOFT_RIGHT;

	// To the game menu through a local profile (an automatic player, whose rounds end in chips), in
	// place of BattleDriver's way in.
	@BeforeClass
	public static void toTheGame() throws Exception {
		MidpTestSupport.startGame("13", "nolink");
		until("sound question", new Check() { boolean ok() throws Exception { return screen() == 5; } });
		key(SL);
		until("title menu", new Check() { boolean ok() throws Exception {
			if (at(74)) {
				return true;
			}
			// Menu 42 (the welcome panel) closes with the right soft key; FIRE moves on through
			// the logo and the title.
			key(at(42) ? SR : FIRE);
			return false;
		} });
		pick(1001); // no profile yet: its intro and panels
		until("profile", new Check() { boolean ok() throws Exception {
			if (at(1001)) {
				return true;
			}
			// On menu 16, FIRE chooses and the right soft key confirms; elsewhere, the left soft
			// key moves on.
			key(at(16) ? FIRE : -99);
			key(at(16) ? SR : SL);
			return false;
		} });
		toGameMenu();
	}

	static void toGameMenu() throws Exception {
		key(FIRE); // map point 0, the game
		until("game menu", new Check() { boolean ok() throws Exception { return screen() == 9 && top() == 0; } });
	}

	// The screen on top of the battle's stack, -1 while GameScreen2's own menu (the pause menu) is shown
	static int top() throws Exception {
		// -2 is kept only if the runnable never writes, which sets it apart from the -1 of "no
		// screen".
		final int[] t = { -2 };
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				GameScreen3 g = GameScreen3.instance;
				t[0] = g != null && g.depth > 0 && g.state != 1 && g.state != 3 && !g.menuActive ? g.currentScreen() : -1;
			}
		});
		return t[0];
	}

	static Object get(Object o, String name) throws Exception {
		// Given a Class, the field is read as a static, since Field.get ignores its object for
		// statics.
		Class c = o instanceof Class ? (Class) o : o.getClass();
		// Fields declared in base classes are found by walking up the superclass chain.
		for (;; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// in a base class
			}
		}
	}

	static int screen() throws Exception {
		return MidpTestSupport.screen();
	}

	static boolean at(int menu) throws Exception {
		return screen() == 3 && DCNavy.tableView != null && DCNavy.tableView.currentState == menu;
	}

	// In the shell on menu `menu` (or `or`); a tip shown on the way back (menu 8) is closed.
	static boolean shell(int menu, int or) throws Exception {
		if (at(8)) {
			key(SL);
		}
		return at(menu) || at(or);
	}

	static int value(Menu m) throws Exception {
		Object r = ((Object[]) get(m, "rows"))[m.selectedIndex];
		return ((Integer) get(r, "value")).intValue();
	}

	// Moves the highlight of a menu (the shell's on show, else the pause menu) onto the row giving v and selects it.
	static void pick(int v) throws Exception {
		// At most 20 moves, after which the row is taken to be missing from the menu.
		for (int n = 0; n < 20; n++) {
			Menu m = screen() == 3 ? ((Menu[]) get(DCNavy.tableView, "widgets"))[DCNavy.tableView.currentState] : GameScreen3.instance.menu;
			if (m.selectedIndex >= 0 && value(m) == v) {
				key(FIRE);
				return;
			}
			key(DOWN);
		}
		fail("no row " + v);
	}

	// Plays on until screen `goal` is on top with at least `shots` shots fired: confirms popups,
	// places the fleet row by row, and shoots at the open cells in order.
	static void play(final int goal, final int shots) throws Exception {
		until("screen " + goal, new Check() { boolean ok() throws Exception {
			int t = top();
			// v[0] is the local player's turn with nothing under way, v[4] the local player's turn
			// alone, v[1] and v[2] the cursor's x and y, and v[3] the first open cell.
			final int[] v = new int[5];
			MidpTestSupport.onEventThread(new Runnable() {
				public void run() {
					int p = Fleet.localPlayer;
					v[0] = Fleet.currentPlayer() == p && !Fleet.hasEvents() && !Hud.isTimerActive() && Fleet.isTurnActive() ? 1 : 0;
					v[4] = Fleet.currentPlayer() == p ? 1 : 0;
					v[1] = Fleet.footprints[p][0];
					v[2] = Fleet.footprints[p][1];
					v[3] = -1;
					// Cells run column by column: x is c % rows and y is c / rows; nothing is
					// searched before the first round.
					for (int c = 0; Fleet.roundCount > 0 && c < Fleet.rows * Fleet.cols && v[3] < 0; c++) {
						// Only the opponent's board (1 - p) is searched for cells still open to a
						// shot.
						if (!Fleet.isBlocked(c % Fleet.rows, c / Fleet.rows, 1 - p)) {
							v[3] = c;
						}
					}
				}
			});
			if (t == goal && (shots == 0 || Fleet.shotStats[0] >= shots && v[0] == 1)) {
				return true; // with shots: on the player's own turn, with nothing under way
			} else if (t == 13 || t == 15 || t == 24 || t == 27) {
				key(FIRE);
			} else if (t == 6 && v[4] == 1) {
				// On screen 6, FIRE places the current ship and DOWN moves on to the next row.
				key(FIRE);
				key(DOWN);
			} else if (t == 5 && v[0] == 1 && v[3] >= 0) {
				int x = v[3] % Fleet.rows, y = v[3] / Fleet.rows;
				// One arrow step toward the target cell on each check, then FIRE once the cursor
				// is on it.
				key(x < v[1] ? LEFT : x > v[1] ? RIGHT : y < v[2] ? UP : y > v[2] ? DOWN : FIRE);
			}
			return false;
		} });
	}

	static boolean seen(final int screen) throws Exception {
		return MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
			public boolean holds() throws Exception {
				return top() == screen;
			}
		}, 5000);
	}

	/**
	 * Written in a_ and cut in c_; the NAME_ASCENDING order makes sure a_ runs first.
	 */
	static byte[] save;

	static byte[] fleet() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Fleet.saveState(new DataOutputStream(b));
		return b.toByteArray();
	}

	// B6: pause a battle (right soft key), leave it for the shell, come back and resume it from the
	// game menu: the same boards, shots, turn and board size.
	@Test
	public void a_pauseLeaveAndResume() throws Exception {
		StackMenu.inputState[8] |= 1; // a player who has been through the tutorial
		key(FIRE); // single battle
		until("setup", new Check() { boolean ok() throws Exception { return top() == 2; } });
		key(DOWN);
		// Moves to the board size row and down to the smallest, which gives the 7 rows asserted
		// after the resume.
		key(LEFT); // the smallest board
		key(UP);
		key(FIRE);
		play(5, 3);
		key(SR);
		assertTrue(GameScreen3.instance.menuActive);
		final byte[] paused = fleet();
		pick(1); // leave
		until("shell", new Check() { boolean ok() throws Exception { return shell(74, 1001); } });
		save = Platform.readRecord("GAME_SAVE");
		assertNotNull(save);
		// inputState[7] is 1 while a battle save exists and -1 once it is gone.
		assertEquals(1, StackMenu.inputState[7]);
		// The record holds the stack (13 ints), then the battle as Fleet writes it.
		assertArrayEquals(paused, Arrays.copyOfRange(save, 52, 52 + paused.length));
		// Leaving lands on the title menu (74) or the map (1001); from the title, the map is
		// reached first.
		if (at(74)) {
			pick(1001);
			until("map", new Check() { boolean ok() throws Exception { return shell(1001, 1001); } });
		}
		toGameMenu();
		// Row 425 is resume; c_ invokes the same id directly.
		assertEquals(425, value(GameScreen3.instance.items[0])); // resume comes first
		final byte[][] resumed = new byte[1][];
		key(FIRE);
		// The battle is rebuilt before the game reaches state 4, hence the long wait.
		assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
			public boolean holds() throws Exception {
				resumed[0] = GameScreen3.instance.state == 4 && Fleet.inProgress ? fleet() : null;
				return resumed[0] != null;
			}
		}, 60000));
		assertArrayEquals(paused, resumed[0]);
		assertEquals(7, Fleet.rows);
		assertNull(Platform.readRecord("GAME_SAVE")); // read once
		assertEquals(-1, StackMenu.inputState[7]);
	}

	// The battle's result, its statistics (the right soft key leads back: OK has no command there),
	// then the end of the round in the shell: the chip count panel with the battle's points.
	@Test
	public void b_resultStatisticsAndRoundEnd() throws Exception {
		play(9, 0);
		key(SR);
		assertTrue(seen(10));
		key(FIRE);
		// FIRE has no command on the statistics screen, so it is still on top after a second.
		Thread.sleep(1000);
		assertEquals(10, top());
		key(SR);
		assertTrue(seen(9));
		int chips = ((Integer) get(DCNavy.class, "pendingChips")).intValue();
		// The total before the chip count panel, which the panel must raise by exactly the pending
		// chips.
		int total = ((Integer) get(DCNavy.class, "totalChips")).intValue() + ((Integer) get(DCNavy.class, "pendingDelta")).intValue();
		assertTrue(chips > 0);
		key(FIRE);
		until("chip count", new Check() { boolean ok() throws Exception { return screen() == 16; } });
		assertEquals(total + chips, ((Integer) get(DCNavy.class, "totalChips")).intValue());
		// On to the game menu again, and out of it: the settings record keeps the battle's counters and setup choice.
		// A battle won without a ship lost shows its award (panel 17) instead, which leads to the shell.
		until("game menu", new Check() { boolean ok() throws Exception {
			key(screen() == 16 || screen() == 15 || screen() == 17 ? FIRE : -99);
			return screen() == 9 && top() == 0 || shell(1001, 1001);
		} });
		if (screen() == 9) {
			key(SR);
		}
		until("map", new Check() { boolean ok() throws Exception { return shell(1001, 1001); } });
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.readRecord("GAME_SETS")));
		// The settings record holds the 22 inputState ints in order.
		for (int i = 0; i < 22; i++) {
			assertEquals(StackMenu.inputState[i], in.readInt());
		}
		assertEquals(0, StackMenu.inputState[2]);
		assertEquals(1, StackMenu.inputState[10]);
		assertEquals(Fleet.shotStats[1] + Fleet.shotStats[2], StackMenu.inputState[21]);
	}

	// A cut battle save is dropped when resumed: back on the game menu, with no save left.
	@Test
	public void c_cutSave() throws Exception {
		toGameMenu();
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				try {
					GameScreen3 g = GameScreen3.instance;
					// Only the first 100 bytes are kept: the 52 of the stack and the start of the
					// battle.
					g.saveData = Arrays.copyOf(save, 100);
					StackMenu.inputState[7] = 1;
					// handleMenuItem is private; calling it with 425 resumes just as the menu row
					// would.
					java.lang.reflect.Method m = GameScreen3.class.getDeclaredMethod("handleMenuItem", int.class);
					m.setAccessible(true);
					m.invoke(g, 425);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		until("game menu", new Check() { boolean ok() throws Exception { return screen() == 9 && top() == 0; } });
		assertFalse(GameScreen3.instance.hasSaveData());
		assertNull(Platform.readRecord("GAME_SAVE"));
		assertEquals(-1, StackMenu.inputState[7]);
	}
}
