/*
 * Runs a menu-stack front end for a two-player ship battle and a campaign map, with screens
 * identified by small integer ids. onSelect builds a screen's menu when it reaches the top of the
 * stack, onInput and onProgress route key events and timer ticks by screen id, and drawScreen
 * paints the board or map under the top menu. Battle events from Fleet are drained by processQueue
 * and turned by handleEvent into sounds, queued messages and screen changes, with a tutorial
 * script layered on top. Settings, meaning the inputState ints followed by GameBoard data, and an
 * interrupted battle are written with Data streams into settingsData and saveData and read back in
 * the same order. The static screenFlags bit set is shared by input, tick and draw code to request
 * redraws, layout rebuilds, level-bar updates and sound playback.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most of the state this screen reads and changes lives in static fields of Fleet, GameBoard and
 * Hud, so the order of calls into those classes matters more than the fields declared here.
 */
public final class GameScreen3 extends StackMenu {

	/**
	 * Indexed by the size choice 0..2 of the setup screen; the value is both width and height of
	 * the random boards, for example choice 1 gives 10 by 10.
	 */
	public static final int boardSizes[] = {
			7, 10, 12 };

	/**
	 * The first three rows match the size choices and are given to Fleet.setFleet for both
	 * players; the last two rows are the tutorial fleets.
	 */
	public static final int fleetCompositions[][] = {
			{ 0, 1, 1, 1, 0 }, { 0, 1, 1, 1, 1 }, { 0, 2, 2, 1, 1 }, { 0, 1, 0, 0, 1 }, { 0, 0, 1, 0, 0 } };

	/**
	 * Derived from the array length, so the tutorial rows must remain the last two rows of
	 * fleetCompositions.
	 */
	private static final int tutorialOwnFleet = fleetCompositions.length - 2;

	private static final int tutorialEnemyFleet = fleetCompositions.length - 1;

	/**
	 * Row i of the item menu on screen 7 stands for itemCodes[i] and uses texts[36 + i];
	 * chooseItem fires at once for codes 10 and 128.
	 */
	public static final int itemCodes[] = {
			0, 22, 23, 57, 24, 5, 4, 10, 128 };

	/**
	 * Set by the constructor; the static helpers in this class do not go through it.
	 */
	public static GameScreen3 instance;

	/**
	 * Both sizes are 80 percent of the screen, set in onScreenSize and used for centered menus and
	 * the parent menu.
	 */
	public static int menuWidth;

	public static int menuHeight;

	/**
	 * Filled once by loadStrings; entries whose table id is -1 stay null.
	 */
	public static String[] texts;

	/**
	 * Bits 0 and 1 ask for a redraw and are cleared after a draw with ready tiles, bit 2 asks
	 * onProgress to rebuild the HUD layout, bit 3 asks for a level-bar update, 0x20 marks a queued
	 * sound waiting for a draw and 0x10 lets onProgress play it.
	 */
	public static int screenFlags;

	/**
	 * -1 means no sound is queued; queueSound keeps the highest id until onProgress plays it.
	 */
	public static int pendingSound;

	/**
	 * Main-menu action held back while the introduction runs first, then replayed by onSelect when
	 * screen 0 is selected again; -1 or 0 means none.
	 */
	private int selectedAction;

	/**
	 * Screen pushed after a main-menu choice, 2 for battle setup or 16 for the campaign map;
	 * screen 1 also replaces itself with it after confirming.
	 */
	private int nextScreenId;

	private Menu statsMenu;

	private int[] pieValues;

	private String[][] pieLabels;

	private int statsWidth;

	/**
	 * Milliseconds spent with screen 5 on top during the current battle.
	 */
	private int playTime;

	/**
	 * Value of playTime at the last points award, so updatePlayTime only pays for time since then.
	 */
	private int lastPlayTime;

	/**
	 * Campaign milliseconds outside screen 5, turned into points when the next battle starts on
	 * screen 4.
	 */
	private int campaignTime;

	public boolean battleStarted;

	private boolean menusReady;

	private boolean needsRefresh;

	/**
	 * Set when a campaign battle ends so that reselecting screen 0 pushes the map screen 16 again.
	 */
	private boolean needsReturn;

	private boolean hasPopup;

	/**
	 * Set by replayTransition so that the next onSelect routes back to the battle screen.
	 */
	private boolean redirectNextSelect;

	private boolean needsHudLayout;

	private boolean resumeRequested;

	/**
	 * savedFrom and savedTo hold the transition recorded by resumeSavedBattle; both are -1 when
	 * there is none.
	 */
	private int savedFrom;

	private int savedTo;

	/**
	 * Copy of GameRenderer.imageIds[3..21], taken the first time screen 0 is selected.
	 */
	private static int[] savedImageIds;

	/**
	 * pendingTitle and pendingText hold the follow-up page of a message split at "###", shown when
	 * screen 13 is confirmed.
	 */
	private String pendingTitle;

	private String pendingText;

	/**
	 * Tutorial script position: -1 before the first step, 0 to 5 select a message pair, 6 ends the
	 * tutorial.
	 */
	private int introStep;

	private boolean introAnimating;

	/**
	 * While true in battle, processQueue is not run; onProgress clears it once the HUD timer stops
	 * and then pushes screen 13 if alertPending is set.
	 */
	private boolean waitingForHud;

	private boolean alertPending;

	/**
	 * Text picked by queueMessage, shown by onProgress on its next tick; pendingMessageId is the
	 * flag set once the player dismisses it.
	 */
	private String pendingMessage;

	private int pendingMessageId;

	/**
	 * Counts consecutive events of one type while charge level 0 is at least 5; reaching 4 queues
	 * message 7.
	 */
	private int hitStreak;

	private boolean needsNextTurn;

	private boolean pendingUpdate;

	// Caption of a pie with no data; it is empty.
	private static final String noDataCaption = "";
	/**
	 * One of these pattern ids is picked at random for campaign cells of type 9.
	 */
	private static final int randomPatterns[] = {
			65561, 65562, 65563, 65564, 65565, 65566 };

	// Triples of board x, board y and pattern id
	private static final int specialCellPatterns[] = {
			0, 5, 65554, 0, 4, 65555, 1, 0, 65558, 1, 1, 65557, 1, 5, 65556, 2, 5, 65559, 4, 4, 65552, 4, 3, 65553,
			4, 0, 65560 };

	/**
	 * Set when a saved battle is resumed at load time, so that the next selection of screen 13
	 * queues the round hints.
	 */
	private boolean hintCheckPending = false;

	/**
	 * Settings are read before instance is set, and pendingSound starts at -1 so no sound plays
	 * before one is queued.
	 */
	public GameScreen3() {
		super(3, 25, 104, null, null, 22);
		loadSettings();
		instance = this;
		pendingSound = -1;
	}

	/**
	 * Runs once, from the first loading phase, and sets menusReady at the end.
	 */
	private final void finishLoading() {
		initMenu();
		addScreenCommands();

		// With campaign hintState 4 and no saved battle, a campaign battle is closed through
		// endBattle; gameMode 2 and inProgress are set first so endBattle does not take its early
		// return to screen 0.
		if (GameBoard.hintState == 4 && !hasSaveData()) {
			Fleet.gameMode = 2;
			Fleet.inProgress = true;
			endBattle(false);
		}
		// Set only after endBattle above, so that call skips updateMenuItems.
		menusReady = true;
	}

	/**
	 * Each command id is removed before it is defined again. Command 1004 is the right key of the
	 * result screen 9 and opens statistics; 1005 is the left key of the upgrade screen 23.
	 */
	private static void addScreenCommands() {
		Platform.removeCommand(1004);
		Platform.defineCommand(1004, 435, null, 2);

		Platform.removeCommand(1005);
		Platform.defineCommand(1005, 436, null, 0);
	}

	public final void resetAllSettings() {
		resetSettings();
		saveSettings();
	}

	/**
	 * The counts match the keys handled in onLoadStep: keys 0 and 1 in the first phase, 0 to 3 in
	 * the second.
	 */
	public final int getOwnLoadStepCount(boolean firstPhase) {
		if (firstPhase) {
			return 2;
		}
		return 4;
	}

	/**
	 * Keys 0 to 2 each do their work only while their guard field is unset, so a repeated call
	 * with one of those keys does nothing more.
	 */
	public final void onLoadStep(boolean firstPhase, int key) {
		if (firstPhase) {
			if (key == 0 && !menusReady) {
				finishLoading();
				return;
			}

			if (key == 1 && texts == null) {
				loadStrings();
				return;
			}
		} else {
			// A resume chosen from the main menu is carried out here, after loading, so its
			// replayTransition runs once the screen data is ready.
			if (key == 0 && resumeRequested) {
				hintCheckPending = true;
				resumeRequested = false;
				resumeSavedBattle(true);
				return;
			}

			if (key == 1) {
				if (soundIds == null) {
					soundIds = loadInts(196996);
					return;
				}
			} else if (key == 2) {
				if (GameBoard.scratchInts == null) {
					GameBoard.scratchInts = loadInts(65569);
					return;
				}
			} else if (key == 3) {
				GameRenderer.images[103] = Menu.selectionImage;
			}
		}
	}

	private static void loadStrings() {
		if (texts == null) {
			texts = lookupStrings(loadInts(196993));
		}
	}

	/**
	 * Menus of screens 3 to 27 are dropped; screens 0 to 2 keep theirs.
	 */
	public final void clearCache() {
		super.clearCache();

		for (int i = 3; i < 28; i++) {
			items[i] = null;
		}

		Platform.clearInput();
		soundIds = null;

		Hud.releaseBuffers();
		Fleet.clear();
		LevelGenerator.releaseGrids();

		System.gc();
	}

