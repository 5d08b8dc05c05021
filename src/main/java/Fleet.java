import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

// The battle: two boards, the pieces placed on them, the shots, turns and the event queue that
// GameScreen3 and Hud play back. Board cells are (x, y) with 0 <= x < rows and 0 <= y < cols.
// Layer (p << 1) + 1 is p's own board, layer (p << 1) + 0 the opponent's board as p sees it.
public final class Fleet {

	// 1 quick battle, 2 campaign, 3 two players on one device, 4 tutorial
	public static int gameMode;

	public static boolean inProgress;

	public static boolean itemsEnabled;

	// A hand-over to the other player is under way; event 0x04 ends it
	public static boolean switchingPlayer;

	public static boolean paused;

	// The player holding the device, and the side whose view is drawn (the same)
	public static int localPlayer;

	public static int selected;

	// 0 while placing, then the firing round; slideTicks is the same for Hud
	public static int roundCount;

	public static int slideTicks;

	public static int pendingShot = -1;

	// Layer on which the cursor footprint is drawn
	public static int cursorLayer;

	public static int rows;

	public static int cols;

	// originX, originY, rows, cols, map width, map height
	public static final int[] boardInfo = new int[6];

	// Per map cell, the terrain of layer L in byte L: 0 sea, 1 and 2 land, 3..6 special cells
	public static int[][] cellBits = new int[0][0];

	// [(p << 1) + 1]: p fields a fleet; [(p << 1) + 0]: p's opponent does. false is a fortress.
	public static final boolean[] playerFlags = new boolean[4];

	// Counts of pieces of type 1..4 per player, from setFleet
	public static final int[][] typeCounts = new int[2][5];

	// Pieces placed per player
	public static final int[] fleetCounts = new int[2];

	// Per piece: x, y, type, orientation, state bits (8 >> i part i intact, 0x20 sunk, 0x80 revealed)
	public static final int[][][] slotData = new int[2][20][5];

	// Per piece type: type, length in cells
	public static final int[][] pieceLengths = { { 0, 0 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 } };

	// Per player: cursor x, y, cell count, mode (0 place, 1 aim), minX, maxX, minY, maxY, then
	// (dx, dy) pairs
	public static final byte[][] footprints = { { 0, 0, 0, 0, -1, -1, -1, -1 }, { 0, 0, 0, 0, -1, -1, -1, -1 } };

	// Shots left this turn per player
	public static final int[] shotsLeft = new int[2];

	public static final boolean[] inventoryShown = new boolean[2];

	// Triples (x, y, layer) of the last shot of each player, layer -1 = none
	public static final byte[] marks = { 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1 };

	// [p * 2] shots fired this turn, [p * 2 + 1] shots of the turn
	public static final byte[] shotCounts = new byte[4];

	// [4 + p]: p's shots per turn at the start of the round
	public static final int[] roundShots = new int[6];

	// Item code per player, -1 = none
	public static final int[] selectedItem = { -1, -1 };

	public static final int[] chargeLevels = new int[2];

	// Per player p at p * 5: shots, hits, misses, pieces of p lost
	public static final int[] shotStats = new int[10];

	private static int current;

	private static int winner = -1;

	private static int lastSunkOwner;

	private static boolean aiWaiting;

	private static final int[] totals = new int[2];

	private static final int[] rotation = new int[2];

	// The maps as given, [y][x], and the shot state of each board: 0, 4 miss, 5 hit, 7 sunk
	private static final int[][][] maps = new int[2][][];

	private static byte[][][] shots = new byte[2][0][0];

	private static int[] events = new int[32];

	private static int eventCount;

	private static final Random random = new Random();

	private Fleet() {
	}

	public static boolean isHotseat() {
		return gameMode == 3;
	}

	public static boolean isTutorial() {
		return gameMode == 4;
	}

	// The campaign map is showing, not a campaign battle
	public static boolean isCampaign() {
		return gameMode == 2 && !inProgress;
	}

	public static int currentPlayer() {
		return current;
	}

	public static boolean isHumanTurn() {
		return gameMode == 3 || current == 0;
	}

	public static boolean isPending() {
		return winner != -1;
	}

