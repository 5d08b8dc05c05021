import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An avatar: the local player's profile (DCNavy.player) or another player of the world
 * (PlayerData.getPlayer). The item catalogue is shared: item i is of slot type i % 5, and the
 * items up to getUnlockedCount() can be worn. Rounds in automatic mode fill the active slot,
 * which unlocks the next item.
 */
public final class Player {

	private static final int TYPES = 5;
	/**
	 * Twelve items of each of the five types: item i is the (i / 5)-th item of type i % 5.
	 */
	private static final int ITEMS = 60;
	// Items 0 to 9 (two of each type) are free.
	private static final int FREE = 9;
	private static final int ITEM_TEXT = 62;
	private static final int LABEL_TEXT = 122;
	private static final int ITEM_SPRITE = 4;
	private static final int BODY_SPRITE = 64;
	private static final int MARK_SPRITE = 225;
	private static final int QUIZ_POINTS = 100;

	/** Text id of each question; id + 1 is the question the player answers about himself. */
	public static int[] questionTexts = { 127, 129, 131, 133, 135 };
	public static Sprite[] sprites;
	private static boolean[] newItems = new boolean[ITEMS];

	public String name;
	public String profileName = "";
	public String pendingName = "";
	public String group = "";
	public int stage;
	public int mode;
	public int variant;
	public int lastDay;
	public int position;
	public int totalScore;
	public int lastScore;
	public int roundScore;
	public int remaining;
	// Kept by DCNavy in its own part of the record.
	public int gamesPlayed;
	public int visitCount;
	public boolean introSeen;
	public PlayerData world;

	private boolean profile;
	private boolean synced;
	private int unlocked = FREE;
	private int slotItem = -1;
	private int selectedItem = -1;
	private boolean justUnlocked;
	private int questionCursor;
	private final int[] equipped = new int[TYPES];
	private final int[] answers = new int[TYPES];
	private Hashtable inventory = new Hashtable();
	private Vector recent = new Vector();

	public Player(String name, int stage, boolean local) {
		this.name = name;
		this.stage = stage;
		for (int t = 0; t < TYPES; t++)
			equipped[t] = t;
	}

	public Player() {
		this("", 0, true);
	}

	// ---- catalogue (shared) ----

	public static int getSlotCount() {
		return ITEMS;
	}

	public static String getLabel(int type) {
		return Platform.getString(LABEL_TEXT + type);
	}

	public static boolean isNewItem(int item) {
		return newItems[item];
	}

	public static void setNewItem(int item, boolean on) {
		newItems[item] = on;
	}

	public static void clearNewItems() {
		newItems = new boolean[ITEMS];
	}

	/** Asks the screen for every sprite an avatar can be drawn with. */
	public static void requestSprites(GameScreen s) {
		for (int i = 0; i < ITEMS; i++)
			s.requestSprite(ITEM_SPRITE + i);
		for (int i = 0; i < 4; i++)
			s.requestSprite(BODY_SPRITE + i);
		s.requestSprite(MARK_SPRITE);
	}

	public String getItemName(int i) {
		return Platform.getString(ITEM_TEXT + i);
	}

	public int getItemType(int i) {
		return i % TYPES;
	}

	/** Slot type of item i: the slot menu 11 + type shows it. */
	public int getSlotType(int item) {
		return getItemType(item);
	}

	public int getUnlockedCount() {
		return unlocked;
	}

	// ---- outfit ----

	public int getEquipped(int type) {
		return equipped[type];
	}

	public void setEquipped(int type, int item) {
		equipped[type] = item;
	}

	/** Wears the n-th item of the given type. */
	public void setSlot(int type, int n) {
		// The n-th item of a type is type + 5n: type 2 with n = 3 gives item 17, and 17 % 5 is 2
		// again.
		equipped[type] = type + n * TYPES;
	}

	public void reset(boolean newProfile) {
		for (int t = 0; t < TYPES; t++) {
			equipped[t] = t;
			answers[t] = 0;
		}
		profileName = "";
		lastDay = 0;
		profile = newProfile;
		synced = false;
		if (newProfile)
			startSlot();
	}

	public boolean hasProfile() {
		return profile;
	}

	/** A new avatar that has not reached the server yet. */
	public boolean isFirstSetup() {
		return profile && !synced;
	}

