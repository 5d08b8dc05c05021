import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside advertising banner service (screen 12, only present when setting 5
 * is set). It loads and shows no advert: the table view stays visible behind it, and command 5
 * or confirm leaves it (tick gives 2 or 1). It never asks to quit (tick 3).
 */
public final class Banner {
	private static int result;

	public static void loadPart(int part) {
	}

	public static void reset() {
		result = 0;
		Platform.clearCommands();
		Platform.addCommand(5, 1);
	}

	public static int tick(int dt) {
		int r = result;
		result = 0;
		return r;
	}

	public static void paint(Graphics g) {
	}

	public static void onKeyEvent(int keyCode, int action) {
		if (action == 0 && Platform.getKeyChar(keyCode) == 53) {
			result = 1;
		} else if (action == 3 && Platform.getCommandKind(keyCode) == 2) {
			result = 2;
		}
	}
}