	public static boolean isTurnActive() {
		return inProgress && winner == -1 && roundCount > 0 && shotCounts[current << 1] < shotCounts[(current << 1) + 1];
	}

	public static boolean hasMoves() {
		return inProgress && winner == -1 && isHumanTurn() && current == localPlayer && !switchingPlayer
				&& (roundCount == 0 ? findIndex() != -1 : isTurnActive());
	}

	public static int getStage() {
		return localPlayer != current ? 1 : 0;
	}

	public static void switchPlayer() {
		localPlayer = current;
		paused = false;
		sync();
	}

	public static void resolvePending() {
		pendingShot = -1;
	}

	public static void finishRound() {
		buildSpec(current);
		sync();
	}

	// Forgets the last-shot marks of player p, or of both for -1
	public static void clearMarks(int p) {
		for (int i = 0; i < 4; i++) {
			if (p < 0 || i >> 1 == p) {
				marks[i * 3 + 2] = -1;
			}
		}
	}

	public static int getLastSunkOwner() {
		return lastSunkOwner;
	}

	public static int getActiveCount() {
		return shotCounts[current << 1];
	}

	public static void clear() {
		shots = new byte[2][0][0];
		maps[0] = maps[1] = null;
		cellBits = new int[0][0];
		rows = cols = 0;
		MathUtil.fillInts(boardInfo, 0);
		events = new int[32];
		eventCount = 0;
	}

	public static void setMaps(int[] stats, int[][] map0, int[][] map1, boolean fleet0, boolean fleet1) {
		System.arraycopy(stats, 0, boardInfo, 0, 6);
		maps[0] = copyMap(map0);
		maps[1] = copyMap(map1);
		// playerFlags[1] and [2] both describe player 0's side: player 0's own layer and the
		// opponent layer of player 1.
		playerFlags[1] = playerFlags[2] = fleet0;
		playerFlags[0] = playerFlags[3] = fleet1;
		buildBits();
	}

	private static int[][] copyMap(int[][] map) {
		int[][] copy = new int[boardInfo[5]][boardInfo[4]];
		// Each map is cut or zero-padded to boardInfo[5] rows of boardInfo[4] cells. A null map
		// becomes all sea.
		for (int y = 0; map != null && y < copy.length && y < map.length; y++) {
			System.arraycopy(map[y], 0, copy[y], 0, MathUtil.min(copy[y].length, map[y].length));
		}
		return copy;
	}

	private static void buildBits() {
		rows = boardInfo[2];
		cols = boardInfo[3];
		cellBits = new int[boardInfo[5]][boardInfo[4]];
		for (int y = 0; y < cellBits.length; y++) {
			for (int x = 0; x < cellBits[y].length; x++) {
				for (int layer = 0; layer < 4; layer++) {
					int v = maps[boardOfLayer(layer)][y][x];
					if ((v & 0x80) != 0) {
						// Special cells carry 0x80 and become 3..6 from their low two bits. For
						// example, 0x82 becomes 5.
						v = 3 + (v & 3);
					}
					// Layer L goes into byte L. For example, layer 2 occupies bits 16..23.
					cellBits[y][x] |= (v & 0xFF) << (layer << 3);
				}
			}
		}
	}

	// Terrain of board b at board cell (x, y)
	private static int terrain(int b, int x, int y) {
		// Board cells are offset by the board origin into the map. Anything outside the map reads
		// as sea.
		x += boardInfo[0];
		y += boardInfo[1];
		int[][] map = maps[b];
		return map != null && y >= 0 && y < map.length && x >= 0 && x < map[y].length ? map[y][x] : 0;
	}

	public static void setFleet(int p, int[] counts) {
		for (int k = 0; k < 5; k++) {
			typeCounts[p][k] = k < counts.length ? counts[k] : 0;
		}
	}

	public static int getPoints(int p) {
		int value = 0;
		for (int k = 1; k <= 4; k++) {
			value += typeCounts[p][k] * pieceLengths[k][1];
		}
		return value;
	}