	public void setSynced(boolean b) {
		synced = b;
	}

	public boolean isAutomatic() {
		return profile && mode == 0;
	}

	public boolean isAlternate() {
		return variant != 0;
	}

	public String getDisplayName() {
		return profileName.length() > 0 ? profileName : name;
	}

	public String getLogin() {
		return pendingName.length() > 0 ? pendingName : name;
	}

	public String getWorldName() {
		return world == null ? null : world.name;
	}

	public int getHeight() {
		Sprite body = bodySprite(false);
		// Without loaded sprites the height falls back to 40, so the selection mark still has a
		// place above the head.
		return body != null ? body.getHeight() : 40;
	}

	private Sprite bodySprite(boolean seated) {
		// Two body sprites per variant, standing then seated: variant 1 seated is 64 + 2 + 1 = 67.
		// The four body sprites requested in requestSprites cover variants 0 and 1.
		return sprites == null ? null : sprites[BODY_SPRITE + (variant << 1) + (seated ? 1 : 0)];
	}

	/** Draws the body and the worn items at the feet position x, y. */
	public void paint(Graphics g, int x, int y, boolean seated, boolean selected, boolean preview) {
		// A preview always draws the standing body.
		Sprite body = bodySprite(seated && !preview);
		if (body != null)
			body.paint(g, x, y);
		for (int t = 0; t < TYPES; t++) {
			Sprite s = sprites == null ? null : sprites[ITEM_SPRITE + equipped[t]];
			if (s != null)
				s.paint(g, x, y);
		}
		if (selected && sprites != null && sprites[MARK_SPRITE] != null)
			sprites[MARK_SPRITE].paint(g, x, y - getHeight());
	}

	// ---- progress: the active slot is the next locked item ----

	private static int cost(int item) {
		// Each row of five items costs 500 more: items 0 to 4 cost 500, item 10 costs 1500, item
		// 59 costs 6000.
		return 500 * (1 + item / TYPES);
	}

	private void startSlot() {
		// An active slot is kept with its remaining points, so repeated calls do not reset
		// progress. Once item 59 is unlocked there is no further slot.
		if (slotItem < 0 && unlocked + 1 < ITEMS) {
			slotItem = unlocked + 1;
			remaining = cost(slotItem);
		}
	}

	private void advance(int points) {
		// Outside automatic mode, or with no active slot, points still reach roundScore through
		// addPoints but fill no slot.
		if (slotItem < 0 || !isAutomatic())
			return;
		remaining -= points;
		// Points beyond the cost are dropped, not carried to the next slot.
		if (remaining <= 0) {
			unlocked = slotItem;
			selectedItem = slotItem;
			newItems[slotItem] = true;
			recent.addElement(getItemName(slotItem));
			justUnlocked = true;
			// With no active slot, progress stops until refreshItems or startNextSlot opens the
			// next one.
			slotItem = -1;
			remaining = 0;
		}
	}

	public int currentSlot() {
		return isAutomatic() ? slotItem : -1;
	}

	public int getSlotCost() {
		// With no active slot this is 1, not 0, while remaining is 0.
		return slotItem < 0 ? 1 : cost(slotItem);
	}

	public int selectedItem() {
		return selectedItem;
	}

	public void addPoints(int points) {
		roundScore += points;
		advance(points);
	}

	public void addScore(int n) {
		// Only quiz scores clear the unlock flag; addPoints leaves it set.
		justUnlocked = false;
		roundScore += n;
		// One quiz point fills 100 slot points: n = 2 advances the slot by 200.
		advance(n * QUIZ_POINTS);
	}

	public boolean hasUnlocked() {
		return justUnlocked;
	}

	public void refreshItems() {
		startSlot();
	}

	/** The reload opens the slot menu of the item just unlocked: start on the next one. */
	public void startNextSlot() {
		clearRecent();
		startSlot();
	}

	public void clearRecent() {
		recent.removeAllElements();
	}

	public boolean hasMessages() {
		return recent.size() > 0;
	}

	public String[] getRecentNames() {
		if (recent.size() == 0)
			return null;
		String[] names = new String[recent.size()];
		recent.copyInto(names);
		return names;
	}

	public int getEarnedScore() {
		return lastScore;
	}

	public int getScore() {
		return totalScore + lastScore + roundScore;
	}

