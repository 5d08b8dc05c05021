/**
 * Runs the computer side in two separate ways over shared static grids. evaluateBoard builds a
 * value map in cellState and cellValue through ordered passes. It then scores every allowed move
 * and rotation at every cell against that map, keeps the tied best moves in candidates and plays
 * one of them at random through Fleet. generateLevel fills occupancy from GameBoard's two piece
 * sides and writes a task type, delay and target into each side-1 piece. resetGrids must run
 * before evaluateBoard so the value grids exist; both paths reuse candidates and candidateCount,
 * so neither result survives the other. playOut places pieces at random until Fleet reports done.
 */
public final class LevelGenerator {
   private static final int[] LIMITS;
   /**
    * Indexed by difficulty in nextMove: a non-zero move is offered with chance 1 in 10 at
    * difficulty 0 and 1 in 4 at difficulty 1.
    */
   private static final int[] WEIGHTS;
   /**
    * Must stay within 0..2, since below 2 it indexes WEIGHTS; 2 takes every owned move.
    */
   public static int difficulty;
   private static int player;
   private static int opponent;
   /**
    * When set, classifyCell turns flag-4 cells into state 0 and nextMove offers only move 0.
    */
   private static boolean restricted;
   /**
    * Largest cellValue found in pass 2; at 200 or more, scoreCandidate only accepts placements
    * touching such a cell.
    */
   private static int peakValue;
   private static int bestScore;
   /**
    * Position in GameScreen3.itemCodes where nextMove resumes its scan.
    */
   private static int codeIndex;
   private static int currentMove;
   private static int rotation;
   /**
    * Per-cell class 0..4 from classifyCell, indexed [y][x].
    */
   private static int[][] cellState;
   /**
    * Accumulated attraction per cell: 100 per adjacent state-2 push, plus 1 plus run lengths for
    * state-1 cells.
    */
   private static int[][] cellValue;
   /**
    * Six rows by five columns, [y][x]: a side-1 piece's mask is positive, a side-0 piece's mask is
    * negative, and 0 is free.
    */
   private static int[][] occupancy;
   /**
    * Twenty rows; evaluateBoard stores x, y, move and rotation, while findCandidates stores only x
    * and y.
    */
   private static int[][] candidates;
   private static int candidateCount;
   /**
    * Rows hold x, y and base delay for the first task-1 assignments.
    */
   public static final int[][] SPAWN_TABLE;

   /**
    * Allocates occupancy and candidates only once and keeps them, but always clears
    * candidateCount.
    */
   private static void initArrays() {
      if (occupancy == null) {
         occupancy = new int[6][5];
      }

      if (candidates == null) {
         candidates = new int[20][4];
      }

      candidateCount = 0;
   }

   /**
    * After this, resetGrids must run again before evaluateBoard; generateLevel reallocates its own
    * arrays through initArrays.
    */
   public static final void releaseGrids() {
      cellValue = null;
      cellState = null;
      candidates = null;
      occupancy = null;
   }

   public static final void resetGrids() {
      // Fleet.rows counts the board's columns (x) and Fleet.cols its rows (y), as Hud reads them;
      // the grids are indexed [y][x].
      int rowCount = Fleet.cols;
      int colCount = Fleet.rows;
      cellValue = null;
      cellState = null;
      // The old grids are unreferenced before allocation, so old and new grids need not be held at
      // once.
      System.gc();
      cellValue = new int[rowCount][colCount];
      cellState = new int[rowCount][colCount];
      initArrays();
   }

   /**
    * Each round re-queries Fleet.findIndex for the piece to place and gives it a random cell and
    * flip, until Fleet.isDone.
    */
   public static final void playOut() {
      int index = Fleet.findIndex();
      if (index != -1) {
         do {
            int boardX = GameScreen3.nextRandom(Fleet.rows);
            int boardY = GameScreen3.nextRandom(Fleet.cols);
            int flipState = GameScreen3.nextRandom(2);
            Fleet.setSelection(Fleet.findIndex(), flipState);
            Fleet.placeAt(boardX, boardY);
         } while(!Fleet.isDone());
      }

   }

