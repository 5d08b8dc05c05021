import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

// Device layer: canvas and frame loop, keys and the command bar, resources, records, settings, sound.
public final class Platform {
	static GameMidlet midlet;
	static MainCanvas canvas;
	private static int state;
	private static long frameEnd;

	// Commands by id; shown[0] / shown[1] are the ids on the left / right soft key (-1 none).
	private static final Hashtable commands = new Hashtable();
	private static final int[] shown = { -1, -1 };
	private static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static String[] texts;
	private static final int[] flags = new int[4];

	// Sound: stored level, applied level (0 = silent), players by id, the queued or running loop.
	private static int soundLevel, activeLevel;
	private static final Hashtable players = new Hashtable();
	private static javax.microedition.media.Player loop;

	private static Account account;

	// A defined command: label text id (or set text, or icon) and kind (0 confirm, 2 back, 3 exit...).
	private static final class SoftCommand {
		int textId, kind;
		String text;
		Image icon;
	}

	// ---- canvas and frame loop

	public static void attach(GameMidlet m) {
		midlet = m;
	}

	public static void setActive(boolean active) {
		if (active) {
			if (canvas == null) {
				canvas = new MainCanvas();
			}
			GameMidlet.setDisplay(canvas);
		}
	}

	public static void loadTexts() {
		getString(0);
	}

	public static MainCanvas getCanvas() {
		return canvas;
	}

	// 0 paused, 1 first frame after a resume, 2 running.
	public static void setState(int s) {
		state = s;
	}

	// Paints the MIDlet's frame into the kept buffer and shows it with the command bar.
	public static void flushFrame() {
		// Nothing is drawn while paused.
		if (state == 0) {
			return;
		}
		midlet.paintFrame(canvas.frameGraphics());
		canvas.repaint();
		canvas.serviceRepaints();
	}

	// Ends a frame no sooner than 20 ms after the last one ended, so that frame times count.
	public static void endFrame() {
		// With the last frame ending at 1000 and now 1012, this sleeps 8 ms; a slower frame does
		// not sleep, and an interrupt ends the wait early.
		long wait = frameEnd + 20 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		frameEnd = System.currentTimeMillis();
	}

	public static void pause() {
		stopSounds();
	}

	public static void release() {
		clearInput();
	}

	public static void dispose() {
		releaseSounds();
	}

	// The screen or its commands change: the shown commands are cleared and the canvas repainted.
	public static void repaint() {
		// Every screen must add its commands again after this.
		clearCommands();
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static Overlay createOverlay() {
		return new Overlay();
	}

	public static Account getAccount() {
		if (account == null) {
			account = new Account();
		}
		return account;
	}

	// ---- keys

	// Key character: directions and FIRE become '2','4','6','8','5'; digits, '*' and '#' pass; else 0.
	public static int getKeyChar(int keyCode) {
		// Digits pass before the game-action lookup, so '2' stays '2' even if the device maps that
		// key to another action.
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
			return keyCode;
		}
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
		switch (action) {
		case Canvas.UP:
			return '2';
		case Canvas.LEFT:
			return '4';
		case Canvas.RIGHT:
			return '6';
		case Canvas.DOWN:
			return '8';
		case Canvas.FIRE:
			return '5';
		}
		return 0;
	}

	// Kind of a command id; throws for an id that is not defined.
	public static int getCommandKind(int id) {
		return command(id).kind;
	}

	// The command shown on side slot (0 left, 1 right) when keyCode is that side's soft key, else null.
	public static Object getCommand(int keyCode, int slot) {
		// Only that side's own soft key returns its command.
		if (keyCode != (slot == 0 ? MainCanvas.SOFT_LEFT : MainCanvas.SOFT_RIGHT) || shown[slot] < 0) {
			return null;
		}
		return commands.get(new Integer(shown[slot]));
	}

	// Forgets the held key: its repeats and release are not delivered.
	public static void clearInput() {
		if (canvas != null) {
			canvas.clearKeys();
		}
	}

	// Device flag (callers only switch flag 1 off); kept for them, nothing reads it back.
	public static void setFlag(int flag, int value) {
		flags[flag] = value;
	}

