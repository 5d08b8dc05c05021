/*
 * Test base class whose class setup starts the game once through MidpTestSupport, answers the
 * sound question and clicks through the shell menus until the game menu is on top. Subclasses
 * share its static helpers. until polls a Check every 100 ms and fails with a dump from state.
 * key, top and state run their work on the event thread. seen polls top for a screen until a
 * deadline.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

// Drives the battle part of the running game for the job tests: the shell's title menu starts the game
// (screen 9), then keys drive GameScreen3's screens.
abstract class BattleDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void toTheGame() throws Exception {
		MidpTestSupport.startGame("13", "nolink");
		// Screen 5 is the sound question, and the left soft key answers it.
		until("sound question", new Check() { boolean ok() throws Exception { return MidpTestSupport.screen() == 5; } });
		MidpTestSupport.press(MainCanvas.SOFT_LEFT);
		// This Check also acts. Each poll that does not find menu state 74 presses a key: the
		// right soft key in menu state 42, fire anywhere else. Polling therefore walks through the
		// menus.
		until("title menu", new Check() { boolean ok() throws Exception {
			int s = MidpTestSupport.screen();
			if (s == 3 && DCNavy.tableView.currentState == 74) {
				return true;
			}
			key(s == 3 && DCNavy.tableView.currentState == 42 ? MainCanvas.SOFT_RIGHT : FIRE);
			return false;
		} });
		// Fire on menu state 74 starts the game, which must then show screen 9 with screen 0 on
		// top.
		key(FIRE);
		until("game menu", new Check() { boolean ok() throws Exception { return MidpTestSupport.screen() == 9 && top() == 0; } });
	}

	abstract static class Check {
		abstract boolean ok() throws Exception;
	}

	static void until(String what, Check c) throws Exception {
		// The deadline is 240000 ms, which is four minutes.
		long end = System.currentTimeMillis() + 240000;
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
		// Press and release go out in one event-thread task, then the caller sleeps 80 ms before
		// the next key.
		Thread.sleep(80);
	}

	// Whether screen `screen` comes on top within `ms` milliseconds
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
				// The result is -1 when there is no GameScreen3 yet, its stack is empty, or its
				// state is 1 or 3. Otherwise it is the screen on top.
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
					// get with a null object reads DCNavy's static screen field by reflection.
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
							.append(Fleet.fleetCounts[1]).append(" winner ").append(Fleet.getWinner()).append(" map phase ").append(GameBoard.phase)
							.append(" sub ").append(GameBoard.subPhase).append(" moves ").append(GameBoard.movesLeft).append(" hint ")
							.append(GameBoard.hintState).append(" anim ").append(GameBoard.animationTimer);
				} catch (Exception e) {
					// A reflection error is appended instead of thrown, so a failing until still
					// prints a message.
					b.append(e);
				}
			}
		});
		return b.toString();
	}
}