   /**
    * Chooses one move for the current player and plays it with Fleet.aiShoot; if no candidate
    * qualifies, nothing is played.
    */
   public static final void evaluateBoard() {
      player = Fleet.currentPlayer();
      opponent = Fleet.opponent();
      int opponentHits = Fleet.hitCellCount(opponent);
      int playerHits = Fleet.hitCellCount(player);
      // Reset here because classifyCell in pass 0 reads it.
      restricted = false;
      // Below difficulty 2, when the opponent's pieces have taken at least twice as many hits as
      // the player's, the move set is restricted with chance 1 / (difficulty + 2).
      if (difficulty < 2 && playerHits * 2 <= opponentHits && GameScreen3.nextRandom(difficulty + 2) == 0) {
         restricted = true;
      }

      // These are cleared per call because scoreCandidate compares against and appends to them
      // across all cells.
      peakValue = 0;
      bestScore = 0;
      candidateCount = 0;

      // Pass 0 classifies cells, 1 spreads values, 2 finds the peak value, 3 scores every move at every cell.
      for(int pass = 0; pass < 5; ++pass) {
         for(int row = 0; row < Fleet.cols; ++row) {
            for(int col = 0; col < Fleet.rows; ++col) {
               switch(pass) {
               case 0:
                  cellValue[row][col] = 0;
                  cellState[row][col] = classifyCell(col, row);
                  break;
               case 1:
                  // Pass 1 needs pass 0 to be finished for every cell, since neighbours' states
                  // are read.
                  if (cellState[row][col] == 2) {
                     propagateFlow(col, row, -1, 0);
                     propagateFlow(col, row, 1, 0);
                     propagateFlow(col, row, 0, -1);
                     propagateFlow(col, row, 0, 1);
                  }

                  // The zero-direction call adds run values only to state-1 cells.
                  propagateFlow(col, row, 0, 0);
                  break;
               case 2:
                  // The peak value must be final before pass 3, because scoreCandidate compares
                  // against peakValue.
                  peakValue = MathUtil.max(cellValue[row][col], peakValue);
                  break;
               case 3:
                  codeIndex = -1;
                  while(nextMove() >= 0) {
                     rotation = 0;
                     // Both rotations are tried at every cell, and the Fleet cell is set before
                     // scoring because scoreCandidate reads footprints through that state.
                     while(rotation < 2) {
                        Fleet.setSelection(currentMove, rotation);
                        scoreCandidate(col, row);
                        ++rotation;
                     }
                  }
                  break;
               case 4:
               }
            }
         }
      }

      int bestCount;
      // Every kept candidate has the same, best score, so the random pick only breaks ties.
      if ((bestCount = candidateCount) > 0) {
         int[] best = candidates[GameScreen3.nextRandom(bestCount)];
         int bestPieceId = best[2];
         int bestRotation = best[3];
         int bestX = best[0];
         int bestY = best[1];
         Fleet.setSelection(bestPieceId, bestRotation);
         Fleet.placeAt(bestX, bestY);
         Fleet.aiShoot(bestX, bestY, bestPieceId);
      }

   }

   /**
    * For a direction, a state-2 cell pushes 100 to the neighbour if it is state 0 or 1. If the
    * neighbour is also state 2, the push goes to the opposite neighbour instead, which continues a
    * line of state-2 cells at both ends.
    */
   private static final void propagateFlow(int sx, int sy, int dx, int dy) {
      if (dx == 0 && dy == 0) {
         if (cellState[sy][sx] == 1) {
            addValue(sx, sy, 1 + countRun(sx, sy, -1, 0) + countRun(sx, sy, 1, 0) + countRun(sx, sy, 0, -1) + countRun(sx, sy, 0, 1));
         }

      } else {
         int tx = sx + dx;
         int ty = sy + dy;
         if (Fleet.isInside(tx, ty)) {
            if (cellState[ty][tx] <= 1) {
               addValue(tx, ty, 100);
               return;
            }

            if (cellState[ty][tx] == 2) {
               tx = sx - dx;
               ty = sy - dy;
               if (Fleet.isInside(tx, ty) && cellState[ty][tx] <= 1) {
                  addValue(tx, ty, 100);
               }
            }
         }

      }
   }

