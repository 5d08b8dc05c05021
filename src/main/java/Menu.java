/*
 * Builds a panel of rows in a sparse array, where an index may be left empty, and turns key and
 * pointer input into one-shot results. Every setter marks the menu dirty, and prepare() reruns
 * layout() before onKey, pointerPressed, select and paint. Layout works out the title height, each
 * row's y and height, the box height, the centring offset and a clamped scroll. Input stores a
 * result in pending, and update() returns it once. activate() records the shared current menu and
 * installs its soft keys through Platform.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel and list widget: an optional title band above indexed rows (text and pictures, sprites,
 * text fields, choices), a highlighted row and two soft-key commands. update() hands out one
 * result at a time: {0, commandId} for a soft key, {1, value} for a picked or changed row.
 */
public class Menu {
	/**
	 * Row kinds. Only ITEM rows can be static; fields and choices are always selectable.
	 */
	private static final int ITEM = 0, FIELD = 1, CHOICE = 2;
	/**
	 * PAD insets text from each side, GAP separates rows and pictures, and TITLE_PAD pads the
	 * title and the top and bottom of the row block.
	 */
	private static final int PAD = 12, GAP = 2, TITLE_PAD = 4;

	/**
	 * Shared by every menu. The body text falls back to smallFont, the title to bigFont then
	 * smallFont, and a null font means the system font.
	 */
	private static BitmapFont smallFont, bigFont;
	/**
	 * The menu that stop() clears; set by activate() and cleared by dispose() on that menu.
	 */
	private static Menu current;
	public static Image selectionImage;

	public int width, height, contentHeight, titleHeight;
	/**
	 * -1 means no row is selected.
	 */
	public int selectedIndex = -1;

	/**
	 * scroll is how many pixels the rows are shifted up, kept between 0 and contentHeight -
	 * height; offsetY is the centring gap from center(); caretTime is the milliseconds accumulated
	 * for the caret blink.
	 */
	private int mode, flags, maxHeight, scroll, offsetY, caretTime;
	private int left = -1, right = -1;
	private Row[] rows = new Row[0];
	private String title;
	private int titleAlign;
	private String[] titleLines;
	private BitmapFont font;
	/**
	 * dirty means positions are stale until the next prepare().
	 */
	private boolean editing, centred, dirty;
	/**
	 * A {kind, value} result waiting for update().
	 */
	private int[] pending;
	/**
	 * Origin of the last paint, reused by pointerPressed for hit tests.
	 */
	private int paintX, paintY;

	private static final class Row {
		int kind, type, value, style, y, h, inputMode, maxLength, choice;
		String text;
		String[] lines, options;
		Image[] images;
		Sprite sprite;
		StringBuffer field;

		boolean selectable() {
			return kind != ITEM || type == 0;
		}
	}

	/** mode: 0 selectable list, 1 read-only page, 2 dialog; rows: capacity; flags: anchor bits (1 centres the text, 2 fits a page to its content). */
	public void setLayout(int mode, int rows, int flags) {
		this.mode = mode;
		this.flags = flags;
		this.rows = new Row[rows];
		dirty = true;
	}

	public void setTitle(String text, Image icon, int align) {
		title = text;
		titleAlign = align;
		dirty = true;
	}