	/**
	 * resumed is true when a screen comes back to the top rather than being newly shown; most
	 * cases build a new menu only when it is false and otherwise keep the stored one.
	 */
	public final void onSelect(int id, boolean resumed) {
		// Requests a full redraw and a HUD layout rebuild for the newly selected screen.
		screenFlags |= 7;

		if (hintCheckPending && id == 13) {
			hintCheckPending = false;
			queueRoundHints();
		}

		// After a restored battle was replayed, the first selection lands on some screen; ids
		// above 7 other than 27 are popped back to screen 6 if it is on the stack, else to screen
		// 5, and hotseat games get the handover screen 15.
		if (redirectNextSelect) {
			redirectNextSelect = false;
			boolean handled = false;

			if (id > 7 && id != 27) {
				if (contains(6)) {
					popTo(6);
				} else {
					popTo(5);
				}
				handled = true;
			}

			if (Fleet.isHotseat()) {
				push(15);
				handled = true;
			}

			if (handled) {
				return;
			}
		}
		// Layer bounds default to none; cases 5, 6 and 16 set their own.
		topLayer = -1;
		bottomLayer = -1;
		layersDirty = true;

		Menu menu = null;

		switch (id) {
		case 0:
			savedFrom = -1;
			savedTo = -1;
			Hud.clearMessage();

			if (savedImageIds == null) {
				// The original ids are captured only once, so applyImageIds(false), which clears
				// them to -1, cannot overwrite the copy.
				savedImageIds = new int[19];
				System.arraycopy(GameRenderer.imageIds, 3, savedImageIds, 0, 19);
			}

			// The main menu is rebuilt when first shown or after needsRefresh is set by startFight
			// or by the save-overwrite confirmation; the resume item 0 appears only when saved
			// data exists.
			if (!resumed || needsRefresh) {
				needsRefresh = false;
				menu = createMenu(id, 0, Platform.getString(397), 4, 0, 13);
				menu.setItem(1, 0, Platform.getString(431), null, 431);
				menu.setItem(2, 0, Platform.getString(434), null, 434);
				menu.setItem(3, 0, Platform.getString(432), null, 432);

				if (super.hasSaveData()) {
					menu.setItem(0, 0, Platform.getString(425), null, 425);
				}
			}

			if (needsReturn) {
				needsReturn = false;
				push(16);
			}

			// Replays the action deferred by handleMenuItem while the introduction ran.
			if (selectedAction > 0) {
				handleMenuItem(selectedAction);
			}
			break;

		case 1:
			if (!resumed) {
				menu = new Menu();
				menu.setLayout(2, 1, 0);
				addTitle(menu, Platform.getString(428));
				menu.setCommand(2, 0);
				menu.setCommand(7, 1);

				int textId = 429;

				// inputState[7] holds the mode of the saved battle, so a saved campaign battle,
				// mode 2, gets the other warning text.
				if (inputState[7] == 2) {
					textId = 430;
				}
				menu.setItem(0, 1, Platform.getString(textId), null, 0);
			}
			break;

		case 2:
			if (!resumed) {
				String title;

				if (Fleet.gameMode == 3) {
					title = Platform.getString(432);
				} else {
					title = Platform.getString(431);
				}

				menu = createMenu(id, 0, title, 5, 0, 5);
				menu.setItem(0, 0, Platform.getString(419), null, 419);

				String sizeTexts[] = { Platform.getString(421), Platform.getString(422), Platform.getString(423) };

				String orders[] = { Platform.getString(51), Platform.getString(50) };

				menu.setChoice(1, Platform.getString(420), null, sizeTexts, null, 420);

				menu.setChoice(2, Platform.getString(424), null, orders, null, 424);

				// Mode 3 keeps its own size and order in inputState[4] and [5]; other modes use
				// [2] and [3], matching what onInput and onProgress store.
				if (Fleet.gameMode == 3) {
					menu.setChoice(1, inputState[4]);
					menu.setChoice(2, inputState[5]);
				} else {
					menu.setChoice(1, inputState[2]);
					menu.setChoice(2, inputState[3]);
				}
			}
			break;

		case 3:
			if (savedTo != -1 && savedFrom != -1) {
				replayTransition();
			}
			break;

		// Starting a battle: games are counted in inputState[11] for hotseat, [12] for campaign
		// and [10] otherwise, with the tutorial not counted.
		case 4:
			if (!resumed) {
				if (!Fleet.isTutorial()) {
					if (Fleet.isHotseat()) {
						inputState[11]++;
					} else if (Fleet.gameMode == 2) {
						inputState[12]++;
					} else {
						inputState[10]++;
					}
				}

				if (Fleet.gameMode == 2) {
					GameBoard.hintState = 4;
				}
				saveSettings();

				// The tutorial is not persisted, so settings stored for it reach storage only
				// through a later persist.
				if (!Fleet.isTutorial()) {
					persist();
				}

				battleStarted = true;
				resetBattle();
				Fleet.prepare();
				startFight();
				Hud.rebuildLayout();
				playTime = 0;
				lastPlayTime = 0;

				// Campaign milliseconds become whole seconds: for example 125400 ms gives 125400 /
				// 1000 = 125, and * 60 / 60 keeps 125.
				if (Fleet.gameMode == 2 && campaignTime > 0) {
					addPoints(campaignTime / 1000 * 60 / 60, false);
				}
				campaignTime = 0;
				// The battle screen replaces screen 4 so that popping from the battle does not
				// come back to the start screen.
				replaceTop(5);

				if (Fleet.isHotseat()) {
					push(15);
				}
			}
			break;

		case 5:
			if (battleStarted) {
				topLayer = 27;
				bottomLayer = 9;
			}
			break;

		// Screen 6 handles the current player's placement; its inventory screen 27 is pushed once
		// per player, outside the tutorial.
		case 6:
			topLayer = 1;
			bottomLayer = 9;
			needsNextTurn = true;

			if (!resumed && Fleet.fleetCounts[Fleet.currentPlayer()] == 0) {
				String message;

				if (Fleet.playerFlags[(Fleet.currentPlayer() << 1) + 1]) {
					message = texts[19];
				} else {
					message = texts[20];
				}
				Hud.showMessage(message, 1500);
			}

			if (!Fleet.inventoryShown[Fleet.currentPlayer()] && !Fleet.isTutorial()) {
				Hud.clearMessage();
				push(27);
			}
			break;

		case 7:
			if (!resumed) {
				menu = createMenu(7, 0, texts[32], 9, 0, 5);
				int first = -1;
				int count = 0;

				// Lists items the current player holds, leaving out the one already selected
				// except code 0, and remembers the first listed row.
				for (int i = 0; i < 9; i++) {
					if (Fleet.hasItem(Fleet.currentPlayer(), itemCodes[i])
							&& (Fleet.selectedItem[Fleet.currentPlayer()] != itemCodes[i] || itemCodes[i] == 0)) {
						menu.setItem(i, 0, texts[36 + i], null, i);

						if (count == 0) {
							first = i;
						}

						count++;
					}
				}

				// A single available item is selected without asking
				if (count == 1) {
					pop();
					chooseItem(first);
				}
				Hud.updateHud();
			}
			break;

		// Result screen; winner 0 means player 0 won, and the win sound 8 or loss sound 7 is
		// queued with the texts.
		case 9:
			if (!resumed) {
				String title;
				String message;

				if (Fleet.gameMode == 3) {
					queueSound(8);

					if (Fleet.getWinner() == 0) {
						title = Platform.getString(448);
						message = Platform.getString(455);
					} else {
						title = Platform.getString(449);
						message = Platform.getString(456);
					}
				} else if (Fleet.getWinner() == 0) {
					title = Platform.getString(447);

					if (Fleet.gameMode == 2 && GameBoard.pendingScore != 0) {
						message = Platform.format(texts[22],
								new String[] { Integer.toString(GameBoard.pendingScore) });
					} else if (!Fleet.playerFlags[3]) {
						message = Platform.getString(452);
					} else {
						message = texts[23];
					}

					queueSound(8);
				} else {
					title = Platform.getString(449);

					if (!Fleet.playerFlags[1]) {
						message = Platform.getString(454);
					} else {
						message = texts[24];
					}

					queueSound(7);
				}

				// Right key 1004 is the command that onInput turns into the statistics screen 10.
				menu = createMenu(id, 1, title, 1, 1, 1004);
				menu.setItem(0, 1, message, null, 0);

				if (Fleet.isCampaign()) {
					Hud.setActive(false);
				}
			}
			break;

		// For each player: a header row, the player's own shotStats[0], the other player's
		// shotStats[3] with a text that depends on playerFlags, and the accuracy, so 8 of the 10
		// rows are used.
		case 10:
			if (!resumed) {
				menu = createMenu(id, 1, texts[131], 10, -1, 5);

				String values[] = new String[1];
				int row = 0;

				for (int player = 0; player < 2; player++) {
					menu.setItem(row++, 1, texts[25 + player], null, 0);
					int own = player * 5;
					int other = (1 - player) * 5;

					values[0] = Integer.toString(Fleet.shotStats[0 + own]);
					menu.setItem(row++, 1, Platform.format(texts[132], values), null, 0);

					values[0] = Integer.toString(Fleet.shotStats[3 + other]);

					String result = texts[134];

					if (!Fleet.playerFlags[(player << 1) + 0]) {
						result = texts[135];
					}
					menu.setItem(row++, 1, Platform.format(result, values), null, 0);

					values[0] = Integer.toString(Fleet.getAccuracy(player)) + "%";
					menu.setItem(row++, 1, Platform.format(texts[133], values), null, 0);
				}
			}
			break;

		// Help texts sit in pairs; the odd index of pair i becomes item 3 + i, which onProgress
		// turns back into the pair for its popup.
		case 11:
			if (!resumed) {
				menu = createMenu(id, 0, Platform.getString(426), 10, 0, 5);

				for (int i = 0; i < 6; i++) {
					String text = texts[0 + (i << 1) + 1];

					if (text != null && text.length() > 0) {
						menu.setItem(3 + i, 0, text, null, 3 + i);
					}
				}

				if (Fleet.gameMode == 2 && Fleet.isCampaign()) {
					Image[] indicators = {
							GameRenderer.images[102], GameRenderer.images[102], GameRenderer.images[102] };
					menu.setItem(1, 0, texts[49], indicators, 1);
				}

				if (!Fleet.isTutorial() && !Fleet.isCampaign()) {
					menu.setItem(9, 0, Platform.getString(427), null, 9);
				}
			}
			break;

		case 14:
			if (!resumed) {
				String message;
				String title;

				if (Fleet.isTutorial()) {
					message = Platform.getString(418);
					title = Platform.getString(417);
				} else {
					message = Platform.getString(414);
					title = Platform.getString(413);
				}
				menu = new Menu();
				menu.setLayout(2, 1, 3);
				addTitle(menu, title);
				menu.setCommand(2, 0);
				menu.setCommand(7, 1);
				menu.setItem(0, 1, message, null, 0);
			}
			break;

		case 15:
			if (!resumed) {
				menu = new Menu();
				menu.setLayout(2, 1, 3);
				addTitle(menu, Platform.getString(433));
				menu.setCommand(1, 0);
				menu.setItem(0, 1, texts[25 + Fleet.localPlayer], null, 0);
				queueSound(1);
			}
			break;

		// The three phase checks are sequential, so a phase that loadLevel changes is acted on in
		// the same call.
		case 16:
			topLayer = 27;
			bottomLayer = 9;

			updateMenuItems();
			Hud.layoutHud();

			if (GameBoard.phase == 0) {
				GameBoard.loadLevel();
			}

			if (GameBoard.phase == 1) {
				push(26);
			}

			if (GameBoard.phase == 2) {
				GameBoard.cursor[0] = 1;
				GameBoard.cursor[1] = 4;
			}

			if (!resumed) {
				if (GameBoard.hintState == 0) {
					GameBoard.hoverIndex = -1;
				}
				Hud.setActive(true);
			}

			GameBoard.setPendingCost(0);

			// Only shown when pushing screen 26 above has not covered the map.
			if (currentScreen() == 16) {
				showTurnMessage();
			}
			break;

		// Confirmation before a campaign battle at the cursor cell; the slot found with mask 32
		// picks its texts by its low 4 bits, and the message is formatted with both players'
		// points.
		case 17:
			if (!resumed) {
				boolean infoOnly = false;

				byte x = GameBoard.cursor[0];
				byte y = GameBoard.cursor[1];
				int slotFlags = GameBoard.findSlotAt(x, y, 32);
				boolean climb = GameBoard.findSlotAt(x, y, 16) != -1 && !GameBoard.isContested(x, y);
				String title;
				String message;

				if (GameBoard.hintState == 2) {
					infoOnly = true;
					title = texts[53];

					if (climb) {
						message = texts[55];
					} else {
						message = texts[54];
					}
				} else if (slotFlags != -1) {
					int slot = slotFlags & 0xf;
					title = texts[74 + slot];
					message = texts[79 + slot];
				} else if (climb) {
					if (x == 4 && y == 0) {
						title = texts[78];
						message = texts[83];
					} else {
						title = Platform.getString(485);
						message = Platform.getString(486);
					}
				} else {
					title = texts[51];
					message = texts[52];
				}
				message = Platform.format(message,
						new String[] { Integer.toString(Fleet.getPoints(0)), Integer.toString(Fleet.getPoints(1)) });

				int leftKey;
				int rightKey;

				// In hintState 2 the screen only informs, so it gets a single left key and no
				// right key.
				if (infoOnly) {
					leftKey = 1;
					rightKey = -1;
				} else {
					leftKey = 2;
					rightKey = 7;
				}
				menu = createMenu(id, 1, title, 1, leftKey, rightKey);
				menu.setItem(0, 1, message, null, 0);

				Hud.setActive(false);
			}
			break;

		case 18:
			if (!resumed) {
				updateMenuItems();
				String message;
				String title;

				if (GameBoard.isVictory()) {
					message = texts[91];
					title = texts[89];
				} else if (GameBoard.pieceCounts[0] == 0) {
					message = texts[92];
					title = texts[90];
				} else {
					message = texts[93];
					title = texts[90];
				}

				menu = createPopup(id, title, message, true);

				if (GameBoard.isVictory()) {
					queueSound(8);
					break;
				}
				queueSound(7);
			}
			break;

		// After a campaign battle: a treasure popup, else a captured-outpost popup unless the
		// cursor is at (4, 0), else straight back through returnToMenu.
		case 19:
			if (!resumed) {
				if (GameBoard.treasureId != -1) {
					menu = createPopup(id, texts[74 + GameBoard.treasureId], texts[84 + GameBoard.treasureId],
							true);
					break;
				}

				if (GameBoard.capturedOutpostId != -1 && (GameBoard.cursor[0] != 4 || GameBoard.cursor[1] != 0)) {
					menu = createPopup(id, texts[65], texts[67], true);
					break;
				}
				returnToMenu();
			}
			break;

		case 20:
			if (!resumed) {
				if (!GameBoard.advanceStage()) {
					returnToMenu();
					break;
				}
				String message = Platform.format(texts[64], new String[] {
						Integer.toString(GameBoard.progress),
						GameBoard.stageName() });
				menu = createPopup(id, texts[63], message, true);
			}
			break;

		// Without flag 0x40 on the slot, a popup replaces screen 21; otherwise the upgrade screen
		// opens.
		case 21:
			if (!resumed) {
				int flags = GameBoard.findSlotAt(GameBoard.cursor[0], GameBoard.cursor[1], 48);

				String title = null;
				String message = null;

				if ((flags & 0x40) == 0) {
					title = texts[68];
					message = texts[69];
				}

				if (message != null) {
					hasPopup = true;
					items[24] = createPopup(24, title, message, hasPopup);
					replaceTop(24);
					break;
				}
				openUpgrades();
			}
			break;

		case 22:
			if (!resumed) {
				// Revealed cells as a percentage of 30, for example 12 revealed cells give 100 *
				// 12 / 30 = 40%.
				String percent = new StringBuffer().append(100 * GameBoard.countRevealed() / 30).append("%")
						.toString();
				String message = Platform.format(texts[56], new String[] {
						GameBoard.stageName(),
						Integer.toString(GameBoard.progress),
						percent,
						Integer.toString(GameBoard.countSlots(64) - 1),
						Integer.toString(3 - GameBoard.countSlots(32)) });
				menu = createPopup(id, texts[49], message, false);
			}
			break;

		case 23: {
			// Six bought levels in total count as complete; the screen is then shown read-only as
			// popup 24.
			boolean allBought = MathUtil.sum(GameBoard.upgradeLevels) == 6;

			if (!resumed) {
				String title = texts[27];

				if ((GameBoard.upgradeTarget & 2) != 0) {
					title = texts[96];
				}

				int layout = allBought ? 1 : 0;

				menu = new Menu();
				menu.setLayout(layout, 6, 0);
				addTitle(menu, title);

				if (allBought) {
					menu.setCommand(1, 0);
				} else {
					menu.setCommand(1005, 0);
					menu.setCommand(5, 1);
				}

				// Row 0 shows the funds; rows 1 to 4 show counters k = 4 down to 1, and the item
				// code 5 - i equals k, which onProgress passes to buyUpgrade, for example row 1
				// gives code 4.
				for (int i = 0; i < 5; i++) {
					int itemType = 1;
					String text;

					if (i == 0) {
						text = Platform.format(texts[50],
								new String[] { Integer.toString(GameBoard.spendableFunds()) });
					} else {
						int k = 5 - i;
						text = Platform.format(texts[28], new String[] {
								texts[44 + k],
								Integer.toString(GameBoard.upgradeLevels[k]),
								Integer.toString(GameBoard.maxUpgrades[k]),
								Integer.toString(GameBoard.upgradeCosts[k]) });

						if (!allBought) {
							itemType = 0;
						}
					}

					if (text != null) {
						menu.setItem(i, itemType, text, null, 5 - i);
					}
				}

				if (allBought) {
					hasPopup = true;
					items[24] = menu;
					menu = null;
					replaceTop(24);
				}
				break;
			}
			// On return to the top the existing menu is kept and progress is set to 512, the value
			// drawScreen passes as the end of the menu's progress range.
			progress = 512;
			break;
		}

		case 25:
			if (!resumed) {
				updateMenuItems();
				String message = Platform.getString(416);

				menu = new Menu();
				menu.setLayout(2, 1, 3);
				addTitle(menu, Platform.getString(415));
				menu.setCommand(2, 0);
				menu.setCommand(7, 1);
				menu.setItem(0, 1, message, null, 0);
			}
			break;

		case 26:
			// The tutorial sequence restarts each time screen 26 is selected, resumed or not.
			GameBoard.resetTutorial();
			menu = GameBoard.nextTutorialScreen();
			break;

		// Inventory of the current player; it marks the inventory as shown so screen 6 does not
		// push it again.
		case 27: {
			int counters[] = Fleet.typeCounts[Fleet.currentPlayer()];
			Fleet.inventoryShown[Fleet.currentPlayer()] = true;

			boolean hasFleet;
			String title;

			if (hasFleet = Fleet.playerFlags[(Fleet.currentPlayer() << 1) + 1]) {
				title = texts[30];
			} else {
				title = texts[31];
			}

			menu = new Menu();
			int flags = 0;

			if (!hasFleet) {
				flags = 3;
			}
			menu.setLayout(2, 5, flags);
			addTitle(menu, title);
			menu.setCommand(1, 0);

			if (hasFleet) {
				int i = 0;

				// Counters are listed from index 4 down to 1, using texts[44 + j] for their names.
				for (int j = 4; j >= 1; j--) {
					String result = Platform.format(texts[29], new String[] {
							texts[44 + j],
							Integer.toString(counters[j]) });
					menu.setItem(i++, 1, result, null, 0);
				}
				break;
			}
			menu.setItem(0, 1, texts[20], null, 0);
			break;
		}

		default:
			break;
		}

		// Resumed screens leave menu null and keep their stored menu.
		if (menu != null) {
			items[id] = menu;
		}

		layoutMenu();
		GameMidlet.getInstance().resetTiming();
	}