   /**
    * Sums positive cellValue over the footprint offsets at (x, y) and records the placement if it
    * ties or beats bestScore.
    */
   private static final void scoreCandidate(int x, int y) {
      if (Fleet.canPlace(x, y, Fleet.footprints[player][3])) {
         int touched = 0;
         int score = 0;
         int maxValue = 0;
         // The footprint layout holds the pair count at index 2 and x,y offset pairs from index 8.
         byte pairCount = Fleet.footprints[player][2];
         int offset = 8;

         for(int i = 0; i < pairCount; ++i) {
            int cellX = x + Fleet.footprints[player][offset++];
            int cellY = y + Fleet.footprints[player][offset++];
            if (Fleet.isInside(cellX, cellY) && cellValue[cellY][cellX] > 0) {
               score += cellValue[cellY][cellX];
               maxValue = MathUtil.max(maxValue, cellValue[cellY][cellX]);
               ++touched;
            }
         }

         // Move 24 is capped at four touched cells' worth: touching 6 cells with a sum of 600
         // gives 600 * 4 / 6 = 400.
         if (currentMove == 24) {
            int densityBase = MathUtil.max(1, touched);
            int densityScale = MathUtil.min(densityBase, 4);
            score = score * densityScale / densityBase;
         }

         // Moves other than 0 must touch at least two valued cells. Once the peak reaches 200, a
         // placement must cover a cell of 200 or more, and move 24 may touch at most four.
         if ((currentMove == 0 || touched > 1) && (peakValue < 200 || maxValue >= 200 && (currentMove != 24 || touched <= 4))) {
            // A strictly better score discards earlier ties; with bestScore still 0, zero-score
            // placements are kept too.
            if (score > bestScore) {
               candidateCount = 0;
               bestScore = score;
            }

            if (score >= bestScore) {
               int slot;
               // Once 20 ties are held, a new tie overwrites a random slot.
               if (candidateCount < 20) {
                  slot = candidateCount++;
               } else {
                  slot = GameScreen3.nextRandom(20);
               }

               candidates[slot][0] = x;
               candidates[slot][1] = y;
               candidates[slot][2] = currentMove;
               candidates[slot][3] = rotation;
            }

         }
      }
   }

   /**
    * Returns the next acceptable item code, or -1 when the list is exhausted.
    */
   private static final int nextMove() {
      currentMove = -1;

      // codeIndex carries over between calls, so each call resumes after the last accepted
      // code; it must be set to -1 before the first call for a cell.
      while(++codeIndex < GameScreen3.itemCodes.length) {
         int code = GameScreen3.itemCodes[codeIndex];
         // Code 0 bypasses the restricted and random checks; the listed codes are never offered.
         if (Fleet.hasItem(player, code) && (!restricted || code == 0) && code != 22 && code != 57 && code != 10 && code != 128 && code != 23 && (code == 0 || difficulty == 2 || GameScreen3.nextRandom(WEIGHTS[difficulty]) == 0)) {
            currentMove = code;
            break;
         }
      }

      return currentMove;
   }

   private static final void addValue(int x, int y, int amount) {
      cellValue[y][x] += amount;
   }

   /**
    * Counts consecutive state-1 cells from (x, y) inclusive in one direction, minus the start cell
    * itself.
    */
   private static final int countRun(int x, int y, int dx, int dy) {
      int count;
      for(count = 0; Fleet.isInside(x, y) && cellState[y][x] == 1; ++count) {
         x += dx;
         y += dy;
      }

      // A lone state-1 cell gets 0 from every direction, so its value is 1; with two more to its
      // right, the right run gives 2 and the value becomes 3.
      return MathUtil.max(0, count - 1);
   }