	// ---- awards ----

	public void addAward(int awardId) {
		Integer tag = new Integer(awardId);
		// A tag seen for the first time counts from 0, so its first award stores 1.
		inventory.put(tag, new Integer(getAwardCount(tag) + 1));
	}

	public int getAwardCount(Integer awardId) {
		Integer n = (Integer) inventory.get(awardId);
		return n == null ? 0 : n.intValue();
	}

	public int getAwardTotal() {
		int sum = 0;
		for (Enumeration e = inventory.elements(); e.hasMoreElements();)
			sum += ((Integer) e.nextElement()).intValue();
		return sum;
	}

	// ---- questions ----

	public int getAnswer(int q) {
		return answers[q];
	}

	public void setAnswer(int q, int answer) {
		answers[q] = answer;
	}

	public boolean isAnswered(int q) {
		// An answer of 0 means unanswered, so 0 can never be stored as a real answer.
		return answers[q] != 0;
	}

	/** First own question whose answered state is the given one, -1 if none. */
	public int firstQuestion(boolean answered) {
		for (int q = 0; q < TYPES; q++)
			if (isAnswered(q) == answered)
				return q;
		return -1;
	}

	/** Starts a visit of this player by me: its questions are asked from the first again. */
	public void bind(Player me) {
		questionCursor = 0;
	}

	/** Next question this player has answered, -1 when none is left. */
	public int nextQuestion() {
		while (questionCursor < TYPES) {
			// The cursor moves past every question it returns, so each answered question comes
			// once per bind.
			int q = questionCursor++;
			if (answers[q] != 0)
				return q;
		}
		return -1;
	}

	/** Name of the item worn in the slot: true for this player. */
	public String getPositiveText(int type) {
		return getItemName(equipped[type]);
	}

	/** Name of another item of the slot: false for this player. */
	public String getNegativeText(int type) {
		// This is the next item of the same type. Past the end it wraps to the type's first item:
		// type 2 wearing 57 gives 62, which is at least 60, so item 2 is named.
		int other = equipped[type] + TYPES;
		return getItemName(other < ITEMS ? other : type);
	}

	public String getShipText(boolean positive) {
		return positive ? getPositiveText(0) : getNegativeText(0);
	}

	// ---- server profile ----

	private static Integer[] boxed(int[] a) {
		Integer[] b = new Integer[a.length];
		for (int i = 0; i < a.length; i++)
			b[i] = new Integer(a[i]);
		return b;
	}

	private static void unbox(Object v, int[] a) {
		if (v instanceof Integer[]) {
			Integer[] b = (Integer[]) v;
			// Only the common length is copied: extra server entries are ignored, and missing ones
			// leave the local values. A value that is not an Integer array changes nothing.
			for (int i = 0; i < a.length && i < b.length; i++)
				a[i] = b[i].intValue();
		}
	}

	// The group comes from the server's "gr", which may be absent.
	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static int intOf(Object v, int def) {
		return v instanceof Integer ? ((Integer) v).intValue() : def;
	}

	/** Profile properties for upload; full adds the display name and group. */
	public void saveTo(Hashtable props, boolean full) {
		props.put("va", new Integer(variant));
		props.put("mo", new Integer(mode));
		props.put("ul", new Integer(unlocked));
		props.put("eq", boxed(equipped));
		props.put("an", boxed(answers));
		if (full) {
			props.put("pn", profileName);
			props.put("gr", orEmpty(group));
		}
	}

	public void exportTags(Vector inv) {
		for (Enumeration e = inventory.keys(); e.hasMoreElements();) {
			Object tag = e.nextElement();
			Hashtable entry = new Hashtable();
			entry.put("tag", tag);
			entry.put("cnt", inventory.get(tag));
			inv.addElement(entry);
		}
	}