	// A new battle from the last setFleet and setMaps; the largest pieces are placed first
	public static void prepare() {
		current = 0;
		localPlayer = 0;
		roundCount = 0;
		winner = -1;
		pendingShot = -1;
		switchingPlayer = paused = aiWaiting = false;
		// Shot state is indexed [y][x], so its outer size is cols and its inner size is rows.
		shots = new byte[2][cols][rows];
		for (int p = 0; p < 2; p++) {
			int n = 0;
			for (int k = 4; k >= 1; k--) {
				// At most 20 pieces per player fit in slotData, and the larger types claim slots
				// first.
				for (int i = 0; i < typeCounts[p][k] && n < 20; i++) {
					int[] piece = slotData[p][n++];
					piece[0] = piece[1] = piece[3] = piece[4] = 0;
					piece[2] = k;
				}
			}
			totals[p] = n;
			fleetCounts[p] = 0;
			selectedItem[p] = -1;
			chargeLevels[p] = 0;
			rotation[p] = 0;
			inventoryShown[p] = false;
			footprints[p][0] = footprints[p][1] = 0;
			buildSpec(p);
		}
		MathUtil.fillBytes(shotCounts, (byte) 0);
		MathUtil.fillInts(shotStats, 0);
		MathUtil.fillInts(roundShots, 0);
		clearMarks(-1);
		queue(0x02000000);
		queue(0x04000000);
		sync();
	}

	public static boolean inBounds(int x, int y) {
		return x >= 0 && x < rows && y >= 0 && y < cols;
	}

	public static boolean isInside(int x, int y) {
		return inBounds(x, y);
	}

	// The board a layer shows
	public static int boardOfLayer(int layer) {
		// Odd layers are the player's own board, even layers the opponent's. Layers 0..3 map to
		// boards 1, 0, 0, 1.
		return (layer & 1) != 0 ? layer >> 1 : 1 - (layer >> 1);
	}

	public static boolean isBlocked(int x, int y, int board) {
		return inBounds(x, y) && shots[board][y][x] != 0;
	}

	// 0 miss, 4 hit, 2 part of a sunk piece
	public static int flagsAt(int x, int y, int board) {
		int s = inBounds(x, y) ? shots[board][y][x] : 0;
		return s == 5 ? 4 : s == 7 ? 2 : 0;
	}

	public static int shotAt(int x, int y, int layer) {
		return inBounds(x, y) ? shots[boardOfLayer(layer)][y][x] : 0;
	}

	// What the current player knows of a cell it shoots at: 4 shot, 1 hit, 2 sunk
	public static int cellFlags(int x, int y) {
		return isBlocked(x, y, 1 - current) ? shots[1 - current][y][x] : 0;
	}

	// Flag 1: the cell may hold a piece of the side being shot at
	public static boolean isFlagSet(int x, int y, int f) {
		return (f & 1) == 0 || inBounds(x, y) && canHold(1 - current, x, y);
	}

	// A fleet sails on sea only; a fortress stands anywhere
	private static boolean canHold(int p, int x, int y) {
		return !playerFlags[(p << 1) + 1] || terrain(p, x, y) == 0;
	}

	// Mode 0: the current player may put a piece part on this cell; mode 1: a target cell
	public static boolean canPlace(int x, int y, int mode) {
		if (!inBounds(x, y)) {
			return false;
		}
		// In mode 1 only the bounds are checked.
		return mode != 0 || canHold(current, x, y) && occupant(current, x, y) == -1;
	}

	private static int occupant(int p, int x, int y) {
		for (int i = 0; i < fleetCounts[p]; i++) {
			int[] piece = slotData[p][i];
			int len = pieceLengths[piece[2]][1];
			// Orientation 0 runs along x, any other value runs along y.
			if (piece[3] == 0 ? y == piece[1] && x >= piece[0] && x < piece[0] + len
					: x == piece[0] && y >= piece[1] && y < piece[1] + len) {
				return i;
			}
		}
		return -1;
	}

	public static int findIndex() {
		return fleetCounts[current] < totals[current] ? fleetCounts[current] : -1;
	}

	public static boolean isDone() {
		return findIndex() == -1;
	}

	// What the current player acts with: a piece index while placing, else an item code
	public static void setSelection(int index, int rot) {
		rotation[current] = rot;
		if (roundCount > 0) {
			selectedItem[current] = index;
		}
		buildSpec(current);
	}

