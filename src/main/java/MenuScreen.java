import javax.microedition.lcdui.Graphics;

/**
 * Link screen (screen 11): a text page with the title and text set just before it is entered.
 * Command 1 accepts it (tick gives 1), command 5 leaves it (tick gives 2).
 */
public final class MenuScreen {
	private static String title;
	private static String text;
	private static Menu page;

	public static void setTitle(String s) {
		title = s;
		// A new title or text drops the page so the next page() builds it with the new value.
		page = null;
	}

	public static void setText(String s) {
		text = s;
		page = null;
	}

	// Built on first use after a new title or text, and reset so that its soft keys are shown.
	private static Menu page() {
		if (page == null) {
			page = new Menu();
			// Read-only page with two slots; flag 1 centres the text and flag 2 fits the height to
			// it. Slot 0 stays empty.
			page.setLayout(1, 2, 3);
			page.setTitle(title, null, 1);
			page.setItem(1, 1, text, null, 0);
			page.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
			page.setFont(GameScreen.fontLarge);
			page.setCommand(1, 0);
			page.setCommand(5, 1);
			page.reset();
		}
		return page;
	}

	public static int tick(int dt) {
		int[] r = page().update(dt);
		// Row picks and any other command give 0.
		if (r == null || r[0] != 0 || (r[1] != 1 && r[1] != 5)) {
			return 0;
		}
		// The next entry builds the page again, so its soft keys are installed again.
		page = null;
		return r[1] == 1 ? 1 : 2;
	}

	public static void paint(Graphics g) {
		Menu m = page();
		// Centres the box on the canvas; >> binds below the subtraction.
		int x = Platform.getWidth() - m.width >> 1;
		int y = Platform.getHeight() - m.height >> 1;
		Menu.drawBox(g, x, y, m.width, m.height, 10397814, 12632627, 4);
		GameScreen2.drawFramedBox(g, x, y, m.width, m.height, 0);
		m.paint(g, x, y);
	}

	public static void onKeyEvent(int keyCode, int action) {
		page().onKey(keyCode, action);
	}
}