	/** Reads what saveTo and exportTags wrote. */
	public void load(Hashtable props, Vector inv, boolean full) {
		if (props != null) {
			variant = intOf(props.get("va"), variant);
			mode = intOf(props.get("mo"), mode);
			// Unlocks never go back on load: a server value below the local one keeps the local
			// one.
			unlocked = Math.max(unlocked, intOf(props.get("ul"), unlocked));
			unbox(props.get("eq"), equipped);
			unbox(props.get("an"), answers);
			if (full) {
				if (props.get("pn") instanceof String)
					profileName = (String) props.get("pn");
				if (props.get("gr") instanceof String)
					group = (String) props.get("gr");
			}
			// Any property table, even an empty one, makes this a profile.
			profile = true;
		}
		if (inv != null) {
			// A given list replaces the awards as a whole. Entries whose tag is not an Integer are
			// dropped, and a missing count stores 0.
			inventory = new Hashtable();
			for (int i = 0; i < inv.size(); i++) {
				Hashtable entry = (Hashtable) inv.elementAt(i);
				if (entry.get("tag") instanceof Integer)
					inventory.put(entry.get("tag"), new Integer(intOf(entry.get("cnt"), 0)));
			}
		}
	}

	public void copyFrom(Player p) {
		profileName = p.profileName;
		group = p.group;
		mode = p.mode;
		variant = p.variant;
		// As in load, the unlocked count only grows.
		unlocked = Math.max(unlocked, p.unlocked);
		System.arraycopy(p.equipped, 0, equipped, 0, TYPES);
		System.arraycopy(p.answers, 0, answers, 0, TYPES);
		profile = p.profile;
	}

	public void copyInventory(Player p) {
		inventory = new Hashtable();
		for (Enumeration e = p.inventory.keys(); e.hasMoreElements();) {
			Object tag = e.nextElement();
			inventory.put(tag, p.inventory.get(tag));
		}
	}

	/** Takes p's profile; award counts keep the larger of the two. */
	public void mergeFrom(Player p) {
		copyFrom(p);
		for (Enumeration e = p.inventory.keys(); e.hasMoreElements();) {
			Integer tag = (Integer) e.nextElement();
			// Counts that are larger here, and tags only this player has, are kept.
			if (p.getAwardCount(tag) > getAwardCount(tag))
				inventory.put(tag, p.inventory.get(tag));
		}
	}

	// ---- record "data" ----

	public void writeState(DataOutputStream out) throws IOException {
		// readState reads the same fields in the same order; any change has to be made in both.
		out.writeUTF(name);
		out.writeUTF(profileName);
		out.writeUTF(pendingName);
		out.writeUTF(orEmpty(group));
		out.writeInt(stage);
		out.writeInt(mode);
		out.writeInt(variant);
		out.writeInt(lastDay);
		out.writeBoolean(profile);
		out.writeBoolean(synced);
		out.writeInt(unlocked);
		out.writeInt(slotItem);
		out.writeInt(remaining);
		out.writeInt(selectedItem);
		for (int t = 0; t < TYPES; t++) {
			out.writeInt(equipped[t]);
			out.writeInt(answers[t]);
		}
		// The count comes first, then one tag and count pair per award.
		out.writeInt(inventory.size());
		for (Enumeration e = inventory.keys(); e.hasMoreElements();) {
			Integer tag = (Integer) e.nextElement();
			out.writeInt(tag.intValue());
			out.writeInt(getAwardCount(tag));
		}
		out.writeInt(totalScore);
		out.writeInt(lastScore);
		out.writeInt(roundScore);
		out.writeInt(recent.size());
		for (int i = 0; i < recent.size(); i++)
			out.writeUTF((String) recent.elementAt(i));
	}

	public void readState(DataInputStream in) throws IOException {
		name = in.readUTF();
		profileName = in.readUTF();
		pendingName = in.readUTF();
		group = in.readUTF();
		stage = in.readInt();
		mode = in.readInt();
		variant = in.readInt();
		lastDay = in.readInt();
		profile = in.readBoolean();
		synced = in.readBoolean();
		unlocked = in.readInt();
		slotItem = in.readInt();
		remaining = in.readInt();
		selectedItem = in.readInt();
		for (int t = 0; t < TYPES; t++) {
			equipped[t] = in.readInt();
			answers[t] = in.readInt();
		}
		inventory = new Hashtable();
		// A negative count reads no entries.
		for (int n = in.readInt(); n > 0; n--) {
			Integer tag = new Integer(in.readInt());
			inventory.put(tag, new Integer(in.readInt()));
		}
		totalScore = in.readInt();
		lastScore = in.readInt();
		roundScore = in.readInt();
		recent = new Vector();
		for (int n = in.readInt(); n > 0; n--)
			recent.addElement(in.readUTF());
	}
}