   /**
    * Flag tests run in priority order: bits 2 and 4 together give 3, bits 1 and 4 together give 2,
    * and a restricted bit-4 cell gives 0.
    */
   private static final int classifyCell(int x, int y) {
      int flags;
      if (((flags = Fleet.cellFlags(x, y)) & 6) == 6) {
         return 3;
      } else if ((flags & 5) == 5) {
         return 2;
      } else if (restricted && (flags & 4) == 4) {
         return 0;
      } else {
         // State 1 means the cell passes isFlagSet(1) and is not blocked for the opponent;
         // otherwise it is state 4.
         return !Fleet.isFlagSet(x, y, 1) || Fleet.isBlocked(x, y, opponent) ? 4 : 1;
      }
   }

   /**
    * bonusLimit caps how many pieces are sent toward side-0 cells after the site tasks.
    */
   public static final void generateLevel(int bonusLimit) {
      int moveBonus = bonusLimit;
      initArrays();

      for(int row = 0; row < occupancy.length; ++row) {
         MathUtil.fillInts(occupancy[row], 0);
      }

      System.gc();
      // candidatePieces holds piece indices; cleared entries are set to -1 as pieces receive
      // tasks.
      int[] candidateOrder = new int[GameBoard.pieceCounts[1]];
      int[] candidatePieces = new int[candidateOrder.length];
      // Slots past candidateSlots stay -1, so the scans below do not take them for piece 0.
      MathUtil.fillInts(candidatePieces, -1);
      int candidateSlots = 0;

      int index;
      int value;
      for(index = 0; index < GameBoard.pieceCounts[1]; ++index) {
         GameBoard.pieceData[1][index][10] = 0;
         GameBoard.pieceData[1][index][11] = -1;
         GameBoard.pieceData[1][index][12] = -1;
         GameBoard.pieceData[1][index][13] = -1;
         value = GameBoard.pieceData[1][index][0];
         int pieceY = GameBoard.pieceData[1][index][1];
         int pieceMask = GameBoard.pieceData[1][index][8];
         // Side-1 pieces are written first so that side-0 pieces at the same cell overwrite them.
         occupancy[pieceY][value] = pieceMask;
         int candidateId = index;
         // Pieces standing on a slot with flag 32 (a treasure) are given task 7 at once and left
         // out of the ordering.
         if (GameBoard.findSlotAt(value, pieceY, 32) != -1) {
            markTarget(index, 7, 100);
            candidateId = -1;
         }

         if (candidateId != -1) {
            // Sort key: fixed-point distance from column 4, row 0.
            int distanceSq = (value - 4) * (value - 4) + (pieceY - 0) * (pieceY - 0);
            candidateOrder[candidateSlots] = MathUtil.fixedFloor(MathUtil.fixedSqrt(8192 * distanceSq) + 4096);
            candidatePieces[candidateSlots] = candidateId;
            ++candidateSlots;
         }
      }

      // candidatePieces is reordered together with candidateOrder, so each key stays with its
      // piece.
      MathUtil.quickSortPaired(candidateOrder, candidatePieces, 0, candidateSlots - 1);

      for(index = 0; index < GameBoard.pieceCounts[0]; ++index) {
         value = GameBoard.pieceData[0][index][0];
         int pieceY = GameBoard.pieceData[0][index][1];
         int pieceMask = GameBoard.pieceData[0][index][8];
         occupancy[pieceY][value] = -pieceMask;
      }

      index = 0;
      // For example, 3 orderable pieces give 2 spawn points, while none still gives 1.
      int spawnPoints = MathUtil.min(SPAWN_TABLE.length, MathUtil.max(1, candidateSlots - 1));

      int i;
      int pick;
      // This also stops once four side-1 pieces hold task 1; index advances even when no piece is
      // found.
      while(index < spawnPoints && countState(1) < 4) {
         int originX = SPAWN_TABLE[index][0];
         i = SPAWN_TABLE[index][1];
         int baseScore = SPAWN_TABLE[index][2];
         ++index;
         int taskSlot;
         if ((taskSlot = findNearest(candidatePieces, originX, i, 0, candidateSlots - 1)) != -1) {
            assignTask(candidatePieces[taskSlot], 1, baseScore, originX, i);
            candidatePieces[taskSlot] = -1;
         }
      }

      // With 7 orderable pieces and 4 spawn points used, value is 3 and remaining becomes
      // min(bonusLimit, 2).
      value = MathUtil.max(0, candidateSlots - index);
      int remaining = MathUtil.max(0, MathUtil.min(moveBonus, (value + 1) / 2));
      findCandidates(1);
      // findCandidates returns null, so its results are read from the shared candidates field.
      int[][] flagged = candidates;

      for(i = 0; value > 0 && i < candidateCount; ++i) {
         if (remaining > 0) {
            --remaining;
         }

         --value;
         // The search starts at slot index, the count of slots used so far.
         pick = findNearest(candidatePieces, flagged[i][0], flagged[i][1], index, candidatePieces.length - 1);
         if (pick >= 0) {
            int pieceSlot = candidatePieces[pick];
            candidatePieces[pick] = -1;
            ++index;
            // Site (0, 5) gets task 4 with delay 85; other sites get task 5.
            if (flagged[i][0] == 0 && flagged[i][1] == 5) {
               assignTask(pieceSlot, 4, 85, flagged[i][0], flagged[i][1]);
            } else {
               assignTask(pieceSlot, 5, 65, flagged[i][0], flagged[i][1]);
            }
         }
      }

      while(remaining > 0) {
         --remaining;

         // Scans from the end for a piece with task 0; slot 0 is left for the check below.
         for(i = candidatePieces.length - 1; i > 0 && (candidatePieces[i] == -1 || GameBoard.pieceData[1][candidatePieces[i]][10] != 0); --i) {
         }

         if (candidatePieces[i] != -1 && GameBoard.pieceData[1][candidatePieces[i]][10] == 0) {
            pick = candidatePieces[i];
            candidatePieces[i] = -1;
            assignNearestHole(pick, 60);
         }
      }

      // Every piece still without a task gets a short step to a free neighbouring cell.
      for(i = 0; i < candidatePieces.length; ++i) {
         if ((pick = candidatePieces[i]) != -1 && GameBoard.pieceData[1][pick][10] == 0) {
            int targetX = GameBoard.pieceData[1][pick][0];
            int targetY = GameBoard.pieceData[1][pick][1];
            int offset;
            // If the chosen neighbour is not free, the target stays the piece's own cell.
            if (GameScreen3.randomBool()) {
               offset = GameScreen3.randomOffset(1);
               if (isFreeCell(targetX + offset, targetY)) {
                  targetX += offset;
               }
            } else {
               offset = GameScreen3.randomOffset(1);
               if (isFreeCell(targetX, targetY + offset)) {
                  targetY += offset;
               }
            }

            // After the jitter in assignTask, the delay lands between 20 and 58.
            assignTask(pick, 3, 20 + GameScreen3.nextRandom(30), targetX, targetY);
         }
      }

      System.gc();
   }