	/**
	 * eventType 0 is a press, 2 a repeat and 3 a release; confirm is a pressed action 53 or a
	 * released event 0, 1, 2 or 4.
	 */
	public final void onInput(int id, int eventType, int event) {
		boolean pressed = eventType == 0;
		boolean repeated = eventType == 2;
		boolean released = eventType == 3;

		int action = Platform.getKeyChar(event);
		boolean confirm = pressed && action == 53
				|| released && (event == 1 || event == 0 || event == 4 || event == 2);

		int dx = keyToDx(action);
		int dy = keyToDy(action);

		// Release events 9, 27, 13 and 5 are handled for every screen before the per-screen
		// switch.
		if (released) {
			if (event == 9) {
				Platform.clearInput();
				setActive(true);
				return;
			}

			if (event == 27) {
				push(11);
				return;
			}

			// Closing the upgrade screen commits its purchases; closing setup stores its choices
			// and closing the main menu saves settings before the pop.
			if (event == 13 || event == 5) {
				if (id == 23) {
					commitUpgrades();
					return;
				}

				if (id == 2) {
					if (Fleet.gameMode == 3) {
						inputState[4] = items[2].getChoice(1);
						inputState[5] = items[2].getChoice(2);
					} else {
						inputState[2] = items[2].getChoice(1);
						inputState[3] = items[2].getChoice(2);
					}
				} else if (id == 0) {
					saveSettings();
					persist();
				}
				pop();
				return;
			}
		}

		switch (currentScreen()) {
		case 1:
			if (confirm) {
				// Confirming the overwrite: the old battle is restored and ended through endBattle
				// so its results are counted, then the save is discarded; gameMode is put back
				// afterwards because the restore and end may change it.
				int oldGameMode = Fleet.gameMode;

				if (restoreBattle(false)) {
					Fleet.inProgress = true;
					endBattle(false);
					needsReturn = false;
				}

				saveData = null;
				inputState[7] = -1;
				saveSettings();
				persist();
				needsRefresh = true;
				Fleet.gameMode = oldGameMode;
				replaceTop(nextScreenId);
				return;
			}

			if (released && event == 7) {
				pop();
				return;
			}
			break;

		case 5:
			// Battle input is taken only as a press or repeat, during an active turn of the local
			// player, while no player switch is running, and not while the tutorial waits for the
			// HUD.
			if (Fleet.isTutorial() && waitingForHud || !pressed && !repeated || !Fleet.isTurnActive()
					|| Fleet.currentPlayer() != Fleet.localPlayer || Fleet.switchingPlayer) {
				break;
			}

			if (dx == 0 && dy == 0) {
				if (action == 49) {
					Fleet.toggleView();
					screenFlags |= 7;
				} else if (confirm) {
					applyMove(id, true, dx, dy);
				} else if (action == 42) {
					openItemMenu();
				}
			} else {
				applyMove(id, false, dx, dy);
			}

			// Without a selected item the player falls back to item row 0.
			if (Fleet.selectedItem[Fleet.currentPlayer()] == -1) {
				chooseItem(0);

				if (!Fleet.hasEvents()) {
					Hud.updateCursor();
				}
			}
			break;

		case 6:
			if (Fleet.currentPlayer() == Fleet.localPlayer) {
				if (confirm) {
					applyMove(id, true, dx, dy);
					break;
				}

				if (pressed || repeated) {
					if (dx == 0 && dy == 0) {
						if (action == 49) {
							Fleet.toggleView();
							screenFlags |= 7;
						}
						break;
					}
					applyMove(id, false, dx, dy);
				}
			}
			break;

		case 9:
			if (confirm) {
				returnToMenu();
				break;
			}

			if (released && event == 1004) {
				push(10);
			}
			break;

		case 13:
			// Confirm first shows the follow-up page if the message had one.
			if (confirm && pendingText != null) {
				showMessage(pendingTitle, pendingText);
				break;
			}

			if (!confirm && (!released || event != 14)) {
				break;
			}
			// Dismissing, by confirm or release event 14, marks the message flag so queueMessage
			// never picks it again, and saves that flag.
			setFlag(pendingMessageId);
			saveSettings();

			if (Fleet.isTutorial() && event == 14) {
				endBattle(true);
				break;
			}
			pop();
			break;

		case 14:
			// Confirm or release event 2 leaves the battle through endBattle; release event 7
			// cancels and reactivates.
			if (!confirm && (!released || event != 2)) {
				if (released && event == 7) {
					pop();
					setActive(true);
				}
				break;
			}
			pop();
			endBattle(true);
			break;

		case 15:
			if (confirm) {
				Platform.clearInput();
				pop();

				if (Fleet.roundCount == 0) {
					String message;

					if (Fleet.playerFlags[(Fleet.currentPlayer() << 1) + 1]) {
						message = texts[19];
					} else {
						message = texts[20];
					}
					Hud.showMessage(message, 1500);
					break;
				}
				Hud.showStatusMessage();
			}
			break;

		case 16:
			// The map takes input only without a pending hint and in subPhase 0: 49 selects the
			// next piece, 51 opens the status screen, 42 the upgrades, and directions move.
			if (GameBoard.hintState == 0 && GameBoard.subPhase == 0) {
				if (confirm) {
					applyMove(id, confirm, dx, dy);
					break;
				}

				if (!pressed && !repeated) {
					break;
				}

				if (action == 49) {
					GameBoard.selectNextPiece();
					screenFlags |= 7;
					break;
				}

				if (action == 51) {
					push(22);
					break;
				}

				if (action == 42) {
					openUpgrades();
					break;
				}

				if (dx == 0 && dy == 0) {
					break;
				}
				applyMove(id, confirm, dx, dy);
			}
			break;

		case 17:
			if (confirm) {
				// Confirming a campaign attack counts it in extraFlags and replaces screen 17 with
				// the battle start screen 4.
				GameBoard.extraFlags++;
				replaceTop(4);
				break;
			}

			// Cancelling undoes the move that led onto the cell and clears the hint.
			if (released && event == 7) {
				GameBoard.hintState = 0;
				GameBoard.undoMove();
				popTo(16);
			}
			break;

		case 18:
			if (confirm) {
				// A finished campaign is counted in inputState[16], the map is reset to phase 0
				// and the stack returns to the main menu.
				inputState[16]++;
				pendingUpdate = true;
				needsReturn = false;
				GameBoard.phase = 0;
				popTo(0);
			}
			break;

		case 19:
			if (confirm) {
				returnToMenu();
			}
			break;

		case 20:
			if (confirm) {
				returnToMenu();
			}
			break;

		case 22:
			if (pressed && action == 51) {
				pop();
			}
			break;

		case 24:
			if (hasPopup && confirm) {
				pop();
			}
			break;

		case 25:
			if (!confirm && (!released || event != 2)) {
				if (released && event == 7) {
					pop();
					setActive(true);
				}
				break;
			}
			GameBoard.phase = 0;
			popTo(16);
			break;

		case 26:
			if (confirm) {
				Menu next;

				// Confirm advances the tutorial pages; once nextTutorialScreen returns null the
				// map enters phase 2. The method returns without forwarding the key because the
				// menu was replaced.
				if ((next = GameBoard.nextTutorialScreen()) == null) {
					GameBoard.phase = 2;
					pop();
					break;
				}
				items[26] = next;
				layoutMenu();
				return;
			}

			// Skipping the tutorial with release event 14 also sets flag 1.
			if (released && event == 14) {
				GameBoard.phase = 2;
				setFlag(1);
				pop();
			}
			break;

		case 27:
			if (confirm) {
				pop();
				String message;

				if (Fleet.playerFlags[(Fleet.currentPlayer() << 1) + 1]) {
					message = texts[19];
				} else {
					message = texts[20];
				}
				Hud.showMessage(message, 1500);
			}
			break;

		default:
			break;
		}
		Menu menu;

		// After the screen logic, the key still goes to the menu stored for id.
		if ((menu = items[id]) != null) {
			menu.onKey(event, eventType);
		}
	}

