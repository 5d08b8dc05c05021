/*
 * Exercises Player and PlayerData: their writeState/readState round trips, the automatic mode
 * where points fill the current slot and unlock its item, the level limits derived from points,
 * and DCNavy's loading of a missing or truncated "data" record. A round trip writes a state, reads
 * it into a fresh object and requires the reread object to write identical bytes. profile() builds
 * the populated automatic player that several tests share.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The rules under the profile jobs: the record "data" parts, the automatic-mode progress and the level. */
public class PlayerTest {

	/**
	 * Player and PlayerData are each written through their own writeState, so the helper branches
	 * on the type.
	 */
	static byte[] bytes(Object o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		if (o instanceof Player)
			((Player) o).writeState(out);
		else
			((PlayerData) o).writeState(out);
		return b.toByteArray();
	}

	static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	// A profile in automatic mode with an unlocked item, a half-filled slot, awards and answers.
	static Player profile() {
		Player p = new Player("sam", 3, true);
		p.reset(true);
		p.profileName = "Cap";
		p.pendingName = "pend";
		p.group = "g";
		p.variant = 1;
		p.lastDay = 7;
		p.setSynced(true);
		p.setSlot(2, 3);
		p.setAnswer(1, 2);
		p.setAnswer(4, 1);
		// Added twice, this award counts 2 after the round trip.
		p.addAward(20203);
		p.addAward(20203);
		p.addAward(21414);
		// The 1600 points fill slot 10, whose cost is 1500. After refreshItems the 200 points go
		// to slot 11, and the reread profile reports that slot with 1300 remaining.
		p.addPoints(1600);
		p.refreshItems();
		p.addPoints(200);
		p.totalScore = 50;
		p.lastScore = 40;
		return p;
	}

	@Test
	public void recordPartsReadBackWhatTheyWrote() throws Exception {
		Player p = profile(), q = new Player();
		byte[] b = bytes(p);
		q.readState(in(b));
		// Identical bytes on rewrite show that every written field is read back.
		assertArrayEquals(b, bytes(q));
		assertEquals(2, q.getAwardCount(new Integer(20203)));
		assertEquals(2, q.getAnswer(1));
		assertEquals(17, q.getEquipped(2));
		assertEquals(11, q.currentSlot());
		assertEquals(1300, q.remaining);
		assertEquals("[72]", q.getRecentNames()[0]);
		assertTrue(q.hasProfile() && !q.isFirstSetup());
		assertEquals(p.getScore(), q.getScore());

		PlayerData w = new PlayerData("club", 3);
		w.markOnline();
		w.passcode = "pc";
		w.score = 123;
		w.notes = 2;
		w.addXp(500);
		Hashtable props = new Hashtable();
		new Player("ann", 0, false).saveTo(props, true);
		// These entries override the saved name and the unlocked count, so the reread player shows
		// "Ann" and 20.
		props.put("pn", "Ann");
		props.put("ul", new Integer(20));
		Vector inv = new Vector();
		profile().exportTags(inv);
		w.setPlayer(1, "ann", props, inv);
		w.setPlayer(3, "bob", null, null);
		b = bytes(w);
		PlayerData r = new PlayerData(0);
		r.readState(in(b));
		assertArrayEquals(b, bytes(r));
		assertEquals(4, r.playerCount);
		assertEquals("Ann", r.getPlayer(1).getDisplayName());
		assertEquals(20, r.getPlayer(1).getUnlockedCount());
		assertEquals(1, r.getPlayer(1).getAwardCount(new Integer(21414)));
		assertEquals("bob", r.getPlayerName(3));
	}

