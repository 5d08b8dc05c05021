/*
 * Checks Menu navigation, commands, choice rows, text entry, word wrap and sizing after a headless
 * MIDP boot. setUp builds a four-row menu: row 0 is static with value 0, rows 1 and 3 carry 501
 * and 502, row 2 is empty, and commands 0 and 5 are bound. onKey feeds input, and update returns a
 * pending pair, {1, value} for a row or {0, command} for a soft key, then null until the next one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	private Menu menu;

	@Before
	public void setUp() {
		// Fonts and images need the MIDP runtime, which boot starts once per JVM.
		MidpTestSupport.boot();
		Platform.defineCommand(0, 2, null, 0);
		Platform.defineCommand(5, 7, null, 2);
		menu = new Menu();
		menu.setLayout(0, 4, 0);
		menu.setItem(0, 1, "static", (Image[]) null, 0);
		menu.setItem(1, 0, "first", (Image[]) null, 501);
		menu.setItem(3, 0, "second", (Image[]) null, 502);
		menu.setCommand(0, 0);
		menu.setCommand(5, 1);
		menu.setSize(120, 200);
		menu.reset();
	}

	@Test
	public void pickingARowGivesItsValueOnce() {
		// Row 0 is static, so reset puts the highlight on row 1, the first row that can be
		// selected.
		assertEquals(1, menu.selectedIndex);
		// '8' moves down past the empty row 2 to row 3, and '5' picks it.
		menu.onKey('8', 0);
		menu.onKey('5', 0);
		assertArrayEquals(new int[] { 1, 502 }, menu.update(10));
		// The result is handed out only once; a second update gives null.
		assertNull(menu.update(10));
		// Moving past the last selectable row wraps to the first one; command 0 picks it.
		menu.onKey('8', 2);
		menu.onKey(0, 3);
		assertArrayEquals(new int[] { 1, 501 }, menu.update(10));
	}

	@Test
	public void softKeyGivesItsCommandOnlyWhenOnTheMenu() {
		// Command 7 is not bound to this menu, so nothing is reported.
		menu.onKey(7, 3);
		assertNull(menu.update(10));
		menu.onKey(5, 3);
		assertArrayEquals(new int[] { 0, 5 }, menu.update(10));
	}

	@Test
	public void choiceRowChangesWithLeftRight() {
		menu.setChoice(2, "sound", null, new String[] { "a", "b", "c" }, null, 102);
		menu.select(2);
		menu.onKey('4', 0);
		assertArrayEquals(new int[] { 1, 102 }, menu.update(10));
		// The change is reported as the row's value, 102, and getChoice then gives index 2 of the
		// three options.
		assertEquals(2, menu.getChoice(2));
	}

	@Test
	public void textFieldTakesKeysWhileEditing() {
		menu.setTextField(0, 3, "", "pin", null, 4, 0);
		menu.select(0);
		menu.onKey('1', 0);
		// Before setEditing, keys do not reach the text field.
		assertEquals("", menu.getText(0));
		menu.setEditing(true);
		int[] keys = { '1', '2', 'x', '3', '4', '5', '*' };
		for (int i = 0; i < keys.length; i++)
			menu.onKey(keys[i], 0);
		// 'x' is ignored, the field stops at four characters so '5' is dropped after "1234", and
		// '*' removes the last one, leaving "123".
		assertEquals("123", menu.getText(0));
	}

	@Test
	public void wrapBreaksAtWidthAndBackslashN() {
		int w = javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth("aa bb");
		// The width fits exactly "aa bb", so "cc" moves to a second line.
		assertArrayEquals(new String[] { "aa bb", "cc" }, Menu.wrapText("aa bb cc", null, w));
		// The two-character sequence backslash-n breaks the line; at the start and end it gives
		// empty lines.
		assertArrayEquals(new String[] { "", "- aa", "" }, Menu.wrapText("\\n- aa\\n", null, 500));
	}

	@Test
	public void readOnlyPageFillsTheBoxUnlessFittedToContent() {
		Menu page = new Menu();
		page.setLayout(1, 1, 0);
		page.setItem(0, 1, "text", (Image[]) null, 0);
		page.setSize(100, 300);
		assertEquals(300, page.height);
		page.setLayout(1, 1, 3);
		page.setItem(0, 1, "text", (Image[]) null, 0);
		page.setSize(100, 300);
		// The third layout argument 0 makes the page fill the requested 300; with 3 the height
		// shrinks to the content height.
		assertEquals(page.contentHeight, page.height);
		assertTrue(page.height < 300);
	}
}
