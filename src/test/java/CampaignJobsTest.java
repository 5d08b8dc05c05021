import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The campaign job, played through the running game (see BattleDriver).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignJobsTest extends BattleDriver {

	// Plays on until screen `goal` is on top: confirms popups and result screens, places the fleet
	// row by row, and shoots at the enemy's unhit piece cells (so the player wins).
	static void play(final int goal) throws Exception {
		// The goal check runs before any key, so a goal already on top returns without pressing
		// anything.
		play("screen " + goal, new Check() { boolean ok() throws Exception { return top() == goal; } });
	}

	static void play(String what, final Check done) throws Exception {
		until(what, new Check() { boolean ok() throws Exception {
			if (done.ok()) {
				return true;
			}
			int t = top();
			// v[0] is whether the player may shoot now, v[1]/v[2] the player's cursor, v[3] the
			// target cell as y*100+x or -1, v[4] whether it is the player's turn.
			final int[] v = new int[5];
			MidpTestSupport.onEventThread(new Runnable() {
				public void run() {
					int p = Fleet.localPlayer;
					v[0] = Fleet.currentPlayer() == p && !Fleet.hasEvents() && !Hud.isTimerActive() ? 1 : 0;
					v[4] = Fleet.currentPlayer() == p ? 1 : 0;
					v[1] = Fleet.footprints[p][0];
					v[2] = Fleet.footprints[p][1];
					v[3] = -1;
					// Targets are looked for only once a round has begun. The search stops at the
					// first enemy piece cell not yet shot.
					for (int i = 0; Fleet.roundCount > 0 && i < Fleet.fleetCounts[1 - p] && v[3] < 0; i++) {
						int[] s = Fleet.slotData[1 - p][i];
						for (int k = 0; k < Fleet.pieceLengths[s[2]][1] && v[3] < 0; k++) {
							int x = s[0] + (s[3] == 0 ? k : 0), y = s[1] + (s[3] == 0 ? 0 : k);
							// y*100+x decodes back only while x stays below 100.
							v[3] = Fleet.isBlocked(x, y, 1 - p) ? -1 : y * 100 + x;
						}
					}
				}
			});
			// These screens are popups or result screens that FIRE confirms.
			if (t == 13 || t == 15 || t == 24 || t == 27 || t == 9 || t == 19 || t == 20 || t == 26 || t == 17) {
				key(FIRE);
			} else if (t == 6 && v[4] == 1) {
				key(FIRE);
				key(DOWN);
			} else if (t == 5 && v[0] == 1 && Fleet.isTurnActive() && v[3] >= 0) {
				int x = v[3] % 100, y = v[3] / 100;
				// One step per check, x first, then y, and FIRE once the cursor is on the target.
				key(x < v[1] ? LEFT : x > v[1] ? RIGHT : y < v[2] ? UP : y > v[2] ? DOWN : FIRE);
			}
			return false;
		} });
	}

	/**
	 * Returns the direction (0 left, 1 right, 2 up, 3 down) of an enemy fleet next to (x,y) that
	 * stands on no slot flagged 48, or -1.
	 */
	static int enemyNextTo(int x, int y) {
		for (int d = 0; d < 4; d++) {
			int nx = x + (d == 0 ? -1 : d == 1 ? 1 : 0), ny = y + (d == 2 ? -1 : d == 3 ? 1 : 0);
			if (GameBoard.isInside(nx, ny) && GameBoard.findPieceAt(1, nx, ny) != -1 && GameBoard.findSlotAt(nx, ny, 48) == -1) {
				return d;
			}
		}
		return -1;
	}

	// B5: the campaign from the game menu: intro, a fleet attacks an enemy fleet on the map and wins
	// the battle, the map loses that enemy; the moves run out and the enemy turn hands the turn back
	@Test
	public void a_campaign() throws Exception {
		key(DOWN);
		key(FIRE);
		assertTrue(seen(26, 20000));
		assertEquals(2, Fleet.gameMode);
		play(16);
		assertEquals(3, GameBoard.phase);
		// '1' puts the cursor on the player's next fleet
		still();
		GameBoard.cursor[0] = 3;
		key('1');
		assertTrue(GameBoard.findPieceAt(0, GameBoard.cursor[0], GameBoard.cursor[1]) != -1);
		int d = -1;
		for (int i = 0; i < 3 && (d = enemyNextTo(GameBoard.cursor[0], GameBoard.cursor[1])) < 0; i++) {
			key('1');
		}
		int x = GameBoard.cursor[0] + (d == 0 ? -1 : d == 1 ? 1 : 0), y = GameBoard.cursor[1] + (d == 2 ? -1 : d == 3 ? 1 : 0);
		int enemies = GameBoard.pieceCounts[1];
		key(FIRE);
		key(d == 0 ? LEFT : d == 1 ? RIGHT : d == 2 ? UP : DOWN);
		assertTrue(seen(17, 10000));
		// The attack used one of the turn's moves.
		assertEquals(2, GameBoard.movesLeft);
		key(FIRE);
		play(16);
		assertEquals(0, Fleet.getWinner());
		assertEquals(enemies - 1, GameBoard.pieceCounts[1]);
		assertEquals(-1, GameBoard.findPieceAt(1, x, y));
		assertTrue(GameBoard.findPieceAt(0, x, y) != -1);
		assertEquals(1, GameBoard.progress);
		// the two moves left, then the enemy's turn; the player's next turn brings the income
		moveFleet();
		moveFleet();
		play("the next turn", new Check() { boolean ok() throws Exception {
			return top() == 16 && GameBoard.subPhase == 0 && GameBoard.movesLeft == 3 && GameBoard.levelIndex == 1;
		} });
	}

	// The map takes no key while a move is animated; a message shown on it is confirmed
	static void still() throws Exception {
		play("a still map", new Check() { boolean ok() throws Exception { return top() == 16 && GameBoard.animationTimer == 0; } });
	}

	// Once the map is still, moves the fleet under the cursor to a plain cell next to it (no enemy,
	// outpost or treasure there: the map is random) and waits until the move has been counted.
	static void moveFleet() throws Exception {
		still();
		if (GameBoard.hoverIndex == -1) {
			key(FIRE);
		}
		final int moves = GameBoard.movesLeft;
		for (int d = 0; d < 4; d++) {
			int nx = GameBoard.cursor[0] + (d == 0 ? -1 : d == 1 ? 1 : 0), ny = GameBoard.cursor[1] + (d == 2 ? -1 : d == 3 ? 1 : 0);
			if (GameBoard.canMoveTo(0, nx, ny) && GameBoard.findPieceAt(1, nx, ny) == -1 && GameBoard.findSlotAt(nx, ny, 48) == -1) {
				key(d == 0 ? LEFT : d == 1 ? RIGHT : d == 2 ? UP : DOWN);
				until("the move", new Check() { boolean ok() { return GameBoard.movesLeft != moves; } });
				return;
			}
		}
		fail("no plain cell next to the fleet: " + state());
	}

	static void cursorTo(int x, int y) throws Exception {
		// At most 20 steps, x first, then y. It returns without failing if the cell is not
		// reached.
		for (int i = 0; i < 20 && (GameBoard.cursor[0] != x || GameBoard.cursor[1] != y); i++) {
			int cx = GameBoard.cursor[0], cy = GameBoard.cursor[1];
			key(x < cx ? LEFT : x > cx ? RIGHT : y < cy ? UP : DOWN);
		}
	}

	// B5 shop: building a fleet on the home outpost; a ship dearer than the money left is refused
	@Test
	public void b_shop() throws Exception {
		play(16);
		// With 1000 to spend, the purchase below leaves 100.
		GameBoard.funds = 1000;
		still();
		cursorTo(0, 5);
		key(FIRE);
		assertTrue(seen(23, 5000));
		key(FIRE);
		assertTrue(seen(24, 5000));
		assertEquals(0, GameBoard.upgradeLevels[4]);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals(1, GameBoard.upgradeLevels[3]);
		key(MainCanvas.SOFT_RIGHT);
		assertTrue(seen(16, 5000));
		assertEquals(100, GameBoard.spendableFunds());
		int i = GameBoard.findPieceAt(0, 0, 5);
		// The fleet's value pieceData[4] + pieceData[2]*10 must be 1 for the one bought ship.
		assertEquals(1, GameBoard.pieceData[0][i][4] + GameBoard.pieceData[0][i][2] * 10);
	}

	// B5 outposts: a fleet that sails into an unguarded enemy outpost fights its garrison on the
	// outpost's map; the won battle makes the outpost the player's
	@Test
	public void c_outpost() throws Exception {
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				for (int c = 4; c <= 5; c++) {
					int e = GameBoard.findPieceAt(1, 4, c);
					if (e != -1) {
						// Enemies on (4,4) and (4,5) are moved to (0,0), so the outpost at (4,4)
						// is unguarded.
						GameBoard.pieceData[1][e][0] = GameBoard.pieceData[1][e][1] = 0;
					}
				}
				// The player's first fleet goes just below the outpost, so UP sails it in.
				GameBoard.pieceData[0][0][0] = 4;
				GameBoard.pieceData[0][0][1] = 5;
				GameBoard.cursor[0] = 4;
				GameBoard.cursor[1] = 5;
			}
		});
		int money = GameBoard.spendableFunds();
		still();
		key(FIRE);
		key(UP);
		assertTrue(seen(17, 10000));
		assertEquals(-1, GameBoard.findSlotAt(4, 4, 64));
		assertFalse(Fleet.playerFlags[3]);
		play(16);
		assertEquals(0, Fleet.getWinner());
		assertTrue(GameBoard.findSlotAt(4, 4, 64) != -1);
		assertTrue(GameBoard.spendableFunds() >= money + 2000);
	}

	// B5 map rules: the three treasures of a new map lie at least 3 steps apart; a fleet's move that
	// is undone gives its turn back once, however often undo comes
	@Test
	public void d_mapRules() throws Exception {
		final int[] v = { 99, 0, 0 };
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				// Fifty random maps are checked. Sites flagged 32 are the treasures, and v[0]
				// keeps the smallest Manhattan distance between two of them, starting at 99.
				for (int n = 0; n < 50; n++) {
					GameBoard.loadLevel();
					for (int i = 0; i < 10; i++) {
						for (int j = 0; j < i; j++) {
							if ((GameBoard.sites[i][2] & 32) != 0 && (GameBoard.sites[j][2] & 32) != 0) {
								v[0] = Math.min(v[0], Math.abs(GameBoard.sites[i][0] - GameBoard.sites[j][0])
										+ Math.abs(GameBoard.sites[i][1] - GameBoard.sites[j][1]));
							}
						}
					}
				}
				GameBoard.cursor[0] = 1;
				GameBoard.cursor[1] = 5;
				GameBoard.hoverIndex = GameBoard.findPieceAt(0, 1, 5);
				int turns = GameBoard.movesLeft;
				GameBoard.moveCursor(1, 0);
				v[1] = turns - GameBoard.movesLeft;
				// The second undo must not give back a second move.
				GameBoard.undoMove();
				GameBoard.undoMove();
				v[2] = GameBoard.movesLeft - turns;
			}
		});
		assertTrue("treasures " + v[0] + " steps apart", v[0] >= 3);
		assertEquals(1, v[1]);
		assertEquals(0, v[2]);
	}
}
