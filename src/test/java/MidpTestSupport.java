/** Starts MicroEmulator without a window, once, so that tests can use MIDP (images, fonts, record stores). */
public class MidpTestSupport {
	private static boolean booted;

	public static synchronized void boot() {
		if (!booted) {
			org.microemu.app.Headless.main(new String[0]);
			booted = true;
		}
	}
}
