import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen canvas: shows the frame buffer with the command bar over it and hands keys to the MIDlet.
public final class MainCanvas extends Canvas {
	// Soft keys of the device (MicroEmulator's default device).
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Marks that no key is held.
	 */
	private static final int NONE = Integer.MIN_VALUE;

	// Frame buffer kept between frames: some screens repaint only in part.
	private Image buffer;
	// Key held down, NONE after its release or clearInput.
	int heldKey = NONE;
	private int heldTime;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	// Graphics of the frame buffer, made again when the canvas size changes.
	Graphics frameGraphics() {
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			buffer = Image.createImage(getWidth(), getHeight());
		}
		// A new Graphics is returned on every call, so clip and colour settings do not carry over
		// between calls.
		return buffer.getGraphics();
	}

	protected void paint(Graphics g) {
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		Platform.paintBar(g, getWidth(), getHeight());
	}

	// Frame timer: makes key repeats when the device sends none (first after 500 ms, then every 100 ms).
	public void onFrame(int ms) {
		// When the device repeats keys itself, keyRepeated delivers the repeats instead.
		if (heldKey == NONE || hasRepeatEvents()) {
			return;
		}
		heldTime += ms;
		if (heldTime >= 500) {
			// Subtracting 100 keeps the timer at 400 or more. For example, at 520 ms a repeat
			// fires and the timer drops to 420, so the next repeat comes 80 ms later.
			heldTime -= 100;
			Platform.midlet.onKeyEvent(heldKey, 2);
		}
	}

	protected void keyPressed(int keyCode) {
		// Soft keys never become the held key. They fire the command shown on that side as kind 3,
		// and a negative id means no command is shown.
		if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
			int id = Platform.shownCommand(keyCode == SOFT_LEFT ? 0 : 1);
			if (id >= 0) {
				Platform.midlet.onKeyEvent(id, 3);
			}
			return;
		}
		heldKey = keyCode;
		heldTime = 0;
		Platform.midlet.onKeyEvent(keyCode, 0);
	}

	protected void keyRepeated(int keyCode) {
		// Repeats and releases of any other key are ignored, including those after clearKeys.
		if (keyCode == heldKey) {
			Platform.midlet.onKeyEvent(keyCode, 2);
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == heldKey) {
			heldKey = NONE;
			Platform.midlet.onKeyEvent(keyCode, 1);
		}
	}

	void clearKeys() {
		heldKey = NONE;
	}
}
