/*
 * Keeps a whole board game in static fields: a 5-column by 6-row grid of cells, ten sites for
 * outposts and treasures, and up to 30 pieces for each of two sides. loadLevel calls reset and
 * then places special cells, outposts, treasures and pieces at random or fixed spots. moveCursor,
 * undoMove and runEnemyTurn move pieces on that board, and resolveBattle applies the outcome
 * reported by Fleet to pieces, sites, funds and statusFlags. endTurn switches subPhase between the
 * player's turn and a LevelGenerator call. Most changes to funds and movesLeft go through addFunds
 * and addTurns so Hud redraws its counters, and load reads back the fields save writes, in the
 * same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameBoard
{
  /**
   * Five entries, one per slot of upgradeLevels.
   */
  public static final int[] maxUpgrades =
  {
    0, 2, 2, 1, 1
  };
  public static final int[] upgradeCosts =
  {
    0, 200, 500, 900, 1500
  };
  /**
   * advanceStage moves to stage n only once progress reaches entry n, so entry 0 is never read;
   * going from stage 0 to stage 1 needs progress 3.
   */
  private static final int[] stageGoals =
  {
    1, 3, 5, 7, 9, 12
  };
  /**
   * Indexed by treasureId, which is a treasure's direction 0..3. Only id 1 pays cash here; ids 0,
   * 2 and 3 change statusFlags in applyReward instead.
   */
  public static final int[] treasureRewards =
  {
    0, 2000, 0, 0, 2500
  };
  /**
   * resolveBattle multiplies entry k by stat byte 1+k of the beaten enemy piece. Stats 2, 2, 1, 1
   * give 300 + 700 + 600 + 1000 = 2600.
   */
  public static final int[] unitBounty =
  {
    0, 150, 350, 600, 1000
  };
  /**
   * Each row holds the four stats and the extra byte for one guard piece. loadLevel reads rows
   * 0..3 only, choosing the row by treasure direction.
   */
  public static final int[][] patternTable =
  {
    {
      2, 2, 1, 1, 2
    }, {
      2, 2, 1, 1, 2
    }, {
      2, 2, 1, 1, 2
    }, {
      2, 2, 1, 1, 2
    }, {
      2, 2, 1, 1, 2
    }, {
      1, 1, 1, 1, 2
    }, {
      1, 1, 1, 0, 1
    }
  };
  public static final int secondLastRowIndex = patternTable.length - 2;
  public static final int lastRowIndex = patternTable.length - 1;
  /**
   * Bounty from the last battle. resolveBattle clears it and totalScore first, then pays both
   * through addFunds.
   */
  public static int pendingScore;
  public static int totalScore;
  /**
   * -1 means no treasure or outpost was won in the last battle.
   */
  public static int treasureId;
  public static int capturedOutpostId;
  /**
   * Set to 8192 when a move starts and counted down by updateAnimation. While it is non-zero,
   * canMoveTo refuses every move.
   */
  public static int animationTimer;
  public static int upgradeLevels[];
  public static int upgradeTarget;
  /**
   * Amount held back from funds; spendableFunds subtracts it.
   */
  public static int pendingCost;
  /**
   * Source of the running outpost ids; loadLevel sets it back to 0.
   */
  private static int outpostIdCounter;
  private static int tutorialStep;
  public static int scratchInts[];
  /**
   * 0 means no game is in progress, and save then writes only this byte. loadLevel sets it to 1,
   * and endTurn moves 2 on to 3.
   */
  public static int phase;
  /**
   * Indexed [y][x][field]. Byte 0 is the cell kind, bit 1 of byte 1 marks a revealed cell, and
   * byte 4 is -1 for plain cells or 7..10 for special ones.
   */
  public static byte cells[][][];
  /**
   * Each of the ten slots holds x, y, flags and marker offsets in bytes 4 and 5. Flags 0 means
   * free, 16 an outpost, 32 a treasure, and 64 an outpost held by side 0; the low four bits carry
   * an id or a direction.
   */
  public static byte sites[][];
  /**
   * Bytes per piece: 0-1 position, 2-5 stats, 6-7 offset of the last move, 8 value, 9 bit 1
   * visible, 10 a negative value once the piece has acted, 11 turn priority, 12-13 target cell, 14
   * extra.
   */
  public static byte pieceCounts[];
  public static byte pieceData[][][];
  public static int funds;
  public static int levelIndex;
  public static int subPhase;
  public static int movesLeft;
  /**
   * Holds x and y, then the position before the last accepted move; undoMove moves the piece back
   * to that earlier position.
   */
  public static byte cursor[];
  /**
   * Last cell the cursor moved to; endTurn puts the cursor back here.
   */
  public static byte lastCursor[];
  /**
   * -1 means no piece is carried; otherwise moveCursor takes the player piece under the cursor
   * along with it.
   */
  public static int hoverIndex;
  /**
   * 1 is set when a player piece steps onto an enemy or onto an outpost side 0 does not hold, 2
   * when an enemy reaches a player piece or a player-held outpost.
   */
  public static int hintState;
  public static int stage;
  public static int extraFlags;
  public static int progress;
  public static byte statusFlags;
  /**
   * While true, undoMove gives the spent move back; it refunds once and then clears the flag.
   */
  public static boolean firstMove;

  /**
   * Creates new arrays rather than clearing the old ones, so references to the old arrays taken
   * earlier no longer see the board.
   */
  public static final void reset()
  {
    cursor = new byte[4];
    lastCursor = new byte[2];
    cells = new byte[6][5][5];
    pieceCounts = new byte[2];
    sites = new byte[10][6];
    pieceData = new byte[2][30][15];
    funds = 550;
    phase = 0;
    levelIndex = 0;
    hoverIndex = -1;
    hintState = 0;
    stage = 0;
    progress = 0;
    extraFlags = 0;
    animationTimer = 0;
    pendingScore = 0;
    totalScore = 0;
    treasureId = -1;
    capturedOutpostId = -1;
    upgradeLevels = new int[5];
    pendingCost = 0;
    upgradeTarget = 0;
    statusFlags = 1;
    firstMove = true;
  }

  public static final void loadLevel()
  {
    reset();
    for (int row = 0; row < 6; row++)
    {
      for (int col = 0; col < 5; col++)
      {
        MathUtil.fillBytes(cells[row][col], (byte)0);
      }
    }
    // Search box for findFreeCell: x, y, width and height.
    int[] spawn = new int[4];
    // triples of x, y, cell kind
    int[] structures = {0, 5, 2, 4, 0, 1, 0, 0, 9, 1, 0, 3, 4, 4, 4};
    // This spawn box starts at column 1 or 2 and row 1 or 2.
    spawn[0] = 1 + GameScreen3.nextRandom(2);
    spawn[1] = 1 + GameScreen3.nextRandom(2);
    spawn[2] = 3;
    spawn[3] = 3;
    outpostIdCounter = 0;
    int startX = GameScreen3.nextRandom(3);
    int startY = GameScreen3.nextRandom(3);
    placeSpecialCell(startX, 2 + startY, 6);
    // Column and row are shifted from the kind-6 cell by 1 or 2, taken mod 3. From startX 2 that
    // gives column 0 or 1, so this cell never shares a column or a row with the kind-6 cell.
    placeSpecialCell((startX + 1 + GameScreen3.nextRandom(2)) % 3, 2 + ((startY + 1 + GameScreen3.nextRandom(2)) % 3), 7);
    int[] pos = new int[2];
    for (int i = 0; i < 5; i++)
    {
      // Flag 2 asks for an unrevealed cell at least one step from every outpost and treasure.
      findFreeCell(spawn, pos, 2);
      placeSpecialCell(pos[0], pos[1], 8);
    }
    for (int side = 0; side < 2; side++)
    {
      // Side 0 searches columns 1..3 and rows 0..2; side 1 searches columns 2..4 and rows 3..5.
      // Flag 4 keeps each outpost two steps from other sites.
      spawn[0] = side == 0 ? 1 : 2;
      spawn[1] = side == 0 ? 0 : 3;
      spawn[2] = 3;
      spawn[3] = 3;
      findFreeCell(spawn, pos, 4);
      placeSpecialCell(pos[0], pos[1], 5);
      placeOutpost(pos[0], pos[1]);
    }
    // Fixed layout: a kind-2 home outpost at (0,5), a kind-1 outpost at (4,0), a blocking kind 9
    // at (0,0), and outposts of kinds 3 and 4.
    for (int i = 0; i < structures.length; i += 3)
    {
      int x = structures[i];
      int y = structures[i + 1];
      int type = structures[i + 2];
      if (type >= 5 && type <= 8)
      {
        placeSpecialCell(x, y, type);
      }
      else
      {
        setCell(x, y, type);
      }
      if (type >= 1 && type <= 5)
      {
        placeOutpost(x, y);
      }
    }
    // Three player pieces next to the home outpost at (0,5).
    addPiece(0, 4, 0, 2, 2, 1, 1, 0);
    addPiece(1, 5, 0, 2, 2, 1, 1, 0);
    addPiece(1, 4, 0, 2, 2, 1, 1, 0);
    revealAround(0, 5);
    spawn[0] = 0;
    spawn[1] = 0;
    // The box covers the whole board. Flags 10 combine an unrevealed cell with a distance of 3
    // from treasures.
    spawn[2] = 5;
    spawn[3] = 6;
    int rotation = GameScreen3.nextRandom(4);
    int[] anchors = new int[6];
    int anchorCount = 0;
    // A failed search throws away the anchors found so far and starts again. This only ends once
    // three cells are found in a row; if no free cell can satisfy the distance rule, the loop
    // never stops. The anchors are not slots yet, so the rule of flag 8 (3 steps apart) is also
    // applied to the ones found before.
    while (anchorCount < 3)
    {
      boolean found = findFreeCell(spawn, pos, 10);
      for (int a = 0; found && a < anchorCount; a++)
      {
        found = MathUtil.abs(pos[0] - anchors[a << 1]) + MathUtil.abs(pos[1] - anchors[(a << 1) + 1]) >= 3;
      }
      if (!found)
      {
        anchorCount = 0;
        continue;
      }
      anchors[anchorCount << 1] = pos[0];
      anchors[(anchorCount << 1) + 1] = pos[1];
      anchorCount++;
    }
    for (int p = 0; p < 3; p++)
    {
      // Three consecutive directions mod 4 give three different treasure ids. Rotation 2 gives 2,
      // 3, 0.
      int dir = (rotation + p) % 4;
      placeTreasure(anchors[p << 1], anchors[(p << 1) + 1], dir);
      addPiece(anchors[p << 1], anchors[(p << 1) + 1], 1, patternTable[dir][0],
        patternTable[dir][1], patternTable[dir][2], patternTable[dir][3],
        patternTable[dir][4]);
    }
    // Fixed enemy pieces. addPiece skips a cell where side 1 already has a piece.
    addPiece(3, 0, 1, 2, 2, 1, 1, 0);
    addPiece(3, 2, 1, 2, 2, 1, 1, 1);
    addPiece(4, 1, 1, 2, 2, 1, 1, 2);
    addPiece(3, 1, 1, 2, 2, 1, 0, 1);
    addPiece(4, 2, 1, 2, 2, 1, 0, 2);
    addPiece(4, 3, 1, 2, 2, 1, 0, 0);
    addPiece(0, 3, 1, 1, 1, 1, 0, 0);
    addPiece(2, 2, 1, 1, 1, 1, 0, 1);
    addPiece(3, 3, 1, 1, 1, 1, 0, 2);
    // Called again because the enemy pieces were added after the first reveal; cells that are
    // already revealed pay no more funds, but enemy pieces on them now become visible.
    revealAround(0, 5);
    cursor[0] = 0;
    cursor[1] = 5;
    phase = 1;
  }

  /**
   * Makes at most 50 random picks inside the box. The cell must have kind 0, and flag 1 (revealed)
   * is checked before flag 2 (unrevealed). On failure it returns false and leaves out untouched.
   */
  private static final boolean findFreeCell(int[] range, int[] out, int flags)
  {
    for (int attempt = 0; attempt < 50; attempt++)
    {
      int x = range[0] + GameScreen3.nextRandom(range[2]);
      int y = range[1] + GameScreen3.nextRandom(range[3]);
      boolean valid = cells[y][x][0] == 0;
      if ((flags & 1) != 0)
      {
        valid &= (cells[y][x][1] & 1) != 0;
      }
      else if ((flags & 2) != 0)
      {
        valid &= (cells[y][x][1] & 1) == 0;
      }
      // Mask 48 counts both outposts and treasures. With flag 4 and a site at (2,2), cell (3,2)
      // lies 1 step away and is rejected, while (3,3) lies 2 steps away and is accepted.
      int mask = 48;
      int minDist = 1;
      if ((flags & 8) != 0)
      {
        mask = 32;
        minDist = 3;
      }
      else if ((flags & 4) != 0)
      {
        minDist = 2;
      }
      for (int p = 0; valid && p < 10; p++)
      {
        if ((sites[p][2] & mask) != 0)
        {
          valid &= MathUtil.abs(x - sites[p][0])
                   + MathUtil.abs(y - sites[p][1]) >= minDist;
        }
      }
      if (valid)
      {
        out[0] = x;
        out[1] = y;
        return true;
      }
    }
    return false;
  }

  /**
   * Stores a state byte by kind: 5 gives 7, 6 gives 8, 7 gives 10, and 8 or any other kind gives
   * 9.
   */
  private static final void placeSpecialCell(int x, int y, int kind)
  {
    setCell(x, y, kind);
    int stateValue;
    if (kind == 5)
    {
      stateValue = 7;
    }
    else if (kind == 6)
    {
      stateValue = 8;
    }
    else if (kind == 7)
    {
      stateValue = 10;
    }
    else
    {
      stateValue = 9;
    }
    cells[y][x][4] = (byte)stateValue;
  }

  private static final void placeOutpost(int x, int y)
  {
    // Read before allocateSlot, so the kind decides both the 64 flag and the marker.
    byte cellKind = cells[y][x][0];
    // The low bits carry a running id that later becomes capturedOutpostId through & 15. Past 15 outposts
    // the id would spill into the 16, 32 and 64 flag bits.
    int flags = 16 | outpostIdCounter++;
    if (cellKind == 2)
    {
      flags |= 64;
    }
    int slot = allocateSlot(x, y, flags);
    // Offsets 12 and 13 are the default for kinds without a case below.
    byte markerX = 12;
    byte markerY = 13;
    if (cellKind == 2)
    {
      markerX = 3;
      markerY = 22;
    }
    else if (cellKind == 1)
    {
      markerX = 22;
      markerY = 4;
    }
    else if (cellKind == 3)
    {
      markerX = 9;
      markerY = 3;
    }
    else if (cellKind == 4)
    {
      markerX = 25;
      markerY = 23;
    }
    else if (cellKind == 5)
    {
      // For kind 5, cells bytes 2 and 3 are never set anywhere, and setCell does not
      // touch them, so they read 0 here. The marker offsets then come out as 2 and 6.
      byte relX = (byte)(cells[y][x][2] - 20);
      byte relY = (byte)(cells[y][x][3] - 16);
      markerX = (byte)(relX + 22);
      markerY = (byte)(relY + 22);
    }
    sites[slot][4] = markerX;
    sites[slot][5] = markerY;
    // Every outpost except the kind-2 home gets an enemy guard; kind 1 uses extra value 2 and the
    // others use 1.
    if (cellKind == 1)
    {
      addPiece(x, y, 1, 2, 2, 1, 1, 2);
    }
    else if (cellKind != 2)
    {
      addPiece(x, y, 1, 2, 2, 1, 0, 1);
    }
  }

  private static final void placeTreasure(int x, int y, int flags)
  {
    // The direction 0..3 sits in the low bits, and resolveBattle later reads it back as
    // treasureId.
    allocateSlot(x, y, 32 | flags);
  }

  public static final void updateAnimation(int elapsed)
  {
    if (animationTimer != 0)
    {
      // Counts down 8192 units per second of elapsed milliseconds: 8192 minus 8192*250/1000 leaves
      // 6144, so a full animation takes one second.
      animationTimer = MathUtil.max(0, animationTimer - 8192 * elapsed / 1000);
      if (animationTimer == 0)
      {
        // Clears the move offsets of all 30 entries on each side, unused entries included.
        for (int side = 0; side < 2; side++)
        {
          for (int index = 0; index < 30; index++)
          {
            pieceData[side][index][6] = 0;
            pieceData[side][index][7] = 0;
          }
        }
      }
    }
  }

  public static final void resolveBattle()
  {
    hintState = 0;
    hoverIndex = -1;
    pendingScore = 0;
    totalScore = 0;
    treasureId = -1;
    capturedOutpostId = -1;
    firstMove = true;
    int side;
    int other;
    // Winner 0 means side 0; only those wins raise progress, which advanceStage checks.
    if (Fleet.getWinner() == 0)
    {
      side = 0;
      other = 1;
      progress++;
    }
    else
    {
      side = 1;
      other = 0;
    }
    byte cx = cursor[0];
    byte cy = cursor[1];
    // The battle cell is the cursor; loserIndex is -1 when the loser has no piece there.
    int loserIndex = findPieceAt(other, cx, cy);
    int treasureSlot = findSlotAt(cx, cy, 32);
    int outpostSlot = findSlotAt(cx, cy, 16);
    if (side == 0)
    {
      if (loserIndex != -1)
      {
        for (int k = 1; k <= 4; k++)
        {
          pendingScore += unitBounty[k]
                          * pieceData[1][loserIndex][1 + k];
        }
      }
      if (treasureSlot != -1)
      {
        // findSlotAt packs flags in the low byte, so & 15 gives the direction and >> 8 gives the
        // slot index.
        treasureId = treasureSlot & 15;
        totalScore += treasureRewards[treasureId];
        clearSlotsAt(cx, cy, 32);
        applyReward();
      }
      // Capture needs an outpost with no enemy piece left on it that side 0 does not already hold.
      if (outpostSlot != -1 && loserIndex == -1
          && (outpostSlot & 64) == 0)
      {
        capturedOutpostId = outpostSlot & 15;
        totalScore += 2000;
        sites[outpostSlot >> 8][2] = (byte)(sites[outpostSlot >> 8][2] | 64);
      }
    }
    else if (outpostSlot != -1 && loserIndex == -1
             && (outpostSlot & 64) != 0)
    {
      sites[outpostSlot >> 8][2] = (byte)(sites[outpostSlot >> 8][2]
                                           & ~64);
    }
    // Adds zero after an enemy win, because both scores were cleared above.
    addFunds(pendingScore + totalScore);
    // Does nothing when the loser had no piece on the cell.
    removePieceAt(other, loserIndex);
    int winnerIndex;
    if ((winnerIndex = findPieceAt(side, cx, cy)) != -1
        && Fleet.hasResult() == 1)
    {
      for (int k = 1; k <= 4; k++)
      {
        pieceData[side][winnerIndex][2 + (k - 1)] = (byte)Fleet.getStat(side, k);
      }
      pieceData[side][winnerIndex][8] = computePieceValue(side, winnerIndex);
      // Moving the winner onto its own cell sets its offsets to 0 and runs the outpost hint check
      // again. Clearing firstMove stops undoMove from refunding afterwards.
      if (findSlotAt(cx, cy, 16) != -1)
      {
        movePieceTo(side, winnerIndex, cx, cy);
        firstMove = false;
      }
    }
  }

  private static final void applyReward()
  {
    // Id 1 pays cash instead, so it sets no flag here. Id 3 swaps bit 1 for bit 2.
    if (treasureId == 0)
    {
      statusFlags |= 4;
      return;
    }
    if (treasureId == 2)
    {
      statusFlags |= 8;
      return;
    }
    if (treasureId == 3)
    {
      statusFlags = (byte)((statusFlags & ~1) | 2);
    }
  }

  public static final void endTurn()
  {
    if (phase == 2)
    {
      phase = 3;
      subPhase = 0;
    }
    else
    {
      // subPhase alternates: entering 1 builds a level through LevelGenerator, and returning to 0
      // restores the cursor, pays calcBonus and advances levelIndex.
      subPhase = 1 - subPhase;
      if (subPhase == 0)
      {
        hoverIndex = -1;
        cursor[0] = lastCursor[0];
        cursor[1] = lastCursor[1];
        if (findPieceAt(0, cursor[0], cursor[1]) == -1)
        {
          selectNextPiece();
        }
        addFunds(calcBonus());
        levelIndex++;
      }
      else
      {
        LevelGenerator.generateLevel(levelIndex);
      }
    }
    // The count is zeroed directly and then set through addTurns so Hud shows 3.
    movesLeft = 0;
    addTurns(3);
  }

  public static final void runEnemyTurn()
  {
    int[] indices;
    // Pieces that have already acted (negative byte 10) get index -1 and are skipped below.
    int[] keys = new int[(indices = new int[pieceCounts[1]]).length];
    for (int i = 0; i < indices.length; i++)
    {
      if (pieceData[1][i][10] >= 0)
      {
        indices[i] = i;
        keys[i] = pieceData[1][i][11];
      }
      else
      {
        indices[i] = -1;
        keys[i] = -1;
      }
      // Negating byte 11 lets an ascending sort put the highest priority first: values 3, 7, 5
      // give keys -3, -7, -5 and the order 1, 2, 0.
      keys[i] = -keys[i];
    }
    MathUtil.quickSortPaired(keys, indices, 0, indices.length - 1);
    int[][] offsets =
    {
      {
        -1, 0
      },
      {
        1, 0
      },
      {
        0, -1
      },
      {
        0, 1
      }
    };
    for (int i = 0; i < indices.length; i++)
    {
      if (indices[i] == -1)
      {
        continue;
      }
      int pieceIndex = indices[i];
      byte[] piece;
      (piece = pieceData[1][pieceIndex])[10] = -1;
      if (piece[12] != piece[0] || piece[13] != piece[1])
      {
        // Squared distance to the target in bytes 12 and 13; a step is taken only if it strictly
        // shrinks it. From (2,2) to target (4,2), 4 drops to 1 at (3,2).
        int bestDist = (piece[12] - piece[0]) * (piece[12] - piece[0])
                       + (piece[13] - piece[1]) * (piece[13] - piece[1]);
        int bestX = -1;
        int bestY = -1;
        for (int d = 0; d < offsets.length; d++)
        {
          int nx = piece[0] + offsets[d][0];
          int ny = piece[1] + offsets[d][1];
          int dist;
          if (canMoveTo(1, nx, ny)
              && (dist = (piece[12] - nx) * (piece[12] - nx)
                         + (piece[13] - ny) * (piece[13] - ny))
              < bestDist)
          {
            bestDist = dist;
            bestX = nx;
            bestY = ny;
          }
        }
        if (bestX != -1)
        {
          moveEnemyPiece(pieceIndex, bestX, bestY);
          // Only one enemy moves per call. If no piece can move, one move is spent anyway at the
          // end.
          return;
        }
      }
    }
    addTurns(-1);
  }

  private static final void moveEnemyPiece(int index, int x, int y)
  {
    // Read before moving: revealed is the destination cell, visible is the piece's state before
    // the move.
    boolean revealed = (cells[y][x][1] & 1) != 0;
    boolean visible = (pieceData[1][index][9] & 1) != 0;
    movePieceTo(1, index, x, y);
    addTurns(-1);
    if (revealed)
    {
      pieceData[1][index][9] |= 1;
      visible = true;
    }
    if (visible)
    {
      cursor[0] = (byte)x;
      cursor[1] = (byte)y;
    }
    // Landing on a player piece leaves hintState 2, which is the same value movePieceTo sets for a
    // player-held outpost.
    if (findPieceAt(0, x, y) != -1)
    {
      hintState = 2;
    }
    if (visible)
    {
      animationTimer = 8192;
    }
  }

  public static final boolean isInside(int x, int y)
  {
    if (x >= 0 && x < 5 && y >= 0 && y < 6)
    {
      return true;
    }
    return false;
  }

  private static void setCell(int x, int y, int kind)
  {
    cells[y][x][0] = (byte)kind;
    // -1 marks a plain cell; placeSpecialCell then replaces it.
    cells[y][x][4] = -1;
  }

  private static int allocateSlot(int x, int y, int flags)
  {
    int slot = -1;
    // Takes the highest free index, so on an empty table the first site gets slot 9 and the next
    // gets slot 8.
    for (int i = 0; i < 10; i++)
    {
      if (sites[i][2] == 0)
      {
        slot = i;
      }
    }
    sites[slot][0] = (byte)x;
    sites[slot][1] = (byte)y;
    sites[slot][2] = (byte)flags;
    return slot;
  }

  private static void revealAround(int x, int y)
  {
    for (int dy = -1; dy <= 1; dy++)
    {
      for (int dx = -1; dx <= 1; dx++)
      {
        int nx = dx + x;
        int ny = dy + y;
        // Each cell newly revealed in the 3x3 square around (x, y) pays 50; cells already revealed
        // pay nothing.
        if (isInside(nx, ny) && (cells[ny][nx][1] & 1) == 0)
        {
          cells[ny][nx][1] = (byte)(cells[ny][nx][1] | 1);
          addFunds(50);
        }
      }
    }
    // Any piece of either side that stands on a revealed cell becomes visible.
    for (int side = 0; side < 2; side++)
    {
      for (int index = 0; index < pieceCounts[side]; index++)
      {
        byte px = pieceData[side][index][0];
        byte py = pieceData[side][index][1];
        if (isInside(px, py) && (cells[py][px][1] & 1) != 0)
        {
          pieceData[side][index][9] |= 1;
        }
      }
    }
  }

  public static final int countRevealed()
  {
    int count = 0;
    for (int row = 0; row < 6; row++)
    {
      for (int col = 0; col < 5; col++)
      {
        if ((cells[row][col][1] & 1) != 0)
        {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Counts slots sharing any bit with flag, so 48 counts outposts and treasures together.
   */
  public static final int countSlots(int flag)
  {
    int count = 0;
    for (int slot = 0; slot < 10; slot++)
    {
      if ((sites[slot][2] & flag) != 0)
      {
        count++;
      }
    }
    return count;
  }

  // Returns the slot flags in the low byte and the slot index above them, or -1.
  public static final int findSlotAt(int x, int y, int flags)
  {
    int slot = 0;
    while ((slot = nextSlot(slot, flags)) >= 0)
    {
      if (x == sites[slot][0] && y == sites[slot][1])
      {
        return sites[slot][2] & 255 | slot << 8;
      }
      slot++;
    }
    return -1;
  }

  /**
   * Returns the first index from start up that shares a bit with flag, or -1.
   */
  private static int nextSlot(int start, int flag)
  {
    for (; start < 10; start++)
    {
      if ((sites[start][2] & flag) != 0)
      {
        return start;
      }
    }
    return -1;
  }

  private static void clearSlotsAt(int x, int y, int flag)
  {
    for (int slot = 0; slot < 10; slot++)
    {
      if ((sites[slot][2] & flag) != 0 && x == sites[slot][0]
          && y == sites[slot][1])
      {
        // Zero flags free the slot for allocateSlot; its old coordinates stay in place.
        sites[slot][2] = 0;
      }
    }
  }

  public static final boolean isContested(int x, int y)
  {
    if (findPieceAt(0, x, y) != -1 && findPieceAt(1, x, y) != -1)
    {
      return true;
    }
    return false;
  }

  public static final boolean isRevealed(int x, int y)
  {
    if ((cells[y][x][1] & 1) != 0)
    {
      return true;
    }
    return false;
  }

  public static final boolean moveCursor(int dx, int dy)
  {
    byte cx = cursor[0];
    byte cy = cursor[1];
    // Clamped to the board, so a step off the edge leaves the position unchanged and returns
    // false.
    int nx = MathUtil.max(0, MathUtil.min(4, cx + dx));
    int ny = MathUtil.max(0, MathUtil.min(5, cy + dy));
    firstMove = true;
    if (nx != cx || ny != cy)
    {
      boolean allowed = true;
      boolean animated = false;
      if (hoverIndex != -1)
      {
        // A carried piece moves only one orthogonal step, so a diagonal input with dx 1 and dy 1
        // is refused.
        allowed = MathUtil.abs(dx) + MathUtil.abs(dy) == 1 && canMoveTo(0, nx, ny);
        if (allowed)
        {
          movePieceTo(0, findPieceAt(0, cx, cy), nx, ny);
          animated = true;
        }
      }
      if (allowed)
      {
        cursor[0] = (byte)nx;
        cursor[1] = (byte)ny;
        // The previous cell is kept in cursor bytes 2 and 3 for undoMove.
        cursor[2] = cx;
        cursor[3] = cy;
        lastCursor[0] = (byte)nx;
        lastCursor[1] = (byte)ny;
        if (animated)
        {
          addTurns(-1);
          GameScreen3.showTurnMessage();
          if (findPieceAt(1, nx, ny) != -1)
          {
            hintState = 1;
          }
          animationTimer = 8192;
        }
        return true;
      }
    }
    return false;
  }

  public static final void undoMove()
  {
    // Moves the player piece under the cursor back to the cell saved by moveCursor.
    movePieceTo(0, findPieceAt(0, cursor[0], cursor[1]), cursor[2],
                cursor[3]);
    if (firstMove)
    {
      addTurns(1);
      firstMove = false;
    }
    GameScreen3.showTurnMessage();
    cursor[0] = cursor[2];
    cursor[1] = cursor[3];
    animationTimer = 8192;
  }

  public static final void selectNextPiece()
  {
    if (pieceCounts[0] > 0)
    {
      // positiveMod wraps the index: with no piece under the cursor, -1+1 selects piece 0, and
      // after the last piece it returns to 0.
      int next = MathUtil.positiveMod(findPieceAt(0, cursor[0], cursor[1])
                                      + 1, pieceCounts[0]);
      cursor[0] = pieceData[0][next][0];
      cursor[1] = pieceData[0][next][1];
      hoverIndex = -1;
    }
  }

  public static final int findPieceAt(int side, int x, int y)
  {
    for (int i = 0; i < pieceCounts[side]; i++)
    {
      if (x == pieceData[side][i][0] && y == pieceData[side][i][1])
      {
        return i;
      }
    }
    return -1;
  }

  public static final int addPiece(int x, int y, int side, int stat0, int stat1,
                            int stat2, int stat3, int extra)
  {
    // Returns -1 when the side already has 30 pieces or already has a piece on that cell.
    if (pieceCounts[side] < 30 && findPieceAt(side, x, y) == -1)
    {
      byte index = pieceCounts[side]++;
      MathUtil.fillBytes(pieceData[side][index], (byte)0);
      pieceData[side][index][0] = (byte)x;
      pieceData[side][index][1] = (byte)y;
      pieceData[side][index][2] = (byte)stat0;
      pieceData[side][index][3] = (byte)stat1;
      pieceData[side][index][4] = (byte)stat2;
      pieceData[side][index][5] = (byte)stat3;
      pieceData[side][index][14] = (byte)extra;
      pieceData[side][index][8] = computePieceValue(side, index);
      if (side == 0)
      {
        // Player pieces start visible and reveal the cells around them, which pays funds.
        pieceData[side][index][9] = 1;
      }
      if (side == 0)
      {
        revealAround(x, y);
      }
      return index;
    }
    return -1;
  }

  private static void removePieceAt(int side, int index)
  {
    if (index != -1)
    {
      // Later pieces shift down by one, so any index stored for them afterwards is one too high.
      for (; index < pieceCounts[side] - 1; index++)
      {
        System.arraycopy(pieceData[side][index + 1], 0, pieceData[side][index], 0, 15);
      }
      pieceCounts[side]--;
    }
  }

  public static final boolean canMoveTo(int side, int x, int y)
  {
    // An enemy piece does not block the cell; only kind 9, an own piece, a running animation or
    // the board edge do.
    if (animationTimer == 0 && isInside(x, y) && cells[y][x][0] != 9
        && findPieceAt(side, x, y) == -1)
    {
      return true;
    }
    return false;
  }

  private static void movePieceTo(int side, int index, int x, int y)
  {
    if (index != -1)
    {
      // The offset is old minus new: a move from (2,3) to (3,3) stores -1 and 0.
      pieceData[side][index][6] = (byte)(pieceData[side][index][0] - x);
      pieceData[side][index][7] = (byte)(pieceData[side][index][1] - y);
      pieceData[side][index][0] = (byte)x;
      pieceData[side][index][1] = (byte)y;
      if (side == 0)
      {
        revealAround(x, y);
      }
      int outpostSlot;
      // The hints fire only when no opposing piece is on the cell. A player piece on an outpost
      // side 0 does not hold returns at once with hint 1.
      if (findPieceAt(1 - side, x, y) == -1 && (outpostSlot = findSlotAt(x, y, 16)) != -1
          && (outpostSlot & 16) != 0)
      {
        if (side == 0 && (outpostSlot & 64) == 0)
        {
          hintState = 1;
          return;
        }
        if (side == 1 && (outpostSlot & 64) != 0)
        {
          hintState = 2;
        }
      }
    }
  }

  public static final void setPieceStats(int side, int index, int stat0, int stat1,
                             int stat2, int stat3)
  {
    pieceData[side][index][2] = (byte)stat0;
    pieceData[side][index][3] = (byte)stat1;
    pieceData[side][index][4] = (byte)stat2;
    pieceData[side][index][5] = (byte)stat3;
    pieceData[side][index][8] = computePieceValue(side, index);
  }

  /**
   * Weights stats 2..5 by the second column of Fleet.pieceLengths rows 1..4. The sum is held in a
   * byte, so totals above 127 wrap.
   */
  private static final byte computePieceValue(int side, int index)
  {
    byte value = 0;
    for (int k = 2; k <= 5; k++)
    {
      value += pieceData[side][index][k] * Fleet.pieceLengths[1 + (k - 2)][1];
    }
    return value;
  }

  public static final boolean isDefeated()
  {
    // The player loses when no pieces remain or the home site at (0,5) no longer carries flag 64.
    if (pieceCounts[0] != 0 && findSlotAt(0, 5, 64) != -1)
    {
      return false;
    }
    return true;
  }

  public static final boolean isVictory()
  {
    // Victory means not defeated and flag 64 on the outpost at (4,0).
    if (!isDefeated() && findSlotAt(4, 0, 64) != -1)
    {
      return true;
    }
    return false;
  }

  private static int calcBonus()
  {
    // The revealed-cell term is multiplied by 0 and adds nothing. Holding 3 outposts gives 100 +
    // 2*100 = 300; holding only the home gives 100.
    return 100 + countRevealed() * 0 + (countSlots(64) - 1) * 100;
  }

  public static final void addFunds(int amount)
  {
    funds += amount;
    Hud.updateCounterText();
  }

  public static final void setPendingCost(int elapsed)
  {
    pendingCost = elapsed;
    Hud.updateCounterText();
  }

  public static final int spendableFunds()
  {
    return funds - pendingCost;
  }

  private static void addTurns(int turns)
  {
    movesLeft += turns;
    Hud.updateCounterText();
  }

  public static final String stageName()
  {
    return GameScreen3.texts[57 + stage];
  }

  /**
   * Rises at most one stage per call, even when progress already meets several goals.
   */
  public static final boolean advanceStage()
  {
    int next;
    if ((next = stage + 1) < 6 && progress >= stageGoals[next])
    {
      stage = next;
      return true;
    }
    return false;
  }

  public static final void save(DataOutputStream stream) throws IOException
  {
    stream.writeByte(phase);
    if (phase != 0)
    {
      for (int row = 0; row < 6; row++)
      {
        for (int col = 0; col < 5; col++)
        {
          byte cellByte = cells[row][col][0];
          boolean flagged;
          // Bit 128 of the kind byte says whether byte 1 follows, so unrevealed cells take two
          // bytes. load keeps only the low four bits of the kind.
          if (flagged = cells[row][col][1] != 0)
          {
            cellByte |= 128;
          }
          stream.writeByte(cellByte);
          stream.writeByte(cells[row][col][4]);
          if (flagged)
          {
            stream.writeByte(cells[row][col][1]);
          }
        }
      }
      for (int slot = 0; slot < 10; slot++)
      {
        if (sites[slot][2] != 0)
        {
          stream.writeByte(slot);
          // All six slot bytes follow the slot index.
          stream.write(sites[slot]);
        }
      }
      // 10 ends the list of used slots
      stream.writeByte(10);
      stream.writeInt(funds);
      stream.writeByte(hoverIndex);
      stream.writeByte(hintState);
      stream.writeByte(stage);
      stream.writeByte(progress);
      stream.writeByte(extraFlags);
      stream.writeByte(statusFlags);
      stream.writeByte(subPhase);
      stream.writeByte(movesLeft);
      stream.writeInt(levelIndex);
      stream.writeBoolean(firstMove);
      stream.write(cursor);
      stream.write(pieceCounts);
      stream.write(lastCursor);
      for (int side = 0; side < 2; side++)
      {
        for (int index = 0; index < pieceCounts[side]; index++)
        {
          // Only live piece entries are written; load reads back pieceCounts first and then the
          // same number of entries.
          stream.write(pieceData[side][index]);
        }
      }
    }
  }

  public static final void load(DataInputStream stream) throws IOException
  {
    // reset zeroes every slot and piece that the stream does not list.
    reset();
    phase = stream.readByte();
    if (phase != 0)
    {
      for (int row = 0; row < 6; row++)
      {
        for (int col = 0; col < 5; col++)
        {
          byte cellByte = stream.readByte();
          MathUtil.fillBytes(cells[row][col], (byte)0);
          cells[row][col][0] = (byte)(cellByte & 15);
          cells[row][col][4] = (byte)(stream.readByte() & 255);
          if ((cellByte & 128) != 0)
          {
            cells[row][col][1] = stream.readByte();
          }
        }
      }
      byte slotIndex;
      // Slot records run until the byte 10; any other value read here is used directly as a row
      // index into sites, so a stream that holds a value outside 0..9 throws.
      while ((slotIndex = stream.readByte()) != 10)
      {
        stream.read(sites[slotIndex]);
      }
      // funds and movesLeft are set through addFunds and addTurns so the HUD is refreshed.
      funds = 0;
      addFunds(stream.readInt());
      hoverIndex = stream.readByte();
      hintState = stream.readByte();
      stage = stream.readByte();
      progress = stream.readByte();
      extraFlags = stream.readByte();
      statusFlags = stream.readByte();
      subPhase = stream.readByte();
      movesLeft = 0;
      addTurns(stream.readByte());
      levelIndex = stream.readInt();
      firstMove = stream.readBoolean();
      stream.read(cursor);
      stream.read(pieceCounts);
      stream.read(lastCursor);
      for (int side = 0; side < 2; side++)
      {
        for (int index = 0; index < pieceCounts[side]; index++)
        {
          stream.read(pieceData[side][index]);
        }
      }
    }
  }

  public static final void resetTutorial()
  {
    tutorialStep = 0;
  }

  public static final Menu nextTutorialScreen()
  {
    Menu screen;
    if (tutorialStep < 7)
    {
      // Steps 0..6 each show a pair of texts starting at 97, for example texts 101 and 102 at step
      // 2. From step 7 on no popup is made and null is returned, but the cursor still moves.
      int textIndex = 97 + tutorialStep * 2;
      (screen = GameScreen3.instance.createPopup(26, GameScreen3.texts[textIndex],
                                       GameScreen3.texts[textIndex + 1], true)).setCommand(
                                                                                  14, 1);
    }
    else
    {
      screen = null;
    }
    switch (tutorialStep)
    {
      case 0:
      case 1:
        cursor[0] = 0;
        cursor[1] = 5;
        Hud.tutorialHighlight = 1;
        break;

      case 2:
        cursor[0] = 4;
        cursor[1] = 0;
        Hud.tutorialHighlight = 3;
        break;

      case 3:
      {
        // Points the cursor at the first outpost slot; step 4 points it at the first treasure
        // slot.
        int slot = nextSlot(0, 16);
        cursor[0] = sites[slot][0];
        cursor[1] = sites[slot][1];
        Hud.tutorialHighlight = 2;
        break;
      }
      case 4:
      {
        int slot = nextSlot(0, 32);
        cursor[0] = sites[slot][0];
        cursor[1] = sites[slot][1];
        Hud.tutorialHighlight = 4;
        break;
      }
      case 5:
        cursor[0] = 0;
        cursor[1] = 5;
        Hud.tutorialHighlight = 0;
        break;

      default:
        cursor[0] = 1;
        cursor[1] = 4;
        Hud.tutorialHighlight = 0;
        break;
    }
    GameScreen3.screenFlags |= 7;
    tutorialStep++;
    return screen;
  }
}