	/**
	 * Screen 5 fires or moves the aim, screen 6 confirms or moves a placement, and screen 16
	 * selects pieces or moves them on the map.
	 */
	private final void applyMove(int id, boolean confirm, int dx, int dy) {
		screenFlags |= 7;

		switch (id) {
		case 5:
			// Firing waits until queued events are processed and the HUD timer has stopped.
			if (confirm) {
				if (!Fleet.hasEvents() && !Hud.isTimerActive()) {
					Fleet.fire();
					return;
				}
				break;
			}
			Fleet.moveCursor(dx, dy);
			break;

		case 6:
			if (confirm) {
				// A confirmed placement closes screen 6.
				if (Fleet.confirmSelection()) {
					pop();
					return;
				}
				break;
			}
			Fleet.moveCursor(dx, dy);
			return;

		case 16:
			// Map input is ignored while a map animation runs.
			if (GameBoard.animationTimer == 0) {
				if (confirm) {
					// Confirm toggles: an active selection is cleared, otherwise the own piece at
					// the cursor is selected.
					if (GameBoard.hoverIndex != -1) {
						GameBoard.hoverIndex = -1;
						return;
					}
					GameBoard.hoverIndex = GameBoard.findPieceAt(0, GameBoard.cursor[0], GameBoard.cursor[1]);
					int flags;

					// With no own piece there, a slot matched by mask 48 opens screen 21 if it has
					// flag 0x10, else an info popup whose texts depend on the cell type: 70 and 71
					// for type 1, 72 and 73 otherwise.
					if (GameBoard.hoverIndex == -1
							&& (flags = GameBoard.findSlotAt(GameBoard.cursor[0], GameBoard.cursor[1], 48)) != -1) {
						if ((flags & 0x10) != 0) {
							push(21);
							return;
						}

						int index;

						if (GameBoard.cells[GameBoard.cursor[1]][GameBoard.cursor[0]][0] == 1) {
							index = 70;
						} else {
							index = 72;
						}
						hasPopup = true;
						items[24] = createPopup(24, texts[index], texts[index + 1], hasPopup);
						push(24);
						return;
					}
					break;
				}

				// Moving a selected piece onto a slot matched by mask 32 sets hintState 1, which
				// updateCampaign turns into a battle setup.
				if (GameBoard.subPhase == 0 && GameBoard.movesLeft > 0 && GameBoard.moveCursor(dx, dy)
						&& GameBoard.hoverIndex != -1
						&& GameBoard.findSlotAt(GameBoard.cursor[0], GameBoard.cursor[1], 32) != -1) {
					GameBoard.hintState = 1;
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * With items disabled, or none usable, a popup explains why instead of opening the item menu.
	 */
	private final void openItemMenu() {
		String message = null;

		if (!Fleet.itemsEnabled) {
			message = texts[33];
		} else if (Fleet.hasUsableItems()) {
			push(7);
		} else {
			message = texts[34];
		}

		if (message != null) {
			hasPopup = true;
			items[24] = createPopup(24, null, message, hasPopup);
			push(24);
		}
	}

	/**
	 * Applies a main-menu choice; the choice is cleared first so it runs at most once unless it is
	 * deferred again.
	 */
	private final void handleMenuItem(int action) {
		selectedAction = -1;

		// The first game outside the campaign starts with the introduction
		if (action != 434 && hasFlag(0) == 0) {
			selectedAction = action;
			applyImageIds(false);
			startTutorial(false);
			return;
		}

		switch (action) {
		case 425:
			// Resume restores the original image ids and leaves the restore itself to onLoadStep.
			applyImageIds(true);
			resumeRequested = true;
			push(3);
			return;

		case 431:
			Fleet.gameMode = 1;
			nextScreenId = 2;
			break;

		case 432:
			Fleet.gameMode = 3;
			nextScreenId = 2;
			break;

		case 434:
			Fleet.gameMode = 2;
			nextScreenId = 16;
			break;

		default:
			break;
		}
		// Original image ids are kept only for the campaign map; other modes clear ids 3 to 21.
		applyImageIds(nextScreenId == 16);

		// With saved data present, screen 1 asks before the save is overwritten and then replaces
		// itself with nextScreenId.
		if (super.hasSaveData()) {
			push(1);
			return;
		}
		push(nextScreenId);
	}

	/**
	 * Becoming inactive relayouts the menu and redraws; becoming active saves a battle in progress
	 * and selects the first parent entry.
	 */
	public final void onActivate(boolean active) {
		if (!active) {
			layersDirty = true;
			layoutMenu();
			screenFlags |= 7;
		}

		if (active) {
			if (Fleet.inProgress) {
				saveBattle();
			}
			parent.select(0);
		}
		updateMenuItems();
	}

	public final void onProgress(int id, int elapsed) {
		Menu menu;
		int result[];

		// A result whose first value is 1 means an item was chosen; its second value is the item
		// code.
		if ((menu = items[id]) != null && (result = menu.update(elapsed)) != null && result[0] == 1) {
			int code = result[1];

			switch (currentScreen()) {
			case 0:
				handleMenuItem(code);
				break;

			case 2:
				// For example size 1 gives a 10 by 10 board, fleet row 1 for both players, 2
				// random blocks and difficulty 1; order 0 enables items.
				if (code == 419) {
					int size = menu.getChoice(1);
					int order = menu.getChoice(2);

					if (Fleet.gameMode == 3) {
						inputState[4] = size;
						inputState[5] = order;
					} else {
						inputState[2] = size;
						inputState[3] = order;
					}
					Fleet.itemsEnabled = order == 0;
					int boardSize = boardSizes[size];
					int[] fleet = fleetCompositions[size];
					Fleet.setFleet(0, fleet);
					Fleet.setFleet(1, fleet);
					applyRandomMaps(boardSize, boardSize, size + 1, -1);
					LevelGenerator.difficulty = size;
					replaceTop(4);
				}
				break;

			case 7:
				if (code == -1) {
					break;
				}
				pop();
				chooseItem(code);
				break;

			case 11:
				if (code == 9) {
					startTutorial(true);
					break;
				}

				// Codes 3 to 8 map to text pair index 2 * (code - 3): code 5 gives index 4, so
				// title texts[5] and body texts[4].
				if (code >= 3 && code < 9) {
					int index = 0 + (code - 3 << 1);
					items[12] = createPopup(12, texts[index + 1], texts[index], false);
					push(12);
					break;
				}

				if (Fleet.isCampaign() && code == 1) {
					push(22);
				}
				break;

			case 23:
				buyUpgrade(code);
				break;

			default:
				break;
			}
		}

		// Game screens from id 3 on, except the leave prompt 14, get timers, layout and queued
		// work here.
		if (id >= 3 && id != 14) {
			boolean showAnimation = id == 5 || id == 6 || id == 16 || id == 13 || id == 26;

			if (showAnimation) {
				// A redraw is requested on the tick where the HUD timer runs out.
				boolean wasAnimating = Hud.isTimerActive();
				Hud.tickCount += elapsed;

				if (wasAnimating && !Hud.isTimerActive()) {
					screenFlags |= 7;
				}
			}

			// A rebuild request in bit 2 is consumed and turned into redraw bits 0 and 1.
			if ((screenFlags & 4) != 0) {
				Hud.rebuildLayout();
				screenFlags &= ~4;
				screenFlags |= 3;
			}

			if (showAnimation) {
				Hud.updateBoard();
			}

			if ((screenFlags & 8) != 0) {
				Hud.updateLevelBar();
				screenFlags &= ~8;
			}

			if (id == 5) {
				playTime += elapsed;
			} else if (Fleet.isCampaign()) {
				campaignTime += elapsed;
			}

			// On the campaign map, animation and campaign state advance every tick and message 1
			// is offered each time.
			if (Fleet.isCampaign()) {
				if (id == 16 && GameBoard.animationTimer != 0) {
					GameBoard.updateAnimation(elapsed);
					screenFlags |= 2;
				}

				if (id == 16) {
					updateCampaign();
					queueMessage(1);
				}
			} else if (waitingForHud) {
				if (!Hud.isTimerActive()) {
					waitingForHud = false;

					if (alertPending) {
						alertPending = false;
						push(13);
					}
				}
			} else {
				processQueue();
			}

			if (pendingMessage != null) {
				String title = null;
				int i;

				// An optional title precedes the delimiter
				if ((i = pendingMessage.indexOf("###")) != -1) {
					title = pendingMessage.substring(0, i);
					pendingMessage = pendingMessage.substring(i + "###".length());
				}

				// In battle, the queue pauses for 1500 ms so the message is not covered by new
				// events.
				if (!Fleet.isCampaign()) {
					waitingForHud = true;
					Hud.extendTimer(1500);
				}
				showMessage(title, pendingMessage);

				pendingMessage = null;
			}
		}

		// A sound plays only after drawScreen has turned 0x20 into 0x10, so it follows the frame
		// that shows its cause; it is dropped when sounds are not loaded.
		if (pendingSound != -1 && (screenFlags & 0x10) != 0) {
			if (soundIds != null) {
				playSound(pendingSound);
			}
			pendingSound = -1;
			screenFlags &= ~0x10;
		}
	}

	/**
	 * Waits for map animations; then ends the turn, resolves phase 3, or builds the battle for the
	 * cell under the cursor when hintState is 1 or 2.
	 */
	private final void updateCampaign() {
		if (GameBoard.animationTimer != 0) {
			return;
		}

		if (GameBoard.phase == 2 && currentScreen() == 16) {
			endTurn();
			return;
		}

		// Outside hintStates 1 and 2, or while the confirmation screen 17 is up, only the phase 3
		// turn logic runs.
		if (GameBoard.hintState != 2 && GameBoard.hintState != 1 || currentScreen() == 17) {
			if (GameBoard.phase == 3) {
				if (!GameBoard.isDefeated() && !GameBoard.isVictory()) {
					// In phase 3, needsReturn leads back to the main menu; with no moves left the
					// turn ends; in subPhase 1 with moves left the enemy moves.
					if (needsReturn) {
						popTo(0);
					} else if (GameBoard.movesLeft == 0) {
						endTurn();
						screenFlags |= 7;
					} else if (GameBoard.subPhase == 1 && GameBoard.movesLeft > 0) {
						GameBoard.runEnemyTurn();
						screenFlags |= 7;
					}
				} else {
					push(18);
				}

				if (GameBoard.extraFlags > 0 && GameBoard.subPhase == 0 && GameBoard.movesLeft > 0) {
					queueMessage(4);
				}
			}
			return;
		}

		byte x = GameBoard.cursor[0];
		byte y = GameBoard.cursor[1];
		int patternIndex = -1;

		// Cells without an uncontested slot matched by mask 16 get a fixed pattern from the table,
		// a pattern chosen by cell type, or a random map.
		if (GameBoard.findSlotAt(x, y, 16) == -1 || GameBoard.isContested(x, y)) {
			int patternId = -1;

			for (int i = 0; i < specialCellPatterns.length; i += 3) {
				if (x == specialCellPatterns[i + 0] && y == specialCellPatterns[i + 1]) {
					patternId = specialCellPatterns[i + 2];
					break;
				}
			}

			if (patternId < 0) {
				byte type;

				if ((type = GameBoard.cells[y][x][4]) == 7) {
					patternId = 65551;
				} else if (type == 8) {
					patternId = 65567;
				} else if (type == 9) {
					patternId = randomPatterns[nextRandom(randomPatterns.length)];
				} else if (type == 10) {
					patternId = 65568;
				}
			}

			// For example a stored value 1007 gives a 10 by 7 board.
			if (patternId < 0) {
				// Board size is stored as width * 100 + height
				applyRandomMaps(GameBoard.scratchInts[y * 5 + x] / 100, GameBoard.scratchInts[y * 5 + x] % 100, 0,
						-1);
			} else {
				applyPattern(patternId);
			}
		} else {
			int allied;

			if (GameBoard.findPieceAt(0, x, y) != -1) {
				allied = 1;
			} else {
				allied = 0;
			}
			applyOneSidedPattern(pickTilePattern(), allied);

			switch (GameBoard.cells[y][x][0]) {
			case 1:
			case 2:
			case 3:
			case 4:
				patternIndex = GameBoard.secondLastRowIndex;
				break;
			default:
				patternIndex = GameBoard.lastRowIndex;
				break;
			}
		}

		// stats[0] stays 0; indices 1 to 4 come from the piece at the cell, or from the pattern
		// row when that side has no piece there, and the enemy's values set the difficulty.
		int stats[] = new int[5];

		for (int player = 0; player < 2; player++) {
			int piece;

			if ((piece = GameBoard.findPieceAt(player, x, y)) == -1) {
				stats[1] = GameBoard.patternTable[patternIndex][0];
				stats[2] = GameBoard.patternTable[patternIndex][1];
				stats[3] = GameBoard.patternTable[patternIndex][2];
				stats[4] = GameBoard.patternTable[patternIndex][3];
				LevelGenerator.difficulty = GameBoard.patternTable[patternIndex][4];
			} else {
				stats[1] = GameBoard.pieceData[player][piece][2];
				stats[2] = GameBoard.pieceData[player][piece][3];
				stats[3] = GameBoard.pieceData[player][piece][4];
				stats[4] = GameBoard.pieceData[player][piece][5];

				if (player == 1) {
					LevelGenerator.difficulty = GameBoard.pieceData[player][piece][14];
				}
			}
			Fleet.setFleet(player, stats);
		}
		Fleet.itemsEnabled = true;
		push(17);
	}

	/**
	 * Cell type 5 alternates between two patterns in a checkerboard by x + y; unknown types give
	 * -1.
	 */
	private static int pickTilePattern() {
		byte x = GameBoard.cursor[0];
		byte y = GameBoard.cursor[1];

		switch (GameBoard.cells[y][x][0]) {
		case 1:
			return 65550;
		case 2:
			return 65545;
		case 3:
			return 65549;
		case 4:
			return 65548;
		case 5:
			if ((x + y) % 2 == 0) {
				return 65546;
			}
			return 65547;
		default:
			return -1;
		}
	}

	/**
	 * A negative index clears the selection.
	 */
	private static void chooseItem(int index) {
		if (index < 0) {
			Fleet.selectItem(-1);
			return;
		}
		int code = itemCodes[index];
		Fleet.selectItem(code);

		if (code == 10 || code == 128) {
			Fleet.fire();
		}
	}

	/**
	 * Drains events only while the battle screen 5 is on top, no message is pending and the HUD
	 * timer is idle; each event goes to Fleet, handleEvent, the HUD and, in the tutorial,
	 * advanceIntro.
	 */
	private final void processQueue() {
		while (Fleet.hasEvents() && !Hud.isTimerActive() && pendingMessage == null && currentScreen() == 5) {
			boolean wasSwitching = Fleet.isHotseat() && Fleet.switchingPlayer;

			int code = Fleet.nextEvent();
			boolean tutorial = Fleet.isTutorial();

			Fleet.applyEvent(code, true);
			handleEvent(code);
			Hud.handleEvent(code);

			if (tutorial) {
				advanceIntro(code);
			}

			// When a hotseat switch ends, marks are cleared if a new round starts with player 0
			// and the player is switched; the method returns so the next tick continues.
			if (wasSwitching && !Fleet.switchingPlayer) {
				if (Fleet.roundCount > 0 && Fleet.currentPlayer() == 0) {
					Fleet.clearMarks(-1);
					System.gc();
				}
				Fleet.switchPlayer();
				return;
			}
		}

		// The turn is finished only when no events remain and the HUD timer is idle.
		if (!Hud.isTimerActive() && !Fleet.hasEvents()) {
			Fleet.finishTurn();
		}
	}

	private final void handleEvent(int code) {
		screenFlags |= 7;

		// Event codes hold the type in the top byte and two arguments below it
		int type = code & ~0xffffff;
		// For example code 0x04001002 gives type 0x04000000, which is 67108864, arg1 1 and arg2 2.
		int arg1 = (code & 0xfff000) >> 12;
		int arg2 = (code & 0xfff) >> 0;

		switch (type) {
		case 33554432:
			if (hasFlag(0) == 0) {
				startTutorial(true);
			}
			hitStreak = 0;
			return;

		case 50331648:
			// Outside hotseat with items on, a high charge continues the streak and any lower
			// charge resets it.
			if (!Fleet.isHotseat() && Fleet.itemsEnabled) {
				if (Fleet.chargeLevels[0] >= 5) {
					if (++hitStreak >= 4) {
						queueMessage(7);
						return;
					}
					break;
				}
				hitStreak = 0;
				return;
			}
			break;

		case 67108864: {
			boolean noneActive = Fleet.getActiveCount() == 0;

			if (Fleet.roundCount > 0 && noneActive) {
				Hud.showStatusMessage();
			}
			queueRoundHints();

			// For a human player the default item is chosen, then screen 6 is pushed when arg1 is
			// 0; in hotseat a turn of the other player hands the device over.
			if (Fleet.isHumanTurn()) {
				if (!Fleet.switchingPlayer && Fleet.selectedItem[Fleet.currentPlayer()] == -1) {
					chooseItem(0);
				}

				if (Fleet.isHotseat()) {
					if (arg1 == 0) {
						push(6);

						if (Fleet.currentPlayer() != Fleet.localPlayer) {
							handOver();
							return;
						}
						break;
					}

					if (!Fleet.switchingPlayer) {
						Hud.hudValues[4] = 8192;

						if (Fleet.currentPlayer() != Fleet.localPlayer) {
							handOver();
							return;
						}
					}
					break;
				}

				if (arg1 == 0) {
					push(6);
					return;
				}
				Hud.hudValues[4] = 8192;
				return;
			}

			// Without a human player, LevelGenerator acts instead: playOut when arg1 is 0,
			// evaluateBoard otherwise.
			if (arg1 == 0) {
				LevelGenerator.playOut();
				return;
			}
			LevelGenerator.evaluateBoard();
			Hud.hudValues[4] = 8192;
			return;
		}

		case 100663296:
			if (Fleet.isHumanTurn()) {
				queueSound(0);
				return;
			}
			break;

		case 150994944:
			if (arg2 == 128) {
				queueMessage(8);
				return;
			}
			break;

		case 268435456:
			queueSound(5);
			return;

		case 285212672:
			// Single-player games outside the tutorial count in inputState[18] or [19], depending
			// on the flag of the last sunk ship's owner.
			if (!Fleet.isHotseat() && !Fleet.isTutorial() && Fleet.isHumanTurn()) {
				if (Fleet.playerFlags[(Fleet.getLastSunkOwner() << 1) + 1]) {
					inputState[18]++;
				} else {
					inputState[19]++;
				}
			}
			queueSound(6);
			queueRoundHints();
			return;

		case 301989888:
			queueSound(4);
			return;

		case 352321536:
			chooseItem(0);
			break;

		case 402653184:
		case 419430400:
			chooseItem(-1);

			if (type == 419430400) {
				if (arg1 == 0) {
					queueSound(2);
					return;
				}
				queueSound(3);
				return;
			}
			break;

		// Ends the battle; outside the tutorial the result screen 9 replaces the battle screen.
		case 536870912: {
			boolean tutorial = Fleet.isTutorial();

			endBattle(tutorial);

			if (!tutorial) {
				replaceTop(9);
				return;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * From the first round on: message 2 when items are charged in modes other than 3 and 4, and,
	 * outside hotseat from round 2, messages 3 and 6 when the round shot counts differ from the
	 * alive counts.
	 */
	private final void queueRoundHints() {
		if (Fleet.roundCount > 0) {
			if (Fleet.gameMode != 4 && Fleet.gameMode != 3 && Fleet.itemsEnabled && Fleet.chargeLevels[0] >= 5) {
				queueMessage(2);
			}

			if (!Fleet.isHotseat() && Fleet.roundCount > 1) {
				if (Fleet.roundShots[4] > 0 && Fleet.getAliveCount(0) != Fleet.roundShots[4]) {
					queueMessage(3);
				}

				if (Fleet.roundShots[5] > 0 && Fleet.getAliveCount(1) != Fleet.roundShots[5]) {
					queueMessage(6);
				}
			}
		}
	}

	/**
	 * A pending shot is resolved first, returning to screen 5 if needed; in stage 1 without one,
	 * the player is switched. The handover screen follows.
	 */
	private final void handOver() {
		if (Fleet.pendingShot != -1) {
			Fleet.resolvePending();

			if (currentScreen() != 5) {
				popTo(5);
			}
		} else if (Fleet.getStage() == 1) {
			Fleet.switchPlayer();
		}
		Fleet.finishRound();

		Hud.clearMessage();
		push(15);
	}

	/**
	 * For example a 240 by 320 screen gives menus of 192 by 256.
	 */
	public final void onScreenSize() {
		menuWidth = screenWidth * 80 / 100;
		menuHeight = screenHeight * 80 / 100;

		Hud.layoutHud();

		if (depth > 0) {
			layoutMenu();
		}
	}

	public final void drawScreen(int id) {
		Menu menu = items[id];

		if (needsHudLayout) {
			Hud.layoutHud();
			needsHudLayout = false;
		}
		GameRenderer.resetClip();
		// Tiles count as ready when no HUD rebuild is pending; the background is drawn only then
		// or when a menu must be shown over it.
		boolean tilesReady = (screenFlags & 4) == 0;

		// Game screens draw the map, the board or a panel; ids below 3 and the handover screen 15
		// show the splash.
		if (id >= 3 && id != 15) {
			if ((screenFlags & 7) != 0 && tilesReady || menu != null) {
				if (Fleet.isCampaign()) {
					Hud.drawCampaignMap();
				} else if (Fleet.inProgress && battleStarted) {
					Hud.drawBoard();
				} else if (battleStarted) {
					GameRenderer.drawFullPanel(12285730, 10699793);
				}
			}
		} else {
			Hud.showSplash();
		}

		if (menu != null) {
			GameRenderer.resetClip();
			Hud.drawMenu(id, progress, 512);
		}

		if (tilesReady) {
			screenFlags &= ~3;
		}

		// A sound armed by queueSound becomes playable only after a draw with ready tiles.
		if (tilesReady && (screenFlags & 0x20) != 0) {
			screenFlags &= ~0x20;
			screenFlags |= 0x10;
		}

		// A selected map piece keeps bit 1 set so the map redraws on every frame.
		if (id == 16 && GameBoard.hoverIndex != -1) {
			screenFlags |= 2;
		}

		if (menu != null && Fleet.isCampaign()) {
			screenFlags |= 3;
		}
	}

	/**
	 * Defaults: size choice 1 and order 0 for both setup slots, and a reset board.
	 */
	private static void resetSettings() {
		MathUtil.fillInts(inputState, 0);
		inputState[2] = 1;
		inputState[3] = 0;
		inputState[4] = 1;
		inputState[5] = 0;
		GameBoard.reset();
	}

	/**
	 * Writes every inputState int, then GameBoard data; guest mode writes nothing, and on an
	 * exception settingsData keeps its previous value.
	 */
	public final void saveSettings() {
		if (!DCNavy.guestMode) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bout);

				for (int i = 0; i < inputState.length; i++) {
					out.writeInt(inputState[i]);
				}
				GameBoard.save(out);
				settingsData = bout.toByteArray();
				return;
			} catch (Exception ignored) {
				return;
			}
		}
	}

	/**
	 * Defaults are set first, so a missing stream keeps them; the read order must match
	 * saveSettings. Guest mode also drops saved battle data.
	 */
	private void loadSettings() {
		resetSettings();

		if (!DCNavy.guestMode) {
			try {
				DataInputStream in;

				if ((in = openSettingsStream()) == null) {
					return;
				}

				for (int i = 0; i < inputState.length; i++) {
					inputState[i] = in.readInt();
				}
				GameBoard.load(in);
				return;
			} catch (Exception ignored) {
				return;
			}
		}
		saveData = null;
	}

	/**
	 * A campaign is saved before the reset clears the battle state.
	 */
	public final void reset() {
		super.reset();

		if (Fleet.isCampaign()) {
			saveSettings();
		}

		Fleet.inProgress = false;
		selectedAction = -1;
		needsReturn = false;
		Platform.clearInput();
	}

	/**
	 * The save is consumed whether or not it could be restored; after a failure the stack returns
	 * to the main menu.
	 */
	private final void resumeSavedBattle(boolean replay) {
		int fromScreen = currentScreen();
		boolean failed = false;
		resetBattle();

		if (restoreBattle(true)) {
			startFight();
			savedFrom = fromScreen;
			savedTo = currentScreen();

			if (replay) {
				replayTransition();
			}
		} else {
			failed = true;
		}
		saveData = null;
		inputState[7] = -1;
		saveSettings();
		persist();

		if (failed) {
			popTo(0);
		}
	}

	/**
	 * Replays the recorded transition and arms redirectNextSelect so the following selection lands
	 * on the battle screen.
	 */
	private final void replayTransition() {
		super.onTransition(savedFrom, savedTo);

		redirectNextSelect = true;
		needsHudLayout = true;

		updateMenuItems();
		Hud.layoutHud();
		Hud.updateHud();
		savedFrom = -1;
		savedTo = -1;
	}

	private void endBattle(boolean leave) {
		// A campaign battle that is no longer in progress just returns to the main menu.
		if (Fleet.gameMode == 2 && !Fleet.inProgress) {
			popTo(0);
			return;
		}
		Fleet.inProgress = false;

		if (menusReady) {
			updateMenuItems();
		}
		pendingSound = -1;

		if (Fleet.isTutorial()) {
			waitingForHud = false;
			alertPending = false;
		}

		boolean save = false;
		boolean victory = false;

		// Campaign results: inputState[15] counts wins, [13] the current streak and [14] the best
		// streak, which a loss resets to 0 only for [13].
		if (Fleet.gameMode == 2) {
			save = true;
			GameBoard.resolveBattle();
			victory = GameBoard.isVictory();

			if (!Fleet.isTutorial()) {
				if (Fleet.getWinner() == 0) {
					inputState[15]++;
					int streak = inputState[13] + 1;
					inputState[13] = streak;
					inputState[14] = MathUtil.max(streak, inputState[14]);
				} else {
					inputState[13] = 0;
				}
			}
		} else if (!Fleet.isTutorial()) {
			save = true;

			if (!Fleet.isHotseat() && Fleet.getWinner() == 0) {
				inputState[17]++;
			}
		}

		if (!Fleet.isHotseat() && !Fleet.isTutorial()) {
			// inputState[20] sums shotStats[1] and [21] sums shotStats[1] + [2]; page 0 of the
			// statistics shows 100 * [20] / [21].
			inputState[20] += Fleet.shotStats[1];
			inputState[21] += Fleet.shotStats[1] + Fleet.shotStats[2];
		}

		if (!Fleet.isTutorial()) {
			saveData = null;
			inputState[7] = -1;
		}

		if (save) {
			saveSettings();
		}

		if (!Fleet.isTutorial()) {
			if (Fleet.getWinner() != -1) {
				updatePlayTime();
				int score;

				if (Fleet.isHotseat()) {
					score = 100;
				} else {
					// Difference of losses, clamped to -4..4 and shifted to 0..8
					int lead = MathUtil.max(-4, MathUtil.min(4, Fleet.fleetCounts[1] - Fleet.getAliveCount(1)
							- (Fleet.fleetCounts[0] - Fleet.getAliveCount(0)))) + 4;

					if (Fleet.getWinner() == 0) {
						score = 150 + 100 * lead / 8;
					} else {
						score = 50 + 100 * lead / 8;
					}
				}
				// The factor stays in 100..250; with factor 225 and 120000 ms played, 120 * 165 /
				// 60 = 330 points are added.
				int factor = MathUtil.max(100, MathUtil.min(250, score));
				addPoints(playTime / 1000 * (factor - 60) / 60, true);

				if (Fleet.gameMode == 2) {
					needsReturn = true;
				} else {
					armSecondaryReturn();
				}
			}

			// A campaign victory clears the low byte of inputState[1]; a win with no own ship lost
			// outside mode 3 queues flag 0.
			if (victory) {
				inputState[1] &= ~0xff;
				queueFlag(1, false);
			} else if (Fleet.gameMode != 3 && Fleet.getWinner() == 0
					&& Fleet.getAliveCount(0) == Fleet.fleetCounts[0]) {
				queueFlag(0, false);
			}
		}

		// Leaving the tutorial resumes a saved battle if one exists, else returns to the main
		// menu; other battles save, persist and return.
		if (leave) {
			if (Fleet.isTutorial()) {
				if (hasSaveData()) {
					resumeSavedBattle(true);
					redirectNextSelect = false;
					return;
				}
				saveSettings();
				persist();
				popTo(0);
				return;
			}
			saveSettings();
			persist();
			returnToMenu();
		}
	}

	/**
	 * In the campaign the result screens chain 9 to 19 to 20 and then back to the map 16; other
	 * modes return to the main menu.
	 */
	private final void returnToMenu() {
		Platform.clearInput();

		if (Fleet.gameMode == 2) {
			switch (currentScreen()) {
			case 9:
				replaceTop(19);
				return;
			case 19:
				replaceTop(20);
				return;
			default:
				popTo(16);
				return;
			}
		}
		popTo(0);
	}

	/**
	 * Pays only for time since the last award: for example playTime 90500 and lastPlayTime 30000
	 * add 60.
	 */
	private final void updatePlayTime() {
		if (!Fleet.isTutorial()) {
			int delta = playTime - lastPlayTime;
			lastPlayTime = playTime;
			addPoints(delta / 1000 * 60 / 60, false);
		}
	}

	/**
	 * Clears message, tutorial and sound state and the event queue before a battle starts or is
	 * restored.
	 */
	private final void resetBattle() {
		pendingTitle = null;
		pendingText = null;
		introStep = -1;
		pendingMessage = null;
		pendingMessageId = 0;
		pendingSound = -1;
		screenFlags = 0;

		Fleet.resetQueue();
		Hud.resetState();
	}

	/**
	 * Marks the battle in progress and sets needsRefresh so the main menu is rebuilt with its
	 * resume entry.
	 */
	private final void startFight() {
		LevelGenerator.resetGrids();
		Hud.init();

		Fleet.inProgress = true;
		updateMenuItems();

		resetInput();

		if (Fleet.isTutorial()) {
			pendingUpdate = false;
		}
		needsRefresh = true;
	}

	/**
	 * Restoring needs savedImageIds, which is only filled when screen 0 is selected.
	 */
	private static void applyImageIds(boolean restore) {
		if (restore) {
			System.arraycopy(savedImageIds, 0, GameRenderer.imageIds, 3, 19);
			return;
		}

		for (int i = 3; i <= 21; i++) {
			GameRenderer.imageIds[i] = -1;
		}
	}

	/**
	 * Play time is awarded before saving, so the saved lastPlayTime equals playTime.
	 */
	private void saveBattle() {
		updatePlayTime();

		if (Fleet.isTutorial()) {
			return;
		}

		if (!Fleet.inProgress) {
			saveData = null;
			inputState[7] = -1;
			return;
		}

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);

			super.saveState(out);
			Fleet.saveState(out);

			// Markers are written as a count byte and the bytes of each entry; restoreBattle reads
			// 4 bytes per entry, so the count must stay below 128 and each entry 4 bytes long.
			int count = Hud.markers.length;
			out.writeByte(count);

			for (int i = 0; i < count; i++) {
				out.write(Hud.markers[i]);
			}
			out.writeBoolean(battleStarted);
			out.writeInt(playTime);
			out.writeInt(campaignTime);
			out.writeInt(lastPlayTime);

			saveData = bout.toByteArray();
			// inputState[7] records the mode of the saved battle. It is -1, together with
			// saveData set to null, when there is none.
			inputState[7] = Fleet.gameMode;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads the fields in the order saveBattle wrote them; any exception makes it return false.
	 */
	private boolean restoreBattle(boolean keepState) {
		try {
			DataInputStream in = openSaveStream();

			super.loadState(in, keepState);
			Fleet.loadState(in);

			byte count;
			Hud.markers = new byte[count = in.readByte()][4];

			for (int i = 0; i < count; i++) {
				in.read(Hud.markers[i]);
			}
			battleStarted = in.readBoolean();
			playTime = in.readInt();
			campaignTime = in.readInt();
			lastPlayTime = in.readInt();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private final void endTurn() {
		GameBoard.endTurn();

		// Message 5 is offered only in subPhase 0 with at least 1500 spendable funds and flag 4
		// already set.
		if (GameBoard.subPhase == 0 && GameBoard.spendableFunds() >= 1500 && hasFlag(4) != 0) {
			queueMessage(5);
		}
		showTurnMessage();
	}

	/**
	 * For example movesLeft 1 shows 2 of 3 moves; subPhase 1 shows texts[17] for 1500 ms.
	 */
	public static final void showTurnMessage() {
		if (GameBoard.subPhase == 0) {
			Hud.showMessage(Platform.format(texts[16], new String[] {
					Integer.toString(3 - GameBoard.movesLeft), Integer.toString(3) }), 0);
			return;
		}
		Hud.showMessage(texts[17], 1500);
	}

	private static void applyPattern(int patternId) {
		int stats[] = new int[6];
		int[][] map = decodeMap(patternId, stats);
		Fleet.setMaps(stats, map, map, true, true);
	}

	/**
	 * allied chooses which side gets the pattern and which the empty map, and swaps the two flags
	 * with it.
	 */
	private static void applyOneSidedPattern(int patternId, int allied) {
		int stats[] = new int[6];
		int[][] patternMap = decodeMap(patternId, stats);
		int[][] emptyMap = buildMap(stats[4], stats[5], 0, 0, null);

		if (allied == 0) {
			Fleet.setMaps(stats, patternMap, emptyMap, false, true);
			return;
		}
		Fleet.setMaps(stats, emptyMap, patternMap, true, false);
	}

	// Six header bytes, then run-length coded cells: two bits value, six bits count
	private static int[][] decodeMap(int patternId, int stats[]) {
		byte data[] = loadBytes(patternId);
		int[][] result = null;

		if (data != null) {
			for (int i = 0; i < 6; i++) {
				stats[i] = data[i];
			}
			result = new int[stats[5]][stats[4]];
			int pos = 6;
			int x = 0;
			int y = 0;

			while (pos < data.length) {
				// For example byte 0x45 gives value 1 and count 5, and byte 0xC7 gives value 3,
				// stored as 0x87 in one cell; runs wrap at the width stats[4].
				int value = data[pos] >> 6 & 3;
				int count = data[pos] & 0x3f;
				pos++;

				// Value 3 marks a single special cell
				if (value == 3) {
					value = 0x80 | count;
					count = 1;
				}

				for (int i = 0; i < count; i++) {
					result[y][x] = value;
					x++;

					if (x == stats[4]) {
						y++;
						x = 0;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fills an h by w grid, then places blocks of value 1 or 2, each 2 by 2; with more than one
	 * block, one block may grow to 3 wide and one to 3 tall. With blocks 0 only the fill remains.
	 */
	private static int[][] buildMap(int w, int h, int fill, int blocks, int stats[]) {
		int result[][] = new int[h][w];

		for (int row = 0; row < h; row++) {
			MathUtil.fillInts(result[row], fill);
		}
		int x = nextRandom(w);
		int y = nextRandom(h);

		int wideLeft = blocks == 1 ? 0 : 1;
		int tallLeft = blocks == 1 ? 0 : 1;

		for (int i = 0; i < blocks; i++) {
			int value = randomBool() ? 1 : 2;
			int blockWidth = 2;
			int blockHeight = 2;

			if (randomBool()) {
				if (randomBool()) {
					if (wideLeft > 0) {
						wideLeft--;
						blockWidth++;
					}
				} else if (tallLeft > 0) {
					tallLeft--;
					blockHeight++;
				}
			}

			// A block that would overflow is shifted back inside, so the board must be at least as
			// wide and tall as the block.
			if (x + blockWidth > w) {
				x -= x + blockWidth - w;
			}

			if (y + blockHeight > h) {
				y -= y + blockHeight - h;
			}

			for (int row = 0; row < blockHeight; row++) {
				for (int col = 0; col < blockWidth; col++) {
					result[y + row][x + col] = value;
				}
			}
			// Later blocks move down by h / blocks rows, wrapping: 10 rows and 3 blocks step by 3.
			y = (y + h / blocks) % h;
			x = nextRandom(w);
		}

		if (stats != null) {
			stats[2] = w;
			stats[3] = h;
			stats[4] = w;
			stats[5] = h;
		}
		return result;
	}

	/**
	 * A side of 0 or 1 pairs the random map with a map filled with 1; any other side uses the same
	 * random map for both.
	 */
	private static void applyRandomMaps(int w, int h, int blocks, int side) {
		int stats[] = new int[6];
		int[][] randomMap = buildMap(w, h, 0, blocks, stats);

		if (side >= 0 && side < 2) {
			int[][] filledMap = buildMap(w, h, 1, 0, stats);

			if (side == 0) {
				Fleet.setMaps(stats, filledMap, randomMap, false, true);
				return;
			}
			Fleet.setMaps(stats, randomMap, filledMap, true, false);
			return;
		}
		Fleet.setMaps(stats, randomMap, randomMap, true, true);
	}

	/**
	 * An own piece at the cursor starts from its current levels, pieceData indices 2 to 5, with
	 * target 1; a slot matched by mask 64 starts from 0 with target 2; otherwise nothing opens.
	 */
	private final void openUpgrades() {
		MathUtil.fillInts(GameBoard.upgradeLevels, 0);
		GameBoard.setPendingCost(0);

		if (GameBoard.findPieceAt(0, GameBoard.cursor[0], GameBoard.cursor[1]) != -1) {
			GameBoard.upgradeTarget = 1;
			int index = GameBoard.findPieceAt(0, GameBoard.cursor[0], GameBoard.cursor[1]);

			for (int i = 1; i <= 4; i++) {
				GameBoard.upgradeLevels[i] = GameBoard.pieceData[0][index][i - 1 + 2];
			}
		} else {
			if (GameBoard.findSlotAt(GameBoard.cursor[0], GameBoard.cursor[1], 64) == -1) {
				return;
			}
			GameBoard.upgradeTarget = 2;
			GameBoard.hoverIndex = -1;
		}

		if (currentScreen() != 16) {
			replaceTop(23);
			return;
		}
		push(23);
	}

	/**
	 * A purchase over the funds shows a popup; otherwise the level and pending cost rise and the
	 * screen is rebuilt with the same row selected.
	 */
	private final void buyUpgrade(int counter) {
		if (GameBoard.upgradeLevels[counter] < GameBoard.maxUpgrades[counter]) {
			if (GameBoard.upgradeCosts[counter] > GameBoard.spendableFunds()) {
				hasPopup = true;
				items[24] = createPopup(24, texts[94], texts[95], hasPopup);
				push(24);
			} else {
				GameBoard.upgradeLevels[counter]++;
				GameBoard.setPendingCost(GameBoard.pendingCost + GameBoard.upgradeCosts[counter]);
				int selected = items[23].selectedIndex;
				onSelect(23, false);
				items[23].select(selected);
			}
		}

		// Once six levels are bought, the purchase is committed at once.
		if (MathUtil.sum(GameBoard.upgradeLevels) == 6) {
			commitUpgrades();
		}
	}

	/**
	 * Funds are only charged when something was bought; the screen is popped either way.
	 */
	private final void commitUpgrades() {
		if (GameBoard.pendingCost > 0) {
			GameBoard.addFunds(-GameBoard.pendingCost);
			GameBoard.setPendingCost(0);

			// Bit 0 of upgradeTarget marks an existing own piece that is updated. Otherwise a new
			// piece is placed at the cursor.
			if ((GameBoard.upgradeTarget & 1) != 0) {
				GameBoard.setPieceStats(0,
						GameBoard.findPieceAt(0, GameBoard.cursor[0], GameBoard.cursor[1]),
						GameBoard.upgradeLevels[1], GameBoard.upgradeLevels[2], GameBoard.upgradeLevels[3],
						GameBoard.upgradeLevels[4]);
			} else {
				GameBoard.addPiece(GameBoard.cursor[0], GameBoard.cursor[1], 0,
						GameBoard.upgradeLevels[1], GameBoard.upgradeLevels[2], GameBoard.upgradeLevels[3],
						GameBoard.upgradeLevels[4], 0);
			}
		}
		pop();
	}

	// One-shot flags are bits in the settings array from index 8 on
	private static int hasFlag(int flag) {
		// A flag lives in int 8 + flag / 8 at bit flag % 8. For example, flag 10 is bit 2 of
		// inputState[9]. Only the low 8 bits of each int are used.
		if ((inputState[8 + (flag >> 3)] & 1 << (flag & 7)) != 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * For example flag 10 sets bit 2 of inputState[9].
	 */
	private static void setFlag(int flag) {
		inputState[8 + (flag >> 3)] |= 1 << (flag & 7);
	}

	private final void queueMessage(int id) {
		// Nothing is queued before running is set, while another message waits, or on the tutorial
		// screen 26.
		if (running && pendingMessage == null && currentScreen() != 26 && hasFlag(id) == 0) {
			// Message id uses text 122 + id, so message ids start at 1. A message already marked
			// with setFlag is never queued again.
			pendingMessage = texts[123 + id - 1];
			pendingMessageId = id;
		}
	}

	/**
	 * If screen 13 is already on top, its menu is replaced in place; while waiting for the HUD the
	 * message is deferred through alertPending.
	 */
	private final void showMessage(String title, String message) {
		pendingTitle = null;
		pendingText = null;
		int i;

		// Text after the delimiter is shown as a follow-up page
		if ((i = message.indexOf("###")) != -1) {
			pendingTitle = title;
			pendingText = message.substring(i + "###".length());
			message = message.substring(0, i);
		}
		Menu menu = createPopup(13, title, message, true);

		// A second key 14 appears when a follow-up page exists, and always in the tutorial, where
		// it skips the tutorial.
		if (pendingText != null || Fleet.isTutorial()) {
			menu.setCommand(14, 1);
		}
		items[13] = menu;

		if (currentScreen() == 13) {
			if (waitingForHud) {
				alertPending = true;
				pop();
				return;
			}
			layoutMenu();
			items[13].reset();
			progress = 0;
			return;
		}

		if (waitingForHud) {
			alertPending = true;
			return;
		}
		push(13);
	}

	/**
	 * The tutorial is mode 4 on a 5 by 5 board without random blocks and with items off until
	 * advanceIntro turns them on.
	 */
	private final void startTutorial(boolean save) {
		if (save) {
			saveBattle();
		}

		if (hasFlag(0) == 0) {
			setFlag(0);
			saveSettings();
		}
		Fleet.gameMode = 4;
		Fleet.itemsEnabled = false;
		Fleet.setFleet(0, fleetCompositions[tutorialOwnFleet]);
		Fleet.setFleet(1, fleetCompositions[tutorialEnemyFleet]);
		applyRandomMaps(5, 5, 0, -1);

		introAnimating = false;
		waitingForHud = false;
		alertPending = false;
		introStep = -1;

		// From a game screen the stack returns to the battle screen if present and replaces the
		// top with the start screen 4.
		if (currentScreen() >= 3) {
			if (contains(5)) {
				popTo(5);
			}
			replaceTop(4);
			return;
		}
		push(4);
	}

	/**
	 * Each step waits for its event type; a changed step shows message pair 111 + 2 * step, for
	 * example step 2 gives texts[115] and [116], and step 6 ends the tutorial.
	 */
	private final void advanceIntro(int code) {
		int type = code & ~0xffffff;
		int arg1 = (code & 0xfff000) >> 12;
		int previousStep = introStep;

		switch (type) {
		case 33554432:
			introStep++;
			break;

		case 67108864:
			// The turn event advances step 0 always, step 1 when arg1 is 1, and step 3 when arg1
			// is 1 and the item demo has started.
			if (introStep != 0 && (introStep != 1 || arg1 != 1)
					&& (introStep != 3 || arg1 != 1 || !introAnimating)) {
				break;
			}
			introStep++;
			break;

		case 268435456:
		case 301989888: {
			boolean changed = false;

			if (introStep == 2 && Fleet.isHumanTurn()) {
				introStep++;
				changed = true;
			}

			// The first event of type 268435456 turns items on with full charge for the
			// demonstration.
			if (!introAnimating && type == 268435456) {
				Fleet.itemsEnabled = true;
				Fleet.chargeLevels[0] = 5;
				introAnimating = true;
				changed = true;
			}

			if (changed) {
				Hud.extendTimer(1000);
			}
			break;
		}

		case 285212672:
			introStep++;
			Hud.extendTimer(1500);
			break;

		default:
			break;
		}

		if (introStep != previousStep) {
			waitingForHud = true;

			if (introStep < 6) {
				int titleIndex = 111 + (introStep << 1);
				showMessage(texts[titleIndex], texts[titleIndex + 1]);
				return;
			}
			endBattle(true);
		}
	}

	private static void addTitle(Menu menu, String title) {
		if (title != null && title.length() > 0) {
			menu.setTitle(title, null, 1);
		}
	}

	/**
	 * Screens 26 and 13 add the softkey height; a screen without a menu reports 0.
	 */
	public final int getContentHeight() {
		int id = currentScreen();
		int extra;

		if (id != 26 && id != 13) {
			extra = 0;
		} else {
			extra = Platform.getSoftkeyHeight();
		}

		if (items[id] == null) {
			return 0;
		}
		return items[id].height + extra;
	}

	/**
	 * Keys below -1 leave a soft key unset, while -1 is passed on.
	 */
	private Menu createMenu(int id, int layout, String title, int size, int leftKey, int rightKey) {
		Menu menu = new Menu();
		menu.setLayout(layout, size, 0);

		if (leftKey >= -1) {
			menu.setCommand(leftKey, 0);
		}

		if (rightKey >= -1) {
			menu.setCommand(rightKey, 1);
		}

		addTitle(menu, title);
		return menu;
	}

	/**
	 * A single button uses command 1 on the left key, otherwise command 5 goes on the right key.
	 */
	public final Menu createPopup(int id, String title, String message, boolean singleButton) {
		Menu popup = new Menu();
		popup.setLayout(2, 1, 0);
		addTitle(popup, title);

		if (singleButton) {
			popup.setCommand(1, 0);
		} else {
			popup.setCommand(5, 1);
		}

		popup.setItem(0, 1, message, null, 0);
		return popup;
	}

	private final void layoutMenu() {
		int id = currentScreen();
		Menu pane;

		if ((pane = items[id]) != null) {
			if (id == 26 || id == 13) {
				// For example a 320 high screen with a 20 high softkey gives min(240 - 20, max(160
				// - 20, HUD height)), so 140 when the HUD is at most 140 high.
				int height = MathUtil.min(screenHeight * 3 / 4 - Platform.getSoftkeyHeight(),
						MathUtil.max((screenHeight >> 1) - Platform.getSoftkeyHeight(), Hud.hudHeight()));
				positionMenu(pane, screenWidth, height);
				return;
			}
			positionMenu(pane, 0, 0);
		}
	}

	private static void positionMenu(Menu pane, int width, int height) {
		if (pane != null) {
			boolean centered = false;
			int paneHeight;

			// A width of 0 selects the default size of 80% of the screen, centered.
			if (width == 0) {
				width = menuWidth;
				paneHeight = menuHeight;
				centered = true;
			} else {
				paneHeight = height;
			}
			pane.setSize(width, paneHeight);

			if (centered) {
				pane.center();
			}
		}
	}

	/**
	 * Up to three parent entries from parentLevel: map and status for the campaign, the leave
	 * entry for the tutorial or a running battle; remaining slots are removed.
	 */
	private final void updateMenuItems() {
		int index = parentLevel;

		if (Fleet.isCampaign() && currentScreen() != 18) {
			parent.setItem(index++, 0, Platform.getString(412), null, 1001);

			if (currentScreen() != 25) {
				parent.setItem(index++, 0, Platform.getString(415), null, 1002);
			}
		} else if (Fleet.isTutorial()) {
			parent.setItem(index++, 0, Platform.getString(417), null, 1000);
		} else if (Fleet.inProgress) {
			parent.setItem(index++, 0, Platform.getString(413), null, 1000);
		}

		while (index < parentLevel + 3) {
			parent.removeItem(index++);
		}
		parent.setSize(menuWidth, menuHeight);

		parent.select(0);
	}

	/**
	 * Only chosen entries, first value 1, are handled; leaving keeps the screen inactive, and
	 * entries 1001 and 1002 deactivate after moving.
	 */
	public final void handleMenuCommand(int[] events) {
		if (events[0] == 1) {
			switch (events[1]) {
			case 1000:
				if (contains(14)) {
					popTo(14);
				} else if (currentScreen() != 14) {
					push(14);
				}
				setActive(false);
				return;

			case 1001:
				needsReturn = false;
				saveSettings();
				popTo(0);
				break;

			case 1002:
				if (contains(25)) {
					popTo(25);
					break;
				}

				if (currentScreen() != 25) {
					push(25);
				}
				break;

			default:
				return;
			}
			setActive(false);
		}
	}

	public final int getStatsPageCount() {
		return 3;
	}

	/**
	 * Page 0 lists totals, page 1 splits games by mode and page 2 splits won and lost games
	 * outside hotseat; pie pages stay empty until a game counts.
	 */
	public final void openStatsPage(int page) {
		enter();
		loadStrings();
		progress = 0;
		statsMenu = new Menu();
		statsMenu.setLayout(1, 6, 0);
		String title = null;
		int count = 0;
		String[] labels = null;
		int[] values = null;

		switch (page) {
		case 0: {
			int games = inputState[10] + inputState[11] + inputState[12];
			title = texts[148];

			addStatLine(0, texts[140], Integer.toString(games));
			addStatLine(1, texts[138], Integer.toString(inputState[16]));
			addStatLine(2, texts[136], Integer.toString(inputState[18]));
			addStatLine(3, texts[137], Integer.toString(inputState[19]));

			int accuracy = 0;

			if (inputState[21] > 0) {
				accuracy = 100 * inputState[20] / inputState[21];
			}
			addStatLine(4, texts[139], Integer.toString(accuracy) + "%");
			break;
		}

		case 1:
			title = texts[141];
			values = new int[3];
			labels = new String[3];

			if (inputState[10] + inputState[12] + inputState[11] > 0) {
				values[0] = inputState[10];
				labels[0] = texts[142];
				count++;

				values[1] = inputState[11];
				labels[1] = texts[144];
				count++;

				values[2] = inputState[12];
				labels[2] = texts[143];
				count++;
			}
			break;

		case 2: {
			title = texts[145];
			values = new int[2];
			labels = new String[2];

			int played = inputState[10] + inputState[12];
			int won = inputState[17] + inputState[15];

			if (played > 0) {
				values[0] = played - won;
				labels[0] = texts[147];
				count++;

				values[1] = won;
				labels[1] = texts[146];
				count++;
			}
			break;
		}

		default:
			break;
		}

		if (title != null) {
			statsMenu.setTitle(title, null, 1);
		}
		statsMenu.setSize(screenWidth, screenHeight);
		statsWidth = statsMenu.width;
		pieValues = new int[count];
		pieLabels = new String[count][];

		if (count > 0) {
			System.arraycopy(values, 0, pieValues, 0, count);
			int total = MathUtil.sum(pieValues);

			for (int i = 0; i < count; i++) {
				// Percentage in fixed point, rounded; the product is taken in long so large counts
				// do not overflow.
				int percent = MathUtil.fixedFloor((int) (819200L * pieValues[i] / total) + 4096);
				pieLabels[i] = Menu.wrapText(Platform.format(labels[i],
						new String[] { Integer.toString(percent) + "%" }), GameRenderer.fonts[0], statsWidth - 21);
			}
		}
	}

	private final void addStatLine(int line, String label, String value) {
		statsMenu.setItem(line, 1, Platform.format(texts[12], new String[] { label, value }), null, 0);
	}

	public final void onAction(int eventType, int event) {
		if (statsMenu != null) {
			statsMenu.onKey(event, eventType);
		}
	}

	public final void onTimer(int elapsed) {
		if (statsMenu != null) {
			progress += elapsed;
			statsMenu.update(elapsed);
		}
	}

	public final void drawStatsPage(Graphics g, int mode) {
		if (statsMenu != null) {
			GameRenderer.begin(g, Platform.getWidth(), Platform.getHeight());
			GameRenderer.drawMenu(statsMenu, 0, 3, 0, 0);

			int contentHeight = statsMenu.height;
			int x = Platform.getWidth() - statsWidth >> 1;
			int y = Platform.getHeight() - contentHeight >> 1;
			int pieHeight = contentHeight - statsMenu.titleHeight;
			int pieY = y + statsMenu.titleHeight;

			if (mode == 1) {
				paintPie(g, x, pieY, statsWidth, pieHeight, pieValues, pieLabels);
				return;
			}

			if (mode == 2) {
				paintPie(g, x, pieY, statsWidth, pieHeight, pieValues, pieLabels);
			}
		}
	}

	/**
	 * The pie is sized to the smaller of width and free height, less 20, and drawn as rings
	 * shrinking by 3 pixels, each blended toward white.
	 */
	private void paintPie(Graphics g, int pieX, int pieY, int pieWidth, int pieHeight, int[] values,
			String[][] labels) {
		try {
			int maxLines = 1;

			for (int i = 0; i < labels.length; i++) {
				if (labels[i].length > maxLines) {
					maxLines = labels[i].length;
				}
			}
			int areaHeight = pieHeight - (maxLines - 1) * GameRenderer.fonts[0].getHeight();
			pieY -= 2;
			int diameter = pieWidth;
			areaHeight -= 10;

			if (areaHeight < diameter) {
				diameter = areaHeight;
			}
			diameter -= 20;
			int size;

			// Odd sizes are rounded up to even; a negative size draws nothing.
			if ((size = diameter + diameter % 2) < 0) {
				return;
			}
			int centerX = pieX + (pieWidth >> 1);
			int centerY = pieY + (areaHeight >> 1);
			int sum = 0;

			for (int i = 0; i < values.length; i++) {
				sum += values[i];
			}
			int total = sum * 100;

			if (values != null && values.length > 0 && total > 0) {
				g.setColor(5578241);
				g.fillArc(centerX - (size >> 1), centerY - (size >> 1), size, size, 0, 360);

				// The highlighted slice changes every 1.5 seconds
				int highlighted = elapsedTicks / 1500 % values.length;
				int startAngle = 0;
				size -= 4;
				int[] highlight = new int[4];
				int last = 0;

				for (int i = 0; i < values.length; i++) {
					if (values[i] > 0) {
						last = i;
					}
				}

				for (int i = 0; i < values.length; i++) {
					int arc = values[i] * 100 * 360 / total;

					// The last non-zero slice takes the remaining angle: values 1 and 6 give 51
					// and 309 degrees, while 600 * 360 / 700 alone would give 308.
					if (i == last) {
						arc = 360 - startAngle;
					}
					int grow = 0;

					// The highlighted slice grows by 7 pixels on each side and its legend is drawn
					// in the lower left.
					if (i == highlighted) {
						grow = 7;
					}
					int sliceSize = size + (grow << 1);
					int color = colorPalette[i];

					if (arc > 0 && highlighted != i) {
						for (int ring = sliceSize; ring > 0; ring -= 3) {
							g.setColor(color);
							g.fillArc(centerX - (ring >> 1), centerY - (ring >> 1), ring, ring, startAngle, arc);
							color = blendColor(color, 16777215, 98);
						}
					} else if (highlighted == i) {
						highlight[0] = sliceSize;
						highlight[1] = startAngle;
						highlight[2] = arc;
						highlight[3] = color;
					}
					startAngle += arc;
				}

				// The highlighted slice is drawn last, on top of the others
				if (highlight[2] > 0) {
					for (int ring = highlight[0]; ring > 0; ring -= 3) {
						g.setColor(highlight[3]);
						g.fillArc(centerX - (ring >> 1), centerY - (ring >> 1), ring, ring, highlight[1],
								highlight[2]);
						highlight[3] = blendColor(highlight[3], 16777215, 98);
					}
					g.setColor(highlight[3]);
				}
				pieY += 2;
				g.setColor(5578241);
				g.fillRect(pieX + 5, pieY + areaHeight - 5, 10, 10);
				g.setColor(colorPalette[highlighted]);
				g.fillRect(pieX + 7, pieY + areaHeight - 3, 6, 6);
				g.setColor(0);
				int lineY = pieY + areaHeight - 5 - 5;

				for (int i = 0; i < labels[highlighted].length; i++) {
					GameRenderer.fonts[0].drawString(g, labels[highlighted][i], pieX + 20, lineY, 20);
					lineY += GameRenderer.fonts[0].getHeight();
				}
			} else {
				// Without data the caption is centered in the area.
				areaHeight += 10;
				g.setColor(0);
				GameRenderer.fonts[0].drawString(g, noDataCaption, pieX + (pieWidth >> 1),
						pieY + (areaHeight >> 1) - GameRenderer.fonts[0].getHeight(), 17);
			}
			return;
		} catch (Exception ignored) {
			return;
		}
	}

	/**
	 * The sign bit is masked off before the modulo, so the result lies in 0..n-1; n must be
	 * positive.
	 */
	public static final int nextRandom(int n) {
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/**
	 * For example a = 2 draws from 0..4 and returns -2..2; non-positive a gives 0.
	 */
	public static final int randomOffset(int a) {
		if (a <= 0) {
			return 0;
		}
		return nextRandom((a << 1) + 1) - a;
	}

	public static final boolean randomBool() {
		if (nextRandom(2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Table id -1 leaves a null string.
	 */
	private static String[] lookupStrings(int[] tableIds) {
		String[] strings = new String[tableIds.length];

		for (int i = 0; i < strings.length; i++) {
			if (tableIds[i] != -1) {
				strings[i] = Platform.getString(tableIds[i]);
			}
		}
		return strings;
	}

	/**
	 * While a sound is pending, only a higher id replaces it: 7 then 8 keeps 8, and a later 5 is
	 * ignored; a new one waits for the next draw.
	 */
	private static void queueSound(int sound) {
		if (sound > pendingSound) {
			pendingSound = sound;
			screenFlags &= ~0x10;
			screenFlags |= 0x20;
		}
	}
}
