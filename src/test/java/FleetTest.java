/*
 * Drives the static Fleet game through placement, shooting, items, hot-seat hand-over and
 * save/load on a 5x5 map. Fleet keeps its state in static fields, so setUp rebuilds fleets, maps
 * and the event queue before each test. Actions queue event codes; drain pops each with nextEvent,
 * applies it with applyEvent and records it in hex, so tests can compare exact event sequences.
 * After each finishTurn the tests drain the queue before acting for the next side.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class FleetTest {

	private StringBuffer events;

	// A 5x5 sea with land at (4,4); player 0 has one piece of type 1 (2 cells), player 1 two
	@Before
	public void setUp() {
		int[][] map = new int[5][5];
		map[4][4] = 1;
		// Static settings carry over between tests, so each one is set again here.
		Fleet.gameMode = 1;
		Fleet.itemsEnabled = true;
		Fleet.setFleet(0, new int[] { 0, 1, 0, 0, 0 });
		Fleet.setFleet(1, new int[] { 0, 2, 0, 0, 0 });
		// Both players get the same map array.
		Fleet.setMaps(new int[] { 0, 0, 5, 5, 5, 5 }, map, map, true, true);
		// The queue is reset before prepare, so only prepare's events are in it when a test
		// starts; most tests discard them with a first drain.
		Fleet.resetQueue();
		Fleet.prepare();
		Fleet.inProgress = true;
		events = new StringBuffer();
	}

	private String drain() {
		StringBuffer out = new StringBuffer();
		while (Fleet.hasEvents()) {
			int code = Fleet.nextEvent();
			// Events are applied in queue order, the order in which the game produced them.
			Fleet.applyEvent(code, true);
			// Each code is written in hex with a trailing space, so a sequence reads like "3000000
			// 7000000 ".
			out.append(Integer.toHexString(code)).append(' ');
		}
		events.append(out);
		return out.toString();
	}

	// Player 0 at (0,0) across, player 1 at (0,2) and (0,4) across; then round 1 begins
	private void placeAll() {
		drain();
		Fleet.placeAt(0, 0);
		// Player 0 has one piece, so placing it at (0,0) is enough for confirmSelection to return
		// true.
		assertTrue(Fleet.confirmSelection());
		drain();
		Fleet.finishTurn();
		assertEquals(1, Fleet.currentPlayer());
		assertEquals("4000001 ", drain());
		// Player 1 picks the piece from findIndex before placing its two pieces.
		Fleet.setSelection(Fleet.findIndex(), 0);
		Fleet.placeAt(0, 2);
		Fleet.placeAt(0, 4);
		assertTrue(Fleet.isDone());
		drain();
		Fleet.finishTurn();
		assertEquals(1, Fleet.roundCount);
		assertEquals(0, Fleet.currentPlayer());
		drain();
	}

	private void shoot(int x, int y) {
		// moveCursor takes a step relative to the cursor in footprints[0], so subtracting it aims
		// at an absolute cell: from (1,3), shoot(2,2) moves by (1,-1).
		Fleet.moveCursor(x - Fleet.footprints[0][0], y - Fleet.footprints[0][1]);
		Fleet.fire();
	}

	@Test
	public void placementRefusedOffBoardOverPieceOrOnLand() {
		drain();
		// A 2-cell piece across from (4,0) would need x=5, past the 5-wide board, so nothing is
		// placed.
		Fleet.placeAt(4, 0);
		assertEquals(0, Fleet.fleetCounts[0]);
		Fleet.toggleView();
		// After toggleView, the refused cell (4,3) lies directly above the land at (4,4).
		Fleet.placeAt(4, 3);
		assertEquals(0, Fleet.fleetCounts[0]);
		Fleet.placeAt(3, 3);
		assertEquals(1, Fleet.fleetCounts[0]);
		assertTrue(drain().startsWith("6000000"));

		Fleet.finishTurn();
		drain();
		Fleet.setSelection(Fleet.findIndex(), 0);
		Fleet.placeAt(1, 1);
		Fleet.placeAt(0, 1);
		assertEquals(1, Fleet.fleetCounts[1]);
		// canPlace checks the same rule without placing; (2,1) is the second cell of the piece at
		// (1,1).
		assertFalse(Fleet.canPlace(2, 1, 0));
		assertTrue(Fleet.canPlace(3, 3, 0));
	}

	@Test
	public void hitMissAndSunkPiece() {
		placeAll();
		// One shot per piece afloat
		assertEquals(1, Fleet.shotCounts[1]);
		shoot(2, 2);
		// After player 0's single shot, the turn is no longer active until finishTurn.
		assertEquals("12002002 3000000 7000000 ", drain());
		assertFalse(Fleet.isTurnActive());

		Fleet.finishTurn();
		assertEquals(1, Fleet.currentPlayer());
		// Player 1 has two pieces afloat, so it gets two shots.
		assertEquals(2, Fleet.shotCounts[3]);
		assertEquals("4001001 ", drain());
		Fleet.aiShoot(0, 0, 0);
		assertEquals("10000000 3000000 7001000 ", drain());
		assertEquals(5, Fleet.cellFlags(0, 0));
		assertEquals(4, Fleet.flagsAt(0, 0, 0));
		Fleet.finishTurn();
		assertEquals("4001001 ", drain());
		// The hits at (0,0) and (1,0) cover both cells of player 0's only piece, so the piece
		// sinks and player 1 wins with 2 hits from 2 shots, accuracy 100.
		Fleet.aiShoot(1, 0, 0);
		assertTrue(drain().startsWith("10001000 11000000 "));
		assertEquals(0, Fleet.getLastSunkOwner());
		assertEquals(0, Fleet.getAliveCount(0));
		assertEquals(1, Fleet.getWinner());
		assertEquals(100, Fleet.getAccuracy(1));
		assertEquals(1, Fleet.shotStats[3]);
	}

	@Test
	public void lastPieceEndsTheBattle() {
		placeAll();
		shoot(0, 2);
		drain();
		Fleet.finishTurn();
		drain();
		Fleet.aiShoot(4, 4, 0);
		drain();
		Fleet.finishTurn();
		assertEquals("4001001 ", drain());
		// No shot after the turn event: the computer takes the first open cell
		Fleet.finishTurn();
		assertEquals("10000000 3000000 7001000 ", drain());
		Fleet.finishTurn();
		assertEquals(0, Fleet.currentPlayer());
		assertTrue(drain().startsWith("5000002 4001000"));
		// Shooting the same cell again is refused
		shoot(0, 2);
		assertFalse(Fleet.hasEvents());
		shoot(1, 2);
		assertTrue(drain().indexOf("11001000") >= 0);
		assertEquals(-1, Fleet.getWinner());
		assertEquals(1, Fleet.getAliveCount(1));
		assertEquals(0, Fleet.getStat(1, 1) - 1);

		Fleet.finishTurn();
		drain();
		Fleet.aiShoot(2, 3, 0);
		drain();
		Fleet.finishTurn();
		drain();
		shoot(0, 4);
		// Player 0 has one piece left and so one shot per turn; the second shot is refused, which
		// isBlocked(1,4,1) confirms.
		shoot(1, 4);
		drain();
		assertFalse(Fleet.isBlocked(1, 4, 1));
		Fleet.finishTurn();
		drain();
		Fleet.aiShoot(3, 4, 0);
		drain();
		Fleet.finishTurn();
		drain();
		shoot(1, 4);
		String end = drain();
		// The final hit sinks player 1's last piece; the battle stays pending, and a later
		// finishTurn adds no events.
		assertTrue(end.endsWith("20000000 "));
		assertEquals(0, Fleet.getWinner());
		assertTrue(Fleet.isPending());
		assertFalse(Fleet.isTurnActive());
		Fleet.finishTurn();
		assertFalse(Fleet.hasEvents());
	}

	@Test
	public void itemNeedsFullChargeAndHitsItsArea() {
		placeAll();
		Fleet.selectItem(24);
		shoot(1, 3);
		// At charge 0 the item shot is refused and queues nothing.
		assertFalse(Fleet.hasEvents());
		Fleet.chargeLevels[0] = 5;
		assertTrue(Fleet.hasUsableItems());
		shoot(1, 3);
		String out = drain();
		// The event ends in 18, which is item 24 in hex; the area around (1,3) sinks both of
		// player 1's pieces, so player 0 wins.
		assertTrue(out.startsWith("9000018 "));
		assertTrue(out.indexOf("11001000") >= 0);
		assertTrue(out.indexOf("11001001") >= 0);
		assertEquals(0, Fleet.getWinner());
	}

	// Each hit charges one step, up to 5; the column item shoots every cell of the column
	@Test
	public void chargeStopsAtFiveAndTheColumnItemShootsTheColumn() {
		placeAll();
		Fleet.chargeLevels[0] = 5;
		shoot(0, 2);
		drain();
		// At full charge, a further hit leaves the level at 5.
		assertEquals(5, Fleet.chargeLevels[0]);
		Fleet.finishTurn();
		drain();
		Fleet.aiShoot(4, 4, 0);
		drain();
		Fleet.finishTurn();
		drain();
		Fleet.aiShoot(3, 4, 0);
		drain();
		Fleet.finishTurn();
		drain();
		Fleet.selectItem(57);
		shoot(0, 0);
		// Item 57 is 39 in hex, as the event shows; using it leaves charge 1.
		assertTrue(drain().startsWith("9000039 "));
		for (int y = 0; y < 5; y++) {
			assertTrue(Fleet.isBlocked(0, y, 1));
		}
		assertEquals(1, Fleet.chargeLevels[0]);
	}

	// Two players on one device: the next player acts only once the hand-over has switched the view
	@Test
	public void hotseatTurnWaitsForTheHandOver() {
		Fleet.gameMode = 3;
		drain();
		Fleet.placeAt(0, 0);
		drain();
		Fleet.finishTurn();
		assertEquals(1, Fleet.currentPlayer());
		// In hot-seat mode, finishTurn switches to player 1 but pauses; player 1 has no moves
		// until switchPlayer finishes the hand-over.
		assertTrue(Fleet.switchingPlayer && Fleet.paused);
		assertFalse(Fleet.hasMoves());
		drain();
		assertEquals(1, Fleet.getStage());
		Fleet.switchPlayer();
		assertEquals(1, Fleet.selected);
		assertEquals(3, Fleet.cursorLayer);
		assertTrue(Fleet.hasMoves());
	}

	@Test
	public void saveAndLoadGiveTheSameBattle() throws Exception {
		Fleet.gameMode = 3;
		placeAll();
		shoot(0, 2);
		Fleet.chargeLevels[1] = 3;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Fleet.saveState(out);
		// The marker written after the saved state checks that loadState reads exactly the bytes
		// saveState wrote, no more and no fewer.
		out.writeInt(12345);

		// Events produced after the save are recorded so the loaded battle can be compared against
		// them.
		String rest = drain();
		Fleet.finishTurn();
		String later = drain();
		Fleet.aiShoot(1, 0, 0);
		String shot = drain();

		// setUp resets the static state before loading, so anything loadState does not restore
		// would show up in the checks below.
		setUp();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Fleet.loadState(in);
		assertEquals(12345, in.readInt());
		assertEquals(3, Fleet.gameMode);
		assertEquals(3, Fleet.chargeLevels[1]);
		assertEquals(2, Fleet.fleetCounts[1]);
		assertTrue(Fleet.isBlocked(0, 2, 1));
		assertEquals(rest, drain());
		Fleet.finishTurn();
		assertEquals(later, drain());
		assertTrue(Fleet.switchingPlayer || Fleet.getStage() == 1);
		Fleet.aiShoot(1, 0, 0);
		assertEquals(shot, drain());
	}
}
