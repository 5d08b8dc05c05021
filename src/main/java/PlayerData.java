import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The player's world (club): level and points, the map hub with its objects and menu points, and
 * the players met there (0 = the local player). A world with a name came from the server; the
 * others are local placeholders.
 */
public final class PlayerData {

	private static final int OBJECTS = 110;
	private static final int TILE_W = 24;
	private static final int TILE_H = 12;
	private static final int MAX_LEVEL = 5;
	// {object type, tile x, tile y}. Types 4 to 8 mark the five map points; 1 to 3 (standing)
	// and 45 to 47 (seated) hold players.
	private static final int[][] LAYOUT = { { 4, 9, 26 }, { 5, 20, 18 }, { 6, 6, 34 }, { 7, 24, 30 }, { 8, 14, 40 },
			{ 1, 11, 28 }, { 2, 18, 20 }, { 3, 22, 20 }, { 1, 16, 24 }, { 2, 26, 26 }, { 3, 8, 38 },
			{ 45, 12, 32 }, { 46, 16, 32 }, { 47, 20, 32 }, { 45, 24, 36 }, { 46, 28, 22 }, { 47, 5, 22 } };
	private static final int POINTS = 5;
	/**
	 * Twelve player spots: the 17 layout entries minus the five map points.
	 */
	private static final int SPOTS = LAYOUT.length - POINTS;
	private static final int MAX_TYPE = 47;

	public String name;
	public String userName;
	public String passcode;
	public String accountCode;
	public int levelValue;
	public int level;
	public int score;
	public int notes;
	public int pendingCount;
	public int xpBase;
	public boolean levelUpFlag;
	public boolean noticeFlag;
	public boolean pendingNotice;
	public boolean firstStart = true;
	public boolean notified;
	public int mapWidth = 32;
	public int mapHeight = 64;
	public int[][] objects = new int[OBJECTS][3];
	public TileMap tileMap;
	public int playerCount = 1;

	private int xp;
	private boolean online;
	private boolean mapBuilt;
	private Player[] players = new Player[1];
	private Sprite[] sprites;

	public PlayerData(String name, int level) {
		this.name = name;
		levelValue = level;
		for (int i = 0; i < LAYOUT.length; i++) {
			objects[i][0] = LAYOUT[i][0];
			// The layout is in tiles and objects are in pixels: {4, 9, 26} becomes x 216, y 312.
			objects[i][1] = LAYOUT[i][1] * TILE_W;
			objects[i][2] = LAYOUT[i][2] * TILE_H;
		}
		derive();
		// xp starts at the base of the current level, so the progress shown starts at that level.
		xp = xpBase;
	}

	public PlayerData(int level) {
		this(null, level);
	}

	/** Fields shown by the screens follow the ones set from the server reply and the record. */
	private void derive() {
		// The level is clamped to 0..5 whatever the server or the record held.
		level = Math.max(0, Math.min(levelValue, MAX_LEVEL));
		userName = name == null ? "" : name;
		accountCode = passcode == null ? "" : passcode;
		pendingCount = notes;
		xpBase = 0;
		int[] spans = spans();
		// The base sums the spans of the levels below: level 2 gives spans[0] + spans[1].
		for (int l = 0; l < level && l < spans.length; l++)
			xpBase += spans[l];
	}

	/** A world made from a login reply is online. */
	public void markOnline() {
		online = true;
	}

	public boolean isRegistered() {
		return name != null;
	}

	public boolean isLoggedIn() {
		return online && name != null;
	}

	// ---- level progress ----

	private int[] spans() {
		// The spans follow the login state and DCNavy.loginMode; xpBase only follows them when
		// derive runs.
		return isLoggedIn() && DCNavy.loginMode != 1 ? GameScreen.levelXp : GameScreen.levelXpOffline;
	}

	public int getXp() {
		return score + xp;
	}

	public void addXp(int points) {
		xp += points;
	}

	public boolean hasNoLevelGoal() {
		// Levels 0 and 5 have no goal, so spans()[level] is only read for levels 1 to 4.
		return level < 1 || level >= MAX_LEVEL;
	}

	public int getLevelBase() {
		return xpBase;
	}

	public int getLevelTotal() {
		return hasNoLevelGoal() ? xpBase : xpBase + spans()[level];
	}

	public int getPointsLeft() {
		return Math.max(0, getLevelTotal() - getXp());
	}

	public boolean hasCompletedLevel() {
		return !hasNoLevelGoal() && getXp() >= getLevelTotal();
	}