   /**
    * Cells outside the five-by-six board count as not free.
    */
   private static final boolean isFreeCell(int x, int y) {
      if (x >= 0 && y >= 0 && x < 5 && y < 6) {
         return occupancy[y][x] == 0;
      } else {
         return false;
      }
   }

   /**
    * Assigns a task whose target is the piece's current cell.
    */
   private static final void markTarget(int pieceSlot, int type, int delay) {
      if (pieceSlot < GameBoard.pieceCounts[1]) {
         assignTask(pieceSlot, type, delay, GameBoard.pieceData[1][pieceSlot][0], GameBoard.pieceData[1][pieceSlot][1]);
      }

   }

   /**
    * Values are stored as bytes in slots 10 to 13; a target of -1 stays -1.
    */
   private static final void assignTask(int pieceSlot, int type, int delay, int targetX, int targetY) {
      if (pieceSlot < GameBoard.pieceCounts[1]) {
         // Adds 0..9 and clamps to 10..100: a base of 100 stays 100, while a base of 90 becomes
         // 90..99.
         delay = MathUtil.max(10, MathUtil.min(100, delay + GameScreen3.nextRandom(10)));
         GameBoard.pieceData[1][pieceSlot][10] = (byte)type;
         GameBoard.pieceData[1][pieceSlot][11] = (byte)delay;
         GameBoard.pieceData[1][pieceSlot][12] = (byte)targetX;
         GameBoard.pieceData[1][pieceSlot][13] = (byte)targetY;
      }

   }

