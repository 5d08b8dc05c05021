import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The battle jobs, played through the running game: the shell's title menu starts the game
// (screen 9), then keys drive GameScreen3's screens.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest extends BattleDriver {

	// Plays on until screen `goal` is on top: confirms popups, places the fleet row by row, and
	// shoots at the open cells in order (at the cells of the pieces first with `aim`).
	static boolean aim;

	// The player each hand-over screen is shown to, once switched to that player
	static StringBuffer handOvers = new StringBuffer();

	static void play(final int goal) throws Exception {
		until("screen " + goal, new Check() { boolean ok() throws Exception {
			int t = top();
			if (t == goal) {
				return true;
			}
			step(t);
			return false;
		} });
	}

	static void step(int t) throws Exception {
		final int[] v = new int[5];
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				int p = Fleet.localPlayer;
				// v[0] is 1 when the local player may shoot now: its turn, no events pending and
				// no timer.
				v[0] = Fleet.currentPlayer() == p && !Fleet.hasEvents() && !Hud.isTimerActive() ? 1 : 0;
				v[4] = Fleet.currentPlayer() == p ? 1 : 0;
				v[1] = Fleet.footprints[p][0];
				v[2] = Fleet.footprints[p][1];
				v[3] = -1;
				try {
				for (int i = 0; aim && Fleet.roundCount > 0 && i < Fleet.fleetCounts[1 - p]; i++) {
					int[] s = Fleet.slotData[1 - p][i];
					for (int j = 0; j < Fleet.pieceLengths[s[2]][1]; j++) {
						// s[3] is 0 when the piece lies along x and 1 when it lies along y.
						int x = s[0] + j * (1 - s[3]), y = s[1] + j * s[3];
						if (v[3] < 0 && !Fleet.isBlocked(x, y, 1 - p)) {
							// The cell number is y * rows + x and is split with % rows and / rows
							// below, so both ends match.
							v[3] = y * Fleet.rows + x;
						}
					}
				}
				for (int c = 0; Fleet.roundCount > 0 && c < Fleet.rows * Fleet.cols && v[3] < 0; c++) {
					if (!Fleet.isBlocked(c % Fleet.rows, c / Fleet.rows, 1 - p)) {
						v[3] = c;
					}
				}
				} catch (RuntimeException e) {
					// a board being built
				}
				int n = handOvers.length();
				// One entry per switch of player: 'x' marks a hand-over shown while another player
				// is current or selected.
				if (GameScreen3.instance.currentScreen() == 15 && (n == 0 || handOvers.charAt(n - 1) != '0' + p)) {
					handOvers.append(p == Fleet.currentPlayer() && p == Fleet.selected ? (char) ('0' + p) : 'x');
				}
			}
		});
		if (t == 13 || t == 15 || t == 24 || t == 27) {
			key(FIRE);
		} else if (t == 6 && v[4] == 1) {
			key(FIRE);
			key(DOWN);
		} else if (t == 5 && v[0] == 1 && Fleet.isTurnActive() && v[3] >= 0) {
			int x = v[3] % Fleet.rows, y = v[3] / Fleet.rows;
			// One key per step moves the cursor one cell toward the target, x before y, and fires
			// once on it.
			key(x < v[1] ? LEFT : x > v[1] ? RIGHT : y < v[2] ? UP : y > v[2] ? DOWN : FIRE);
		}
	}

	// B3: the first game outside the campaign opens with the tutorial; then the quick-battle setup
	@Test
	public void a_tutorial() throws Exception {
		key(FIRE);
		until("tutorial", new Check() { boolean ok() { return Fleet.gameMode == 4; } });
		assertTrue(seen(13, 60000));
		play(2);
		assertEquals(1, Fleet.gameMode);
		assertEquals(1, GameScreen3.instance.inputState[8] & 1);
	}

	// B1: quick battle against the computer to a result, then its statistics
	@Test
	public void b_quickBattle() throws Exception {
		assertEquals(2, top());
		key(FIRE);
		play(9);
		assertTrue(Fleet.getWinner() != -1);
		// The count is read on the winner's side of the statistics.
		assertEquals(4, Fleet.shotStats[Fleet.getWinner() == 0 ? 8 : 3]);
		assertTrue(Fleet.shotStats[0] > 0 && Fleet.shotStats[5] > 0);
		key(MainCanvas.SOFT_RIGHT);
		assertTrue(seen(10, 5000));
	}

	// Presses `code` until `screen` is on top (a screen just shown may not take keys yet)
	static void go(int code, int screen) throws Exception {
		// At most five presses, then the screen has to be on top.
		for (int i = 0; i < 5 && top() != screen; i++) {
			key(code);
			seen(screen, 2000);
		}
		assertEquals(screen, top());
	}

	// From the game menu, the setup of item `row` with the smallest board and items on
	static void setup(int row) throws Exception {
		for (int i = 0; GameScreen3.instance.items[0].selectedIndex != row; i++) {
			assertTrue("row " + row + " of the game menu: at " + GameScreen3.instance.items[0].selectedIndex + ", " + state(), i < 10);
			key(DOWN);
		}
		key(FIRE);
		assertTrue(seen(2, 10000));
		key(DOWN);
		// Left is pressed until choice 1 is 0, the smallest board.
		while (GameScreen3.instance.items[2].getChoice(1) != 0) {
			key(LEFT);
		}
		assertEquals(0, GameScreen3.instance.items[2].getChoice(2));
		key(UP);
		// aim is static and stays on for the later tests.
		aim = true;
		key(FIRE);
	}

	// B2: two players on one device; each turn is handed over on screen 15, the view switched
	@Test
	public void c_hotseat() throws Exception {
		endRound();
		setup(3);
		play(9);
		assertEquals(3, Fleet.gameMode);
		// "0101" means the hand-over alternated between players 0 and 1, each shown on its own
		// turn.
		assertTrue(handOvers.toString().startsWith("0101"));
		assertTrue(Fleet.shotStats[0] > 0 && Fleet.shotStats[5] > 0);
		endRound();
	}

	// OK on the result ends the round in the shell: a player with no profile is offered one
	// (panel 18); declined, the game is loaded again
	static void endRound() throws Exception {
		go(MainCanvas.SOFT_RIGHT, 9);
		key(FIRE);
		// The offer has to appear before it is declined, so its panel is checked too.
		until("the profile offer", new Check() { boolean ok() throws Exception { return MidpTestSupport.screen() == 18; } });
		until("game menu", new Check() { boolean ok() throws Exception {
			if (MidpTestSupport.screen() == 18) {
				MidpTestSupport.press(MainCanvas.SOFT_RIGHT);
			}
			return MidpTestSupport.screen() == 9 && top() == 0;
		} });
	}

	// B4: a full charge gives the items: '*' lists them, the 3x3 area fires at the cursor and
	// spends the charge
	@Test
	public void d_items() throws Exception {
		setup(1);
		until("full charge", new Check() { boolean ok() throws Exception {
			int t = top();
			if (t == 5 && Fleet.chargeLevels[0] >= 5 && Fleet.currentPlayer() == 0 && Fleet.isTurnActive()
					&& !Fleet.hasEvents() && !Hud.isTimerActive()) {
				return true;
			}
			step(t);
			return false;
		} });
		// Shots and hit cells are taken before the item, to compare afterwards.
		int cells = Fleet.shotStats[1] + Fleet.shotStats[2], shots = Fleet.shotStats[0];
		key('*');
		assertTrue(seen(7, 5000));
		// Four DOWN presses pick the fifth row of the item list.
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE);
		assertTrue(seen(5, 5000));
		assertEquals(24, Fleet.selectedItem[0]);
		key(FIRE);
		assertEquals(shots + 1, Fleet.shotStats[0]);
		// More than one new cell shows that an area was hit, not a single cell.
		assertTrue(Fleet.shotStats[1] + Fleet.shotStats[2] > cells + 1);
		assertTrue(Fleet.chargeLevels[0] < 5);
	}

	// A battle left from the shell resets the battle's stack (DCNavy's screen 14); entering the
	// battle layer again (onHide) then finds the stack empty and leaves it so
	@Test
	public void e_emptyStack() throws Exception {
		final RuntimeException[] e = new RuntimeException[1];
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				try {
					GameScreen3.instance.reset();
					GameScreen3.instance.onHide();
				} catch (RuntimeException x) {
					e[0] = x;
				}
			}
		});
		assertEquals(null, e[0]);
		assertEquals(0, GameScreen3.instance.depth);
	}
}