	public static void setFonts(BitmapFont small, BitmapFont big) {
		smallFont = small;
		bigFont = big;
		// Created once and shared, so later calls keep the first cursor image.
		if (selectionImage == null) {
			// A small right-pointing triangle used as the cursor of the highlighted row.
			int w = 5, h = 9;
			int[] argb = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// A pixel is filled when x <= min(y, 8 - y), so rows 0 to 8 are 1, 2, 3, 4, 5,
					// 4, 3, 2, 1 pixels wide.
					argb[y * w + x] = x <= Math.min(y, h - 1 - y) ? 0xFF5A2E05 : 0;
				}
			}
			selectionImage = Image.createRGBImage(argb, w, h, true);
		}
	}

	public void setFont(BitmapFont f) {
		font = f;
		dirty = true;
	}

	private Row put(int row, int kind, int type, String text, int value) {
		// An index past the end grows the array to exactly row + 1, keeping the existing rows; any
		// row already at that index is replaced.
		if (row >= rows.length) {
			Row[] r = new Row[row + 1];
			System.arraycopy(rows, 0, r, 0, rows.length);
			rows = r;
		}
		Row r = new Row();
		r.kind = kind;
		r.type = type;
		r.text = text;
		r.value = value;
		rows[row] = r;
		dirty = true;
		return r;
	}

	/** type 0 is a selectable entry that gives value, 1 is static. */
	public void setItem(int row, int type, String text, Image[] images, int value) {
		put(row, ITEM, type, text, value).images = images;
	}

	/** Appends a selectable row after all the others. */
	public void addItem(String text, Image icon, int value) {
		// The index is rows.length, so the row lands after every slot, including empty ones
		// reserved by setLayout.
		setItem(rows.length, 0, text, icon == null ? null : new Image[] { icon }, value);
	}

	public void setSpriteItem(int row, int type, String text, Sprite sprite, int value) {
		put(row, ITEM, type, text, value).sprite = sprite;
	}

	/** mode 0/1 any character, 2 (phone) and 3 (PIN) digits only; at most maxLen characters. */
	public void setTextField(int row, int mode, String initial, String label, Image icon, int maxLen, int flags) {
		Row r = put(row, FIELD, 0, label, 0);
		r.inputMode = mode;
		r.maxLength = maxLen;
		// A null initial text gives an empty buffer, which type() then edits in place.
		r.field = new StringBuffer(initial == null ? "" : initial);
	}

	public void setChoice(int row, String label, Image[] images, String[] options, int[] values, int value) {
		put(row, CHOICE, 0, label, value).options = options;
	}

	/** A choice row whose option n is selected at first. */
	public void setDefaultChoice(int row, String label, Image[] images, String[] options, int n, int value) {
		setChoice(row, label, images, options, null, value);
		setChoice(row, n);
	}

	public void setChoice(int row, int selected) {
		Row r = rows[row];
		// Clamps into range: with 3 options, 7 gives 2 and -1 gives 0.
		r.choice = Math.max(0, Math.min(selected, r.options.length - 1));
	}

	public int getChoice(int row) {
		Row r = row < rows.length ? rows[row] : null;
		// Out-of-range, empty and non-choice rows report 0, the same as the first option.
		return r != null && r.kind == CHOICE ? r.choice : 0;
	}

	public String getText(int row) {
		Row r = row < rows.length ? rows[row] : null;
		if (r == null) {
			return "";
		}
		return r.kind == FIELD ? r.field.toString() : r.text == null ? "" : r.text;
	}

	public boolean hasTextField() {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].kind == FIELD) {
				return true;
			}
		}
		return false;
	}

	public void setEditing(boolean b) {
		editing = b;
	}

	public void removeItem(int row) {
		if (row < rows.length) {
			// Leaves a gap, so later rows keep their indices.
			rows[row] = null;
			dirty = true;
		}
	}

	/** Lays out again the row whose value is value. */
	public void refreshItem(int value) {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].value == value) {
				// Only marks the menu dirty; the whole menu is laid out again on the next
				// prepare().
				dirty = true;
			}
		}
	}

	/** Style 1 draws the row greyed (it stays selectable). */
	public void setItemStyle(int row, int style) {
		rows[row].style = style;
	}

	/** Side 0 is the left soft key, 1 the right one; id -1 leaves the side empty. */
	public void setCommand(int id, int side) {
		if (side == 0) {
			left = id;
		} else {
			right = id;
		}
	}

	/** Makes this the menu on display: installs its soft keys and drops any pending result. */
	public void activate() {
		current = this;
		pending = null;
		editing = false;
		// Replaces whatever soft keys the previous screen showed.
		Platform.clearCommands();
		if (left != -1) {
			Platform.addCommand(left, 0);
		}
		if (right != -1) {
			Platform.addCommand(right, 1);
		}
	}

	public void reset() {
		resetSelection();
		// Selects the first selectable row and scrolls to the top before installing the soft keys.
		activate();
	}

	/** Drops the pending result and text entry of the menu on display. */
	public static void stop() {
		if (current != null) {
			current.pending = null;
			current.editing = false;
		}
	}

	public void dispose() {
		rows = new Row[0];
		pending = null;
		if (current == this) {
			current = null;
		}
	}

	public void select(int i) {
		selectedIndex = i;
		// Layout first, so showRow scrolls using current row positions.
		prepare();
		showRow(i);
	}

	public void resetSelection() {
		selectedIndex = firstSelectable();
		scroll = 0;
	}

	private int firstSelectable() {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].selectable()) {
				return i;
			}
		}
		return -1;
	}

	private Row selected() {
		Row r = selectedIndex >= 0 && selectedIndex < rows.length ? rows[selectedIndex] : null;
		return r != null && r.selectable() ? r : null;
	}

	/** action 0 press, 2 repeat, 3 command (keyCode is then a command id). */
	public void onKey(int keyCode, int action) {
		prepare();
		if (action == 3) {
			// Ids that are not one of this menu's soft keys are ignored. Id 0 acts on the selected
			// row like FIRE instead of being reported as a command.
			if (keyCode != -1 && (keyCode == left || keyCode == right)) {
				if (keyCode == 0) {
					pick();
				} else {
					pending = new int[] { 0, keyCode };
				}
			}
			return;
		}
		// Only presses and repeats move or pick.
		if (action != 0 && action != 2) {
			return;
		}
		Row r = selected();
		// While editing, printable codes and the backspace codes 8 and -8 go to the field, so
		// digit keys cannot navigate. Repeats are swallowed so a held key types once.
		if (editing && r != null && r.kind == FIELD && (keyCode >= 32 || keyCode == 8 || keyCode == -8)) {
			if (action == 0) {
				type(r, keyCode);
			}
			return;
		}
		int c = Platform.getKeyChar(keyCode);
		if (c == '2' || c == '8') {
			move(c == '2' ? -1 : 1);
		} else if ((c == '4' || c == '6') && r != null && r.kind == CHOICE) {
			int n = r.options.length;
			// Adding n - 1 steps back without going negative: with 3 options, '4' moves choice 0
			// to (0 + 2) % 3 = 2.
			r.choice = (r.choice + (c == '4' ? n - 1 : 1)) % n;
			pending = new int[] { 1, r.value };
		} else if (c == '5' && action == 0) {
			pick();
		}
	}

	private void type(Row r, int keyCode) {
		// '*' deletes, so it can never be typed.
		if (keyCode == '*' || keyCode == 8 || keyCode == -8) {
			if (r.field.length() > 0) {
				r.field.setLength(r.field.length() - 1);
			}
		} else if (r.field.length() < r.maxLength && (r.inputMode < 2 || (keyCode >= '0' && keyCode <= '9'))) {
			r.field.append((char) keyCode);
		}
	}

	private void pick() {
		Row r = selected();
		// Field rows give no result when picked.
		if (r == null || r.kind == FIELD) {
			return;
		}
		if (r.kind == CHOICE) {
			// Picking a choice also advances it by one option, wrapping to the first.
			r.choice = (r.choice + 1) % r.options.length;
		}
		pending = new int[] { 1, r.value };
	}

	private void move(int d) {
		int n = rows.length, from = selectedIndex;
		for (int k = 1; k <= n; k++) {
			// With no selection, k = 1 starts at row 0 going down or at row n - 1 going up.
			// Otherwise it wraps: with n = 5, from 0 and d = -1, k = 1 gives ((0 - 1) % 5 + 5) % 5
			// = 4.
			int i = from < 0 ? (d > 0 ? k - 1 : n - k) : ((from + d * k) % n + n) % n;
			// Reaching the start row means every other row was checked.
			if (i == from) {
				break;
			}
			if (rows[i] != null && rows[i].selectable()) {
				selectedIndex = i;
				showRow(i);
				return;
			}
		}
		// Nothing else to select: scroll the page by a line.
		scroll += d * fontHeight(bodyFont());
		clampScroll();
	}

	public void pointerPressed(int x, int y) {
		prepare();
		// Same top edge as paint() computes for the rows.
		int top = paintY + titleHeight + offsetY - scroll;
		for (int i = 0; i < rows.length; i++) {
			Row r = rows[i];
			// The point must hit the row and also lie inside the visible rows area, so rows
			// scrolled under the title or past the box are not hit.
			if (r != null && r.selectable() && x >= paintX && x < paintX + width && y >= top + r.y && y < top + r.y + r.h
					&& y >= paintY + titleHeight && y < paintY + height) {
				selectedIndex = i;
				pick();
				return;
			}
		}
	}

	/** Animates sprite rows; returns the pending result once, else null. */
	public int[] update(int ms) {
		caretTime += ms;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].sprite != null) {
				rows[i].sprite.update(ms);
			}
		}
		// Read-and-clear, so each result is given out once.
		int[] r = pending;
		pending = null;
		return r;
	}

	/** Sets the width and the maximum height, and lays out. */
	public void setSize(int w, int hMax) {
		width = w;
		maxHeight = hMax;
		layout();
	}

	/** Fills the set box and centres the rows in it. */
	public void center() {
		centred = true;
		layout();
	}

	public void layout() {
		dirty = false;
		// Text width inside the side padding.
		int inner = width - 2 * PAD;
		BitmapFont f = bodyFont();
		int fh = fontHeight(f);
		titleLines = title == null ? null : wrapText(title, titleFont(), inner);
		titleHeight = titleLines == null ? 0 : titleLines.length * fontHeight(titleFont()) + 2 * TITLE_PAD;
		int y = 0;
		for (int i = 0; i < rows.length; i++) {
			Row r = rows[i];
			if (r == null) {
				continue;
			}
			// The first present row starts TITLE_PAD below the title.
			if (y == 0) {
				y = TITLE_PAD;
			}
			r.y = y;
			int pw = picturesWidth(r);
			// Beside pictures, the text wraps in what remains after the pictures and a GAP.
			r.lines = r.text == null ? null : wrapText(r.text, f, pw > 0 ? inner - pw - GAP : inner);
			int th = r.lines == null ? 0 : r.lines.length * fh;
			if (r.kind == ITEM) {
				r.h = Math.max(th, picturesHeight(r));
			} else {
				// Fields and choices add a line for the value, and fields add 4 more for the input
				// box. With a 10-pixel font, a one-line field label gives 10 + 10 + 4 = 24.
				r.h = th + fh + (r.kind == FIELD ? 4 : 0);
			}
			y += r.h + GAP;
		}
		if (y > 0) {
			// Swaps the last GAP for bottom padding. Rows 24 and 10 high give 4 + 26 + 12 = 42,
			// then 44.
			y += TITLE_PAD - GAP;
		}
		contentHeight = titleHeight + y;
		// A centred menu, or a page without flag 2, takes the whole maxHeight; otherwise the box
		// shrinks to its content, capped at maxHeight.
		boolean fill = centred || (mode == 1 && (flags & 2) == 0);
		height = fill ? maxHeight : Math.min(contentHeight, maxHeight);
		// A box of 200 with 120 of content gives an offset of 40.
		offsetY = centred ? Math.max(0, (maxHeight - contentHeight) >> 1) : 0;
		if (selected() == null) {
			// Keeps the old index when no row is selectable.
			selectedIndex = firstSelectable() == -1 ? selectedIndex : firstSelectable();
		}
		clampScroll();
	}

	private void prepare() {
		if (dirty) {
			layout();
		}
	}

	private void showRow(int i) {
		Row r = i >= 0 && i < rows.length ? rows[i] : null;
		if (r == null) {
			return;
		}
		// Height left for rows below the title.
		int view = height - titleHeight - offsetY;
		// The bottom edge is fitted first and then the top edge, so a row taller than the view
		// shows its top.
		if (r.y + r.h + TITLE_PAD > scroll + view) {
			scroll = r.y + r.h + TITLE_PAD - view;
		}
		if (r.y - TITLE_PAD < scroll) {
			scroll = r.y - TITLE_PAD;
		}
		clampScroll();
	}

	private void clampScroll() {
		// When the content fits, max is negative and scroll becomes 0.
		int max = contentHeight - height;
		scroll = Math.max(0, Math.min(scroll, max));
	}

	private static int picturesWidth(Row r) {
		int w = 0;
		if (r.sprite != null) {
			w = r.sprite.getWidth();
		}
		for (int i = 0; r.images != null && i < r.images.length; i++) {
			if (r.images[i] != null) {
				// GAP only goes between pictures, not before the first one.
				w += (w > 0 ? GAP : 0) + r.images[i].getWidth();
			}
		}
		return w;
	}

	private static int picturesHeight(Row r) {
		int h = r.sprite != null ? r.sprite.getHeight() : 0;
		for (int i = 0; r.images != null && i < r.images.length; i++) {
			if (r.images[i] != null) {
				h = Math.max(h, r.images[i].getHeight());
			}
		}
		return h;
	}

	/** Draws the title, rows, highlight and sprites with the top-left corner at (x, y); the caller draws the box. */
	public void paint(Graphics g, int x, int y) {
		prepare();
		paintX = x;
		paintY = y;
		if (titleLines != null) {
			BitmapFont tf = titleFont();
			g.setColor(0);
			for (int i = 0; i < titleLines.length; i++) {
				drawLine(g, tf, titleLines[i], x, y + TITLE_PAD + i * fontHeight(tf), titleAlign & 1, PAD);
			}
			g.setColor(9997644);
			g.drawLine(x + PAD, y + titleHeight - 1, x + width - PAD, y + titleHeight - 1);
		}
		// The clip is saved here and restored after the rows are drawn.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Rows scroll under the title without drawing over it.
		g.clipRect(x, y + titleHeight, width, height - titleHeight);
		BitmapFont f = bodyFont();
		int fh = fontHeight(f);
		int top = y + titleHeight + offsetY - scroll;
		Row sel = selected();
		for (int i = 0; i < rows.length; i++) {
			Row r = rows[i];
			if (r == null) {
				continue;
			}
			int ry = top + r.y;
			if (r == sel) {
				g.setColor(0xF1D8BA);
				g.fillRect(x + 4, ry - 1, width - 8, r.h + 2);
				if (selectionImage != null) {
					// The cursor is centred against the first line, not the whole row.
					g.drawImage(selectionImage, x + 4, ry + (Math.min(r.h, fh) - selectionImage.getHeight() >> 1), 20);
				}
			}
			int pw = picturesWidth(r);
			int px = x + PAD;
			if (r.kind == ITEM && r.lines == null) {
				// An item without text centres its pictures.
				px = x + (width - pw >> 1);
			}
			if (r.sprite != null) {
				r.sprite.paint(g, px + r.sprite.getOffsetX(), ry + r.sprite.getOffsetY());
				px += r.sprite.getWidth() + GAP;
			}
			for (int k = 0; r.images != null && k < r.images.length; k++) {
				if (r.images[k] != null) {
					g.drawImage(r.images[k], px, ry, 20);
					px += r.images[k].getWidth() + GAP;
				}
			}
			g.setColor(r.style == 1 ? 0x7F7F7F : 0);
			int ly = ry;
			for (int k = 0; r.lines != null && k < r.lines.length; k++, ly += fh) {
				// Text starts after the pictures; flag bit 1 centres it across the full width
				// instead.
				drawLine(g, f, r.lines[k], x, ly, flags & 1, pw > 0 ? PAD + pw + GAP : PAD);
			}
			if (r.kind == FIELD) {
				// ly is now just below the last label line, where the value goes.
				paintField(g, r, f, x + PAD, ly, r == sel);
			} else if (r.kind == CHOICE) {
				drawString(g, f, "<", x + PAD, ly);
				drawString(g, f, ">", x + width - PAD - stringWidth(f, ">"), ly);
				drawLine(g, f, r.options[r.choice], x, ly, 1, PAD);
			}
		}
		// Restores the caller's clip.
		g.setClip(cx, cy, cw, ch);
	}

	private void paintField(Graphics g, Row r, BitmapFont f, int fx, int fy, boolean active) {
		int w = width - 2 * PAD, fh = fontHeight(f);
		g.setColor(0xFFFFFF);
		g.fillRect(fx, fy, w, fh + 3);
		g.setColor(0);
		g.drawRect(fx, fy, w, fh + 3);
		String s = r.field.toString();
		// Long input shows its end.
		while (s.length() > 0 && stringWidth(f, s) > w - 6) {
			s = s.substring(1);
		}
		drawString(g, f, s, fx + 2, fy + 2);
		// The caret shows for 500 ms and hides for 500 ms, and only on the selected field while
		// editing.
		if (active && editing && (caretTime / 500 & 1) == 0) {
			int cx = fx + 3 + stringWidth(f, s);
			g.drawLine(cx, fy + 2, cx, fy + fh);
		}
	}

	private void drawLine(Graphics g, BitmapFont f, String s, int x, int y, int hcenter, int indent) {
		// A centred line ignores indent.
		drawString(g, f, s, hcenter != 0 ? x + (width - stringWidth(f, s) >> 1) : x + indent, y);
	}

	private BitmapFont bodyFont() {
		return font != null ? font : smallFont;
	}

	private static BitmapFont titleFont() {
		return bigFont != null ? bigFont : smallFont;
	}

	private static Font systemFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private static int fontHeight(BitmapFont f) {
		return f != null ? f.getHeight() : systemFont().getHeight();
	}

	private static int stringWidth(BitmapFont f, String s) {
		return f != null ? f.stringWidth(s) : systemFont().stringWidth(s);
	}

	private static void drawString(Graphics g, BitmapFont f, String s, int x, int y) {
		if (f != null) {
			f.drawString(g, s, x, y, 20);
		} else {
			g.setFont(systemFont());
			g.drawString(s, x, y, 20);
		}
	}

	/** Splits text into lines no wider than w; a backslash-n pair or a newline breaks the line. */
	public static String[] wrapText(String s, BitmapFont f, int w) {
		Vector out = new Vector();
		int start = 0;
		// i reaches s.length() to flush the last paragraph, so "ab\n" gives the lines "ab" and "".
		for (int i = 0; i <= s.length(); i++) {
			boolean pair = i + 1 < s.length() && s.charAt(i) == '\\' && s.charAt(i + 1) == 'n';
			if (i == s.length() || pair || s.charAt(i) == '\n') {
				wrapParagraph(s.substring(start, i), f, w, out);
				if (pair) {
					// Skips the 'n' of the pair.
					i++;
				}
				start = i + 1;
			}
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	private static void wrapParagraph(String p, BitmapFont f, int w, Vector out) {
		int n = p.length(), i = 0;
		if (n == 0) {
			// An empty paragraph still yields one blank line.
			out.addElement("");
		}
		while (i < n) {
			int end = i;
			// Extends end while the substring from i to end fits in w.
			while (end < n && stringWidth(f, p.substring(i, end + 1)) <= w) {
				end++;
			}
			// Mid-word, the line falls back to the last space after i. A word with no space is
			// split where it overflows, and if nothing fits one character is taken so the loop
			// always advances.
			if (end < n && p.charAt(end) != ' ') {
				int space = p.lastIndexOf(' ', end);
				if (space > i) {
					end = space;
				} else if (end == i) {
					end = i + 1;
				}
			}
			int e = end;
			// Trailing spaces are trimmed from the line, and leading spaces are skipped for the
			// next one.
			while (e > i && p.charAt(e - 1) == ' ') {
				e--;
			}
			out.addElement(p.substring(i, e));
			i = end;
			while (i < n && p.charAt(i) == ' ') {
				i++;
			}
		}
	}

	/** Fills the rectangle with a vertical gradient from colorTop to colorBottom, in bands of band pixels. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom, int band) {
		if (band < 1) {
			band = 1;
		}
		for (int dy = 0; dy < h; dy += band) {
			// t runs from 0 to 256 down the box: with h = 5 and dy = 4 it is 4 * 256 / 4 = 256,
			// the bottom colour.
			int t = h > 1 ? dy * 256 / (h - 1) : 0;
			g.setColor(mix(colorTop >> 16 & 255, colorBottom >> 16 & 255, t) << 16
					| mix(colorTop >> 8 & 255, colorBottom >> 8 & 255, t) << 8 | mix(colorTop & 255, colorBottom & 255, t));
			// The last band is cut to fit inside h.
			g.fillRect(x, y + dy, w, Math.min(band, h - dy));
		}
	}

	public static void drawBorder(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom, int band) {
		// Draws the same gradient fill as drawBox.
		drawBox(g, x, y, w, h, colorTop, colorBottom, band);
	}

	private static int mix(int a, int b, int t) {
		// Moves a by t/256 of the way to b: with a = 0, b = 255 and t = 128 it gives 32640 >> 8 =
		// 127.
		return a + ((b - a) * Math.min(t, 256) >> 8);
	}
}