	@Test
	public void automaticRoundsFillTheSlotAndUnlockItsItem() throws Exception {
		Player p = new Player();
		p.addPoints(5000); // no profile: nothing advances
		assertEquals(-1, p.currentSlot());
		assertEquals(9, p.getUnlockedCount());
		p.reset(true);
		assertEquals(10, p.currentSlot());
		assertEquals(1500, p.getSlotCost());
		// The slot costs 1500. 1000 points plus four answers make 1400, which leaves 100; one more
		// answer completes the slot.
		p.addPoints(1000);
		p.addScore(4); // quiz answers count 100 points each
		assertEquals(100, p.remaining);
		assertFalse(p.hasUnlocked() || p.hasMessages());
		p.addScore(1);
		// Completing the slot unlocks item 10, raises the count from 9 to 10 and closes the slot
		// until startNextSlot.
		assertTrue(p.hasUnlocked() && Player.isNewItem(10));
		assertEquals(10, p.getUnlockedCount());
		assertEquals(10, p.selectedItem());
		assertEquals(-1, p.currentSlot());
		assertArrayEquals(new String[] { "[72]" }, p.getRecentNames());
		p.startNextSlot(); // the next slot opens, the names are taken
		assertNull(p.getRecentNames());
		assertEquals(11, p.currentSlot());
		p.mode = 1; // manual: no slot, no progress
		assertEquals(-1, p.currentSlot());
		p.addPoints(5000);
		assertEquals(10, p.getUnlockedCount());
	}

	@Test
	public void levelComesFromPointsAgainstTheLimits() throws Exception {
		PlayerData w = new PlayerData(2); // offline: GameScreen.levelXpOffline
		// Offline, level 2 spans 2700 to 7200, or 4500 points, so 4499 points leave 1 and one more
		// completes the level.
		assertEquals(2700, w.getLevelBase());
		assertEquals(7200, w.getLevelTotal());
		w.addXp(4499);
		assertFalse(w.hasCompletedLevel());
		assertEquals(1, w.getPointsLeft());
		w.addXp(1);
		assertTrue(w.hasCompletedLevel());

		PlayerData on = new PlayerData("club", 0), r = new PlayerData("club", 0);
		on.markOnline(); // online: GameScreen.levelXp, the level as the record holds it
		on.levelValue = 3;
		on.score = 80000;
		r.readState(in(bytes(on)));
		assertEquals(3, r.level);
		// Level 3 spans 76500 to 136500; a score of 80000 leaves 136500 - 80000 = 56500.
		assertEquals(76500, r.getLevelBase());
		assertEquals(136500, r.getLevelTotal());
		assertEquals(56500, r.getPointsLeft());
		on.levelValue = 9; // past the top level: nothing left to complete
		on.score = 999999;
		r.readState(in(bytes(on)));
		// A level value of 9 reads back as 5, and at that level nothing counts as completed.
		assertEquals(5, r.level);
		assertFalse(r.hasCompletedLevel());
	}

	@Test
	public void absentOrCutShortDataRecordLeavesAUsableProfile() throws Exception {
		MidpTestSupport.boot();
		// loadSaveData is private, so it is called by reflection; it answers FALSE in each of the
		// three cases below.
		Method load = DCNavy.class.getDeclaredMethod("loadSaveData");
		load.setAccessible(true);
		Player fresh = new Player("", 0, true);
		DCNavy.player = fresh;
		Platform.writeRecord("data", null);
		GameScreen.firstRun = false;
		// An absent record flags a first run and leaves the existing player object in place.
		assertEquals(Boolean.FALSE, load.invoke(null));
		assertTrue(GameScreen.firstRun);
		assertSame(fresh, DCNavy.player);

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF("");
		profile().writeState(out); // cut after the profile
		Platform.writeRecord("data", b.toByteArray());
		// The data after the profile is missing, yet the profile is restored, on slot 11.
		assertEquals(Boolean.FALSE, load.invoke(null));
		assertTrue(DCNavy.player.hasProfile());
		assertEquals(11, DCNavy.player.currentSlot());

		byte[] cut = new byte[12]; // the world name and the first bytes of the profile only
		System.arraycopy(b.toByteArray(), 0, cut, 0, cut.length);
		Platform.writeRecord("data", cut);
		// With only the start of the profile readable, the loader keeps the name but no profile or
		// automatic mode, and equipment slot 3 reads 3.
		assertEquals(Boolean.FALSE, load.invoke(null));
		Player p = DCNavy.player;
		assertEquals("sam", p.name);
		assertFalse(p.hasProfile() || p.isAutomatic());
		assertEquals(-1, p.currentSlot());
		assertEquals(3, p.getEquipped(3));
	}
}