	// ---- notices ----

	/** The one-shot notice (noticeFlag); clear takes it. */
	public boolean checkNotice(boolean clear) {
		boolean on = noticeFlag;
		if (clear)
			noticeFlag = false;
		return on;
	}

	public void setNotice(boolean on) {
		noticeFlag = on;
	}

	/** After a successful upload the map opens with notice 21. */
	public void setPendingNotice(boolean on) {
		pendingNotice = on;
	}

	// ---- map ----

	public static int getSpriteId(int objectType) {
		return 67 + objectType;
	}

	public void setup(Sprite[] sprites, Image tiles) {
		this.sprites = sprites;
		tileMap = new TileMap();
		tileMap.init(tiles, TILE_W, TILE_H, mapWidth, mapHeight, Platform.getWidth(), Platform.getHeight(), null);
		mapBuilt = true;
	}

	// The level-up opens notice 21 on the next entry to the map; that menu exists only with an account.
	private void takeLevelUp() {
		// Without a server link the flag stays set until one exists.
		if (levelUpFlag && DCNavy.hasServerLink) {
			levelUpFlag = false;
			pendingNotice = true;
		}
	}

	public void update(int ms) {
		takeLevelUp();
		if (sprites != null)
			for (int t = 1; t <= MAX_TYPE; t++)
				if (sprites[getSpriteId(t)] != null)
					sprites[getSpriteId(t)].update(ms);
	}

	public int getMenuX(int point) {
		// Point numbers wrap around the five map points.
		return objects[point % POINTS][1];
	}

	public int getMenuY(int point) {
		return objects[point % POINTS][2];
	}

	// ---- players ----

	public Player getPlayer(int i) {
		Player p = i == 0 ? DCNavy.player : players[i];
		// The spot is set on every call: player i stands at object 5 + i % 12, so players 1 and 13
		// share a spot.
		p.position = POINTS + i % SPOTS;
		return p;
	}

	public String getPlayerName(int i) {
		return getPlayer(i).name;
	}

	public int getPlayerX(int i) {
		return objects[getPlayer(i).position][1];
	}

	public int getPlayerY(int i) {
		return objects[getPlayer(i).position][2];
	}

	/** Players in the right half of the map face left. */
	public boolean isPlayerFlipped(int i) {
		// The half-width is 32 * 24 / 2 = 384 pixels.
		return getPlayerX(i) > mapWidth * TILE_W / 2;
	}

	public void setPlayerCount(int n) {
		// The array only grows; a smaller count keeps the players beyond it.
		if (n > players.length) {
			Player[] grown = new Player[n];
			System.arraycopy(players, 0, grown, 0, players.length);
			players = grown;
		}
		// Index 0 stays null: player 0 is always DCNavy.player.
		for (int i = 1; i < n; i++)
			if (players[i] == null)
				players[i] = new Player();
		playerCount = n;
	}

	public void setPlayer(int i, String name, Hashtable props, Vector inv) {
		setPlayerCount(Math.max(playerCount, i + 1));
		players[i] = new Player(name, 0, false);
		players[i].load(props, inv, true);
	}

	public void save() {
		DCNavy.saveData();
	}

	// ---- record "data" (the name is stored by DCNavy) ----

	public void writeState(DataOutputStream out) throws IOException {
		out.writeInt(levelValue);
		out.writeInt(xp);
		out.writeInt(score);
		out.writeInt(notes);
		out.writeBoolean(passcode != null);
		if (passcode != null)
			out.writeUTF(passcode);
		out.writeBoolean(online);
		out.writeBoolean(levelUpFlag);
		// The intro is shown once: after the map was built, it is stored as seen.
		out.writeBoolean(firstStart && !mapBuilt);
		out.writeInt(playerCount);
		// Player 0 is not written here.
		for (int i = 1; i < playerCount; i++)
			players[i].writeState(out);
	}

	public void readState(DataInputStream in) throws IOException {
		levelValue = in.readInt();
		xp = in.readInt();
		score = in.readInt();
		notes = in.readInt();
		passcode = in.readBoolean() ? in.readUTF() : null;
		online = in.readBoolean();
		levelUpFlag = in.readBoolean();
		firstStart = in.readBoolean();
		// The players are created first so that readState has objects to fill.
		setPlayerCount(in.readInt());
		for (int i = 1; i < playerCount; i++)
			players[i].readState(in);
		derive();
		// A level-up read from the record becomes a pending notice once a server link exists.
		takeLevelUp();
	}
}