	public static void selectItem(int code) {
		selectedItem[current] = code;
		buildSpec(current);
	}

	public static void toggleView() {
		rotation[current] ^= 1;
		buildSpec(current);
	}

	public static void moveCursor(int dx, int dy) {
		byte[] spec = footprints[current];
		placeCursor(spec[0] + dx, spec[1] + dy);
	}

	private static void placeCursor(int x, int y) {
		byte[] spec = footprints[current];
		// The cursor is clamped to the board and stored as a byte, which assumes dimensions below
		// 128.
		spec[0] = (byte) MathUtil.max(0, MathUtil.min(rows - 1, x));
		spec[1] = (byte) MathUtil.max(0, MathUtil.min(cols - 1, y));
		buildSpec(current);
	}

	// Moves the cursor; while placing, also puts the piece there if it fits
	public static void placeAt(int x, int y) {
		placeCursor(x, y);
		if (roundCount == 0) {
			placePiece();
		}
	}

	public static boolean confirmSelection() {
		if (roundCount == 0) {
			placePiece();
		}
		return isDone();
	}

	private static void placePiece() {
		int p = current;
		int i = findIndex();
		byte[] spec = footprints[p];
		if (i == -1 || winner != -1) {
			return;
		}
		// A single cell that does not fit refuses the whole piece.
		for (int j = 0, k = 8; j < spec[2]; j++) {
			if (!canPlace(spec[0] + spec[k++], spec[1] + spec[k++], 0)) {
				return;
			}
		}
		int[] piece = slotData[p][i];
		piece[0] = spec[0];
		piece[1] = spec[1];
		piece[3] = rotation[p];
		// Sets one intact bit per part of a type-k piece. Type 1 gives 8, type 2 gives 0xC, type 4
		// gives 0xF.
		piece[4] = 0xF0 >> piece[2] & 0x0F;
		fleetCounts[p]++;
		buildSpec(p);
		queue(0x06000000 | p << 12 | i);
		sync();
	}

