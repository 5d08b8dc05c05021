/*
 * Checks Platform's record store, key-to-character mapping, command tables, input clearing, string
 * table and formatting, with the MIDP test support booted first. A single MainCanvas is installed
 * as Platform.canvas before any test; it supplies key codes and takes simulated presses. The
 * Recorder MIDlet logs the key events the canvas passes on, and two tests compare that log.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
	// Records the key events the canvas hands to the MIDlet, as "key/action".
	static final class Recorder extends GameMidlet {
		/**
		 * Held as "key/action" strings, so one toString comparison checks both the order and the
		 * content of the events.
		 */
		final Vector events = new Vector();

		public void paintFrame(Graphics g) {
		}

		public void onTick(int ms) {
		}

		public void onKeyEvent(int key, int action) {
			events.addElement(key + "/" + action);
		}

		public void onLifecycle(int event) {
		}
	}

	@BeforeClass
	public static void boot() {
		MidpTestSupport.boot();
		Platform.canvas = new MainCanvas();
	}

	@Test
	public void recordsAreKeptReplacedAndDeleted() {
		assertNull(Platform.readRecord("t"));
		Platform.writeRecord("t", new byte[] { 1, 2 });
		Platform.writeRecord("t", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, Platform.readRecord("t"));
		// Writing null deletes the record, after the second write above replaced the first.
		Platform.writeRecord("t", null);
		assertNull(Platform.readRecord("t"));
	}

	@Test
	public void directionsAndFireBecomeDigitChars() {
		MainCanvas c = Platform.canvas;
		assertEquals('2', Platform.getKeyChar(c.getKeyCode(MainCanvas.UP)));
		assertEquals('8', Platform.getKeyChar(c.getKeyCode(MainCanvas.DOWN)));
		assertEquals('4', Platform.getKeyChar(c.getKeyCode(MainCanvas.LEFT)));
		assertEquals('6', Platform.getKeyChar(c.getKeyCode(MainCanvas.RIGHT)));
		assertEquals('5', Platform.getKeyChar(c.getKeyCode(MainCanvas.FIRE)));
		assertEquals('7', Platform.getKeyChar('7'));
		assertEquals('#', Platform.getKeyChar('#'));
		// A command id is no key.
		assertEquals(0, Platform.getKeyChar(9));
	}

	@Test
	public void softKeysTriggerTheCommandOfTheirSide() {
		Recorder m = new Recorder();
		MainCanvas c = Platform.canvas;
		Platform.defineCommand(1, 3, null, 0);
		Platform.defineCommand(5, 7, null, 2);
		Platform.defineCommand(14, 18, null, 0);
		Platform.clearCommands();
		Platform.addCommand(5, 0);
		Platform.addCommand(1, 0);
		assertEquals(2, Platform.getCommandKind(5));
		assertNotNull(Platform.getCommand(MainCanvas.SOFT_RIGHT, 1));
		assertNull(Platform.getCommand(c.getKeyCode(MainCanvas.FIRE), 1));
		// With commands 5 and then 1 added, the left soft key delivers 1 and the right delivers 5,
		// each with action 3. Adding 14 with 1 makes the right deliver 14. After clearCommands the
		// left delivers nothing, which leaves the three events below.
		c.keyPressed(MainCanvas.SOFT_LEFT);
		c.keyPressed(MainCanvas.SOFT_RIGHT);
		Platform.addCommand(14, 1);
		c.keyPressed(MainCanvas.SOFT_RIGHT);
		Platform.clearCommands();
		c.keyPressed(MainCanvas.SOFT_LEFT);
		assertEquals("[1/3, 5/3, 14/3]", m.events.toString());
		try {
			Platform.getCommandKind(999);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void clearInputDropsTheHeldKeysRelease() {
		Recorder m = new Recorder();
		MainCanvas c = Platform.canvas;
		c.keyPressed('5');
		c.keyReleased('5');
		c.keyPressed('2');
		Platform.clearInput();
		// After clearInput the held '2' gives no repeat and no release, so the log ends with its
		// press. 53 and 50 are '5' and '2'; action 0 is a press and 1 a release.
		c.keyRepeated('2');
		c.keyReleased('2');
		assertEquals("[53/0, 53/1, 50/0]", m.events.toString());
	}

	@Test
	public void textsAreLinesOfTheTable() {
		assertEquals("[2]", Platform.getString(2));
		assertEquals("", Platform.getString(1 << 20));
	}

	@Test
	public void formatFillsMarkersAndAppendsTheRest() {
		assertEquals("b-a!", Platform.format("%1-%0!", new String[] { "a", "b" }));
		assertEquals("[268] 40", Platform.format("[268]", new String[] { "40" }));
		// %2 has no argument, so it stays as written. The arguments that no marker uses are
		// appended, each after a space.
		assertEquals("x%2 1 2", Platform.format("x%2", new String[] { "1", "2" }));
	}
}