	// ---- commands and the bar

	public static void defineCommand(int id, int textId, Image icon, int kind) {
		SoftCommand c = new SoftCommand();
		c.textId = textId;
		c.icon = icon;
		c.kind = kind;
		commands.put(new Integer(id), c);
	}

	public static void removeCommand(int id) {
		commands.remove(new Integer(id));
		for (int i = 0; i < 2; i++) {
			if (shown[i] == id) {
				shown[i] = -1;
			}
		}
	}

	public static void setCommandText(int id, String text) {
		command(id).text = text;
	}

	// Shows a command: on the right for side 1 and for back/exit kinds (2, 3), else on the left.
	public static void addCommand(int id, int side) {
		int kind = command(id).kind;
		// Kinds 2 and 3 always go right whatever side is asked, replacing what that slot held.
		shown[side == 1 || kind == 2 || kind == 3 ? 1 : 0] = id;
	}

	public static void clearCommands() {
		shown[0] = shown[1] = -1;
	}

	static int shownCommand(int side) {
		return shown[side];
	}

	private static SoftCommand command(int id) {
		SoftCommand c = (SoftCommand) commands.get(new Integer(id));
		if (c == null) {
			throw new IllegalArgumentException("command " + id);
		}
		return c;
	}

	public static int getSoftkeyHeight() {
		// Font height plus 2 pixels above and below.
		return barFont.getHeight() + 4;
	}

