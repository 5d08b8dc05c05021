import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts MicroEmulator without a window, once per test JVM (surefire forks one per test class), so that
 * tests can use MIDP (images, fonts, in-memory record stores); startGame also runs the DCNavy MIDlet in it
 * and lets a test press keys on its canvas and watch its screens.
 */
public class MidpTestSupport {
	private static boolean booted;

	/**
	 * MicroEmulator starts only once per JVM; later calls do nothing.
	 */
	public static synchronized void boot() {
		if (!booted) {
			org.microemu.app.Headless.main(new String[0]);
			booted = true;
		}
	}

	/** Starts DCNavy with the given JAD settings ("13", "nolink", ...: pairs of number and value). */
	public static synchronized void startGame(String... settings) throws Exception {
		File jad = File.createTempFile("dcnavy", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		// The MIDlet attributes the emulator needs to load the JAD. Each setting becomes
		// "Setting-<number>: <value>".
		w.write("MIDlet-1: DCNavy,,DCNavy\nMIDlet-Name: DCNavy\nMIDlet-Vendor: DCNavy\nMIDlet-Version: 1.0\n");
		for (int i = 0; i < settings.length; i += 2) {
			w.write("Setting-" + settings[i] + ": " + settings[i + 1] + "\n");
		}
		w.close();
		// With the system class loader, the game's classes are the test's own, so tests read the
		// running game's static fields directly.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "DCNavy" });
		booted = true;
		waitFor(new Condition() {
			public boolean holds() {
				return Platform.canvas != null;
			}
		}, 10000);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds, checking it on the game's event thread between frames. */
	public static boolean waitFor(final Condition c, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			final boolean[] r = new boolean[1];
			onEventThread(new Runnable() {
				public void run() {
					try {
						r[0] = c.holds();
					} catch (Exception e) {
						r[0] = false;
					}
				}
			});
			if (r[0]) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static Thread eventThread;

	/** Runs r on the event thread that runs the game's frames, and waits for it (at once when already there, or when the MIDlet has ended). */
	public static void onEventThread(final Runnable r) throws InterruptedException {
		GameMidlet m = GameMidlet.getInstance();
		// Running inline on the event thread avoids waiting on itself. After the MIDlet has ended,
		// callSerially would not run r.
		if (m == null || m.destroyed || Thread.currentThread() == eventThread) {
			r.run();
			return;
		}
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		Display.getDisplay(m).callSerially(new Runnable() {
			public void run() {
				// Remembered so nested calls from inside r run inline.
				eventThread = Thread.currentThread();
				try {
					r.run();
				} finally {
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			// Waits at most 5 seconds, then returns whether or not r ran.
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
	}

	/** Presses and releases a key on the game's canvas (soft keys: MainCanvas.SOFT_LEFT / SOFT_RIGHT). */
	public static void press(final int keyCode) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				Platform.canvas.keyPressed(keyCode);
				Platform.canvas.keyReleased(keyCode);
			}
		});
		// Gives the game's frames time to act on the key before the next step.
		Thread.sleep(400);
	}

	/** A static field of a game class, read on the event thread. */
	public static Object field(Class cls, String name) throws Exception {
		final Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		final Object[] v = new Object[1];
		onEventThread(new Runnable() {
			public void run() {
				try {
					v[0] = f.get(null);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		});
		return v[0];
	}

	public static int screen() throws Exception {
		return ((Integer) field(DCNavy.class, "screen")).intValue();
	}
}
