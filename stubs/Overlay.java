import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside interstitial advertising service. It never has anything
 * to show: show() answers false, tick() ends it at once (so keys have nothing to close) and paint
 * draws nothing.
 */
public final class Overlay {
	public boolean show(int reason) {
		return false;
	}

	public int tick(int ms) {
		return 1;
	}

	public void onKey(int keyCode, int action) {
	}

	public void paint(Graphics g) {
	}
}