	// Draws the shown commands' labels (or icons) on a strip at the bottom of the canvas.
	static void paintBar(Graphics g, int w, int h) {
		if (shown[0] < 0 && shown[1] < 0) {
			return;
		}
		int barH = getSoftkeyHeight();
		// Resets the clip so the bar is drawn whatever clip the screen left.
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, h - barH, w, barH);
		g.setColor(0xffffff);
		g.setFont(barFont);
		for (int side = 0; side < 2; side++) {
			SoftCommand c = (SoftCommand) commands.get(new Integer(shown[side]));
			if (c == null) {
				continue;
			}
			int x = side == 0 ? 2 : w - 2;
			int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
			// The icon is used only when no text was set; a set text takes the place of the table
			// text.
			if (c.icon != null && c.text == null) {
				g.drawImage(c.icon, x, h - barH / 2, anchor | Graphics.VCENTER);
			} else {
				g.drawString(c.text != null ? c.text : getString(c.textId), x, h - 2, anchor | Graphics.BOTTOM);
			}
		}
	}

	// ---- resources: "/r/<id>" files and the text table "/r/texts"

	public static DataInputStream openStream(int id) {
		InputStream in = Platform.class.getResourceAsStream("/r/" + id);
		// A missing resource gives null.
		return in == null ? null : new DataInputStream(in);
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/r/" + id);
		} catch (Exception e) {
			return null;
		}
	}

	public static String loadString(int id) throws IOException {
		InputStream in = Platform.class.getResourceAsStream("/r/" + id);
		// A missing resource gives "".
		return in == null ? "" : readText(in);
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		try {
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
		// Decoding after all bytes are read keeps multi-byte UTF-8 characters whole across the
		// 1024-byte reads.
		return new String(out.toByteArray(), "UTF-8");
	}

	// Text n of the table (line n), "" beyond its end.
	public static String getString(int n) {
		// The table is read once; after a failed read it stays empty and is not read again.
		if (texts == null) {
			Vector lines = new Vector();
			try {
				InputStream in = Platform.class.getResourceAsStream("/r/texts");
				String all = in == null ? "" : readText(in);
				int from = 0, to;
				while ((to = all.indexOf('\n', from)) >= 0) {
					// Drops the '\r' of a CRLF line end.
					lines.addElement(all.substring(from, to > from && all.charAt(to - 1) == '\r' ? to - 1 : to));
					from = to + 1;
				}
				// A last line with no newline is kept; a trailing newline adds no empty line.
				if (from < all.length()) {
					lines.addElement(all.substring(from));
				}
			} catch (Exception e) {
			}
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return n < 0 || n >= texts.length ? "" : texts[n];
	}

	// Fills "%0".."%9" with args; an argument no marker takes is appended after a space.
	public static String format(String template, String[] args) {
		StringBuffer sb = new StringBuffer();
		boolean[] used = new boolean[args.length];
		int len = template.length();
		for (int i = 0; i < len; i++) {
			char c = template.charAt(i);
			// "%0 of %1" with {"3", "5"} gives "3 of 5"; "Score" with {"7"} gives "Score 7". A '%'
			// at the end or before a non-digit stays as it is.
			int arg = i + 1 < len ? template.charAt(i + 1) - '0' : -1;
			// arg <= 9 keeps to single digits, so '%:' is not read as argument 10.
			if (c == '%' && arg >= 0 && arg < args.length && arg <= 9) {
				sb.append(args[arg]);
				used[arg] = true;
				i++;
			} else {
				sb.append(c);
			}
		}
		for (int i = 0; i < args.length; i++) {
			if (!used[i]) {
				sb.append(' ').append(args[i]);
			}
		}
		return sb.toString();
	}

	// JAD attribute "Setting-<n>", null when absent.
	public static String getSetting(int n) {
		return midlet.getAppProperty("Setting-" + n);
	}

	// ---- record stores: one record per store; null data deletes the store

	public static byte[] readRecord(String name) {
		RecordStore rs = null;
		try {
			// false does not create the store, so a missing one throws and gives null.
			rs = RecordStore.openRecordStore(name, false);
			// Record stores number records from 1, and these stores hold only that record.
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static void writeRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			if (data == null) {
				// Deleting a missing store throws; the error is ignored.
				RecordStore.deleteRecordStore(name);
				return;
			}
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// ---- sound (WAV); loops -1 queues a loop that startSound starts

	public static void playSound(int id, int loops) {
		// At level 0 no player is created or started.
		if (activeLevel == 0) {
			return;
		}
		try {
			Integer key = new Integer(id);
			javax.microedition.media.Player p = (javax.microedition.media.Player) players.get(key);
			if (p == null) {
				// One prefetched player per id, reused on later calls.
				p = Manager.createPlayer(openStream(id), "audio/x-wav");
				p.prefetch();
				players.put(key, p);
			}
			// Stops and rewinds so a replay starts from the beginning.
			p.stop();
			p.setMediaTime(0);
			p.setLoopCount(loops);
			// A loop count of -1 repeats forever; the player is only queued here, after any
			// earlier loop is stopped.
			if (loops == -1) {
				stopSound();
				loop = p;
			} else {
				p.start();
			}
		} catch (Exception e) {
		}
	}

	public static void startSound() {
		try {
			if (loop != null && activeLevel != 0) {
				loop.start();
			}
		} catch (Exception e) {
		}
	}

	public static void stopSound() {
		try {
			if (loop != null) {
				loop.stop();
			}
		} catch (Exception e) {
		}
		// The loop is forgotten even if stopping it failed.
		loop = null;
	}

	public static int getSoundLevel() {
		return soundLevel;
	}

	public static void setSoundLevel(int level) {
		// Only stored; applySoundLevel changes what plays.
		soundLevel = level;
	}

	// Applies a level: 0 silences and stops what plays.
	public static void applySoundLevel(int level) {
		activeLevel = level;
		if (level == 0) {
			stopSounds();
		}
	}

	// Labels of the sound choice row; the choice index is the level (0 off, 1 on).
	public static String[] getSoundOptions() {
		return new String[] { getString(0), getString(1) };
	}

	// Stops every sound.
	public static void stopSounds() {
		stopSound();
		// Each stop is caught on its own, so one failure does not keep the rest playing.
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			try {
				((javax.microedition.media.Player) e.nextElement()).stop();
			} catch (Exception ex) {
			}
		}
	}

	// Stops and frees every sound player.
	public static void releaseSounds() {
		stopSounds();
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			((javax.microedition.media.Player) e.nextElement()).close();
		}
		// Cleared so that later sounds create new players.
		players.clear();
	}
}
