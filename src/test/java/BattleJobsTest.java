import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The battle jobs, played through the running game: the shell's title menu starts the game
// (screen 9), then keys drive GameScreen3's screens.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void toTheGame() throws Exception {
		MidpTestSupport.startGame("13", "nolink");
		until("sound question", new Check() { boolean ok() throws Exception { return MidpTestSupport.screen() == 5; } });
		MidpTestSupport.press(MainCanvas.SOFT_LEFT);
		until("title menu", new Check() { boolean ok() throws Exception {
			int s = MidpTestSupport.screen();
			if (s == 3 && DCNavy.tableView.currentState == 74) {
				return true;
			}
			key(s == 3 && DCNavy.tableView.currentState == 42 ? MainCanvas.SOFT_RIGHT : FIRE);
			return false;
		} });
		key(FIRE);
		until("game menu", new Check() { boolean ok() throws Exception { return MidpTestSupport.screen() == 9 && top() == 0; } });
	}

	abstract static class Check {
		abstract boolean ok() throws Exception;
	}

	static void until(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 180000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("no " + what + ": " + state());
			}
			Thread.sleep(100);
		}
	}

	static void key(final int code) throws Exception {
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				Platform.canvas.keyPressed(code);
				Platform.canvas.keyReleased(code);
			}
		});
		Thread.sleep(80);
	}

	static Object get(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int top() throws Exception {
		final int[] t = { -2 };
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				GameScreen3 g = GameScreen3.instance;
				t[0] = g != null && g.depth > 0 && g.state != 1 && g.state != 3 ? g.currentScreen() : -1;
			}
		});
		return t[0];
	}

	static String state() throws Exception {
		final StringBuffer b = new StringBuffer();
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				try {
					b.append("screen ").append(get(DCNavy.class, null, "screen"));
					if (DCNavy.tableView != null) {
						b.append(" menu ").append(DCNavy.tableView.currentState);
					}
					GameScreen3 g = GameScreen3.instance;
					if (g != null) {
						int[] s = (int[]) get(StackMenu.class, g, "stack");
						b.append(" state ").append(g.state).append(" stack");
						for (int i = 0; i < g.depth; i++) {
							b.append(' ').append(s[i]);
						}
					}
					b.append(" mode ").append(Fleet.gameMode).append(" round ").append(Fleet.roundCount).append(" cur ")
							.append(Fleet.currentPlayer()).append(" placed ").append(Fleet.fleetCounts[0]).append(',')
							.append(Fleet.fleetCounts[1]).append(" winner ").append(Fleet.getWinner());
				} catch (Exception e) {
					b.append(e);
				}
			}
		});
		return b.toString();
	}

	// Plays on until screen `goal` is on top: confirms popups, places the fleet row by row, and
	// shoots at the open cells in order.
	static void play(final int goal) throws Exception {
		until("screen " + goal, new Check() { boolean ok() throws Exception {
			int t = top();
			if (t == goal) {
				return true;
			}
			final int[] v = new int[5];
			MidpTestSupport.onEventThread(new Runnable() {
				public void run() {
					int p = Fleet.localPlayer;
					v[0] = Fleet.currentPlayer() == p && !Fleet.hasEvents() && !Hud.isTimerActive() ? 1 : 0;
					v[4] = Fleet.currentPlayer() == p ? 1 : 0;
					v[1] = Fleet.pieceSpecs[p][0];
					v[2] = Fleet.pieceSpecs[p][1];
					v[3] = -1;
					try {
					for (int c = 0; Fleet.roundCount > 0 && c < Fleet.rows * Fleet.cols && v[3] < 0; c++) {
						if (!Fleet.isBlocked(c % Fleet.rows, c / Fleet.rows, 1 - p)) {
							v[3] = c;
						}
					}
					} catch (RuntimeException e) {
						// a board being built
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
				key(x < v[1] ? LEFT : x > v[1] ? RIGHT : y < v[2] ? UP : y > v[2] ? DOWN : FIRE);
			}
			return false;
		} });
	}

	static boolean seen(final int screen, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (top() == screen) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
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
		assertEquals(4, Fleet.shotStats[Fleet.getWinner() == 0 ? 8 : 3]);
		assertTrue(Fleet.shotStats[0] > 0 && Fleet.shotStats[5] > 0);
		key(MainCanvas.SOFT_RIGHT);
		assertTrue(seen(10, 5000));
	}
}