   /**
    * Counts side-1 pieces whose task type equals state.
    */
   private static final int countState(int state) {
      int total = 0;

      for(int index = 0; index < GameBoard.pieceCounts[1]; ++index) {
         if (GameBoard.pieceData[1][index][10] == state) {
            ++total;
         }
      }

      return total;
   }

   // Collects flagged pieces with no negative occupancy cell within the radius; results go to candidates.
   private static final int[][] findCandidates(int radius) {
      candidateCount = 0;
      int pieceIndex = 0;

      int pieceX;
      for(int pieceY; pieceIndex < 10; ++pieceIndex) {
         // Only sites with flag 64 are considered, and at most 10 are scanned.
         if ((GameBoard.sites[pieceIndex][2] & '@') != 0) {
            pieceX = GameBoard.sites[pieceIndex][0];
            pieceY = GameBoard.sites[pieceIndex][1];
            boolean blocked = false;
            int ring = 0;

            for(; ring <= radius && !blocked; ++ring) {
               for(int deltaY = -ring; deltaY <= ring && !blocked; ++deltaY) {
                  for(int deltaX = -ring; deltaX <= ring && !blocked; ++deltaX) {
                     int checkX = pieceX + deltaX;
                     int checkY = pieceY + deltaY;
                     // One negative occupancy cell, a side-0 piece, within the square around the
                     // site excludes it.
                     if (checkX >= 0 && checkY >= 0 && checkX < 5 && checkY < 6 && occupancy[checkY][checkX] < 0) {
                        blocked = true;
                     }
                  }
               }
            }

            if (!blocked) {
               int slot = candidateCount++;
               candidates[slot][0] = pieceX;
               candidates[slot][1] = pieceY;
            }
         }
      }

      return null;
   }

   /**
    * Returns the slot in taskIndices, not the piece index, of the nearest piece by squared
    * distance. It returns -1 for an empty range or all-cleared slots, and equal distances keep the
    * earlier slot.
    */
   private static final int findNearest(int[] taskIndices, int targetX, int targetY, int startIndex, int endIndex) {
      int bestDistance = Integer.MAX_VALUE;
      int bestSlot = -1;
      int taskSlot = startIndex;

      for(int index = endIndex; taskSlot <= index; ++taskSlot) {
         int taskIndex;
         if ((taskIndex = taskIndices[taskSlot]) != -1) {
            int sourceX = GameBoard.pieceData[1][taskIndex][0];
            int sourceY = GameBoard.pieceData[1][taskIndex][1];
            int distance;
            if ((distance = (sourceX - targetX) * (sourceX - targetX) + (sourceY - targetY) * (sourceY - targetY)) < bestDistance) {
               bestSlot = taskSlot;
               bestDistance = distance;
            }
         }
      }

      return bestSlot;
   }

   /**
    * Targets the nearest side-0 cell by squared distance; with none present the target stays (-1,
    * -1).
    */
   private static final void assignNearestHole(int pieceSlot, int delay) {
      int bestDistance = Integer.MAX_VALUE;
      int bestX = -1;
      int bestY = -1;
      int originX = GameBoard.pieceData[1][pieceSlot][0];
      int originY = GameBoard.pieceData[1][pieceSlot][1];

      for(int y = 0; y < 6; ++y) {
         for(int x = 0; x < 5; ++x) {
            int distance;
            if (occupancy[y][x] < 0 && (distance = (originX - x) * (originX - x) + (originY - y) * (originY - y)) < bestDistance) {
               bestDistance = distance;
               bestX = x;
               bestY = y;
            }
         }
      }

      // Task 6 is written even if no side-0 cell was found.
      assignTask(pieceSlot, 6, delay, bestX, bestY);
   }

   static {
      LIMITS = new int[]{300, 200, 40};
      WEIGHTS = new int[]{10, 4, 1};
      SPAWN_TABLE = new int[][]{{4, 0, 90}, {3, 0, 80}, {4, 1, 80}, {3, 1, 70}};
   }
}
