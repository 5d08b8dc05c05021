/*
 * Runs the application's screen state machine, driven by the platform through onTick, onKeyEvent,
 * paintFrame and onLifecycle, each of which switches on the integer screen. A screen change is
 * only recorded by setPendingScreen. At the start of the next tick, applyPendingScreen runs the
 * new screen's entry action and makes it current, and input and painting are ignored until then.
 * Screens 0, 4 and 10 load in steps, one per tick, and each waits for a progress frame to be
 * painted (the drawn flag) before it works. Screens 20 to 43 each chain network requests in
 * sendScreenRequests, run them on a thread and apply the reply in handleResponse, and failures
 * show result screen 44. Sound level and player, account and award data are kept in the records
 * "set" and "data" through saveSettings and saveData and their loaders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCNavy extends GameMidlet {
    /**
     * Screen requested by setPendingScreen, or -1 when none is waiting. While it is not -1,
     * onKeyEvent drops input and paintFrame draws nothing. The next onTick hands it to
     * applyPendingScreen before anything else runs.
     */
    private static int pendingScreen = -1;
    /**
     * Current screen id, dispatched on by onKeyEvent, onTick and paintFrame. It changes only in
     * applyPendingScreen, so a screen set during a tick takes effect at the start of the following
     * one.
     */
    private static int screen;
    /**
     * Two-slot panel array made in startup step 4. Only index 1, the sound panel built by
     * initSoundPanel, is filled here, and main reload step 10 disposes it and sets it to null.
     */
    private static Menu[] panels;
    /**
     * Panel index waiting for switchPanelIfReady, or -1. It moves into activePanel only while
     * screen 5 is showing or a sub-state is pending.
     */
    private static int pendingPanel;
    /**
     * Index into panels that screen 5 uses for keys, per-tick updates and painting.
     */
    private static int activePanel;
    /**
     * Set once applyRoundPoints has applied a round, so a second call without force does nothing.
     * The round-end branch of onTick and a profile wipe clear it again.
     */
    private static boolean saved;
    private static Image logoImage;
    public static Image titleImage;
    /**
     * Milliseconds spent on the logo screens, added by updateIdle from the last frame time.
     * Entering screen 1, 2 or 19 resets it to 0, and a key press on the logo sets it straight to
     * the 5000 limit.
     */
    private static int idleCounter;
    /**
     * Thread started by startRequest to run serverRequest. The tick loop polls the request's
     * finished flag instead of waiting on this thread.
     */
    private static Thread requestThread;
    /**
     * Request chain for the current network screen. On screens 20 to 43 a null value makes the
     * next tick build a new chain through sendScreenRequests, so it has to be cleared once a reply
     * is handled, except where screen 44 still shows it.
     */
    private static NetworkRequest serverRequest;
    /**
     * Remembered account names, with the passcode at the same index in savedPasscodes.
     * rememberAccount appends to both, saveData stores the pairs that have a passcode, and
     * loadSaveData rebuilds both and hands them to the table view.
     */
    private static String[] savedAccountNames;
    private static String[] savedPasscodes;
    /**
     * Login mode stored in the data record. Startup sets it to 1 when no server link is
     * configured. loadSaveData keeps a current 1 over a stored 0 and does not replace a current 2.
     */
    public static int loginMode;
    /**
     * When true, the table view's sync, cafe and leaderboard choices go to screen 40 instead of
     * their own request screens. A failed sync with return code 11 sets it, and several successful
     * replies clear it.
     */
    public static boolean skipOnline;
    /**
     * Game screen instance from GameScreen2.getInstance. Screens 9, 10 and 58 use it, and save
     * events persist it.
     */
    private static GameScreen2 gameScreen;
    /**
     * Table view that drives screen 3. Main reload step 10 creates it when it is null, and game
     * result 2 releases its sprites and drops it.
     */
    public static GameScreen tableView;
    /**
     * Step counter shared by several screens. Startup screen 0 counts from 0 to 10, main reload
     * screen 4 starts at 10, and game load screen 10 counts from 0. Screens 6 and 8 treat any
     * value below 50 as a save-once marker, which they then set to 100. paintFrame turns it into a
     * progress percentage per screen.
     */
    private static int loadStep;
    /**
     * Set after the first successful read of the settings record. Later reads of the record do not
     * reapply the sound level.
     */
    private static boolean settingsLoaded;
    public static Sprite frameBackground;
    public static Sprite barFrame;
    public static Sprite barFill;
    public static Sprite indicatorIcon;
    public static Sprite indicatorFrame;
    public static Sprite indicatorOverlay;
    /**
     * Table view state to open once main reload finishes, or 0 for none. The final reload stage
     * moves it into tableView.nextState only when neither levelUp nor newAccount is set.
     */
    private static int pendingMessage;
    private static Menu dialogPanel;
    private static Menu confirmPanel;
    private static Menu syncPanel;
    private static Menu pointsLeftPanel;
    private static Menu scorePanel;
    private static Menu awardPanel;
    private static Menu infoPanel;
    private static Menu messagePanel;
    /**
     * Set by initMessagePanel. It decides whether loading frames show the message panel above a
     * lowered progress bar.
     */
    private static boolean messageFits;
    public static Player player;
    public static PlayerData playerStats;
    /**
     * Makes reload step 11 erase the stored records and account fields before the player is
     * reloaded.
     */
    private static boolean wipeRequested;
    public static boolean autoLogin;
    /**
     * Set when cancel is pressed on a network screen. finishOnlineRequests then skips saving and
     * clearing the reply before it returns to the reload.
     */
    public static boolean endRequested;
    /**
     * Set when game load screen 10 finishes. While it is set, the table view's play choice goes
     * directly to screen 9, and entering screen 10 with a game in progress jumps to screen 9.
     */
    public static boolean gameLoaded;
    /**
     * Set by paintFrame once a loading or progress frame has been drawn. Loading screens 0, 4, 6,
     * 8 and 10 do no work on a tick until it is set, so the progress display appears before each
     * blocking step. Entering screens 4 and 10 clears it, and so does each lifecycle event.
     */
    public static boolean drawn;
    private static Sprite progressBar;
    private static Sprite loadingBar;
    private static String statusText;
    /**
     * Points from the current round still to be counted down on the score panel. Game screens add
     * to it each tick. Screen 16 removes one per tick, and a confirm press removes the rest at
     * once.
     */
    private static int pendingChips;
    /**
     * Points from the current round that applyRoundPoints adds directly, without the score panel
     * animation.
     */
    private static int pendingDelta;
    /**
     * Parsed reply of the last finished request, kept until startRequest or finishOnlineRequests
     * clears it. Keys that begin with a slash hold the reply of one endpoint in the chain, and
     * getCachedValue reads plain top-level keys.
     */
    private static Hashtable responseData;
    /**
     * Vertical offset of the chip bar on the table view. paintChipBar moves it one pixel per paint
     * between about minus the bar height and 0.
     */
    private static int chipBarY;
    private static int scorePanelY;
    private static int scoreContentY;
    /**
     * Session token, sent as tok with most requests. An empty string means there is no session, so
     * the table view's sync choice requests a new account first.
     */
    private static String token;
    /**
     * Cafe id from the last cafe reply, sent with stats uploads.
     */
    private static int cafeId;
    private static String pin;
    /**
     * Account type. A login, a registration or a valid check sets it to 3, and the phone
     * validation modes set it to 2 or 1.
     */
    private static int accountType;
    public static boolean changeProfile;
    /**
     * Upload counter, sent as ucnt with each stats request. It starts at 1, goes up after each
     * sync attempt except a failure with return code 11, and returns to 1 after a login.
     */
    private static int userCount;
    /**
     * Counts menu screen visits with result 1. At 5, and only with a server link, it resets and
     * grants award 20204.
     */
    private static int menuVisitCount;
    /**
     * Set when an award or menu return came from the table view rather than from a finished round.
     * Screen 8 and the award panel then return to the table view instead of opening the round-end
     * dialog.
     */
    private static boolean sessionPending;
    public static boolean returnToMenuFlag;
    /**
     * Running total of awarded points. Each applyRoundPoints call that finds it above 50000 takes
     * 50000 off and grants award 21614.
     */
    private static int totalChips;
    /**
     * True until the first online exchange. It decides whether a sync starts at screen 20 or 40,
     * whether a cafe query carries the default fields, and whether avatars in a cafe reply are
     * read.
     */
    private static boolean firstTime = true;
    /**
     * Leaderboard groups keyed by uppercase group name. Each group holds nm, tl and gid from the
     * list reply, plus td, a grid of strings, once its table has been fetched.
     */
    private static Hashtable leaderboard;
    /**
     * Maps a row index of the leaderboard menu, as a decimal string, to the uppercase key used in
     * leaderboard.
     */
    private static Hashtable leaderboardKeys;
    /**
     * Set by showRoundEndDialog when there is no slot and no level goal. The round-end dialog then
     * passes through confirm panel 57 before reloading or loading the game.
     */
    private static boolean waitingForContinue;
    public static String hotClubLink;
    public static String hotClubLabel;
    public static String hotClubCode;
    public static boolean hotClubChanged;
    public static boolean hasHotClub;
    /**
     * Makes the last reload stage set the stats notice flag. It is checked after levelUp, so a
     * level up in the same reload is shown first and this flag waits for the next reload.
     */
    private static boolean newAccount;
    /**
     * Set when a level is completed offline. The last reload stage turns it into the stats
     * levelUpFlag.
     */
    private static boolean levelUp;
    /**
     * Set after a successful sync. The end of the next main reload then sets a pending notice on
     * the stats.
     */
    private static boolean needsRefresh;
    /**
     * Set at startup when setting 10 exists. It stops sound outside the game, adds command 20 in
     * initMenuItems and keeps applyRoundPoints from changing progress.
     */
    public static boolean guestMode;
    public static boolean hasRefreshLink;
    public static boolean hasBanner;
    public static boolean hasServerLink;
    /**
     * Overlay created in startup step 8. When its show method returns true, screen 56 displays it,
     * and nextScreen follows once its tick reports a non-zero result.
     */
    private static Overlay overlayScreen;
    /**
     * Maps an award tag to a two-element Vector holding a label string and an Integer. saveData
     * writes it, loadSaveData reads it back and loadAwardLabels replaces it from a server reply.
     */
    public static Hashtable awardLabels;
    public static String pendingAccount;
    /**
     * Asks the next main reload to save data, settings and game state at step 10. Screen 57 also
     * reads it to choose between reloading and loading the game.
     */
    private static boolean resumeOnLoad;
    /**
     * Tick time accumulated on menu screens. onTick does nothing more on those screens until it
     * reaches 30 ms.
     */
    private static int throttleTime;
    public static int frameDelta;
    public static int keyHoldTime;
    /**
     * Snapshot values read by applyRoundPoints for the score panel. This field and the next hold
     * the level points still needed and the level total, and the two after them hold the slot's
     * remaining cost and its total.
     */
    private static int levelPointsLeft;
    private static int levelTotal;
    private static int slotRemaining;
    private static int slotTotal;
    /**
     * Whether the score panel draws the slot bar. It is true when the player had a current slot
     * when the snapshot was taken.
     */
    private static boolean showSlotBar;
    private static int awardTextId;
    /**
     * Award tag waiting to be shown, or -1 for none. awardTextId holds the text for its panel.
     */
    private static int pendingAward = -1;
    /**
     * Score panel height, which is the screen height or the content height, whichever is larger.
     */
    private static int scorePanelHeight;
    /**
     * Captions that initPanels wraps in advance to the width the score panel draws with.
     */
    private static String[] slotCaption;
    private static String[] levelCaption;
    /**
     * Top of a screen-sized panel centred on the display, used by the award and info panels.
     */
    private static int panelTop;
    /**
     * Sub-state to restore after a suspended screen, or -1. Resuming on the banner stores 12 here.
     * Resuming a game in state 5 stores 5, which makes a restart of screen 9 reopen the selected
     * dialog.
     */
    public static int pendingSubState = -1;
    /**
     * Set by the table view's result 17. Entering screen 9 then opens a game dialog instead of the
     * normal show or hide.
     */
    private static boolean restartRequested;
    /**
     * Set on the points-left screen and cleared on the round-end dialog. While it is set,
     * showRoundEndDialog goes straight to the game load instead of the points-left screen.
     */
    public static boolean inLobby;
    /**
     * Marks a sound panel change that the next main reload saves.
     */
    private static boolean pendingSave;
    /**
     * Counter stored in the data record and reset by a wipe.
     */
    public static int savedCounter;
    /**
     * Set when a profile download on screen 27 or 40 succeeds. The next cafe reply then merges the
     * matching avatar into the player.
     */
    private static boolean profileRequested;
    /**
     * Whether the next sync also fetches the hot club entry. It is cleared after the first
     * successful sync.
     */
    private static boolean fetchHotClub = true;
    /**
     * Set at the last reload stage, so banner parts load only during the first reload.
     */
    private static boolean bannerLoaded;
    /**
     * Screen, panel and table view state to open after the overlay on screen 56 finishes.
     */
    private static int nextScreen = -1;
    private static int nextPanel = -1;
    private static int nextTableState = 106;
    /**
     * Keeps the next entry into screen 3 from starting the ambient sound. applyPendingScreen
     * clears it on that entry.
     */
    private static boolean skipAmbient;
    /**
     * Image ids by index. Only index 13 is read here, by loadTitleImage.
     */
    public static int[] iconIds = new int[] {
            -1,
            65576,
            -1, -1, -1, 65577, -1, -1,
            -1, -1, -1, -1, 65578, 65579
    };
    /**
     * Width of the bar fill sprite, which is the full length of the score panel bars.
     */
    public static int barWidth;
    /**
     * Set when the chip bar is still moving or requestRepaint is called, and asks for another
     * paint.
     */
    public static boolean repaintPending;
    /**
     * Set after the create-cafe reply on screen 34 has been applied.
     */
    public static boolean profileLoaded;
    public static boolean networkIdle;

    public final Menu createMenu() {
        return new Menu();
    }

    /**
     * Routes a key event to the current screen. Action 0 with key char 53 counts as confirm, and
     * so does action 3 with command kind 0, while command kind 2 counts as cancel. Screens with a
     * panel pass the other keys to it. Network screens 20 to 39, 42 and 43 react only to cancel.
     */
    public final void onKeyEvent(final int keyCode, final int action) {
        if (pendingScreen != -1)
            return;

        // Loading, saving and game load screens take no input.
        if (screen == 0 || screen == 10 || screen == 4 || screen == 58 || screen == 6 || screen == 7 || screen == 8) {
            return;
        }
        final int gameAction = Platform.getKeyChar(keyCode);
        boolean confirm = action == 0 && gameAction == 53;
        // Action 3 is accepted at most once every 300 ms of tick time. A repeat that arrives while
        // keyHoldTime is still positive is dropped entirely.
        if (action == 3) {
            if (DCNavy.keyHoldTime > 0) {
                return;
            }
            DCNavy.keyHoldTime = 300;
        }
        boolean cancel = false;
        if (action == 3) {
            try {
                final int keyState = Platform.getCommandKind(keyCode);
                // Command keys arrive with action 3, and their kind decides confirm or cancel. If
                // the lookup fails the event is dropped, after the 300 ms lock has already been
                // set.
                confirm |= (keyState == 0);
                cancel = (keyState == 2);
            }
            catch (final Exception ex) {
                return;
            }
        }
        switch (DCNavy.screen) {
            case 1:
            case 2: {
                // Any action 0 key on a logo screen fills the idle counter, so the updateIdle call
                // right after it advances at once.
                if (action == 0) {
                    DCNavy.idleCounter = 5000;
                }
                updateIdle();
                return;
            }
            case 3: {
                // Screen 3 hands keys to the table view, with the action passed first, unlike the
                // panel handlers.
                if (DCNavy.tableView != null) {
                    DCNavy.tableView.onKeyEvent(action, keyCode);
                    return;
                }
                break;
            }
            case 5:
            case 19: {
                DCNavy.panels[DCNavy.activePanel].onKey(keyCode, action);
                return;
            }
            case 9: {
                if (DCNavy.gameScreen != null) {
                    DCNavy.gameScreen.handleKeyPress(action, keyCode);
                    return;
                }
                break;
            }
            case 11: {
                MenuScreen.onKeyEvent(keyCode, action);
                return;
            }
            case 12: {
                Banner.onKeyEvent(keyCode, action);
                return;
            }
            // Round-end dialog. Confirm resets the game and queues the table view state to open
            // after the reload. It then either reloads directly or goes through confirm panel 57
            // first. Cancel leads to the points-left screen, the game load or the confirm panel.
            case 13: {
                DCNavy.inLobby = false;
                if (confirm) {
                    DCNavy.gameScreen.reset();
                    if (!DCNavy.player.isAutomatic()) {
                        DCNavy.pendingMessage = 16;
                    }
                    else {
                        // An automatic player opens state 11 plus the slot type of the selected
                        // item, so slot type 2 gives state 13. A manual player gets state 16.
                        DCNavy.pendingMessage = 11 + DCNavy.player.getSlotType(DCNavy.player.selectedItem());
                    }
                    // resumeOnLoad asks reload step 10 to save, and it also tells screen 57 to
                    // reload rather than start the game.
                    DCNavy.resumeOnLoad = true;
                    if (!DCNavy.waitingForContinue) {
                        DCNavy.gameScreen.clearCache();
                        setPendingScreen(4);
                        return;
                    }
                    setPendingScreen(57);
                    return;
                }
                if (cancel) {
                    // With a level goal and no current slot, cancel leads to the points-left
                    // screen.
                    if (!DCNavy.playerStats.hasNoLevelGoal() && DCNavy.player.currentSlot() == -1) {
                        if (!DCNavy.inLobby) {
                            setPendingScreen(15);
                            return;
                        }
                        break;
                    }
                    if (!DCNavy.waitingForContinue) {
                        setPendingScreen(10);
                        return;
                    }
                    // Clearing resumeOnLoad makes confirm on screen 57 start the game load instead
                    // of a reload.
                    DCNavy.resumeOnLoad = false;
                    setPendingScreen(57);
                    return;
                }
                DCNavy.dialogPanel.onKey(keyCode, action);
                return;
            }
            // Sync question. Confirm resets the game and starts a sync through startSync, and
            // cancel loads the game.
            case 14: {
                if (confirm) {
                    DCNavy.gameScreen.reset();
                    startSync();
                    return;
                }
                if (cancel) {
                    setPendingScreen(10);
                    return;
                }
                DCNavy.syncPanel.onKey(keyCode, action);
                return;
            }
            // Points-left screen. Confirm goes to the game load, and inLobby stays set for the
            // next round-end dialog.
            case 15: {
                DCNavy.inLobby = true;
                if (confirm) {
                    setPendingScreen(10);
                    return;
                }
                DCNavy.pointsLeftPanel.onKey(keyCode, action);
                return;
            }
            // Score panel. While chips are still counting down, confirm finishes the count at
            // once: with 7 pending and 20 slot points remaining, remaining becomes 13 and pending
            // becomes 0. A later confirm shows a pending award, or else the round-end dialog.
            case 16: {
                if (confirm) {
                    if (DCNavy.pendingChips != 0) {
                        DCNavy.slotRemaining -= DCNavy.pendingChips;
                        DCNavy.levelPointsLeft -= DCNavy.pendingChips;
                        DCNavy.pendingChips = 0;
                        Platform.clearInput();
                        Platform.setFlag(1, 0);
                        return;
                    }
                    if (DCNavy.pendingAward != -1) {
                        ((Integer) ((Vector) DCNavy.awardLabels.get(new Integer(DCNavy.pendingAward))).elementAt(1)).intValue();
                        showAwardPanel(DCNavy.awardTextId);
                        DCNavy.pendingAward = -1;
                        return;
                    }
                    showRoundEndDialog();
                    return;
                }
                break;
            }
            case 17: {
                if (confirm) {
                    // An award earned from the table view goes back there. The ambient sound is
                    // played here, and skipAmbient keeps the entry to screen 3 from starting it a
                    // second time. An award from a round continues to the round-end dialog.
                    if (DCNavy.sessionPending) {
                        DCNavy.sessionPending = false;
                        DCNavy.skipAmbient = true;
                        GameScreen.playAmbient();
                        setPendingScreen(3);
                        return;
                    }
                    showRoundEndDialog();
                    return;
                }
                DCNavy.awardPanel.onKey(keyCode, action);
                return;
            }
            // Info panel after a manual player's round. Confirm reloads with newAccount set, so
            // the reload ends by setting the stats notice flag. Cancel loads the game.
            case 18: {
                if (confirm) {
                    DCNavy.newAccount = true;
                    DCNavy.resumeOnLoad = true;
                    setPendingScreen(4);
                    DCNavy.gameScreen.clearCache();
                    DCNavy.gameScreen.reset();
                    return;
                }
                if (cancel) {
                    setPendingScreen(10);
                    return;
                }
                DCNavy.infoPanel.onKey(keyCode, action);
                break;
            }
            // Cancel on these request screens only sets endRequested. The request keeps running,
            // and finishOnlineRequests checks the flag.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 42:
            case 43: {
                if (cancel) {
                    DCNavy.endRequested = true;
                    return;
                }
                break;
            }
            // Request result screen. Confirm with return code 3 wipes the profile through a
            // reload. Otherwise the endpoint index of the request picks the next screen, and the
            // request is dropped afterwards.
            case 44: {
                if (confirm) {
                    if (DCNavy.serverRequest.returnCode == 3) {
                        DCNavy.wipeRequested = true;
                        setPendingScreen(4);
                        DCNavy.skipOnline = false;
                        playerStats = null;
                        DCNavy.newAccount = false;
                        DCNavy.levelUp = false;
                    }
                    else {
                        // Endpoint 0 with code 200 continues to screen 26 with the trophy labels.
                        // Endpoints 1, 9 and 10 return to the table view at their own state only
                        // for the listed codes, and reload for any other code.
                        switch (DCNavy.serverRequest.endpointIndex) {
                            case 0: {
                                if (DCNavy.serverRequest.returnCode == 200) {
                                    DCNavy.skipOnline = false;
                                    loadAwardLabels();
                                    setPendingScreen(26);
                                    break;
                                }
                                if (DCNavy.loginMode == 1) {
                                    DCNavy.pendingMessage = 100;
                                }
                                setPendingScreen(4);
                                break;
                            }
                            case 1: {
                                if (DCNavy.serverRequest.returnCode != 100 && DCNavy.serverRequest.returnCode != 101 && DCNavy.serverRequest.returnCode != 102) {
                                    if (DCNavy.loginMode == 1) {
                                        DCNavy.pendingMessage = 74;
                                    }
                                    setPendingScreen(4);
                                    break;
                                }
                                setPendingScreen(3);
                                DCNavy.skipOnline = false;
                                DCNavy.tableView.nextState = 83;
                                break;
                            }
                            case 9: {
                                if (DCNavy.serverRequest.returnCode != 1200 && DCNavy.serverRequest.returnCode != 1201 && DCNavy.serverRequest.returnCode != 1202 && DCNavy.serverRequest.returnCode != 1213
                                        && DCNavy.serverRequest.returnCode != 1214) {
                                    setPendingScreen(4);
                                    break;
                                }
                                DCNavy.skipOnline = false;
                                setPendingScreen(3);
                                DCNavy.tableView.nextState = 66;
                                break;
                            }
                            case 10: {
                                if (DCNavy.serverRequest.returnCode != 1204 && DCNavy.serverRequest.returnCode != 1205) {
                                    setPendingScreen(4);
                                    break;
                                }
                                DCNavy.skipOnline = false;
                                setPendingScreen(3);
                                DCNavy.tableView.nextState = 89;
                                break;
                            }
                            // A failed leaderboard list drops the cached leaderboard. A failed
                            // table fetch keeps the groups and only removes their tables.
                            case 13: {
                                clearLeaderboardTables(true);
                                setPendingScreen(3);
                                DCNavy.tableView.nextState = 1001;
                                if (DCNavy.serverRequest.returnCode > 0) {
                                    DCNavy.skipOnline = false;
                                }
                                break;
                            }
                            case 14: {
                                clearLeaderboardTables(false);
                                setPendingScreen(3);
                                DCNavy.tableView.nextState = 91;
                                if (DCNavy.serverRequest.returnCode > 0 && DCNavy.serverRequest.getResponse().containsKey("errors")) {
                                    DCNavy.skipOnline = false;
                                }
                                break;
                            }
                            case 15: {
                                DCNavy.skipOnline = false;
                                setPendingScreen(3);
                                DCNavy.tableView.nextState = 96;
                                break;
                            }
                            case 18:
                            case 19: {
                                break;
                            }
                            // Any other endpoint drops the stats and reloads. Login mode 1 also
                            // queues table view state 100 as the message.
                            default: {
                                playerStats = null;
                                DCNavy.newAccount = false;
                                DCNavy.levelUp = false;
                                if (DCNavy.loginMode == 1) {
                                    DCNavy.pendingMessage = 100;
                                }
                                setPendingScreen(4);
                                break;
                            }
                        }
                    }
                    DCNavy.serverRequest = null;
                    return;
                }
                // Keys other than confirm go to the request's own handler.
                DCNavy.serverRequest.handleKey(keyCode);
                return;
            }
            case 56: {
                DCNavy.overlayScreen.onKey(keyCode, action);
                return;
            }
            case 57: {
                if (confirm) {
                    DCNavy.waitingForContinue = false;
                    if (DCNavy.resumeOnLoad) {
                        setPendingScreen(4);
                        return;
                    }
                    setPendingScreen(10);
                    return;
                }
                DCNavy.confirmPanel.onKey(keyCode, action);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Builds a new award panel whose single item is string 243 formatted with the given text id,
     * sizes it to the game screen and switches to screen 17, whose key and tick handlers drive it.
     */
    private static void showAwardPanel(final int textId) {
        DCNavy.awardPanel = new Menu();
        DCNavy.awardPanel.setLayout(1, 2, 3);
        DCNavy.awardPanel.setTitle(Platform.getString(242), null, 1);
        final String message = Platform.format(Platform.getString(243), new String[] { Platform.getString(textId) });
        DCNavy.awardPanel.setItem(1, 1, message, null, 0);
        DCNavy.awardPanel.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
        DCNavy.awardPanel.setFont(GameScreen.fontLarge);
        DCNavy.awardPanel.setCommand(1, 0);
        setPendingScreen(17);
    }

    /**
     * Reacts to platform lifecycle events: 0 resumes, 1 pauses the overlay and stops menus, 3
     * saves game, settings and data, and 5 shows the overlay screen. Every event clears drawn, so
     * loading screens repaint their background before they go on.
     */
    public final void onLifecycle(final int event) {
        DCNavy.drawn = false;
        if (event == 0) {
            this.onKeyEvent(0, 1);
            if (DCNavy.overlayScreen != null) {
                // On resume the overlay is told event 6, and a suspended banner or game dialog
                // state is rebuilt on the table view.
                DCNavy.overlayScreen.show(6);
            }
            // A banner screen does not resume directly. The table view comes back with no next
            // state and the ambient sound suppressed, and 12 is kept as the pending sub-state.
            if (screen == 12) {
                DCNavy.tableView.nextState = -1;
                pendingSubState = screen;
                DCNavy.skipAmbient = true;
                setPendingScreen(3);
            }
            else if (screen == 9) {
                // A game in state 5 resumes on the table view with the popup open, and pending
                // sub-state 5 makes a later restart of screen 9 reopen the selected dialog. A game
                // in any other state is just reactivated.
                if (gameScreen.state == 5) {
                    setPendingScreen(3);
                    tableView.openPopup();
                    DCNavy.skipAmbient = true;
                    pendingSubState = 5;
                }
                else {
                    DCNavy.gameScreen.setActive(true);
                }
            }
            // With no request running, the table view or banner screen resumes with the popup
            // open. The screen checked is still the old one, because the pending change is applied
            // on the next tick.
            if (serverRequest == null && (screen == 3 || screen == 12)) {
                tableView.openPopup();
                return;
            }
        }
        else {
            if (event == 1) {
                if (DCNavy.overlayScreen != null) {
                    DCNavy.overlayScreen.show(7);
                }
                Menu.stop();
                return;
            }
            if (event == 3) {
                if (DCNavy.gameScreen != null) {
                    DCNavy.gameScreen.persist();
                }
                saveSettings();
                saveData();
                return;
            }
            if (event == 5) {
                setPendingScreen(56);
            }
        }
    }

    /**
     * Returns a top-level entry of the cached reply, or null when the key is absent. responseData
     * must not be null when this is called.
     */
    private static Object getCachedValue(String name) {
        if (DCNavy.responseData.containsKey(name)) {
            return DCNavy.responseData.get(name);
        }
        return null;
    }

    /**
     * Ends an online flow and reloads. Unless the user cancelled, it saves the data, turns online
     * play back on, drops the cached reply and discards the leaderboard so that it is fetched
     * fresh.
     */
    private static void finishOnlineRequests() {
        if (!DCNavy.endRequested) {
            DCNavy.saveData();
            DCNavy.skipOnline = false;
            DCNavy.responseData = null;
            clearLeaderboardTables(true);
        }
        setPendingScreen(4);
    }

    /**
     * Applies a cafe reply. A name different from the current world name creates new
     * stats and remembers the account with its passcode. The level reported by the server is
     * compared with the previous level to set levelUpFlag.
     */
    private static void applyCafeResponse(final Hashtable response) {
        if (response != null) {

            // The reply must carry cafeid, passcode, name and a pr map with sc, le and nt. Stats
            // must already exist, because the previous level is read from them.
            cafeId = (Integer) response.get("cafeid");
            final String passcode = (String) response.get("passcode");
            final String name = (String) response.get("name");

            final int previousLevel = playerStats.levelValue;

            // A name that differs from the world name belongs to another account. It is remembered
            // with its passcode and marks newAccount, so the next reload shows a notice.
            if (!name.equals(DCNavy.player.getWorldName())) {
                rememberAccount(name, passcode);
                playerStats = new PlayerData(name, 0);
                newAccount = true;
            }
            else {
                playerStats = new PlayerData(name, 0);
            }

            DCNavy.player.world = playerStats;
            playerStats.markOnline();
            playerStats.passcode = passcode;

            final Hashtable progress = (Hashtable) response.get("pr");

            playerStats.score = (Integer) progress.get("sc");
            playerStats.levelValue = (Integer) progress.get("le");
            playerStats.notes = (Integer) progress.get("nt");

            // Example: a previous level of 3 and a reply level of 4 set levelUpFlag, and an equal
            // or lower level clears it.
            if (playerStats.levelValue > previousLevel) {
                playerStats.levelUpFlag = true;
            }
            else {
                playerStats.levelUpFlag = false;
            }

            DCNavy.player.world = playerStats;
            // Avatars are read only after the first online exchange. The one whose name matches
            // pendingName, ignoring case, updates the player, and each other avatar fills the next
            // stats line, starting at 1.
            if (!DCNavy.firstTime) {
                final Vector avatars = (Vector) response.get("ava");
                if (avatars != null) {
                    int lineNumber = 1;
                    for (int i = 0; i < avatars.size(); ++i) {
                        final Hashtable avatar = (Hashtable) avatars.elementAt(i);
                        final String avatarName = (String) avatar.get("name");
                        final Hashtable props = (Hashtable) avatar.get("props");
                        if (avatarName.toUpperCase().equals(DCNavy.player.pendingName.toUpperCase())) {
                            final Vector inv = (Vector) avatar.get("inv");
                            // After a profile download the matching avatar is loaded into a new
                            // Player and merged, once. Otherwise a pending profile change takes
                            // only the group from the reply.
                            if (DCNavy.profileRequested) {
                                final Player requested = new Player(DCNavy.player.pendingName, DCNavy.player.stage, false);
                                requested.load(props, inv, false);
                                requested.world = playerStats;
                                DCNavy.player.mergeFrom(requested);
                                DCNavy.profileRequested = false;
                            }
                            else if (DCNavy.changeProfile) {
                                DCNavy.player.group = (String) props.get("gr");
                                DCNavy.changeProfile = false;
                            }
                        }
                        else {
                            final Vector inv = (Vector) avatar.get("inv");
                            playerStats.setPlayer(lineNumber, avatarName, props, inv);
                            ++lineNumber;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the table view's update result on screen 3 into the next screen, saving first where a
     * sync or network screen follows, and then checks the visit-count award. Returns false, and
     * does nothing, for any other screen.
     */
    public static boolean handleTableSelection(final int elapsed) {
        boolean handled = true;
        switch (screen) {
            case 3: {
                switch (tableView.update(elapsed)) {
                    case 1: {
                        // Play choice. When the overlay wants to run it comes first, and then the
                        // game, if loaded, or the game load follows through nextScreen.
                        gameScreen = GameScreen2.getInstance();
                        DCNavy.pendingChips = 0;
                        if (DCNavy.overlayScreen.show(3)) {
                            setPendingScreen(56);
                            if (DCNavy.gameLoaded) {
                                Platform.stopSounds();
                                DCNavy.nextScreen = 9;
                                DCNavy.nextTableState = 106;
                                break;
                            }
                            DCNavy.nextScreen = 10;
                            DCNavy.nextTableState = 106;
                            break;
                        }
                        if (DCNavy.gameLoaded) {
                            Platform.stopSounds();
                            setPendingScreen(9);
                            break;
                        }
                        setPendingScreen(10);
                        break;
                    }
                    case 2: {
                        setPendingScreen(11);
                        break;
                    }
                    case 3: {
                        setPendingScreen(12);
                        break;
                    }
                    // Reset choice. It requests a wipe on the next reload and clears the points
                    // total.
                    case 4: {
                        DCNavy.wipeRequested = true;
                        DCNavy.tableView.reset();
                        DCNavy.totalChips = 0;
                        setPendingScreen(4);
                        break;
                    }
                    // Sync choice. After the first online exchange and with online play on it goes
                    // to screen 20, and otherwise screen 40 fetches the profile first.
                    case 5: {
                        if (!DCNavy.firstTime && !skipOnline) {
                            setPendingScreen(20);
                        }
                        else {
                            setPendingScreen(40);
                        }
                        saveData();
                        break;
                    }
                    case 6: {
                        saveData();
                        // An empty token means there is no session yet, so a new account is
                        // requested on screen 24. Otherwise screen 30 refreshes the session.
                        if (token.length() == 0) {
                            DCNavy.firstTime = false;
                            GameScreen.firstRun = false;
                            setPendingScreen(24);
                            break;
                        }
                        DCNavy.firstTime = false;
                        setPendingScreen(30);
                        break;
                    }
                    case 7: {
                        DCNavy.firstTime = false;
                        setPendingScreen(28);
                        break;
                    }
                    // Cafe and registration choices use screens 34, 35 and 32, or screen 40 while
                    // online play is off.
                    case 8: {
                        DCNavy.saveData();
                        if (skipOnline) {
                            setPendingScreen(40);
                            break;
                        }
                        DCNavy.firstTime = false;
                        setPendingScreen(34);
                        break;
                    }
                    case 9: {
                        DCNavy.saveData();
                        if (skipOnline) {
                            setPendingScreen(40);
                            break;
                        }
                        DCNavy.firstTime = false;
                        setPendingScreen(35);
                        break;
                    }
                    case 10: {
                        DCNavy.saveData();
                        if (skipOnline) {
                            setPendingScreen(40);
                            break;
                        }
                        DCNavy.firstTime = false;
                        setPendingScreen(32);
                        break;
                    }
                    case 11: {
                        setPendingScreen(29);
                        break;
                    }
                    // The leaderboard choice uses the cached group list when there is one, and
                    // otherwise fetches it on screen 36.
                    case 12: {
                        if (skipOnline) {
                            setPendingScreen(40);
                            break;
                        }
                        if (DCNavy.leaderboard == null) {
                            setPendingScreen(36);
                            break;
                        }
                        DCNavy.tableView.buildLeaderboardMenu(DCNavy.leaderboard, DCNavy.leaderboardKeys);
                        setPendingScreen(3);
                        DCNavy.tableView.nextState = 91;
                        break;
                    }
                    case 13: {
                        if (skipOnline) {
                            setPendingScreen(40);
                            break;
                        }
                        // pendingStrings[0] holds the row index as a string, which leaderboardKeys
                        // maps to the uppercase group name. Groups with more than three entries
                        // already hold table data and are shown directly. Otherwise screen 37
                        // fetches the table.
                        String groupKey = (String) DCNavy.leaderboardKeys.get(DCNavy.tableView.pendingStrings[0]);
                        Hashtable group = (Hashtable) DCNavy.leaderboard.get(groupKey);
                        if (group.size() > 3) {
                            DCNavy.tableView.buildTableMenu(DCNavy.leaderboard, groupKey);
                            setPendingScreen(3);
                            DCNavy.tableView.nextState = 92;
                            break;
                        }
                        setPendingScreen(37);
                        break;
                    }
                    case 14: {
                        setPendingScreen(38);
                        break;
                    }
                    // Results 15 and 19 only drop the fetched tables and keep the group list.
                    case 15:
                    case 19: {
                        clearLeaderboardTables(false);
                        break;
                    }
                    case 16: {
                        setPendingScreen(39);
                        break;
                    }
                    case 17: {
                        setPendingScreen(9);
                        DCNavy.restartRequested = true;
                        break;
                    }
                    case 18: {
                        setPendingScreen(26);
                        break;
                    }
                    case 20: {
                        setPendingScreen(6);
                        break;
                    }
                    case 21: {
                        GameScreen.playAmbient();
                        break;
                    }
                    case 22: {
                        setPendingScreen(40);
                        break;
                    }
                    // Result 23 drops the tables and starts screen 58 from step 0 with drawn
                    // cleared.
                    case 23: {
                        clearLeaderboardTables(false);
                        DCNavy.loadStep = 0;
                        DCNavy.drawn = false;
                        setPendingScreen(58);
                        break;
                    }
                    // These results stop the sound and run overlay event 4, then return to the
                    // table view at state 74.
                    case 26:
                    case 27:
                    case 30:
                    case 31: {
                        Platform.stopSounds();
                        DCNavy.nextScreen = 3;
                        DCNavy.nextTableState = 74;
                        DCNavy.overlayScreen.show(4);
                        setPendingScreen(56);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Checked on every tick of screen 3. At 30 visits the counter restarts and award
                // 20203 is granted. The flow passes through save screen 8 to the award panel, and
                // sessionPending sends it back to the table view afterwards.
                if (player.visitCount >= 30) {
                    player.visitCount = 0;
                    player.addAward(20203);
                    tableView.buildOptionsMenu();
                    sessionPending = true;
                    pendingAward = 20203;
                    awardTextId = 341;
                    setPendingScreen(8);
                    break;
                }
                // returnToMenuFlag also passes through screen 8, which clears it and returns to
                // the table view.
                if (player.visitCount < 30 && returnToMenuFlag) {
                    sessionPending = true;
                    setPendingScreen(8);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Per-frame driver. It applies a pending screen and panel, throttles menu screens, counts down
     * the key lock and then runs the current screen's step. Network screens and screen 3 have no
     * case of their own and are handled after the switch.
     */
    public final void onTick(int elapsed) {
        // In guest mode, sound is stopped on each tick outside the game, unless the game is in
        // state 4.
        if (guestMode && screen != 9 && (gameScreen == null || gameScreen.state != 4)) {
            Platform.stopSound();
        }
        boolean handled = true;
        if (DCNavy.pendingScreen != -1) {
            applyPendingScreen();
        }
        switchPanelIfReady();
        DCNavy.frameDelta = elapsed;
        // Menu screens only advance once enough frame time has accumulated.
        if (screen != 9 && screen != 4 && screen != 10 && (screen != 3 || tableView.currentState >= 1000)) {
            DCNavy.throttleTime += elapsed;
            if (DCNavy.throttleTime < 30) {
                return;
            }
            // Only elapsed is capped at 125 ms. The key lock, request ticks and table view update
            // see the capped value, while frameDelta keeps the raw one.
            if (elapsed > 125) {
                elapsed = 125;
            }
        }
        // keyHoldTime is the key-repeat lock set to 300 in onKeyEvent. It only counts down on ticks
        // that get past the throttle above.
        if (DCNavy.keyHoldTime > 0) {
            DCNavy.keyHoldTime -= elapsed;
        }

        switch (DCNavy.screen) {
            // Startup runs one setup step per tick, but only after the progress bar has been
            // painted. Resources load in order, because fonts (step 2) must exist before menus (3,
            // 4), and sprites (5) before the message panel check (9).
            case 0: {
                if (DCNavy.drawn) {
                    // Step 0 resets the account fields and reads platform settings. Setting 13
                    // that is absent or equal to nolink turns the server link off and sets login
                    // mode 1. Setting 10 enables guest mode, and settings 5 and 6 mark the banner
                    // and refresh link.
                    if (DCNavy.loadStep == 0) {
                        DCNavy.token = "";
                        DCNavy.pin = "";
                        DCNavy.userCount = 1;
                        if (Platform.getSetting(13) != null && !Platform.getSetting(13).equals("nolink")) {
                            DCNavy.hasServerLink = true;
                            ClientInfo.init();
                        }
                        else {
                            NetworkRequest.baseUrl = "";
                            DCNavy.loginMode = 1;
                            DCNavy.hasServerLink = false;
                        }
                        if (Platform.getSetting(10) != null) {
                            DCNavy.guestMode = true;
                        }
                        DCNavy.hasBanner = (Platform.getSetting(5) != null);
                        DCNavy.hasRefreshLink = (Platform.getSetting(6) != null);
                    }
                    else if (DCNavy.loadStep == 1) {
                        // Step 1 applies the stored sound level and loads the logo and title
                        // images.
                        loadSettings();
                        DCNavy.logoImage = Platform.loadImage(65575);
                        loadTitleImage();
                    }
                    else if (DCNavy.loadStep == 2) {
                        // Step 2 builds both bitmap fonts from glyph images and character maps,
                        // each given a small plain proportional system font. If loading fails, the
                        // fonts stay as they were.
                        final Font font = Font.getFont(32, 0, 8);
                        try {
                            final Image largeGlyphs = Platform.loadImage(65581);
                            final Image smallGlyphs = Platform.loadImage(65582);
                            GameScreen.fontLarge = new BitmapFont(largeGlyphs, Platform.loadString(65583), font);
                            GameScreen.fontSmall = new BitmapFont(smallGlyphs, Platform.loadString(65584), font);
                        }
                        catch (final IOException ex) {}
                    }
                    else if (DCNavy.loadStep == 3) {
                        initMenuItems();
                    }
                    else if (DCNavy.loadStep == 4) {
                        // Step 4 hands the fonts to Menu and builds the sound panel at index 1.
                        // Step 3 before it defines the menu commands.
                        Menu.setFonts(GameScreen.fontSmall, GameScreen.fontLarge);
                        DCNavy.panels = new Menu[2];
                        initSoundPanel();
                    }
                    else if (DCNavy.loadStep == 5) {
                        // Step 5 loads all sprites and creates the progress and loading bars once,
                        // and later passes only reset their frames. The loading bar is also handed
                        // to NetworkRequest.
                        try {
                            Sprite.loadAll();
                        }
                        catch (final IOException ex) {}
                        if (DCNavy.progressBar == null) {
                            DCNavy.progressBar = new Sprite(Sprite.load(131081), false);
                        }
                        DCNavy.progressBar.setFrame(0);
                        if (DCNavy.loadingBar == null) {
                            DCNavy.loadingBar = new Sprite(Sprite.load(131085), true);
                            NetworkRequest.setLoadingSprite(DCNavy.loadingBar);
                        }
                        else {
                            DCNavy.loadingBar.setFrame(0);
                        }
                    }
                    else if (DCNavy.loadStep == 6) {
                        // Steps 6 to 8 create the game screen, its border frames and the overlay.
                        DCNavy.gameScreen = GameScreen2.getInstance();
                    }
                    else if (DCNavy.loadStep == 7) {
                        GameScreen2.loadBorderFrames();
                    }
                    else if (DCNavy.loadStep == 8) {
                        DCNavy.overlayScreen = Platform.createOverlay();
                    }
                    else if (DCNavy.loadStep == 9) {
                        // Step 9 sizes the loading message and opens the sound panel, after the
                        // overlay if the overlay wants to run.
                        initMessagePanel();
                        if (DCNavy.overlayScreen.show(2)) {
                            DCNavy.nextPanel = 1;
                            DCNavy.nextScreen = 5;
                            setPendingScreen(56);
                        }
                        else {
                            setPendingScreen(5);
                            setPendingPanel(1);
                        }
                    }
                    else {
                        // Any later step goes to the logo screen.
                        setPendingScreen(1);
                    }
                    ++DCNavy.loadStep;
                }
                break;
            }
            case 1:
            case 2: {
                updateIdle();
                break;
            }
            case 4: {
                // Entering screen 4 sets loadStep to 0 and clears drawn. The first tick then jumps
                // to step 10 and waits for a progress frame, which paintFrame scales as loadStep
                // over the stage count plus 20.
                if (!DCNavy.drawn) {
                    DCNavy.loadStep = 10;
                    return;
                }
                // Step 10 releases the sound panel, saves anything pending, makes sure tableView
                // exists and seeds placeholder stats. The random value gives a level between 2 and
                // 6, assuming random() is not negative.
                if (DCNavy.loadStep == 10) {
                    if (DCNavy.panels[1] != null) {
                        DCNavy.panels[1].dispose();
                        DCNavy.panels[1] = null;
                    }
                    if (DCNavy.resumeOnLoad) {
                        saveData();
                        saveSettings();
                        if (DCNavy.gameScreen != null) {
                            DCNavy.gameScreen.persist();
                        }
                        DCNavy.resumeOnLoad = false;
                    }
                    if (DCNavy.pendingSave) {
                        saveSettings();
                        DCNavy.pendingSave = false;
                    }
                    if (DCNavy.tableView == null) {
                        DCNavy.tableView = new GameScreen();
                    }
                    DCNavy.playerStats = new PlayerData(GameScreen2.nextRandom() % 5 + 2);
                    Font.getFont(32, 1, 0);
                    Font.getFont(32, 0, 8);
                    if (DCNavy.awardLabels == null) {
                        initAwardLabels();
                    }
                    ++DCNavy.loadStep;
                    break;
                }
                // Step 11 rebuilds the player from saved data. If a wipe was requested, every stored
                // record and account field is wiped first, so the reload starts from a blank
                // profile.
                if (DCNavy.loadStep == 11) {
                    // The player is recreated before the records are read, so fields not found in
                    // a record stay at their defaults.
                    DCNavy.player = new Player("", 0, true);
                    if (DCNavy.wipeRequested) {
                        DCNavy.wipeRequested = false;
                        DCNavy.skipOnline = false;
                        DCNavy.saved = false;
                        DCNavy.playerStats = new PlayerData(5);
                        Platform.writeRecord("data", null);
                        DCNavy.gameScreen = GameScreen2.getInstance();
                        DCNavy.gameScreen.saveData = null;
                        DCNavy.gameScreen.settingsData = null;
                        try {
                            DCNavy.gameScreen.persist();
                        }
                        catch (final Exception ex) {}
                        Platform.writeRecord("GAME_SAVE", null);
                        Platform.writeRecord("GAME_SETS", null);
                        DCNavy.token = "";
                        DCNavy.userCount = 1;
                        DCNavy.cafeId = 0;
                        DCNavy.pin = "";
                        DCNavy.firstTime = false;
                        DCNavy.accountType = 0;
                        DCNavy.savedCounter = 0;
                        Player.clearNewItems();
                        DCNavy.savedAccountNames = null;
                        DCNavy.pendingAccount = null;
                    }
                    // loadSaveData needs the tableView created in step 10, and it replaces player
                    // and possibly playerStats.
                    loadSettings();
                    loadSaveData();
                    DCNavy.player.world = playerStats;
                    ++DCNavy.loadStep;
                    break;
                }
                // Step 12 loads the chip bar sprites once and builds the dialog panels. Without a
                // banner it skips to step 20.
                if (DCNavy.loadStep == 12) {
                    if (DCNavy.frameBackground == null) {
                        DCNavy.frameBackground = new Sprite(Sprite.load(131115), false);
                        DCNavy.barFrame = new Sprite(Sprite.load(131119), false);
                        DCNavy.barFill = new Sprite(Sprite.load(131121), false);
                        DCNavy.indicatorIcon = new Sprite(Sprite.load(131123), false);
                        DCNavy.indicatorFrame = new Sprite(Sprite.load(131127), false);
                        DCNavy.indicatorOverlay = new Sprite(Sprite.load(131129), false);
                    }
                    initPanels();
                    if (!DCNavy.hasBanner) {
                        DCNavy.loadStep = 20;
                        break;
                    }
                    ++DCNavy.loadStep;
                    break;
                }
                // Steps 13 to 19 each load banner part (loadStep - 13), so seven parts numbered 0
                // to 6. This happens only on the first pass, before bannerLoaded is set.
                if (DCNavy.loadStep >= 13 && DCNavy.loadStep < 20) {
                    if (DCNavy.hasBanner && !DCNavy.bannerLoaded) {
                        Banner.loadPart(DCNavy.loadStep - 13);
                    }
                    ++DCNavy.loadStep;
                    break;
                }
                // From step 20 onward the table view loads in stages, with loadStep - 20 as its
                // index. loadStep() returns the next index, so it can skip stages. The one-shot
                // notice (level up, then new account, then pending message, checked in that order)
                // is applied only when the last stage is reached.
                if (DCNavy.loadStep - 20 < GameScreen.getLoadStepCount()) {
                    DCNavy.bannerLoaded = true;
                    if (DCNavy.loadStep - 20 == GameScreen.getLoadStepCount() - 1) {
                        if (DCNavy.levelUp) {
                            DCNavy.levelUp = false;
                            DCNavy.playerStats.levelUpFlag = true;
                        }
                        else if (DCNavy.newAccount) {
                            DCNavy.newAccount = false;
                            DCNavy.playerStats.noticeFlag = true;
                        }
                        else if (DCNavy.pendingMessage != 0) {
                            // A unit-slot message first starts the player's next slot.
                            if (GameScreen.isUnitSlot(DCNavy.pendingMessage)) {
                                DCNavy.player.startNextSlot();
                            }
                            DCNavy.tableView.nextState = DCNavy.pendingMessage;
                            DCNavy.pendingMessage = 0;
                        }
                    }
                    DCNavy.loadStep = 20 + DCNavy.tableView.loadStep(DCNavy.loadStep - 20);
                    break;
                }
                // All stages are done. The chip bar starts fully hidden above the screen (chipBarY
                // is minus its height) and slides down as it is painted. In automatic mode, with
                // no popup, it is placed directly at 0.
                Platform.clearInput();
                if (DCNavy.needsRefresh) {
                    DCNavy.needsRefresh = false;
                    DCNavy.playerStats.setPendingNotice(true);
                }
                DCNavy.chipBarY = -DCNavy.barFill.getHeight();
                if (DCNavy.player.isAutomatic() && !DCNavy.tableView.hasPopup()) {
                    DCNavy.chipBarY = 0;
                }
                setPendingScreen(3);
                resetTiming();
                break;
            }
            case 5: {
                updatePanelResult();
                break;
            }
            // Screens 6 and 8 save data and settings once, after the first drawn frame, by moving
            // loadStep from below 50 to 100. Later ticks act on the result.
            case 6: {
                if (!DCNavy.drawn) {
                    break;
                }
                if (DCNavy.loadStep < 50) {
                    saveSettings();
                    saveData();
                    DCNavy.loadStep = 100;
                    break;
                }
                setPendingScreen(3);
                break;
            }
            case 7:
            case 12: {
                // Banner result 1 or 2 returns to the table view, 3 sets the inherited destroyed
                // flag, and 0 keeps the banner running.
                final int bannerResult = Banner.tick(DCNavy.frameDelta);
                if (bannerResult != 0) {
                    if (bannerResult != 1 && bannerResult != 2) {
                        if (bannerResult == 3) {
                            destroyed = true;
                        }
                        break;
                    }
                    setPendingScreen(3);
                }
                break;
            }
            case 8: {
                if (!DCNavy.drawn) {
                    break;
                }
                if (DCNavy.loadStep < 50) {
                    saveSettings();
                    saveData();
                    DCNavy.loadStep = 100;
                    break;
                }
                // After saving, screen 8 shows pending chips on the score panel first, then a
                // pending award, and then either returns to the table view or opens the round-end
                // dialog.
                if (!DCNavy.sessionPending && DCNavy.pendingChips > 0) {
                    setPendingScreen(16);
                    break;
                }
                if (DCNavy.pendingAward != -1) {
                    ((Integer) ((Vector) DCNavy.awardLabels.get(new Integer(DCNavy.pendingAward))).elementAt(1)).intValue();
                    showAwardPanel(DCNavy.awardTextId);
                    DCNavy.pendingAward = -1;
                    break;
                }
                if (DCNavy.returnToMenuFlag) {
                    DCNavy.sessionPending = false;
                    DCNavy.returnToMenuFlag = false;
                    setPendingScreen(3);
                    break;
                }
                showRoundEndDialog();
                break;
            }
            // Screens 9 and 58 both run the game. Chip and time deltas built up from the game are
            // polled on every tick, and applyRoundPoints applies them later.
            case 9:
            case 58: {
                final int gameResult = DCNavy.gameScreen.handleInput(DCNavy.frameDelta);
                DCNavy.pendingChips += DCNavy.gameScreen.takePendingPoints(true);
                DCNavy.pendingDelta += DCNavy.gameScreen.takePendingPoints(false);
                // Result 1 leaves the game for the table view, or for a reload when the table view
                // was dropped.
                if (gameResult == 1) {
                    Platform.clearInput();
                    DCNavy.gameScreen.clearCache();
                    DCNavy.gameScreen.reset();
                    if (DCNavy.tableView != null) {
                        setPendingScreen(3);
                        break;
                    }
                    DCNavy.resumeOnLoad = true;
                    setPendingScreen(4);
                    break;
                }
                // Result 2 drops the table view and the player's recent data and restarts the game
                // load.
                if (gameResult == 2) {
                    if (DCNavy.tableView != null) {
                        DCNavy.tableView.releaseSprites();
                        DCNavy.tableView = null;
                    }
                    if (DCNavy.player != null) {
                        DCNavy.player.clearRecent();
                        DCNavy.pendingDelta = 0;
                        DCNavy.pendingChips = 0;
                    }
                    DCNavy.loadStep = 0;
                    setPendingScreen(10);
                    break;
                }
                // Result 4 ends a round. applyRoundPoints turns the built-up deltas into progress and
                // may queue an award dialog. saved is then cleared so the next round can be saved
                // again.
                if (gameResult == 4) {
                    DCNavy.loadStep = 0;
                    applyRoundPoints(false);
                    DCNavy.saved = false;
                    // Automatic players see the score panel when chips or an award are pending,
                    // and the round-end dialog otherwise. Manual players go to the info panel.
                    if (DCNavy.player.isAutomatic() && !DCNavy.guestMode) {
                        if (DCNavy.pendingChips <= 0 && DCNavy.pendingAward <= -1) {
                            showRoundEndDialog();
                            break;
                        }
                        setPendingScreen(8);
                        break;
                    }
                    if (!DCNavy.player.isAutomatic()) {
                        setPendingScreen(18);
                        break;
                    }
                    setPendingScreen(10);
                    break;
                }
                // Result 3 restarts the game load, and result 5 returns to the table view without
                // restarting the ambient sound.
                if (gameResult == 3) {
                    setPendingScreen(10);
                    break;
                }
                if (gameResult == 5) {
                    DCNavy.skipAmbient = true;
                    setPendingScreen(3);
                }
                break;
            }
            case 10: {
                if (!DCNavy.drawn) {
                    break;
                }
                // Game loading runs one game screen step per tick after a frame has been drawn.
                // Step 0 first persists the game and saves data.
                if (DCNavy.loadStep == 0) {
                    DCNavy.gameScreen.persist();
                    saveData();
                }
                DCNavy.gameScreen.runLoadStep(DCNavy.loadStep);
                ++DCNavy.loadStep;
                if (DCNavy.loadStep >= DCNavy.gameScreen.getLoadStepCount()) {
                    Platform.clearInput();
                    DCNavy.gameLoaded = true;
                    setPendingScreen(9);
                    resetTiming();
                }
                break;
            }
            case 11: {
                // Menu screen result 1 counts a visit and goes through save screen 8. The fifth
                // counted visit, with a server link, grants award 20204 instead. Any other
                // non-zero result returns to the table view.
                final int menuResult = MenuScreen.tick(DCNavy.frameDelta);
                if (menuResult != 0) {
                    if (menuResult == 1) {
                        DCNavy.menuVisitCount++;
                        if (hasServerLink && DCNavy.menuVisitCount >= 5) {
                            DCNavy.player.addAward(20204);
                            DCNavy.tableView.buildOptionsMenu();
                            DCNavy.sessionPending = true;
                            DCNavy.menuVisitCount = 0;
                            DCNavy.pendingAward = 20204;
                            DCNavy.awardTextId = 340;
                            setPendingScreen(8);
                            break;
                        }
                        DCNavy.sessionPending = true;
                        DCNavy.returnToMenuFlag = true;
                        setPendingScreen(8);
                        break;
                    }
                    setPendingScreen(3);
                }
                break;
            }
            case 13: {
                dialogPanel.update(frameDelta);
                break;
            }
            case 14: {
                syncPanel.update(frameDelta);
                break;
            }
            case 15: {
                pointsLeftPanel.update(frameDelta);
                break;
            }
            case 16: {
                // Counts the pending chips down by one per tick, and takes one from the slot and
                // level remainders while they are above 0, so both bars fill gradually. When the
                // count reaches zero, input is cleared.
                scorePanel.update(DCNavy.frameDelta);
                if (DCNavy.pendingChips > 0) {
                    if (DCNavy.slotRemaining > 0) {
                        --DCNavy.slotRemaining;
                    }
                    if (DCNavy.levelPointsLeft > 0) {
                        --DCNavy.levelPointsLeft;
                    }
                    --DCNavy.pendingChips;
                    if (DCNavy.pendingChips == 0) {
                        Platform.clearInput();
                        Platform.setFlag(1, 0);
                    }
                }
                break;
            }
            case 17: {
                awardPanel.update(frameDelta);
                break;
            }
            case 18: {
                infoPanel.update(frameDelta);
                break;
            }
            case 19:
            case 59:
            case 60:
                break;
            case 44: {
                DCNavy.serverRequest.tick(elapsed);
                break;
            }
            // Once the overlay finishes, the screen queued in nextScreen follows. Screen 5 also
            // needs its panel index, and screen 3 needs its table state.
            case 56: {
                final int overlayResult = DCNavy.overlayScreen.tick(DCNavy.frameDelta);
                if (overlayResult != 0) {
                    setPendingScreen(DCNavy.nextScreen);
                    if (DCNavy.nextScreen == 5) {
                        setPendingPanel(DCNavy.nextPanel);
                        break;
                    }
                    if (DCNavy.nextScreen == 3) {
                        DCNavy.tableView.nextState = DCNavy.nextTableState;
                        GameScreen.playAmbient();
                    }
                }
                break;
            }
            case 57: {
                confirmPanel.update(frameDelta);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Screens 20 to 43 have no case of their own, so handled is false for them and they are driven
        // here. The first tick builds and starts the request, later ticks advance it, and once it
        // has finished the result is handled. Setting handled here keeps handleTableSelection from also
        // running for these screens.
        if (!handled && DCNavy.screen >= 20 && DCNavy.screen <= 43) {
            if (DCNavy.serverRequest == null) {
                sendScreenRequests();
            }
            else if (DCNavy.serverRequest.finished) {
                handleResponse(DCNavy.serverRequest.state);
            }
            else {
                DCNavy.serverRequest.tick(elapsed);
            }
            handled = true;
        }
        // Any other screen without a case, including 3, is routed to handleTableSelection, which acts
        // on the table view's selection result.
        if (!handled) {
            handleTableSelection(elapsed);
        }
    }

    /**
     * Applies the round's pendingDelta and pendingChips to the player and stats, only in
     * automatic, non-guest mode. It runs once per round unless forced, guarded by saved. The
     * snapshot values for the score panel (slotRemaining, levelPointsLeft, targets) are read between the
     * two updates, so the panel can animate the chips still pending.
     */
    public static final void applyRoundPoints(final boolean force) {
        if (force || !DCNavy.saved) {
            if (DCNavy.player.isAutomatic() && !DCNavy.guestMode) {
                // pendingDelta goes into points and experience before the snapshot below, so the
                // bars start from a value that already includes it.
                DCNavy.player.addPoints(DCNavy.pendingDelta);
                DCNavy.playerStats.addXp(DCNavy.pendingDelta);
                DCNavy.totalChips += DCNavy.pendingDelta;
                DCNavy.pendingDelta = 0;
                // Example: with 10 slot points remaining and 6 pending chips, the panel starts
                // from 10 and counts down to 4, while the player already holds the new value.
                DCNavy.showSlotBar = (DCNavy.player.currentSlot() != -1);
                DCNavy.slotTotal = DCNavy.player.getSlotCost();
                DCNavy.slotRemaining = DCNavy.player.remaining;
                DCNavy.levelTotal = DCNavy.playerStats.getLevelTotal();
                DCNavy.levelPointsLeft = DCNavy.playerStats.getPointsLeft();
                DCNavy.playerStats.addXp(DCNavy.pendingChips);
                DCNavy.player.addPoints(DCNavy.pendingChips);
                DCNavy.totalChips += DCNavy.pendingChips;
                // Game flag: -1 means none, 0 grants award 21414 with text 399, and any other
                // value grants award 21415 with text 400.
                final int code = DCNavy.gameScreen.pollFlag();
                if (code != -1) {
                    DCNavy.pendingAward = 21415;
                    DCNavy.awardTextId = 400;
                    if (code == 0) {
                        DCNavy.pendingAward = 21414;
                        DCNavy.awardTextId = 399;
                    }
                    DCNavy.player.addAward(DCNavy.pendingAward);
                }
                else if (DCNavy.totalChips > 50000) {
                    DCNavy.totalChips -= 50000;
                    DCNavy.player.addAward(21614);
                    DCNavy.pendingAward = 21614;
                    DCNavy.awardTextId = 401;
                }
            }
            DCNavy.saved = true;
        }
    }

    /**
     * Default award table with the tags that applyRoundPoints and the visit counters grant, each
     * paired with its label text and an Integer.
     */
    private static void initAwardLabels() {
        DCNavy.awardLabels = new Hashtable();

        final Vector flagZeroAward = new Vector();
        flagZeroAward.addElement(Platform.getString(399));
        flagZeroAward.addElement(new Integer(2));
        DCNavy.awardLabels.put(new Integer(21414), flagZeroAward);

        final Vector otherFlagAward = new Vector();
        otherFlagAward.addElement(Platform.getString(400));
        otherFlagAward.addElement(new Integer(1));
        DCNavy.awardLabels.put(new Integer(21415), otherFlagAward);

        final Vector chipsAward = new Vector();
        chipsAward.addElement(Platform.getString(401));
        chipsAward.addElement(new Integer(0));
        DCNavy.awardLabels.put(new Integer(21614), chipsAward);

        final Vector visitsAward = new Vector();
        visitsAward.addElement(Platform.getString(341));
        visitsAward.addElement(new Integer(3));
        DCNavy.awardLabels.put(new Integer(20203), visitsAward);

        final Vector menuVisitsAward = new Vector();
        menuVisitsAward.addElement(Platform.getString(340));
        menuVisitsAward.addElement(new Integer(4));
        DCNavy.awardLabels.put(new Integer(20204), menuVisitsAward);
    }

    /**
     * Builds the dialog panels, only while confirmPanel is null, and works out the score panel
     * geometry. Any exception skips the rest of the build.
     */
    private static void initPanels() {
        try {
            if (DCNavy.confirmPanel == null) {
                DCNavy.confirmPanel = GameScreen.createTitledMenu(172, 339, null, 1, 0);
                (DCNavy.dialogPanel = new Menu()).setLayout(2, 2, 3);
                DCNavy.dialogPanel.setTitle(Platform.getString(172), null, 1);
                final Sprite sprite = new Sprite(Sprite.load(-1), true);
                DCNavy.dialogPanel.setSpriteItem(0, 1, null, sprite, 0);
                DCNavy.dialogPanel.setCommand(2, 0);
                DCNavy.dialogPanel.setCommand(7, 1);

                DCNavy.syncPanel = GameScreen.createTitledMenu(181, 180, null, 2, 7);
                final String link = Platform.getSetting(13);
                // The points-left text depends on the server link, as it does in
                // showRoundEndDialog.
                if (link != null && !link.equals("nolink")) {
                    DCNavy.pointsLeftPanel = GameScreen.createTitledMenu(181, 178, null, 1, 0);
                }
                else {
                    DCNavy.pointsLeftPanel = GameScreen.createTitledMenu(181, 179, null, 1, 0);
                }
                DCNavy.scorePanel = GameScreen.createTitledMenu(241, -1, null, 14, 0);
                DCNavy.scorePanelHeight = GameScreen.screenHeight;

                final int headerHeight = DCNavy.scorePanel.titleHeight;
                // The heights add up the title, one chip line measured with a four-digit sample
                // and the two captions. Adding two bar heights and 40 px then gives the content
                // height.
                final int heightWithChipLine = headerHeight + measureTextHeight(Platform.format(Platform.getString(268), new String[] { "1000" }));
                final int heightWithSlotCaption = heightWithChipLine + measureTextHeight(Platform.getString(269));
                final int heightWithLevelCaption = heightWithSlotCaption + measureTextHeight(Platform.getString(270));
                DCNavy.slotCaption = Menu.wrapText(Platform.getString(269), GameScreen.fontLarge, GameScreen.screenWidth - 40);
                DCNavy.levelCaption = Menu.wrapText(Platform.getString(270), GameScreen.fontLarge, GameScreen.screenWidth - 40);

                int contentHeight = heightWithLevelCaption + (DCNavy.barFrame.getHeight() << 1);
                contentHeight += 40;
                if (contentHeight > DCNavy.scorePanelHeight) {
                    DCNavy.scorePanelHeight = contentHeight;
                }
                final int contentBodyHeight = contentHeight - DCNavy.scorePanel.titleHeight;
                final int panelBodyHeight = DCNavy.scorePanelHeight - DCNavy.scorePanel.titleHeight;
                // Shift binds looser than subtraction, so this is the display height minus the
                // panel height, halved: a 320 px display and a 300 px panel give 10.
                DCNavy.scorePanelY = Platform.getHeight() - DCNavy.scorePanelHeight >> 1;
                DCNavy.panelTop = Platform.getHeight() - GameScreen.screenHeight >> 1;
                // Content starts below the title and is centred in the body, so a body 40 px
                // taller than the content starts it 20 px down.
                DCNavy.scoreContentY = DCNavy.scorePanelY + DCNavy.scorePanel.titleHeight + (panelBodyHeight - contentBodyHeight >> 1);
                DCNavy.barWidth = DCNavy.barFill.getWidth();

                (DCNavy.infoPanel = new Menu()).setLayout(1, 2, 3);
                DCNavy.infoPanel.setTitle(Platform.getString(244), null, 1);
                DCNavy.infoPanel.setItem(1, 1, Platform.getString(245), null, 0);
                DCNavy.infoPanel.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
                DCNavy.infoPanel.setFont(GameScreen.fontLarge);
                DCNavy.infoPanel.setCommand(7, 1);
                DCNavy.infoPanel.setCommand(2, 0);
            }
        }
        catch (final Exception ex) {}
    }

    /**
     * Height of text wrapped the way the score panel wraps it: 3 lines with a 14 px font give 42.
     */
    private static int measureTextHeight(final String text) {
        return Menu.wrapText(text, GameScreen.fontLarge, GameScreen.screenWidth - 40).length * GameScreen.fontLarge.getHeight();
    }

    /**
     * Saves, then syncs through screen 20, or through screen 40 before the first online exchange.
     */
    private static void startSync() {
        saveData();
        if (DCNavy.firstTime) {
            setPendingScreen(40);
        }
        else {
            setPendingScreen(20);
        }
    }

    /**
     * Adds an account to the saved lists unless the name is already there, in which case it
     * returns false and keeps the old passcode. Both arrays are rebuilt one entry longer, so two
     * saved accounts become three with the new pair last.
     */
    private static boolean rememberAccount(final String name, final String passcode) {
        if (DCNavy.savedAccountNames != null) {
            for (int i = 0; i < DCNavy.savedAccountNames.length; ++i) {
                if (DCNavy.savedAccountNames[i].equals(name)) {
                    return false;
                }
            }
        }
        int count = 1;
        if (DCNavy.savedAccountNames != null) {
            count += DCNavy.savedAccountNames.length;
        }
        final String[] names = new String[count];
        String[] passcodes = new String[count];
        if (DCNavy.savedAccountNames != null) {
            for (int i = 0; i < DCNavy.savedAccountNames.length; ++i) {
                names[i] = DCNavy.savedAccountNames[i];
                passcodes[i] = DCNavy.savedPasscodes[i];
            }
        }
        names[count - 1] = name;
        passcodes[count - 1] = passcode;
        DCNavy.savedAccountNames = names;
        DCNavy.savedPasscodes = passcodes;
        return true;
    }

    /**
     * Clears the cached reply and connects. A non-zero result goes to result screen 44 and starts
     * no thread. Otherwise the request runs on its own thread while onTick polls it.
     */
    private static boolean startRequest() {
        DCNavy.responseData = null;
        if (DCNavy.serverRequest.connect() != 0) {
            setPendingScreen(44);
            return false;
        }
        (DCNavy.requestThread = new Thread(DCNavy.serverRequest)).start();
        return true;
    }

    /**
     * Chains endpoint 0 with the login name and the client coordinates. Screen 24 reads tok and an
     * optional un from its reply.
     */
    private static void sendNewAccountRequest() {
        final Hashtable<String, Object> params = new Hashtable<>();
        params.put("accountName", DCNavy.player.getLogin());
        params.put("l", ClientInfo.lat);
        params.put("c", ClientInfo.lon);
        params.put("var", new Boolean(true));
        DCNavy.serverRequest.addToChain(0, params);
    }

    /**
     * Chains endpoint 9, which creates a cafe with the given name.
     */
    private static void sendCreateCafeRequest(final String name) {
        final Hashtable<String, Object> params = new Hashtable<>();
        params.put("name", name);
        params.put("tok", DCNavy.token);
        params.put("ia", new Boolean(true));
        addDefaultFields(params);
        DCNavy.serverRequest.addToChain(9, params);
    }

    /**
     * Chains endpoint 10 to join a cafe, with the passcode only when one is given.
     */
    private static void sendJoinCafeRequest(final String passcode) {
        final Hashtable<String, Object> params = new Hashtable<>();
        params.put("tok", DCNavy.token);
        if (passcode != null) {
            params.put("passcode", passcode);
        }
        params.put("ia", new Boolean(true));
        addDefaultFields(params);
        DCNavy.serverRequest.addToChain(10, params);
    }

    /**
     * Chains endpoint 1 with the user name and pin for a login.
     */
    private static void sendCredentials(final String userName, final String pin) {
        final Hashtable<String, String> params = new Hashtable<>();
        params.put("un", userName);
        params.put("pin", pin);
        DCNavy.serverRequest.addToChain(1, params);
    }

    /**
     * Chains endpoint 13 for the leaderboard group list.
     */
    private static void sendLeaderboardListRequest() {
        final Hashtable<String, Object> params = new Hashtable<>();
        params.put("max", new Integer(0));
        params.put("tok", DCNavy.token);
        DCNavy.serverRequest.addToChain(13, params);
    }

    /**
     * Chains endpoint 14 for the tables of each group with the given gid and lists their names
     * separated by commas. Each such group gets a one-column placeholder td until the reply
     * replaces it. At least one group must match, since the last character is cut off as the
     * trailing comma.
     */
    private static void sendTableRequest(final int groupId) {
        final Hashtable<String, Object> params = new Hashtable<>();
        params.put("tok", DCNavy.token);
        params.put("md", new Boolean(false));
        params.put("maxtop", new Integer(5));
        params.put("maxadj", new Integer(3));
        final String[][] placeholder = { { "empty" }, { Platform.getString(331) } };
        String groupNames = "";
        final Enumeration keys = DCNavy.leaderboard.keys();

        while (keys.hasMoreElements()) {
            final Hashtable group = (Hashtable) DCNavy.leaderboard.get((String) keys.nextElement());

            if (((Integer) group.get("gid")).intValue() == groupId) {
                group.put("td", placeholder);
                groupNames += group.get("nm");
                groupNames += ",";
            }
        }
        params.put("table", groupNames.substring(0, groupNames.length() - 1));
        DCNavy.serverRequest.addToChain(14, params);
    }

    /**
     * Chains endpoint 2 with the phone number to validate.
     */
    private static void sendPhoneValidationRequest(final String phoneNumber) {
        final Hashtable<String, String> params = new Hashtable<>();
        params.put("tok", DCNavy.token);
        params.put("fph", phoneNumber);
        DCNavy.serverRequest.addToChain(2, params);
    }

    /**
     * Chains endpoint 15 with the user name and pin to register.
     */
    private static void sendRegisterRequest(final String userName, final String pin) {
        final Hashtable<String, String> params = new Hashtable<>();
        params.put("un", userName);
        params.put("pin", pin);
        DCNavy.serverRequest.addToChain(15, params);
    }

    /**
     * Chains endpoint 8 with the earned score, sent as chips and as the single value of one-row
     * PT-SC and LT-SC tables.
     */
    private static void sendStatsRequest() {
        final Hashtable params = new Hashtable();
        final Integer score = new Integer(DCNavy.player.getEarnedScore());
        params.put("tok", DCNavy.token);
        params.put("ucnt", new Integer(DCNavy.userCount));
        params.put("ngame", new Integer(0));
        params.put("chips", score);
        params.put("cafeid", new Integer(DCNavy.cafeId));

        final Hashtable periodScores = new Hashtable();
        final Hashtable periodTable = new Hashtable();
        periodScores.put("PT-SC", new Integer[] { score });
        final Vector periodRows = new Vector();
        periodRows.addElement(periodScores);
        periodTable.put("table", periodRows);

        final Hashtable lifetimeScores = new Hashtable();
        final Hashtable lifetimeTable = new Hashtable();
        final Integer[] lifetimeValues = new Integer[1];
        lifetimeValues[0] = score;
        lifetimeScores.put("LT-SC", lifetimeValues);
        final Vector lifetimeRows = new Vector();
        lifetimeRows.addElement(lifetimeScores);
        lifetimeTable.put("table", lifetimeRows);

        final Hashtable data = new Hashtable();
        data.put("PT", periodTable);
        data.put("LT", lifetimeTable);
        params.put("data", data);

        DCNavy.serverRequest.addToChain(8, params);
    }

    /**
     * Chains endpoint 7 with the player's props and inventory, and changeProfile is passed on to
     * saveTo.
     */
    private static void sendProfileChange() {
        final Hashtable params = new Hashtable();
        final Hashtable props = new Hashtable();
        final Vector inv = new Vector();
        final Hashtable profile = new Hashtable();
        final Hashtable change = new Hashtable();
        DCNavy.player.saveTo(props, DCNavy.changeProfile);
        DCNavy.player.exportTags(inv);
        profile.put("props", props);
        profile.put("inv", inv);
        change.put("change", profile);
        params.put("tok", DCNavy.token);
        params.put("prof", change);
        DCNavy.serverRequest.addToChain(7, params);
    }

    /**
     * Chains endpoint 5 with the full props and inventory and del set.
     */
    private static void sendProfileDelete() {
        final Hashtable params = new Hashtable();
        final Hashtable props = new Hashtable();
        final Hashtable profile = new Hashtable();
        final Vector inv = new Vector();
        DCNavy.player.saveTo(props, true);
        DCNavy.player.exportTags(inv);
        profile.put("props", props);
        profile.put("inv", inv);
        params.put("tok", DCNavy.token);
        params.put("prof", profile);
        params.put("del", new Boolean(true));
        params.put("rp", new Boolean(false));
        DCNavy.serverRequest.addToChain(5, params);
    }

    /**
     * Chains endpoint 6. Before the first online exchange, ia is false and the default fields are
     * left out.
     */
    private static void sendCafeQuery() {
        final Hashtable<String, Object> params = new Hashtable<>();
        params.put("tok", DCNavy.token);
        params.put("ia", new Boolean(!DCNavy.firstTime));
        if (!DCNavy.firstTime) {
            addDefaultFields(params);
        }
        DCNavy.serverRequest.addToChain(6, params);
    }

    /**
     * Fields shared by cafe requests: max 0, sf and inv true, inad false.
     */
    private static void addDefaultFields(final Hashtable<String, Object> params) {
        params.put("max", new Integer(0));
        params.put("sf", new Boolean(true));
        params.put("inv", new Boolean(true));
        params.put("inad", new Boolean(false));
    }

    /**
     * Chains the given endpoint with no fields except the token when asked for.
     */
    private static void sendRequest(final int endpoint, final boolean withToken) {
        final Hashtable<String, Object> params = new Hashtable<>();
        if (withToken) {
            params.put("tok", DCNavy.token);
        }
        DCNavy.serverRequest.addToChain(endpoint, params);
    }

    /**
     * Only records the request, which applyPendingScreen acts on at the start of the next tick.
     * Requests made later in the same tick overwrite earlier ones, so the last call before the
     * tick ends decides the screen. Entering screen 20 first adds the round score to lastScore (kept until a sync succeeds),
     * unless autoLogin is set, and then zeroes it.
     */
    public static final void setPendingScreen(final int pendingScreen) {
        switch (pendingScreen) {
            case 20: {
                if (!DCNavy.autoLogin) {
                    DCNavy.player.lastScore += DCNavy.player.roundScore;
                }
                DCNavy.player.roundScore = 0;
                break;
            }
        }
        DCNavy.pendingScreen = pendingScreen;
    }

    private static final void setPendingPanel(final int pendingPanel) {
        DCNavy.pendingPanel = pendingPanel;
    }

    /**
     * Moves a pending panel index into activePanel and resets that panel. It waits until screen 5
     * is showing or a sub-state is pending, so the panel is not reset while another screen is up.
     */
    private static final void switchPanelIfReady() {
        final boolean noSubState = DCNavy.pendingSubState == -1;
        if (DCNavy.pendingPanel != -1 && (DCNavy.screen == 5 || !noSubState)) {
            DCNavy.activePanel = DCNavy.pendingPanel;
            DCNavy.panels[DCNavy.activePanel].reset();
            DCNavy.pendingPanel = -1;
        }
    }

    /**
     * Runs the entry action of the requested screen and then makes it current. Case 10 may rewrite
     * the target to 9 before it is copied.
     */
    private static final void applyPendingScreen() {
        // Screens 20 through 43 are network request screens, and each one starts by stopping the sounds.
        if (DCNavy.pendingScreen >= 20 && DCNavy.pendingScreen <= 43) {
            Platform.stopSounds();
        }
        switch (DCNavy.pendingScreen) {
            // Screens 2 and 19 play a sound and then fall through to screen 1's entry, which
            // resets the idle timer, input and timing.
            case 2:
            case 19: {
                Platform.playSound(65570, 1);
            }
            case 1: {
                DCNavy.idleCounter = 0;
                Platform.clearInput();
                GameMidlet.getInstance().resetTiming();
                break;
            }
            case 3: {
                DCNavy.tableView.refreshState();
                // The ambient sound is not started when coming from the award panel or when
                // skipAmbient is set.
                if (DCNavy.screen != 17 && !DCNavy.skipAmbient) {
                    GameScreen.playAmbient();
                }
                if (DCNavy.skipAmbient) {
                    DCNavy.skipAmbient = false;
                }
                break;
            }
            // Main reload frees the sounds and the logo and restarts loading from step 0 with
            // drawn cleared.
            case 4: {
                Platform.stopSounds();
                Platform.releaseSounds();
                DCNavy.logoImage = null;
                DCNavy.drawn = false;
                DCNavy.loadStep = 0;
                Platform.clearInput();
                break;
            }
            case 6:
            case 7:
            case 8: {
                // Arms their save-once step (loadStep below 50).
                DCNavy.loadStep = 0;
                Platform.clearInput();
                break;
            }
            // A restart opens a game dialog, the selected one when sub-state 5 was saved and
            // dialog 0 otherwise. Without a restart the game is shown from state 2 or hidden from
            // state 4.
            case 9: {
                if (DCNavy.restartRequested) {
                    if (DCNavy.pendingSubState == 5) {
                        DCNavy.gameScreen.openDialog(GameScreen2.selectedIndex, false);
                        DCNavy.pendingSubState = -1;
                    }
                    else {
                        DCNavy.gameScreen.openDialog(0, true);
                    }
                    DCNavy.restartRequested = false;
                    break;
                }
                if (DCNavy.gameScreen.state == 2) {
                    DCNavy.gameScreen.onShow();
                    break;
                }
                if (DCNavy.gameScreen.state == 4) {
                    DCNavy.gameScreen.onHide();
                }
                break;
            }
            // Entering screen 10 restarts its incremental load from step 0 and clears drawn, so
            // loading waits for one progress frame to be painted. If a game is already in progress
            // and gameLoaded is set, the screen is rewritten straight to 9, skipping the reload.
            case 10: {
                DCNavy.drawn = false;
                Platform.stopSounds();
                Platform.releaseSounds();
                DCNavy.loadStep = 0;
                Platform.clearInput();
                if (DCNavy.gameScreen.isInGame() && DCNavy.gameLoaded) {
                    DCNavy.gameScreen.onShow();
                    DCNavy.pendingScreen = 9;
                }
                break;
            }
            case 11: {
                Platform.clearInput();
                Platform.stopSounds();
                break;
            }
            case 12: {
                Platform.clearInput();
                Platform.stopSounds();
                Banner.reset();
                break;
            }
            // Dialog screens reset their panel on entry.
            case 13: {
                DCNavy.dialogPanel.reset();
                break;
            }
            case 14: {
                DCNavy.syncPanel.reset();
                break;
            }
            case 15: {
                DCNavy.pointsLeftPanel.reset();
                break;
            }
            case 16: {
                DCNavy.scorePanel.reset();
                break;
            }
            case 17: {
                DCNavy.awardPanel.reset();
                break;
            }
            case 18: {
                DCNavy.infoPanel.reset();
                break;
            }
            case 57: {
                DCNavy.confirmPanel.reset();
                break;
            }
            default:
                break;
        }
        DCNavy.screen = DCNavy.pendingScreen;
        DCNavy.pendingScreen = -1;
    }

    /**
     * Only the sound panel (index 1) reports a choice here. Choice 2 turns sound on (flag 3) and
     * any other choice turns it off. The setting is saved on the next main reload through
     * pendingSave.
     */
    private static final void updatePanelResult() {
        final int[] pollResult = DCNavy.panels[DCNavy.activePanel].update(GameMidlet.getInstance().lastFrameTime());
        // A null result means the panel is still running. A first element of 0 means an item was
        // chosen, and its index is the second element.
        if (pollResult != null) {
            if (pollResult[0] == 0) {
                final int choice = pollResult[1];
                if (DCNavy.activePanel == 1) {
                    if (choice == 2) {
                        if (Platform.getSoundLevel() == 0) {
                            Platform.setSoundLevel(3);
                            Platform.applySoundLevel(3);
                        }
                    }
                    else if (Platform.getSoundLevel() != 0) {
                        Platform.setSoundLevel(0);
                        Platform.applySoundLevel(0);
                    }
                    setPendingScreen(1);
                    DCNavy.pendingSave = true;
                }
            }
        }
    }

    /**
     * Adds the last frame time to the idle counter. After 5 s on screen 1 it shows screen 2 with
     * status text 58, and after 5 s on screen 2 it starts the main reload.
     */
    private static final void updateIdle() {
        DCNavy.idleCounter += GameMidlet.getInstance().lastFrameTime();
        if (DCNavy.screen == 1) {
            if (DCNavy.idleCounter >= 5000) {
                DCNavy.statusText = Platform.getString(58);
                setPendingScreen(2);
                DCNavy.idleCounter = 0;
            }
        }
        else if (DCNavy.idleCounter >= 5000) {
            DCNavy.loadStep = 0;
            setPendingScreen(4);
        }
    }

    /**
     * Stores only the sound level, as one int in the set record.
     */
    private static final void saveSettings() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(Platform.getSoundLevel());
            Platform.writeRecord("set", byteArrayOutputStream.toByteArray());
        }
        catch (final Exception ex) {}
    }

    /**
     * Reads the sound level back and applies it only on the first successful read. A missing
     * record changes nothing.
     */
    private static final void loadSettings() {
        try {
            final byte[] record = Platform.readRecord("set");
            if (record != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                final int soundLevel = dataInputStream.readInt();
                if (!DCNavy.settingsLoaded) {
                    Platform.setSoundLevel(soundLevel);
                    Platform.applySoundLevel(soundLevel);
                }
                DCNavy.settingsLoaded = true;
            }
        }
        catch (final IOException ex) {}
    }

    /**
     * Draws the current screen. Nothing is drawn while a screen change is pending, and network
     * screens 20 to 43 and screen 44 draw the request's own panel instead.
     */
    @Override
    public final void paintFrame(final Graphics graphics) {
        if (DCNavy.pendingScreen != -1) {
            return;
        }
        if ((DCNavy.screen < 20 || DCNavy.screen > 43) && DCNavy.screen != 44) {
            switch (DCNavy.screen) {
                case 0: {
                    // Startup progress over 9 steps, so step 4 shows 44 percent.
                    DCNavy.drawProgress(graphics, DCNavy.loadStep * 100 / 9, true);
                    break;
                }
                case 1:
                case 2: {
                    paintLogo(graphics);
                    break;
                }
                case 3: {
                    DCNavy.tableView.paint(graphics);
                    // The chip bar is skipped once it has slid fully out while the table view is
                    // setting up or shows a menu or popup, unless the view is in state 43.
                    if ((!DCNavy.tableView.setupDone || DCNavy.tableView.isInMenu() || DCNavy.tableView.hasPopup()) && DCNavy.chipBarY <= -DCNavy.barFrame.getHeight() && DCNavy.tableView.currentState != 43) {
                        break;
                    }
                    paintChipBar(graphics);
                    break;
                }
                case 4:
                case 6:
                case 7:
                case 8: {
                    // Reload progress is counted over the stage count plus 20, because reload
                    // steps start at 10 and stages begin at 20. With 10 stages, step 20 shows 66
                    // percent.
                    if (GameScreen.getLoadStepCount() > 0) {
                        DCNavy.drawProgress(graphics, DCNavy.loadStep * 100 / (GameScreen.getLoadStepCount() + 20), false);
                    }
                    DCNavy.drawn = true;
                    break;
                }
                case 5: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                    if (DCNavy.panels[DCNavy.activePanel] != null) {
                        DCNavy.panels[DCNavy.activePanel].paint(graphics, 0, 0);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (DCNavy.gameScreen != null) {
                        if (DCNavy.tableView != null && DCNavy.gameScreen.state == 5) {
                            DCNavy.tableView.paintWorld(graphics, true);
                        }
                        DCNavy.gameScreen.render(graphics);
                        break;
                    }
                    break;
                }
                case 10: {
                    if (DCNavy.gameScreen.getLoadStepCount() > 0) {
                        // Game load shows the step that comes next, so with 8 steps a loadStep of
                        // 3 shows 50 percent.
                        DCNavy.drawProgress(graphics, (DCNavy.loadStep + 1) * 100 / DCNavy.gameScreen.getLoadStepCount(), false);
                    }
                    DCNavy.drawn = true;
                    break;
                }
                case 11: {
                    Menu.drawBox(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
                    MenuScreen.paint(graphics);
                    break;
                }
                case 12:
                case 19: {
                    DCNavy.tableView.paintWorld(graphics, true);
                    Banner.paint(graphics);
                    break;
                }
                case 13: {
                    final int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
                    final int y = Platform.getHeight() - GameScreen.screenHeight >> 1;
                    GameScreen2.drawBackground(graphics);
                    Menu.drawBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen2.drawFramedBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    DCNavy.dialogPanel.paint(graphics, x, y);
                    break;
                }
                case 14: {
                    final int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
                    final int y = Platform.getHeight() - GameScreen.screenHeight >> 1;
                    GameScreen2.drawBackground(graphics);
                    Menu.drawBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen2.drawFramedBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    DCNavy.syncPanel.paint(graphics, x, y);
                    break;
                }
                case 15: {
                    final int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
                    final int y = Platform.getHeight() - GameScreen.screenHeight >> 1;
                    GameScreen2.drawBackground(graphics);
                    Menu.drawBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen2.drawFramedBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    DCNavy.pointsLeftPanel.paint(graphics, x, y);
                    break;
                }
                case 16: {
                    paintScorePanel(graphics);
                    break;
                }
                case 17: {
                    Menu.drawBox(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 11890982, 9913351, 4);
                    final int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
                    final int y = DCNavy.panelTop;
                    graphics.setColor(11712334);
                    graphics.fillRect(x, y, GameScreen.screenWidth, GameScreen.screenHeight);
                    GameScreen2.drawFramedBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    DCNavy.awardPanel.paint(graphics, x, y);
                    break;
                }
                case 18: {
                    GameScreen2.drawBackground(graphics);
                    final int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
                    final int y = DCNavy.panelTop;
                    graphics.setColor(11712334);
                    graphics.fillRect(x, y, GameScreen.screenWidth, GameScreen.screenHeight);
                    GameScreen2.drawFramedBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    DCNavy.infoPanel.paint(graphics, x, y);
                    break;
                }
                case 56: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                    DCNavy.overlayScreen.paint(graphics);
                    break;
                }
                case 57: {
                    final int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
                    final int y = Platform.getHeight() - GameScreen.screenHeight >> 1;
                    GameScreen2.drawBackground(graphics);
                    Menu.drawBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen2.drawFramedBox(graphics, x, y, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    DCNavy.confirmPanel.paint(graphics, x, y);
                    break;
                }
                case 58: {
                    // Screen 58 passes loadStep directly as the percentage.
                    DCNavy.drawProgress(graphics, DCNavy.loadStep, false);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Request panels are drawn while the request state is below 3, and on screen 44 whatever
        // the state.
        if (DCNavy.serverRequest != null && (DCNavy.screen == 44 || DCNavy.serverRequest.state < 3)) {
            Menu.drawBox(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
            DCNavy.serverRequest.paint(graphics);
        }
    }

    /**
     * Draws the score panel with the pending chip count, then a slot bar when showSlotBar is set
     * and a level bar when there is a level goal. Each bar is the frame sprite with the fill
     * sprite clipped to the filled width.
     */
    private static void paintScorePanel(final Graphics graphics) {
        int x = Platform.getWidth() - GameScreen.screenWidth >> 1;
        final int scorePanelY = DCNavy.scorePanelY;
        GameScreen2.drawBackground(graphics);
        graphics.setColor(11712334);
        graphics.fillRect(x, scorePanelY, GameScreen.screenWidth, DCNavy.scorePanelHeight);
        GameScreen2.drawFramedBox(graphics, x, scorePanelY, GameScreen.screenWidth, DCNavy.scorePanelHeight, 0);
        DCNavy.scorePanel.paint(graphics, x, scorePanelY);
        final int contentY = DCNavy.scoreContentY;
        x += 10;
        graphics.setColor(0);
        final String chipLine = Platform.format(Platform.getString(268), new String[] { new StringBuffer().append("").append(DCNavy.pendingChips).toString() });
        GameScreen.fontLarge.drawString(graphics, chipLine, x, contentY, 20);
        graphics.setColor(9997644);
        int lineY = contentY + (GameScreen.fontLarge.getHeight() + 2);
        graphics.drawLine(x, lineY, x + DCNavy.scorePanel.width - 30, lineY);
        graphics.drawLine(x, lineY + 1, x + DCNavy.scorePanel.width - 30, lineY + 1);
        lineY += 7;
        final int barX = x;
        // Icons sit 15 px right of the bar frame's right edge.
        final int iconX = barX + DCNavy.barFrame.getWidth() - DCNavy.barFrame.getOffsetX() + 15;
        if (DCNavy.showSlotBar) {
            graphics.setColor(0);
            for (int i = 0; i < DCNavy.slotCaption.length; ++i) {
                GameScreen.fontLarge.drawString(graphics, DCNavy.slotCaption[i], barX, lineY, 20);
                lineY += GameScreen.fontLarge.getHeight() + 2;
            }
            // The filled width is proportional to the used part of the total. For example, a width
            // of 100, a total of 40 and 10 remaining give 75. slotTotal must not be 0.
            final int slotFill = DCNavy.barWidth * (DCNavy.slotTotal - DCNavy.slotRemaining) / DCNavy.slotTotal;
            DCNavy.barFrame.paint(graphics, barX + DCNavy.barFrame.getOffsetX(), lineY);
            graphics.setClip(barX, lineY, slotFill, DCNavy.barFrame.getHeight());
            DCNavy.barFill.paint(graphics, barX + DCNavy.barFrame.getOffsetX(), lineY);
            graphics.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
            DCNavy.indicatorIcon.paint(graphics, iconX, lineY);
            lineY += DCNavy.barFrame.getHeight() + 10;
        }
        if (!DCNavy.playerStats.hasNoLevelGoal()) {
            graphics.setColor(0);
            for (int j = 0; j < DCNavy.levelCaption.length; ++j) {
                GameScreen.fontLarge.drawString(graphics, DCNavy.levelCaption[j], barX, lineY, 20);
                lineY += GameScreen.fontLarge.getHeight() + 2;
            }
            final int base = DCNavy.playerStats.getLevelBase();
            // Level fill counts from the level's base. A width of 100, a base of 200, a total of
            // 300 and 40 points left give 100 × 60 / 100 = 60. The total must differ from the
            // base.
            final int levelFill = DCNavy.barWidth * (DCNavy.levelTotal - DCNavy.levelPointsLeft - base) / (DCNavy.levelTotal - base);
            DCNavy.barFrame.paint(graphics, barX + DCNavy.barFrame.getOffsetX(), lineY);
            graphics.setClip(barX, lineY, levelFill, DCNavy.barFrame.getHeight());
            DCNavy.barFill.paint(graphics, barX + DCNavy.barFrame.getOffsetX(), lineY);
            graphics.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
            DCNavy.indicatorFrame.paint(graphics, iconX, lineY);
        }
    }

    /**
     * Moves the chip bar one pixel per paint and draws it with the current slot's progress. It
     * slides down toward 0 while the table shows neither menu nor popup, in state 43, or when it
     * is more than its height above the top, and slides up otherwise. Each move asks for another
     * paint.
     */
    private static void paintChipBar(final Graphics graphics) {
        if ((!DCNavy.tableView.isInMenu() && !DCNavy.tableView.hasPopup()) || DCNavy.tableView.currentState == 43 || DCNavy.chipBarY < -DCNavy.barFrame.getHeight()) {
            if (DCNavy.chipBarY < 0) {
                DCNavy.repaintPending = true;
                ++DCNavy.chipBarY;
            }
        }
        else {
            DCNavy.repaintPending = true;
            --DCNavy.chipBarY;
        }
        if (DCNavy.player.currentSlot() != -1 && !DCNavy.tableView.hasPopup()) {
            final int centerX = Platform.getWidth() >> 1;
            DCNavy.frameBackground.paint(graphics, centerX, DCNavy.chipBarY);
            DCNavy.barFrame.paint(graphics, centerX, DCNavy.chipBarY);
            final int remaining = DCNavy.player.remaining;
            final int total = DCNavy.player.getSlotCost();
            final int width = DCNavy.barFill.getWidth();
            // The clip width is the used share of the total. getSlotCost() must not be 0.
            final int fillWidth = width * (total - remaining) / total;
            graphics.setClip(centerX - DCNavy.barFill.getOffsetX(), 0, fillWidth, DCNavy.frameBackground.getHeight());
            DCNavy.barFill.paint(graphics, centerX, DCNavy.chipBarY);
            graphics.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
            DCNavy.indicatorIcon.paint(graphics, centerX, DCNavy.chipBarY);
        }
    }

    /**
     * Screen 1 draws the logo centred on white. Screen 2 draws the title image, horizontally
     * centred, with titleY centring it vertically: a 320 px display and an 80 px image give 120.
     */
    private static final void paintLogo(final Graphics graphics) {
        final int height = Platform.getHeight();
        final int width;
        final int centerX = (width = Platform.getWidth()) >> 1;
        if (DCNavy.screen == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            Platform.drawImage(graphics, DCNavy.logoImage, centerX, height >> 1, 3);
            return;
        }
        Menu.drawBox(graphics, 0, 0, width, height, 12285730, 10699793, 4);
        graphics.getFont().getHeight();
        final int titleY = height - DCNavy.titleImage.getHeight() >> 1;
        Platform.drawImage(graphics, DCNavy.titleImage, centerX, titleY, 17);
    }

    /**
     * Registers the platform commands. Command 20 is defined only with a banner or in guest mode,
     * and command 9 is the only one given an image.
     */
    private static final void initMenuItems() {
        Platform.defineCommand(0, 2, null, 0);
        Platform.defineCommand(1, 3, null, 0);
        Platform.defineCommand(2, 4, null, 0);
        Platform.defineCommand(3, 5, null, 1);
        Platform.defineCommand(4, 6, null, 1);
        Platform.defineCommand(5, 7, null, 2);
        Platform.defineCommand(6, 8, null, 3);
        Platform.defineCommand(7, 9, null, 2);
        Platform.defineCommand(8, 10, null, 4);
        Platform.defineCommand(9, 11, Platform.loadImage(65585), 2);
        Platform.defineCommand(10, 12, null, 2);
        Platform.defineCommand(11, 13, null, 2);
        Platform.defineCommand(12, 14, null, 0);
        Platform.defineCommand(13, 15, null, 2);
        Platform.defineCommand(15, 17, null, 0);
        Platform.defineCommand(14, 18, null, 0);
        Platform.defineCommand(28, 19, null, 2);
        Platform.defineCommand(102, 3, null, 0);
        Platform.defineCommand(29, 20, null, 0);
        Platform.defineCommand(30, 21, null, 0);
        if (DCNavy.hasBanner || DCNavy.guestMode) {
            Platform.defineCommand(20, 23, null, 0);
        }
        Platform.defineCommand(19, 16, null, 0);
    }

    private static final void loadTitleImage() {
        DCNavy.titleImage = Platform.loadImage(DCNavy.iconIds[13]);
    }

    /**
     * Builds the sound panel with an image row and text 57, item 0 selected and sized to the whole
     * display. updatePanelResult reads its choice.
     */
    private static final void initSoundPanel() {
        final Menu soundPanel = new Menu();
        soundPanel.setLayout(1, 2, 3);
        soundPanel.setCommand(2, 0);
        soundPanel.setCommand(7, 1);
        soundPanel.setItem(0, 1, null, new Image[] { Platform.loadImage(65587) }, -1);
        soundPanel.setItem(1, 1, Platform.getString(57), null, -1);
        soundPanel.selectedIndex = 0;
        soundPanel.setSize(Platform.getWidth(), Platform.getHeight());
        DCNavy.panels[1] = soundPanel;
    }

    /**
     * Decides what follows a round. If there are recent names, they are listed in the round-end
     * dialog first. Without one, a missing slot with a level goal leads to a level completion
     * check, a sync question or the points-left screen, and anything else loads the game.
     */
    public static void showRoundEndDialog() {
        boolean dialogShown = false;
        final String[] recentNames;
        if (DCNavy.player.hasMessages() && (recentNames = DCNavy.player.getRecentNames()) != null) {
            String nameList = new String();
            boolean found = false;
            for (int i = 0; i < recentNames.length; ++i) {
                if (recentNames[i] != null && recentNames[i].length() > 0) {
                    // Null and empty names are skipped. Each kept name is preceded by a
                    // backslash-n sequence and a dash.
                    nameList = new StringBuffer().append(nameList).append("\\n- ").append(recentNames[i]).toString();
                    found = true;
                }
            }
            if (found) {
                final String listText = new StringBuffer().append(nameList).append("\\n").toString();
                if (!DCNavy.player.isAutomatic()) {
                    DCNavy.dialogPanel.setItem(1, 1, Platform.format(Platform.getString(221), new String[] { listText }), null, 0);
                }
                else {
                    DCNavy.dialogPanel.setItem(1, 1, Platform.format(Platform.getString(222), new String[] { listText }), null, 0);
                }
                DCNavy.dialogPanel.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
                setPendingScreen(13);
                dialogShown = true;
            }
            // No slot and no level goal mark the dialog to pass through confirm panel 57.
            if (DCNavy.player.currentSlot() == -1 && playerStats.hasNoLevelGoal()) {
                DCNavy.waitingForContinue = true;
            }
        }
        if (DCNavy.player.isAutomatic()) {
            DCNavy.player.clearRecent();
        }
        if (!dialogShown) {
            if (!playerStats.hasNoLevelGoal() && DCNavy.player.currentSlot() == -1) {
                // A completed level syncs online when there is a server link and the login mode is
                // not 1: registered stats are asked through screen 14, and other stats load the
                // game. Offline, the level goes up by one and the reload shows the level up.
                if (playerStats.hasCompletedLevel()) {
                    if (DCNavy.hasServerLink && DCNavy.loginMode != 1) {
                        if (playerStats.isRegistered()) {
                            setPendingScreen(14);
                            return;
                        }
                        setPendingScreen(10);
                        return;
                    }
                    playerStats.levelValue = playerStats.levelValue + 1;
                    DCNavy.levelUp = true;
                    DCNavy.resumeOnLoad = true;
                    setPendingScreen(4);
                    return;
                }
                if (DCNavy.hasServerLink) {
                    DCNavy.pointsLeftPanel.setItem(0, 1,
                            Platform.format(Platform.getString(178), new String[] { new StringBuffer().append("").append(playerStats.getPointsLeft()).toString() }),
                            null, 0);
                }
                else {
                    DCNavy.pointsLeftPanel.setItem(0, 1,
                            Platform.format(Platform.getString(179), new String[] { new StringBuffer().append("").append(playerStats.getPointsLeft()).toString() }),
                            null, 0);
                }
                DCNavy.pointsLeftPanel.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
                if (!DCNavy.inLobby) {
                    setPendingScreen(15);
                    return;
                }
                setPendingScreen(10);
                return;
            }
            setPendingScreen(10);
        }
    }

    /**
     * Reads the "data" record in exactly the field order that saveData writes it, so any change to
     * one must be mirrored in the other. On an IOException, fields read so far stay applied. A
     * missing record sets firstRun.
     */
    private static boolean loadSaveData() {
        final byte[] record = Platform.readRecord("data");
        if (record != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            try {
                String statsName = dataInputStream.readUTF();
                // An empty stored name means unregistered stats, and it becomes null.
                if (statsName.length() == 0) {
                    statsName = null;
                }
                DCNavy.player = new Player();
                DCNavy.player.readState(dataInputStream);
                DCNavy.token = dataInputStream.readUTF();
                DCNavy.cafeId = dataInputStream.readInt();
                DCNavy.pin = dataInputStream.readUTF();
                DCNavy.accountType = dataInputStream.readInt();
                DCNavy.userCount = dataInputStream.readInt();
                final int storedLoginMode = dataInputStream.readInt();
                DCNavy.savedCounter = dataInputStream.readInt();
                DCNavy.changeProfile = dataInputStream.readBoolean();
                // Login mode merge: a current 1 beats a stored 0, a current 2 is kept, and in
                // every other case the stored mode wins.
                if (storedLoginMode == 0 && DCNavy.loginMode == 1) {
                    DCNavy.loginMode = 1;
                }
                else if (DCNavy.loginMode != 2) {
                    DCNavy.loginMode = storedLoginMode;
                }
                DCNavy.hasHotClub = dataInputStream.readBoolean();
                DCNavy.hotClubChanged = dataInputStream.readBoolean();
                // The hot club code, and the optional link and label, are present only when their
                // flags say so, matching saveData.
                if (DCNavy.hasHotClub) {
                    DCNavy.hotClubCode = dataInputStream.readUTF();
                    if (dataInputStream.readBoolean()) {
                        DCNavy.hotClubLink = dataInputStream.readUTF();
                        DCNavy.hotClubLabel = dataInputStream.readUTF();
                    }
                }
                DCNavy.player.gamesPlayed = dataInputStream.readInt();
                DCNavy.player.visitCount = dataInputStream.readInt();
                DCNavy.player.introSeen = dataInputStream.readBoolean();
                DCNavy.menuVisitCount = dataInputStream.readInt();
                DCNavy.totalChips = dataInputStream.readInt();

                final int labelCount = dataInputStream.readInt();
                DCNavy.awardLabels = new Hashtable();
                for (int i = 0; i < labelCount; ++i) {
                    final Integer tag = new Integer(dataInputStream.readInt());
                    final String label = dataInputStream.readUTF();
                    final Integer value = new Integer(dataInputStream.readInt());
                    final Vector entry = new Vector();
                    entry.addElement(label);
                    entry.addElement(value);
                    DCNavy.awardLabels.put(tag, entry);
                }
                DCNavy.player.world = new PlayerData(statsName, 0);
                final int accountCount = dataInputStream.readInt();
                DCNavy.savedAccountNames = new String[accountCount];
                DCNavy.savedPasscodes = new String[accountCount];
                for (int j = 0; j < accountCount; ++j) {
                    DCNavy.savedAccountNames[j] = dataInputStream.readUTF();
                    DCNavy.savedPasscodes[j] = dataInputStream.readUTF();
                }
                // tableView must exist here. Main reload step 10 creates it before step 11 calls
                // this method.
                DCNavy.tableView.savedNames = DCNavy.savedAccountNames;
                DCNavy.tableView.savedPasscodes = DCNavy.savedPasscodes;
                // Stats are rebuilt under the world name when there is one. Otherwise the existing
                // stats object reads the remaining state.
                if (DCNavy.player.getWorldName() != null) {
                    DCNavy.playerStats = new PlayerData(DCNavy.player.getWorldName(), 0);
                }
                DCNavy.playerStats.readState(dataInputStream);
                return true;
            }
            catch (final IOException ex) {
                return false;
            }
        }
        GameScreen.firstRun = true;
        return false;
    }

    /**
     * Writes the record read by loadSaveData. Account pairs with a null passcode are skipped and
     * left out of the length prefix. The stats name is stored only for registered profiles, and
     * otherwise an empty string is written.
     */
    public static final void saveData() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Without stats an empty record is written, and loadSaveData then fails on its first
            // read and returns false.
            if (DCNavy.playerStats != null) {
                if (DCNavy.playerStats.isRegistered()) {
                    dataOutputStream.writeUTF(DCNavy.playerStats.name);
                }
                else {
                    dataOutputStream.writeUTF("");
                }
                DCNavy.player.writeState(dataOutputStream);
                dataOutputStream.writeUTF(DCNavy.token);
                dataOutputStream.writeInt(DCNavy.cafeId);
                dataOutputStream.writeUTF(DCNavy.pin);
                dataOutputStream.writeInt(DCNavy.accountType);
                dataOutputStream.writeInt(DCNavy.userCount);
                dataOutputStream.writeInt(DCNavy.loginMode);
                dataOutputStream.writeInt(DCNavy.savedCounter);
                dataOutputStream.writeBoolean(DCNavy.changeProfile);
                dataOutputStream.writeBoolean(DCNavy.hasHotClub);
                dataOutputStream.writeBoolean(DCNavy.hotClubChanged);
                if (DCNavy.hasHotClub) {
                    dataOutputStream.writeUTF(DCNavy.hotClubCode);
                    dataOutputStream.writeBoolean(DCNavy.hotClubLink != null);
                    if (DCNavy.hotClubLink != null) {
                        dataOutputStream.writeUTF(DCNavy.hotClubLink);
                        dataOutputStream.writeUTF(DCNavy.hotClubLabel);
                    }
                }
                dataOutputStream.writeInt(DCNavy.player.gamesPlayed);
                dataOutputStream.writeInt(DCNavy.player.visitCount);
                dataOutputStream.writeBoolean(DCNavy.player.introSeen);
                dataOutputStream.writeInt(DCNavy.menuVisitCount);
                dataOutputStream.writeInt(DCNavy.totalChips);
                if (DCNavy.awardLabels != null) {
                    dataOutputStream.writeInt(DCNavy.awardLabels.size());
                    for (Enumeration tags = DCNavy.awardLabels.keys(); tags.hasMoreElements();) {
                        final Integer tag = (Integer) tags.nextElement();
                        final Vector entry = (Vector) DCNavy.awardLabels.get(tag);
                        final String label = (String) entry.elementAt(0);
                        final Integer value = (Integer) entry.elementAt(1);
                        dataOutputStream.writeInt(tag);
                        dataOutputStream.writeUTF(label);
                        dataOutputStream.writeInt(value);
                    }
                }
                else {
                    dataOutputStream.writeInt(0);
                }
                // Only pairs with a passcode are written, after their count, so the count matches
                // what loadSaveData reads.
                if (DCNavy.savedAccountNames != null && DCNavy.savedAccountNames.length > 0 && DCNavy.savedPasscodes != null) {
                    int pairs = 0;
                    for (int i = 0; i < DCNavy.savedAccountNames.length; ++i) {
                        if (DCNavy.savedPasscodes[i] != null) {
                            ++pairs;
                        }
                    }
                    dataOutputStream.writeInt(pairs);
                    for (int i = 0; i < DCNavy.savedAccountNames.length; ++i) {
                        if (DCNavy.savedPasscodes[i] != null) {
                            dataOutputStream.writeUTF(DCNavy.savedAccountNames[i]);
                            dataOutputStream.writeUTF(DCNavy.savedPasscodes[i]);
                        }
                    }
                }
                else {
                    dataOutputStream.writeInt(0);
                }
                DCNavy.playerStats.writeState(dataOutputStream);
            }
            Platform.writeRecord("data", byteArrayOutputStream.toByteArray());
        }
        catch (final IOException ex) {}
    }

    /**
     * Draws loading progress as a percentage, clamped to 100. The background, the message panel and
     * the status text are drawn only on the first frame, while drawn is false. After that only a
     * changed bar frame is repainted. The plain form draws a bar at 3/5 of the screen width. For
     * example, at 240 px width the bar is 144 px wide with a 48 px margin.
     */
    public static void drawProgress(final Graphics graphics, int percent, final boolean plain) {
        if (!DCNavy.drawn) {
            Platform.clearInput();
        }
        if (percent > 100) {
            percent = 100;
        }
        if (!plain) {
            if (!DCNavy.drawn) {
                Menu.drawBox(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
                if (DCNavy.messageFits) {
                    final int panelX = Platform.getWidth() - DCNavy.messagePanel.width >> 1;
                    final int panelY = Platform.getHeight() - (GameScreen.fontSmall.getHeight() << 1) - 2 - DCNavy.messagePanel.height >> 1;
                    Menu.drawBox(graphics, panelX, panelY, DCNavy.messagePanel.width, DCNavy.messagePanel.height, 10397814, 12632627, 4);
                    GameScreen2.drawFramedBox(graphics, panelX, panelY, DCNavy.messagePanel.width, DCNavy.messagePanel.height, 0);
                    DCNavy.messagePanel.paint(graphics, panelX, panelY);
                }
            }
            if (DCNavy.progressBar != null) {
                // Element 4 of the sprite definition gives the frame count. With 10 frames, 55
                // percent picks frame 5, and 100 percent picks 10, which is held to 9.
                final short frameCount = DCNavy.progressBar.getDefinition()[4];
                int frame = frameCount * percent / 100;
                if (frame >= frameCount) {
                    frame = frameCount - 1;
                }
                // The bar is repainted only on the first frame or when its frame changes.
                if (!DCNavy.drawn || frame != DCNavy.progressBar.frame) {
                    DCNavy.progressBar.setFrame(frame);
                    if (DCNavy.messageFits) {
                        DCNavy.progressBar.paint(graphics, Platform.getWidth() >> 1, Platform.getHeight() - (GameScreen.fontSmall.getHeight() << 1) - 2);
                    }
                    else {
                        DCNavy.progressBar.paint(graphics, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                    }
                    if (!DCNavy.drawn) {
                        graphics.setColor(16777215);
                        int textY = (Platform.getHeight() + DCNavy.progressBar.getHeight() >> 1) + GameScreen.fontSmall.getHeight();
                        if (DCNavy.messageFits) {
                            textY = Platform.getHeight() - GameScreen.fontSmall.getHeight() - 2;
                        }
                        GameScreen.fontSmall.drawString(graphics, DCNavy.statusText, Platform.getWidth() >> 1, textY, 17);
                    }
                }
            }
        }
        else {
            final int barLength = Platform.getWidth() * 3 / 5;
            final int barX = Platform.getWidth() - barLength >> 1;
            final int color = plain ? 0 : 5578241;
            if (!DCNavy.drawn) {
                if (plain) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                }
                else {
                    Menu.drawBox(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
                }
                graphics.setColor(color);
                graphics.drawRect(barX, Platform.getHeight() - 8 >> 1, barLength, 8);
            }
            graphics.setColor(color);
            // The fill sits 2 px inside the outline, so a 144 px bar at 50 percent fills 70 px.
            graphics.fillRect(barX + 2, (Platform.getHeight() - 8 >> 1) + 2, (barLength - 4) * percent / 100, 5);
        }
        DCNavy.drawn = true;
    }

    public static final String getPin() {
        return DCNavy.pin;
    }

    public static final int getAccountType() {
        return DCNavy.accountType;
    }

    /**
     * Removes the fetched "td" tables from every group. When dropAll is true, the whole leaderboard is
     * also dropped so that it is fetched again.
     */
    private static void clearLeaderboardTables(final boolean dropAll) {
        if (DCNavy.leaderboard != null) {
            final Enumeration groups = DCNavy.leaderboard.elements();
            while (groups.hasMoreElements()) {
                final Hashtable group = (Hashtable) groups.nextElement();
                if (group.containsKey("td")) {
                    group.remove("td");
                }
            }
            if (dropAll) {
                DCNavy.leaderboard = null;
            }
        }
    }

    public static void requestRepaint() {
        DCNavy.repaintPending = true;
    }

    /**
     * messageFits is true only when the wrapped message, two small-font lines plus 2 px, and the
     * progress bar all fit on the screen height. When it is false the message panel is not drawn
     * during loading.
     */
    private static void initMessagePanel() {
        if (DCNavy.progressBar != null) {
            (DCNavy.messagePanel = new Menu()).setLayout(1, 1, 3);
            DCNavy.messagePanel.setFont(GameScreen.fontSmall);
            DCNavy.messagePanel.setItem(0, 1, Platform.getString(61), null, 0);
            // The width is the display minus a sixteenth, so 240 px gives 225.
            DCNavy.messagePanel.setSize(Platform.getWidth() - (Platform.getWidth() >> 4), Platform.getHeight());
            DCNavy.messagePanel.layout();
            DCNavy.messageFits = (DCNavy.messagePanel.height <= Platform.getHeight() - (GameScreen.fontSmall.getHeight() << 1) - 2 - DCNavy.progressBar.getHeight());
        }
    }

    /**
     * Builds the request chain for the current network screen and starts it. One screen can chain
     * several endpoints, and handleResponse later reads their replies under a slash followed by
     * the endpoint name.
     */
    private void sendScreenRequests() {
        serverRequest = new NetworkRequest();
        switch (screen) {
            // Sync chains a profile change, stats, the hot club fetch while it is still wanted,
            // and a cafe query.
            case 20: {
                sendProfileChange();
                sendStatsRequest();
                if (DCNavy.fetchHotClub) {
                    sendRequest(11, true);
                }
                sendCafeQuery();
                break;
            }
            case 21:
            case 22:
            case 23:
            // Login screens send the user name and pin that the table view collected.
            case 28: {
                sendCredentials(DCNavy.tableView.pendingStrings[0], DCNavy.tableView.pendingStrings[1]);
                break;
            }
            case 24: {
                // A new account request is followed by the trophy list.
                sendNewAccountRequest();
                sendRequest(12, false);
                break;
            }
            case 25:
            case 26: {
                sendProfileDelete();
                if (GameScreen.enteredCode != null) {
                    sendJoinCafeRequest(GameScreen.enteredCode);
                    break;
                }
                sendJoinCafeRequest(null);
                break;
            }
            case 27:
            // Profile download, followed by the trophy list.
            case 40: {
                sendRequest(17, true);
                sendRequest(12, false);
                break;
            }
            case 29: {
                sendPhoneValidationRequest(DCNavy.tableView.pendingStrings[0]);
                break;
            }
            case 30: {
                // Session refresh chains the trophies, the profile and then a cafe query.
                sendRequest(12, false);
                sendRequest(3, true);
                sendCafeQuery();
                break;
            }
            case 31:
            case 34: {
                sendCreateCafeRequest(DCNavy.tableView.pendingStrings[0]);
                break;
            }
            case 32: {
                if (GameScreen.enteredCode != null) {
                    sendJoinCafeRequest(GameScreen.enteredCode);
                    break;
                }
                sendJoinCafeRequest(null);
                break;
            }
            case 33:
            case 41: {
                sendCafeQuery();
                break;
            }
            case 35: {
                sendJoinCafeRequest(DCNavy.tableView.pendingStrings[0]);
                break;
            }
            case 36: {
                sendLeaderboardListRequest();
                break;
            }
            case 37: {
                // The selected row's group id picks which tables to fetch.
                final Hashtable group = (Hashtable) DCNavy.leaderboard.get(DCNavy.leaderboardKeys.get(DCNavy.tableView.pendingStrings[0]));
                final Integer groupId = (Integer) group.get("gid");
                sendTableRequest(groupId.intValue());
                break;
            }
            case 38: {
                sendRegisterRequest(DCNavy.tableView.pendingStrings[0], DCNavy.tableView.pendingStrings[1]);
                break;
            }
            case 39: {
                sendRequest(16, true);
                break;
            }
            default:
                break;
        }
        startRequest();
    }

    /**
     * Applies a finished request. Status 0 is success: the reply is cached, the request is
     * released except on screens 24, 42 and 43, and each screen applies its part and picks the
     * next screen. Any other status goes to result screen 44, unless one of the screen and code
     * pairs at the end handles it instead.
     */
    private void handleResponse(final int status) {
        if (status == 0) {
            if (DCNavy.responseData == null && DCNavy.serverRequest != null) {
                DCNavy.responseData = DCNavy.serverRequest.getResponse();
            }
            if (screen != 24 && screen != 42 && screen != 43) {
                DCNavy.serverRequest = null;
            }
            switch (screen) {
                case 20: {
                    DCNavy.needsRefresh = true;
                    // A successful sync counts the upload, moves the earned score into totalScore
                    // and clears lastScore before saving.
                    DCNavy.userCount++;
                    DCNavy.player.totalScore = DCNavy.player.totalScore + DCNavy.player.getEarnedScore();
                    DCNavy.player.lastScore = 0;
                    saveData();
                    if (DCNavy.fetchHotClub) {
                        // The hot club fetch (endpoint 11) is only queued while fetchHotClub is
                        // set, and this reply is read only in that case. hotClubChanged becomes
                        // true when the returned code differs from the one stored before.
                        final Hashtable hotClub = (Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[11]);
                        DCNavy.fetchHotClub = false;
                        DCNavy.hasHotClub = false;
                        final String previousCode = DCNavy.hotClubCode;
                        DCNavy.hotClubCode = (String) hotClub.get("hotc");
                        if (DCNavy.hotClubCode != null) {
                            DCNavy.hotClubLabel = (String) hotClub.get("hclabel");
                            DCNavy.hotClubLink = (String) hotClub.get("hclink");
                            DCNavy.hasHotClub = true;
                            DCNavy.hotClubChanged = !DCNavy.hotClubCode.equals(previousCode);
                        }
                    }
                    applyCafeResponse((Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[6]));
                    finishOnlineRequests();
                    return;
                }
                case 21:
                case 22:
                case 23:
                case 28: {
                    // A login stores the token, name and pin as a type 3 account, restarts the
                    // upload counter and refreshes the session on screen 30.
                    if (DCNavy.responseData != null) {
                        DCNavy.token = (String) DCNavy.responseData.get("tok");
                        DCNavy.pendingAccount = DCNavy.tableView.pendingStrings[0];
                        DCNavy.pin = DCNavy.tableView.pendingStrings[1];
                        DCNavy.accountType = 3;
                    }
                    DCNavy.userCount = 1;
                    setPendingScreen(30);
                    return;
                }
                case 24: {
                    final Hashtable reply = (Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[0]);
                    DCNavy.token = (String) reply.get("tok");
                    // A returned un means the server named the account. The name becomes the
                    // pending name and is shown on screen 44. Without it, the trophy labels load
                    // and screen 26 follows.
                    if (reply.containsKey("un")) {
                        final String name = (String) reply.get("un");
                        final String message = Platform.format(Platform.getString(261),
                                new String[] { new StringBuffer().append("").append(name).toString() });
                        DCNavy.serverRequest.setState(8, 200);
                        DCNavy.serverRequest.showResult(253, message);
                        DCNavy.player.pendingName = name;
                        setPendingScreen(44);
                    }
                    else {
                        DCNavy.serverRequest = null;
                        loadAwardLabels();
                        setPendingScreen(26);
                    }
                    saveData();
                    return;
                }
                case 25:
                case 26: {
                    applyJoinCafeResponse((Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[10]));
                    return;
                }
                case 27:
                case 40: {
                    // A downloaded profile replaces the player's fields and inventory and sets
                    // profileRequested, so the cafe query on screen 33 merges the matching avatar.
                    if (DCNavy.responseData != null) {
                        loadAwardLabels();
                        final Hashtable reply = (Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[17]);
                        final Player profile = new Player(DCNavy.player.pendingName, DCNavy.player.stage, false);
                        final Hashtable prof = (Hashtable) reply.get("prof");
                        profile.load((Hashtable) prof.get("props"), (Vector) prof.get("inv"), true);
                        profile.world = playerStats;
                        DCNavy.player.copyFrom(profile);
                        DCNavy.player.copyInventory(profile);
                        DCNavy.profileRequested = true;
                    }
                    setPendingScreen(33);
                    return;
                }
                case 29: {
                    if (DCNavy.responseData != null) {
                        // Validation mode ingame makes a type 2 account and outofband a type 1
                        // account, and each opens its own table view state.
                        final String mode = getCachedValue("vm").toString();
                        if (mode.equals("ingame")) {
                            DCNavy.accountType = 2;
                            DCNavy.tableView.nextState = 95;
                        }
                        else if (mode.equals("outofband")) {
                            DCNavy.accountType = 1;
                            DCNavy.tableView.nextState = 94;
                        }
                        saveData();
                    }
                    setPendingScreen(3);
                    return;
                }
                case 30: {
                    if (DCNavy.responseData != null) {
                        loadAwardLabels();
                        final Hashtable prof = (Hashtable) ((Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[3])).get("prof");
                        final Hashtable props = (Hashtable) prof.get("props");
                        final Vector inv = (Vector) prof.get("inv");
                        DCNavy.player.load(props, inv, true);
                        DCNavy.player.setSynced(true);
                        if (DCNavy.pendingAccount != null) {
                            DCNavy.player.pendingName = DCNavy.pendingAccount;
                            DCNavy.pendingAccount = null;
                        }
                    }
                    applyCafeResponse((Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[6]));
                    finishOnlineRequests();
                    return;
                }
                case 31: {
                    return;
                }
                case 32:
                case 35: {
                    applyJoinCafeResponse(DCNavy.responseData);
                    return;
                }
                case 33:
                case 41: {
                    applyCafeResponse(DCNavy.responseData);
                    if (DCNavy.firstTime && !DCNavy.skipOnline) {
                        setPendingScreen(20);
                        DCNavy.firstTime = false;
                        return;
                    }
                    finishOnlineRequests();
                    return;
                }
                case 34: {
                    // A created cafe stores its id and passcode before the common cafe handling.
                    if (DCNavy.responseData != null) {
                        DCNavy.cafeId = (Integer) getCachedValue("cafeid");
                        playerStats.passcode = getCachedValue("passcode").toString();
                    }
                    applyCafeResponse(DCNavy.responseData);
                    finishOnlineRequests();
                    DCNavy.profileLoaded = true;
                    return;
                }
                case 36: {
                    if (DCNavy.responseData != null) {
                        // Each list entry becomes a group under its uppercase name, and its
                        // position becomes the key in leaderboardKeys, so the third entry gets key
                        // 2.
                        final Vector list = (Vector) getCachedValue("lb");
                        DCNavy.leaderboard = new Hashtable();
                        DCNavy.leaderboardKeys = new Hashtable();
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                final Hashtable entry = (Hashtable) list.elementAt(i);
                                final Hashtable group = new Hashtable();
                                group.put("nm", entry.get("nm"));
                                group.put("tl", entry.get("tl"));
                                group.put("gid", entry.get("gid"));
                                final String key = ((String) entry.get("nm")).toUpperCase();
                                DCNavy.leaderboard.put(key, group);
                                DCNavy.leaderboardKeys.put(new StringBuffer().append("").append(i).toString(), key);
                            }
                        }
                    }
                    DCNavy.tableView.buildLeaderboardMenu(DCNavy.leaderboard, DCNavy.leaderboardKeys);
                    setPendingScreen(3);
                    DCNavy.tableView.nextState = 91;
                    return;
                }
                case 37: {
                    if (DCNavy.responseData != null) {
                        applyTables();
                        return;
                    }
                    break;
                }
                case 38: {
                    DCNavy.accountType = 3;
                    DCNavy.pin = DCNavy.tableView.pendingStrings[1];
                    saveData();
                    setPendingScreen(3);
                    DCNavy.tableView.buildStatusMenu();
                    DCNavy.tableView.nextState = 82;
                    return;
                }
                case 39: {
                    if (DCNavy.responseData != null) {
                        final Boolean valid = (Boolean) getCachedValue("val");
                        // A valid check makes a type 3 account and stores the returned pin. In
                        // either case the table view then builds the status menu at state 82.
                        if (valid.booleanValue()) {
                            DCNavy.accountType = 3;
                            DCNavy.tableView.nextState = 1001;
                            DCNavy.pin = getCachedValue("pin").toString();
                            saveData();
                        }
                        else {
                            DCNavy.tableView.nextState = 98;
                        }
                    }
                    setPendingScreen(3);
                    DCNavy.tableView.buildStatusMenu();
                    DCNavy.tableView.nextState = 82;
                    return;
                }
                case 42:
                case 43: {
                    // Return code 0 reopens the table view, 1 logs in with the returned name and
                    // pin, 2 finishes the online flow, and any other code shows the result screen.
                    if (DCNavy.serverRequest.returnCode == 0) {
                        setPendingScreen(3);
                        DCNavy.tableView.nextState = 1003;
                    }
                    else if (DCNavy.serverRequest.returnCode == 1) {
                        DCNavy.tableView.pendingStrings[0] = getCachedValue("un").toString();
                        DCNavy.tableView.pendingStrings[1] = getCachedValue("pin").toString();
                        DCNavy.firstTime = false;
                        DCNavy.player.pendingName = DCNavy.tableView.pendingStrings[0];
                        DCNavy.pin = DCNavy.tableView.pendingStrings[1];
                        saveData();
                        GameScreen.firstRun = false;
                        setPendingScreen(28);
                    }
                    else if (DCNavy.serverRequest.returnCode == 2) {
                        finishOnlineRequests();
                    }
                    else {
                        setPendingScreen(44);
                    }
                    NetworkRequest.baseUrl = null;
                    // Screen 44 still shows and handles this request, so it is kept for it.
                    if (DCNavy.pendingScreen != 44) {
                        DCNavy.serverRequest = null;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Failure. Result screen 44 shows the request unless one of the cases below chooses
        // otherwise.
        setPendingScreen(44);
        if (screen == 20) {
            // On screen 20, return code 11 turns off online play (skipOnline) and resets the user
            // counter. Any other failure still advances userCount, so the next stats upload is
            // numbered differently.
            if (DCNavy.serverRequest.returnCode == 11) {
                DCNavy.userCount = 1;
                DCNavy.skipOnline = true;
                saveData();
                return;
            }
            DCNavy.userCount++;
            saveData();
            return;
        }
        // Status 8 on a table fetch still uses the partial reply: the request is reset and its
        // tables are applied.
        if (screen == 37 && status == 8) {
            DCNavy.serverRequest.setState(0, 0);
            DCNavy.responseData = DCNavy.serverRequest.getResponse();
            applyTables();
            DCNavy.serverRequest = null;
            return;
        }
        // Registration codes 100 and 102 show text 319 on the result screen with code 102.
        if (screen == 38 && (DCNavy.serverRequest.returnCode == 100 || DCNavy.serverRequest.returnCode == 102)) {
            DCNavy.serverRequest.setState(8, 102);
            DCNavy.serverRequest.showResult(305, Platform.getString(319));
            return;
        }
        // Code 1950 on a session refresh ends the session differently by state. A registered
        // profile is wiped through wipeRequested, a manual player is sent to menu 16, and an
        // automatic player retries through screen 26.
        if (screen == 30 && status == 8) {
            if (DCNavy.serverRequest.returnCode == 1950) {
                if (playerStats.isRegistered()) {
                    DCNavy.wipeRequested = true;
                    setPendingScreen(4);
                    playerStats = null;
                }
                else if (!DCNavy.player.isAutomatic()) {
                    setPendingScreen(3);
                    DCNavy.tableView.nextState = 16;
                }
                else {
                    DCNavy.pendingAccount = null;
                    setPendingScreen(26);
                }
                DCNavy.serverRequest = null;
                return;
            }
            // Code 1208 on a refresh sends the player to join a cafe on screen 32.
            if (DCNavy.serverRequest.returnCode == 1208) {
                DCNavy.serverRequest.setState(0, 0);
                setPendingScreen(32);
                GameScreen.enteredCode = null;
                DCNavy.skipOnline = false;
                DCNavy.firstTime = false;
                DCNavy.serverRequest = null;
                return;
            }
        }
        else if (screen == 40 && status == 8) {
            if (DCNavy.serverRequest.returnCode == 1950) {
                DCNavy.wipeRequested = true;
                setPendingScreen(4);
                playerStats = null;
                DCNavy.serverRequest = null;
                return;
            }
        }
        else if (screen == 32 && status == 8) {
            // An entered cafe code rejected with 1204 or 1205 is dropped and firstRun is set,
            // while the result screen still shows the error.
            if (GameScreen.enteredCode != null && (DCNavy.serverRequest.returnCode == 1205 || DCNavy.serverRequest.returnCode == 1204)) {
                GameScreen.enteredCode = null;
                GameScreen.firstRun = true;
                DCNavy.skipOnline = false;
                return;
            }
        }
        else if (screen == 33 && DCNavy.serverRequest.returnCode == 1208) {
            setPendingScreen(32);
            DCNavy.skipOnline = false;
            DCNavy.firstTime = false;
            DCNavy.serverRequest = null;
        }
    }

    /**
     * Turns each fetched table into a string grid and stores it as td on its group. Row 0 holds
     * the column names and rows 1 to rows hold the values, so 2 columns and 3 rows give a 4 by 2
     * grid. Arrays of type 12 are copied as strings and type 8 as numbers turned into text, and
     * other types leave nulls. The selected group's table menu then opens.
     */
    private void applyTables() {
        final Hashtable tables;
        if ((tables = (Hashtable) getCachedValue("tables")) != null) {
            final Enumeration names = tables.keys();
            while (names.hasMoreElements()) {
                final String name = (String) names.nextElement();
                final Hashtable group = (Hashtable) DCNavy.leaderboard.get(name.toUpperCase());
                final Hashtable table = (Hashtable) tables.get(name);
                final int cols = (Integer) table.get("cols");
                final int rows = (Integer) table.get("rows");
                final Vector columns = (Vector) table.get("table");
                final String[][] grid = new String[rows + 1][cols];
                for (int i = 0; i < cols; ++i) {
                    final Hashtable column = (Hashtable) columns.elementAt(i);
                    final Enumeration keys = column.keys();
                    while (keys.hasMoreElements()) {
                        final String key = (String) keys.nextElement();
                        grid[0][i] = key;
                        final Object value = column.get(key);
                        final byte typeOf = ClientInfo.typeOf(value);
                        if (typeOf == 12) {
                            final String[] strings = (String[]) value;
                            for (int j = 0; j < rows; ++j) {
                                grid[j + 1][i] = strings[j];
                            }
                            continue;
                        }
                        if (typeOf == 8) {
                            final Integer[] numbers = (Integer[]) value;
                            for (int k = 0; k < rows; ++k) {
                                grid[k + 1][i] = new StringBuffer().append("").append(numbers[k]).toString();
                            }
                        }
                    }
                }
                group.put("td", grid);
            }
        }
        DCNavy.tableView.buildTableMenu(DCNavy.leaderboard, (String) DCNavy.leaderboardKeys.get(DCNavy.tableView.pendingStrings[0]));
        setPendingScreen(3);
        DCNavy.tableView.nextState = 92;
    }

    /**
     * Drops the entered cafe code, stores the cafe id when a reply was cached, applies the cafe
     * reply and finishes the online flow.
     */
    private void applyJoinCafeResponse(final Hashtable reply) {
        GameScreen.enteredCode = null;
        if (DCNavy.responseData != null) {
            DCNavy.cafeId = (Integer) reply.get("cafeid");
        }
        applyCafeResponse(reply);
        finishOnlineRequests();
    }

    /**
     * Replaces the award table from the endpoint 12 trophy reply when it has a tro list. Each
     * trophy gives its tag, its name and its desc parsed as an int. The endpoint 12 reply must be
     * present.
     */
    private static void loadAwardLabels() {
        Vector trophies;
        if ((trophies = (Vector) ((Hashtable) DCNavy.responseData.get("/" + NetworkRequest.endpoints[12])).get("tro")) != null) {
            DCNavy.awardLabels = new Hashtable();

            for (int i = 0; i < trophies.size(); ++i) {
                final Hashtable trophy = (Hashtable) trophies.elementAt(i);
                final Integer tag = (Integer) trophy.get("tag");
                final String name = (String) trophy.get("name");
                final Integer value = new Integer(Integer.parseInt((String) trophy.get("desc")));

                final Vector entry = new Vector();
                entry.addElement(name);
                entry.addElement(value);
                DCNavy.awardLabels.put(tag, entry);
            }
        }
    }
}