	// Rebuilds p's footprint: the next piece while placing, else the selected item
	private static void buildSpec(int p) {
		byte[] old = footprints[p];
		int x = old[0];
		int y = old[1];
		int r = rotation[p];
		int code = -1;
		int bx = 0;
		int by = 0;
		int w = 1;
		int h = 1;

		if (roundCount == 0) {
			int i = fleetCounts[p];
			// With every piece placed, w = 0 makes the footprint empty.
			w = 0;
			if (i < totals[p]) {
				int len = pieceLengths[slotData[p][i][2]][1];
				w = r == 0 ? len : 1;
				h = r == 0 ? 1 : len;
			}
		} else {
			switch (code = selectedItem[p]) {
			case 4:
				bx = r == 0 ? -1 : 0;
				by = r == 0 ? 0 : -1;
				w = r == 0 ? 3 : 1;
				h = r == 0 ? 1 : 3;
				break;
			case 22:
				w = h = 2;
				break;
			case 23:
				bx = r == 0 ? -1 : 0;
				by = r == 0 ? 0 : -1;
				w = r == 0 ? 3 : 2;
				h = r == 0 ? 2 : 3;
				break;
			case 24:
				bx = by = -1;
				w = h = 3;
				break;
			case 57:
				by = -y;
				h = cols;
				break;
			case 10:
			case 128:
				// These items have no cells at the cursor. shoot handles them separately.
				w = 0;
				break;
			}
		}

		// Item 5 is a plus shape: the centre cell and its four neighbours.
		int n = code == 5 ? 5 : w * h;
		byte[] spec = new byte[8 + 2 * n];
		spec[0] = (byte) x;
		spec[1] = (byte) y;
		spec[2] = (byte) n;
		spec[3] = (byte) (roundCount == 0 ? 0 : 1);
		spec[4] = spec[5] = spec[6] = spec[7] = -1;
		int k = 8;
		if (code == 5) {
			byte[] plus = { 0, 0, -1, 0, 1, 0, 0, -1, 0, 1 };
			System.arraycopy(plus, 0, spec, 8, 10);
		} else {
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					spec[k++] = (byte) (bx + i);
					spec[k++] = (byte) (by + j);
				}
			}
		}
		// The bounding box of the cells on the board
		for (int j = 0, m = 8; j < n; j++) {
			int cx = x + spec[m++];
			int cy = y + spec[m++];
			if (inBounds(cx, cy)) {
				// The first cell on the board seeds the box.
				if (spec[4] == -1) {
					spec[4] = spec[5] = (byte) cx;
					spec[6] = spec[7] = (byte) cy;
				}
				spec[4] = (byte) MathUtil.min(spec[4], cx);
				spec[5] = (byte) MathUtil.max(spec[5], cx);
				spec[6] = (byte) MathUtil.min(spec[6], cy);
				spec[7] = (byte) MathUtil.max(spec[7], cy);
			}
		}
		footprints[p] = spec;
	}

	public static boolean hasItem(int p, int code) {
		// The plain shot, code 0, is always available. Any other item needs items enabled and a
		// full charge of 5 hits. Firing an item resets the charge to 0.
		return code == 0 || itemsEnabled && code > 0 && chargeLevels[p] >= 5;
	}

	public static boolean hasUsableItems() {
		return itemsEnabled && chargeLevels[current] >= 5;
	}

	// The layer of the board the current player shoots at, and the id of that board
	public static int targetLayer() {
		return current << 1;
	}

	public static int shownBoard() {
		return roundCount == 0 ? current : 1 - current;
	}

	// The human's shot with the selected item at the cursor; refused on cells already shot
	public static void fire() {
		int p = current;
		// No selection (-1) means the plain shot.
		int code = MathUtil.max(0, selectedItem[p]);
		byte[] spec = footprints[p];
		if (!isTurnActive() || !hasItem(p, code)) {
			return;
		}
		// An empty footprint is always allowed. Otherwise at least one unshot board cell is
		// required.
		boolean open = spec[2] == 0;
		for (int j = 0, k = 8; j < spec[2]; j++) {
			int x = spec[0] + spec[k++];
			int y = spec[1] + spec[k++];
			open |= inBounds(x, y) && !isBlocked(x, y, 1 - p);
		}
		if (open) {
			shoot(p, code);
		}
	}

	// The computer's shot, aimed with setSelection and placeAt
	public static void aiShoot(int x, int y, int code) {
		if (roundCount > 0 && winner == -1) {
			placeCursor(x, y);
			shoot(current, code);
		}
	}

	private static void shoot(int p, int code) {
		int t = 1 - p;
		byte[] spec = footprints[p];
		aiWaiting = false;
		if (code != 0) {
			queue(0x09000000 | code);
			chargeLevels[p] = 0;
		}
		for (int j = 0, k = 8; j < spec[2]; j++) {
			hitCell(p, spec[0] + spec[k++], spec[1] + spec[k++]);
		}
		// 10: three shots at random cells; 128: one enemy piece is shown
		for (int j = 0; code == 10 && j < 3; j++) {
			int c = openCell(t, true);
			if (c >= 0) {
				// Cells are numbered y * rows + x. For example, with rows = 10, c = 23 is (3, 2).
				hitCell(p, c % rows, c / rows);
			}
		}
		if (code == 128) {
			int pick = -1;
			for (int i = 0, n = 0; i < fleetCounts[t]; i++) {
				// Picks evenly among pieces that are neither sunk nor revealed (0xA0): the n-th
				// candidate replaces the pick with chance 1/n.
				if ((slotData[t][i][4] & 0xA0) == 0 && random.nextInt(++n) == 0) {
					pick = i;
				}
			}
			if (pick >= 0) {
				slotData[t][pick][4] |= 0x80;
			}
			queue(0x15000000);
		} else {
			// Bit 12 marks item 10, and the low bits hold the item code.
			queue(code == 0 ? 0x03000000 : 0x19000000 | (code == 10 ? 1 : 0) << 12 | code);
		}
		shotStats[p * 5]++;
		shotCounts[p << 1]++;
		queue(0x07000000 | p << 12);
		// Setting a winner stops further shots, because isTurnActive requires winner == -1.
		if (getAliveCount(t) == 0) {
			end(p);
		}
		sync();
	}

	private static void hitCell(int p, int x, int y) {
		int t = 1 - p;
		// Cells already shot are ignored, so overlapping footprints and random picks never count
		// twice.
		if (!inBounds(x, y) || shots[t][y][x] != 0) {
			return;
		}
		// Records the shot twice: on p's target layer and on t's own layer.
		marks[p * 6] = marks[p * 6 + 3] = (byte) x;
		marks[p * 6 + 1] = marks[p * 6 + 4] = (byte) y;
		marks[p * 6 + 2] = (byte) (p << 1);
		marks[p * 6 + 5] = (byte) ((t << 1) + 1);
		int s = occupant(t, x, y);
		if (s == -1) {
			shots[t][y][x] = 4;
			shotStats[p * 5 + 2]++;
			queue(0x12000000 | x << 12 | y);
			return;
		}
		shots[t][y][x] = 5;
		shotStats[p * 5 + 1]++;
		chargeLevels[p] = MathUtil.min(5, chargeLevels[p] + 1);
		int[] piece = slotData[t][s];
		int len = pieceLengths[piece[2]][1];
		// Maps the offset into type-many parts. For example, type 4 (length 5) at offset 3 gives 3
		// * 4 / 5 = 2 and clears bit 2.
		int part = (piece[3] == 0 ? x - piece[0] : y - piece[1]) * piece[2] / len;
		piece[4] &= ~(8 >> part);
		queue(0x10000000 | x << 12 | y);

		int hits = 0;
		for (int i = 0; i < len; i++) {
			// Every shot cell under a piece is a hit, so hits == len means the piece is sunk. This
			// expects an orientation of 0 or 1.
			hits += shots[t][piece[1] + i * piece[3]][piece[0] + i * (1 - piece[3])] != 0 ? 1 : 0;
		}
		if (hits == len) {
			for (int i = 0; i < len; i++) {
				shots[t][piece[1] + i * piece[3]][piece[0] + i * (1 - piece[3])] = 7;
			}
			piece[4] |= 0x20;
			shotStats[t * 5 + 3]++;
			queue(0x11000000 | t << 12 | s);
		}
	}

	// A cell of board b not shot yet (one that may hold a piece if wanted), as y * rows + x, or -1
	private static int openCell(int b, boolean randomly) {
		int found = -1;
		int n = 0;
		for (int y = 0; y < cols; y++) {
			for (int x = 0; x < rows; x++) {
				// Uses the same 1/n sampling, so each open cell is equally likely.
				if (shots[b][y][x] == 0 && canHold(b, x, y) && (!randomly || random.nextInt(++n) == 0)) {
					found = y * rows + x;
					if (!randomly) {
						return found;
					}
				}
			}
		}
		return found;
	}

	private static void end(int p) {
		winner = p;
		queue(0x20000000 | p);
	}

	// Called while the queue is empty: hands the turn on once the current one is complete
	public static void finishTurn() {
		int p = current;
		if (!inProgress || winner != -1 || eventCount > 0) {
			return;
		}
		if (roundCount == 0) {
			if (findIndex() != -1) {
				return;
			}
			if (p == 0) {
				passTurn(1);
				return;
			}
			roundCount = 1;
			if (getAliveCount(0) == 0 || getAliveCount(1) == 0) {
				end(getAliveCount(0) > 0 ? 0 : 1);
				sync();
				return;
			}
			passTurn(0);
			return;
		}
		if (shotCounts[p << 1] < shotCounts[(p << 1) + 1]) {
			if (!isHumanTurn()) {
				// The computer gets one pass after the 0x04001000 event. If it still has not shot
				// on the next call, it fires a plain shot at the first open cell.
				if (aiWaiting) {
					// The computer found no target: it shoots at the first open cell
					int c = openCell(1 - p, false);
					if (c < 0) {
						// With no open cell, (0, 0) is used, and hitCell ignores it if it was
						// already shot.
						c = 0;
					}
					selectedItem[p] = 0;
					aiShoot(c % rows, c / rows, 0);
					return;
				}
				aiWaiting = true;
				queue(0x04001000 | p);
			}
			return;
		}
		// A round ends after player 1's turn.
		if (p == 1) {
			roundCount++;
		}
		passTurn(1 - p);
	}

	private static void passTurn(int p) {
		current = p;
		if (roundCount > 0) {
			if (p == 0) {
				// Survivors of both sides are recorded each time a firing round begins.
				roundShots[4] = getAliveCount(0);
				roundShots[5] = getAliveCount(1);
				// Only the low 12 bits of the round number fit in the event.
				queue(0x05000000 | roundCount & 0xFFF);
			}
			shotCounts[p << 1] = 0;
			// A player gets one shot per piece still afloat.
			shotCounts[(p << 1) + 1] = (byte) getAliveCount(p);
		}
		// On one device, handing the turn to the player not holding it pauses until the switch is
		// confirmed.
		switchingPlayer = paused = isHotseat() && p != localPlayer;
		aiWaiting = roundCount > 0 && !isHumanTurn();
		buildSpec(p);
		queue(0x04000000 | (roundCount > 0 ? 1 : 0) << 12 | p);
		sync();
	}

	private static void sync() {
		slideTicks = roundCount;
		selected = localPlayer;
		// The cursor is on the own board while placing and on the target layer while firing.
		cursorLayer = (localPlayer << 1) + (roundCount == 0 ? 1 : 0);
		for (int p = 0; p < 2; p++) {
			// While placing this counts pieces left to place. After that it counts shots left this
			// turn.
			shotsLeft[p] = roundCount == 0 ? totals[p] - fleetCounts[p] : shotCounts[(p << 1) + 1] - shotCounts[p << 1];
		}
	}

	public static int getAliveCount(int p) {
		int n = 0;
		for (int i = 0; i < fleetCounts[p]; i++) {
			n += (slotData[p][i][4] & 0x20) == 0 ? 1 : 0;
		}
		return n;
	}

	// Pieces of type k that side still has afloat
	public static int getStat(int side, int k) {
		int n = 0;
		for (int i = 0; i < fleetCounts[side]; i++) {
			n += slotData[side][i][2] == k && (slotData[side][i][4] & 0x20) == 0 ? 1 : 0;
		}
		return n;
	}

	// Cells of p's pieces hit so far
	public static int hitCellCount(int p) {
		int n = 0;
		for (int y = 0; y < shots[p].length; y++) {
			for (int x = 0; x < shots[p][y].length; x++) {
				// Hit (5) and sunk (7) are odd and a miss (4) is even, so the low bit counts hit
				// cells.
				n += (shots[p][y][x] & 1);
			}
		}
		return n;
	}

	public static int opponent() {
		return 1 - current;
	}

	public static int getWinner() {
		return winner;
	}

	// 1 when the battle was fought to a result, so the survivors count
	public static int hasResult() {
		return winner != -1 ? 1 : 0;
	}

	public static int getAccuracy(int p) {
		int shotsTaken = shotStats[p * 5 + 1] + shotStats[p * 5 + 2];
		// Integer percent. For example, 3 hits and 7 misses give 30.
		return shotsTaken == 0 ? 0 : 100 * shotStats[p * 5 + 1] / shotsTaken;
	}

	private static void queue(int code) {
		if (eventCount == events.length) {
			// The queue doubles when full: 32, 64, and so on.
			int[] grown = new int[eventCount * 2];
			System.arraycopy(events, 0, grown, 0, eventCount);
			events = grown;
		}
		events[eventCount++] = code;
	}

	public static boolean hasEvents() {
		return eventCount > 0;
	}

	public static int nextEvent() {
		int code = events[0];
		// Call only while hasEvents is true. On an empty queue the copy length is -1 and arraycopy
		// throws.
		System.arraycopy(events, 1, events, 0, --eventCount);
		return code;
	}

	public static void applyEvent(int code, boolean show) {
		switch (code & 0xFF000000) {
		case 0x04000000:
			switchingPlayer = false;
			break;
		case 0x11000000:
			// The owner of the sunk piece is in bits 12..23.
			lastSunkOwner = (code >> 12) & 0xFFF;
			break;
		}
		sync();
	}

	public static void resetQueue() {
		eventCount = 0;
	}

	/**
	 * The write order must match loadState field for field. Footprint cells, cellBits and
	 * shotsLeft are not stored, because loading rebuilds them. Maps must already be set.
	 */
	public static void saveState(DataOutputStream out) throws IOException {
		out.writeInt(gameMode);
		out.writeInt(LevelGenerator.difficulty);
		out.writeBoolean(itemsEnabled);
		out.writeBoolean(switchingPlayer);
		out.writeBoolean(paused);
		out.writeBoolean(aiWaiting);
		int[] values = { localPlayer, current, roundCount, winner, pendingShot, lastSunkOwner };
		writeInts(out, values);
		writeInts(out, boardInfo);
		for (int b = 0; b < 2; b++) {
			for (int y = 0; y < boardInfo[5]; y++) {
				writeInts(out, maps[b][y]);
			}
			for (int y = 0; y < cols; y++) {
				out.write(shots[b][y]);
			}
		}
		for (int i = 0; i < 4; i++) {
			out.writeBoolean(playerFlags[i]);
		}
		for (int p = 0; p < 2; p++) {
			writeInts(out, typeCounts[p]);
			out.writeInt(totals[p]);
			out.writeInt(fleetCounts[p]);
			// Only the first totals[p] pieces are stored, and loadState reads back the same count.
			for (int i = 0; i < totals[p]; i++) {
				writeInts(out, slotData[p][i]);
			}
			out.writeInt(rotation[p]);
			out.writeByte(footprints[p][0]);
			out.writeByte(footprints[p][1]);
			out.writeBoolean(inventoryShown[p]);
		}
		writeInts(out, selectedItem);
		writeInts(out, chargeLevels);
		writeInts(out, roundShots);
		writeInts(out, shotStats);
		out.write(shotCounts);
		out.write(marks);
		out.writeInt(eventCount);
		for (int i = 0; i < eventCount; i++) {
			out.writeInt(events[i]);
		}
	}

	public static void loadState(DataInputStream in) throws IOException {
		gameMode = in.readInt();
		LevelGenerator.difficulty = in.readInt();
		itemsEnabled = in.readBoolean();
		switchingPlayer = in.readBoolean();
		paused = in.readBoolean();
		aiWaiting = in.readBoolean();
		int[] values = new int[6];
		readInts(in, values);
		localPlayer = values[0];
		current = values[1];
		roundCount = values[2];
		winner = values[3];
		pendingShot = values[4];
		lastSunkOwner = values[5];
		readInts(in, boardInfo);
		rows = boardInfo[2];
		cols = boardInfo[3];
		// The shot grid is sized from the loaded rows and cols before its bytes are read.
		shots = new byte[2][cols][rows];
		for (int b = 0; b < 2; b++) {
			maps[b] = new int[boardInfo[5]][boardInfo[4]];
			for (int y = 0; y < boardInfo[5]; y++) {
				readInts(in, maps[b][y]);
			}
			for (int y = 0; y < cols; y++) {
				in.readFully(shots[b][y]);
			}
		}
		for (int i = 0; i < 4; i++) {
			playerFlags[i] = in.readBoolean();
		}
		for (int p = 0; p < 2; p++) {
			readInts(in, typeCounts[p]);
			totals[p] = in.readInt();
			fleetCounts[p] = in.readInt();
			for (int i = 0; i < totals[p]; i++) {
				readInts(in, slotData[p][i]);
			}
			rotation[p] = in.readInt();
			footprints[p][0] = in.readByte();
			footprints[p][1] = in.readByte();
			inventoryShown[p] = in.readBoolean();
		}
		readInts(in, selectedItem);
		readInts(in, chargeLevels);
		readInts(in, roundShots);
		readInts(in, shotStats);
		in.readFully(shotCounts);
		in.readFully(marks);
		eventCount = 0;
		// Events go back through queue, so the array grows to fit.
		for (int i = in.readInt(); i > 0; i--) {
			queue(in.readInt());
		}
		// Derived state is rebuilt from the loaded fields, in this order.
		buildBits();
		buildSpec(0);
		buildSpec(1);
		sync();
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}
}
