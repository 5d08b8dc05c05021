/*
 * Runs a menu-and-map front end as one state machine. States below 1000 show one of the Menu
 * objects in widgets; states from 1000 up show the scrolling tile map, with a camera that glides
 * between points. Key handlers and menu results never switch screens directly. They set nextState,
 * and the next update() applies it through enterScreen, which also decides whether the menu keeps
 * its selection and whether it zooms open. Requests for the host travel through pendingCode and
 * come back as update()'s return value. loadStep must be called in order, each time with the id
 * the last call returned, because its final step builds the widgets and captions that the input,
 * update and paint code index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * Screen now shown; -1 means none. Below 1000 it is an index into widgets; from 1000 up it is
	 * a map state handled by updateState and paintWorld.
	 */
	public int	currentState				= -1;
	/**
	 * Queued screen; -1 means nothing is queued. update() applies it before anything else, and
	 * onKeyEvent and paint do nothing while a value is queued.
	 */
	public int	nextState					= -1;
	/**
	 * Screen to go back to after overlay 99; openPopup stores it and command 15 in updateMenu
	 * restores it.
	 */
	public int	pendingState;
	/**
	 * When true, enterScreen keeps the target menu's selection instead of resetting it. The Back
	 * (5) and 15 command paths set it, and any menu result clears it in updateMenu.
	 */
	private boolean	keepSelection;
	/**
	 * Shared by every instance and handed to the player as its sprite table. Slots are sprite ids
	 * 0 to 233 and are filled only by the loadStep sprite steps.
	 */
	public static Sprite[]	spriteSet;
	/**
	 * requestSprite moves 0 to 1; a load step moves 1 to 2 and 4 to 5; releaseSprites returns only
	 * state-2 slots to 0.
	 */
	private byte[]	spriteStates;	//the state of each sprite
	/**
	 * Experience span per level for the level bar when logged in online; buildPlayerPanel indexes
	 * it by playerStats.level and reads it only below level 5.
	 */
	public static int[]	levelXp= { 0, 28500, 48000, 60000, 120000 };
	/**
	 * Same spans, used offline or when the player is not logged in.
	 */
	public static int[]	levelXpOffline = { 0, 2700, 4500, 5600, 11100 };
	private String[]	labels;
	/**
	 * Neighbour tables for the five map points: entry n is the focus reached from point n. For
	 * example, navLeft[0] is 3, so moving left from point 0 lands on point 3.
	 */
	private static final byte[] navLeft = { 3, 3, 3, 4, 0 };
	private static final byte[] navRight = { 4, 4, 4, 0, 3 };
	/**
	 * With loginMode 1, onKeyEvent applies a table twice whenever it lands on point 1. Moving down
	 * from 0 gives navDown[0] = 1, then navDown[1] = 2, so point 1 is never focused.
	 */
	private static final byte[] navUp = { 2, 0, 1, 2, 2 };
	private static final byte[] navDown    = { 1, 2, 0, 1, 1 };
	/**
	 * Focused map point and caption: 0 to 4 through the nav tables, 8 and 10 through returnToMap,
	 * and 11 in the unit picker.
	 */
	private int focusIndex;
	/**
	 * Distance the caption bar slides; initCaptions sets it to twice the first caption's content
	 * height.
	 */
	private static int	barMax;
	/**
	 * Camera glide progress from 0 to 1024; 1024 means the camera is at the target, and most
	 * states test for that value before moving on.
	 */
	private int		animProgress;
	/**
	 * Camera centre in GameScreen2 fixed point; paintWorld turns it back into pixels to pick the
	 * visible part of the map.
	 */
	private int		cameraX, cameraY;
	/**
	 * Glide end point, in fixed point.
	 */
	private int targetX, targetY;
	/**
	 * Glide start point; moveCamera blends it with the target.
	 */
	private int startX, startY;
	/**
	 * Host request set this tick; update() moves it to lastCode and clears it.
	 */
	private int pendingCode = 0;
	/**
	 * Last code returned by update(). A value of 21 here, or 19 still in pendingCode, stops menus
	 * from receiving keys.
	 */
	private int lastCode		= 0;
	/**
	 * One slot per menu state id (108 slots). Only the slots the build methods fill are non-null,
	 * so entering a state whose slot was never built would fail.
	 */
	private Menu[] widgets;
	/**
	 * Pixels taken off a menu's width and height while it zooms open. Menu contents are painted
	 * only when this is 0.
	 */
	private int zoomInset;
	private boolean zooming;
	/**
	 * +1 or -1 while slot menus slide sideways, 0 when no slide is running.
	 */
	private int swipeDir;
	/**
	 * Remaining slide offset in pixels; updateSlide lowers it by 35 each frame.
	 */
	private int slideDistance;
	/**
	 * Slot menu that is sliding out while currentState slides in.
	 */
	private int		prevScreen;
	private static Image	titleImage;
	private static Image	backgroundImage;
	/**
	 * Answers in this visit that matched the unit's stored answers; showVisitScore reports it and
	 * the score command adds it to the player.
	 */
	private int	correctAnswers;
	/**
	 * Index into playerStats players, chosen in the unit picker; the left and right keys wrap it
	 * around the player count.
	 */
	private int		selectedUnit;
	/**
	 * Question being shown in the visit dialogs; -1 from nextQuestion ends the visit.
	 */
	private int		questionId;
	/**
	 * Menu area size, set once by the constructor; most menus are sized to it.
	 */
	public static int		screenWidth;
	public static int		screenHeight;
	private int		listYOffset;
	/**
	 * Parallel to savedPasscodes: the save menu shows names from here, and a picked row's value
	 * indexes savedPasscodes.
	 */
	public String[]	savedNames;
	public String[]	savedPasscodes;
	/**
	 * Whether the glide target unit faces the other way. It puts the camera on the other side of
	 * the unit and picks frame type 8 instead of 4 for dialogs.
	 */
	private boolean	flipped;
	/**
	 * Milliseconds left in the answer feedback of dialogs 5 and 6; -1 when idle. When it drops
	 * below 0, updateMenu scores or records the answer.
	 */
	private int		countdown	= -1;
	private String	dialogText;
	/**
	 * Answer from the last dialog command: 1 for command 2, 2 for command 7.
	 */
	private int		givenAnswer;
	/**
	 * Text arguments for the request in pendingCode, filled in the same tick that the code is set.
	 */
	public String[]	pendingStrings = new String[3];
	/**
	 * Row of the equipped item in each of the five slot menus.
	 */
	private int[] equippedRows;
	/**
	 * Resource id per sprite slot, read from the resource table by loadStep(0); 0 or -1 means the
	 * slot has no sprite.
	 */
	private int[] spriteResources;
	/**
	 * Tile column and row pairs the intro camera visits in order; callers multiply them by 24 and
	 * 12 to get pixels.
	 */
	private static final int[][] introPath = { { 23, 21 }, { 19, 23 },
		{ 13, 25 }, { 9, 26 } };
	private int pathStep;
	private int	elapsed;
	/**
	 * One caption per map focus, shown under the map. Slots 0 to 13 are built, slot 11 is rebuilt
	 * empty for unit names, and slot 14 stays null.
	 */
	private Menu[]	captionWidgets;
	/**
	 * Banner over the map; paint draws it only while popupVisible is set and no menu is open.
	 * update() counts popupTimer down and hides the banner when the timer runs out.
	 */
	private Menu	popup;
	private boolean	popupVisible;
	private int	popupTimer;
	private static Image helpImage;
	/**
	 * Questions asked in this visit; askNextQuestion ends the visit when it passes 5.
	 */
	private int		promptCount;
	public static String enteredCode;
	/**
	 * Screen that screen 101 returns to through Back.
	 */
	private int		returnState;
	/**
	 * Makes savedCounter go up at most once per instance, the first time a logged-in player enters
	 * the map.
	 */
	private boolean	sessionCounted;
	/**
	 * Set when status menu 93 is opened from screen 102, so that Back from 93 returns to 102
	 * instead of 82.
	 */
	private boolean	returnTo102;
	/**
	 * Slot menu to return to from the locked-item message 104.
	 */
	private int		pendingUnitState;
	/**
	 * Label for command 102 on message dialog 8; messageKind (5, 6 or 25) tells case 102 in
	 * updateMenu what the command does.
	 */
	private String	messageCommandLabel;
	private int		messageKind;
	/**
	 * Milliseconds since the zoom started; updateSlide caps the value it uses at 512.
	 */
	private int		zoomTime;
	/**
	 * Set while the camera glides to a unit before a dialog opens. During it, moveCamera runs at
	 * double speed, the unit picker ignores keys and no caption is painted.
	 */
	private boolean	transitioning;
	/**
	 * Static so that a select key in map state 1001 can be acted on in the next updateState tick.
	 */
	private static boolean pendingConfirm;
	/**
	 * Height of the band paintHeader draws; set in the final load step from the player height.
	 */
	private int listHeight;
	/**
	 * False until a first profile is set up; the intro end and dialog 43 check it to decide
	 * between the setup flow and the map.
	 */
	public boolean	setupDone						= true;
	/**
	 * How far the caption bar is pushed down: 0 when fully shown, barMax when hidden. It starts
	 * hidden.
	 */
	private int		barOffset;
	public static boolean	firstRun;
	public static boolean	notifyOnce					= true;
	public static BitmapFont								fontSmall;
	public static BitmapFont								fontLarge;
	/**
	 * Static flag that makes paintHeader draw the empty panel only once per zoom.
	 */
	private static boolean panelPending = true;

	public GameScreen()
	{
		// The menu area leaves a 14 px margin on each side plus both borders. For example, a width
		// of 240 and a border of 4 give 240 - 28 - 8 = 204.
		screenWidth = Platform.getWidth() - 28
				- (GameScreen2.getBorderWidth() << 1);
		screenHeight = Platform.getHeight() - Platform.getSoftkeyHeight() - 56
				- (GameScreen2.getBorderWidth() << 1);
	}

	/**
	 * Marks the sprites this screen always needs. requestSprite ignores ids it has already marked,
	 * so overlap with the player's own requests does no harm.
	 */
	private void requestSprites()
	{
		Player.requestSprites( this );
		requestSprite( 3 );
		requestSprite( 225 );
		requestSprite( 222 );
		requestSprite( 228 );
		requestSprite( 229 );
		requestSprite( 226 );
		requestSprite( 227 );
		requestSprite( 230 );
		requestSprite( 231 );
	}

	/**
	 * Picks at most one message to show when the map opens (state 1000) and shows it as dialog 8;
	 * if there is none, it goes straight to map point 0. Sources are checked in priority order: a
	 * pending notice, a changed hot-club entry, a login prompt on a coin flip, then a random tip.
	 * Every path sets nextState, so state 1000 lasts only one tick.
	 */
	private void buildMessagePopup()
	{
		String msg = null;
		messageCommandLabel = null;
		messageKind = -1;
		// Runs at most once per class load, because notifyOnce is static and cleared below. The
		// notified flag also stops the check on later runs.
		if( DCNavy.hasServerLink && DCNavy.loginMode != 1 )
		{
			if( notifyOnce && !DCNavy.playerStats.notified )
			{
				if( DCNavy.playerStats.checkNotice( true ) )
				{
					msg = Platform.getString( 177 );
					messageCommandLabel = Platform.getString( 20 );
					messageKind = 5;
				}
				else
					DCNavy.playerStats.setNotice( false );
				DCNavy.playerStats.notified = true;
			}
			notifyOnce = false;
		}
		if( msg == null && DCNavy.hotClubChanged )
		{
			DCNavy.hotClubChanged = false;
			msg = DCNavy.hotClubCode;
			if( DCNavy.hotClubLabel != null )
			{
				messageCommandLabel = DCNavy.hotClubLabel;
				messageKind = 25;
			}
		}
		// The coin flip is the last operand, so a random number is drawn only when all the other
		// conditions hold.
		if( DCNavy.hasServerLink && msg == null && DCNavy.player.hasProfile()
				&& DCNavy.loginMode != 1
				&& !DCNavy.playerStats.isLoggedIn()
				&& GameScreen2.nextRandom() % 2 == 0 )
		{
			msg = Platform.getString( 302 );
			messageCommandLabel = Platform.getString( 4 );
			messageKind = 6;
		}
		if( msg == null )
		{
			// Each branch below claims some values of rand; any value no branch takes, or a branch
			// whose flags are off, leaves msg null, and the map opens directly.
			int rand = GameScreen2.nextRandom() % 9;
			if( DCNavy.hasBanner && rand == 0 )
				msg = Platform.getString( 293 );
			else if( DCNavy.hasServerLink && DCNavy.playerStats.isLoggedIn()
					&& DCNavy.hasRefreshLink && rand == 1 )
			{
				if( DCNavy.playerStats.pendingCount > 0 )
					msg = Platform.getString( 294 );
				else
					msg = Platform.getString( 295 );
			}
			else if( DCNavy.hasHotClub && rand >= 2 && rand <= 4 )
			{
				msg = DCNavy.hotClubCode;
				if( DCNavy.hotClubLabel != null )
					messageCommandLabel = DCNavy.hotClubLabel;
			}
			else if( DCNavy.hasServerLink && DCNavy.playerStats.isLoggedIn()
					&& rand == 5 )
				msg = Platform.getString( 299 );
			else if( rand == 6 )
				msg = Platform.getString( 298 );
			else if( rand == 7 )
				msg = Platform.getString( 297 );
		}
		// The player name is passed with a leading space when it is non-empty; otherwise the raw
		// value, null or empty, is passed to Platform.format.
		if( msg != null && msg.length() > 0 )
		{
			String playerName = DCNavy.player.name;
			if( DCNavy.player.name != null
					&& DCNavy.player.name.length() > 0 )
				playerName = new StringBuffer().append( " " ).append(
						playerName ).toString();
			String subs[] = { playerName };
			msg = Platform.format( msg, subs );
			// Slot 8 is a dialog state (0 to 8), so paintDialog draws it over the map. Command 14
			// brings the map back at point 0; with a label, command 102 takes slot 0 and 14 moves
			// to slot 1.
			widgets[8] = createMenu( 2, 1, -1 );
			widgets[8].setItem( 0, 1, msg, null, 0 );
			widgets[8].setCommand( 14, 0 );
			if( messageCommandLabel != null )
			{
				Platform.setCommandText( 102, messageCommandLabel );
				widgets[8].setCommand( 102, 0 );
				widgets[8].setCommand( 14, 1 );
			}
			widgets[8].setSize( screenWidth, Platform.getHeight() >> 1 );
			nextState = 8;
		}
		else
			returnToMap( 0, false );
	}

	/**
	 * The widgets array is always allocated fresh, so any id other than -1 leaves only that
	 * group's menus plus the shared ones below; the final load step passes -1.
	 */
	private void buildMenus( int id )
	{
		widgets = new Menu[108];
		if( id == -1 || id == 2 )
			buildSlotMenus();
		if( id == -1 || id == 4 )
			buildOptionsMenu();
		if( id == -1 || id == 1 )
			buildPlayMenu();
		if( id == -1 || id == 3 )
			buildMainMenu();
		if( id == -1 || id == 6 )
			buildStatsMenu();
		if( id == -1 || id == 5 )
			buildSettingsMenu();
		if( id == -1 || id == 7 )
			buildHelpMenu();
		// Login screens are built only while the player has no profile; selectMapPoint sends such
		// players to 36.
		if( !DCNavy.player.hasProfile() && widgets[36] == null )
			buildLoginMenu();
		widgets[46] = createTitledMenu( 46, 47, null, 2, 7 );
		if( DCNavy.hasServerLink )
		{
			widgets[21] = createTitledMenu( 183, 182, null, 1, 0 );
			if( !DCNavy.playerStats.isLoggedIn()
					|| DCNavy.loginMode == 1 )
			{
				widgets[40] = createTitledMenu( 186, 187, null, 2, 7 );
				widgets[41] = createTitledMenu( 186, 188, null, 2, 7 );
			}
		}
		widgets[65] = createTitledMenu( 284, -1, null, 1, 0 );
		// i packs the rows of main menu 74, so optional rows leave no gaps. Each row's value is a
		// state or an item code that case 74 in updateMenu handles; with every option on, the rows
		// fill all eight slots.
		int i = 0;
		if( DCNavy.guestMode )
			widgets[74] = createMenu( 0, 8, 300 );
		else
			widgets[74] = createMenu( 0, 8, -1 );
		if( DCNavy.guestMode )
		{
			String accessCode = null;
			if( ( accessCode = Platform.getAccount().getCode() ) != null )
				widgets[74].setSpriteItem( i++, 0, accessCode, null, 518 );
		}
		if( DCNavy.guestMode )
			widgets[74].setItem( i++, 0, Platform.getString( 301 ), null, 508 );
		else
			widgets[74].setItem( i++, 0, Platform.getString( 146 ), null, 508 );
		widgets[74].setItem( i++, 0, Platform.getString( 154 ), null, 1001 );
		if( DCNavy.hasBanner )
			widgets[74].setItem( i++, 0, Platform.getString( 28 ), null, 507 );
		if( DCNavy.hasRefreshLink )
			widgets[ 74 ].setItem( i++, 0, Platform.getString( 33 ), null, 502 );
		widgets[74].setItem( i++, 0, Platform.getString( 44 ), null, 78 );
		widgets[74].setItem( i++, 0, Platform.getString( 203 ), null, 75 );
		widgets[74].setItem( i, 0, Platform.getString( 151 ), null, 17 );
		// The height leaves room for the title image that paintMenu draws above this menu, as well
		// as the softkey bar.
		widgets[74].setSize( screenWidth - 30, Platform.getHeight()
				- DCNavy.titleImage.getHeight() - 10 - 8 - Platform.getSoftkeyHeight() );
		widgets[74].setCommand( 0, 0 );
		widgets[74].setCommand( 6, 1 );
		if( DCNavy.hasServerLink )
			widgets[42] = createTitledMenu( 232, 233, null, 12, 13 );
		else
			widgets[42] = createTitledMenu( 232, 234, null, 12, 13 );
		widgets[43] = createTitledMenu( 235, 236, null, 12, 0 );
		widgets[ 44 ] = createTitledMenu( 237, 238, null, 1, 0 );
		if( DCNavy.hasServerLink && firstRun )
		{
			widgets[76] = createTitledMenu( 224, 225, null, 2, 7 );
			widgets[77] = createMenu( 0, 2, 227 );
			widgets[77].setTextField( 0, 0, "", Platform.getString( 273 ), null, 20, 0 );
			widgets[77].setItem( 1, 0, Platform.getString( 272 ), null, 504 );
			widgets[77].setCommand( 1, 0 );
			widgets[77].setCommand( 5, 1 );
			widgets[77].setSize( screenWidth, screenHeight );
		}
		if( DCNavy.hasServerLink )
		{
			widgets[19] = createTitledMenu( 223, 176, null, 2, 7 );
			widgets[20] = createTitledMenu( 289, 175, null, 2, 7 );
			widgets[100] = createTitledMenu( 333, 334, null, 1, 0 );
			widgets[101] = createTitledMenu( 223, 336, null, 1, 5 );
			widgets[102] = createTitledMenu( 305, 338, null, 2, 7 );
			widgets[103] = createTitledMenu( 305, 60, null, 1, 0 );
		}
		// Overlay 99, opened by openPopup. Its command 15 returns to pendingState, and updateMenu
		// does not run the answer countdown while it is shown.
		widgets[99] = new Menu();
		widgets[99].setLayout( 1, 1, 3 );
		widgets[99].setItem( 0, 1, Platform.getString( 56 ), null, 0 );
		widgets[99].setSize( screenWidth, screenHeight );
		widgets[99].setCommand( 15, 0 );
		widgets[99].setCommand( -1, 1 );
		widgets[99].setFont( fontLarge );
		// Screen 70 gets command 20, which opens a link, only when setting 10 holds a value other
		// than "nolink"; otherwise it has no left command.
		if( DCNavy.guestMode )
		{
			String link = null;
			if( ( link = Platform.getSetting( 10 ) ) != null
					&& !link.equals( "nolink" ) )
				widgets[ 70 ] = createTitledMenu( 29, 30, null, 20, 5 );
			else
				widgets[ 70 ] = createTitledMenu( 29, 43, null, 0, 5 );
		}
	}

	/**
	 * Builds the first-use screens: prompt 36, character choices 16 (item values 500 and 501, read
	 * back in updateMenu), and with a server link, name entry 90, menu 80 and sign-in form 83.
	 * Form 83 submits its two fields as request 7.
	 */
	private void buildLoginMenu()
	{
		widgets[36] = createTitledMenu( 184, 185, null, 1, 5 );
		widgets[16] = createMenu( 0, 3, 138 );
		widgets[ 16 ].setChoice( 0, Platform.getString( 142 ), null, new String[] {
			Platform.getString( 143 ), Platform.getString( 144 ) }, null, 501 );
		String mode_items[] = { Platform.getString( 140 ), Platform.getString( 141 ) };
		// Subtraction binds tighter than the shift, so this is half of the height above the
		// softkeys.
		int halfHeight = Platform.getHeight() - Platform.getSoftkeyHeight() >> 1;
		widgets[ 16 ].setChoice( 1, Platform.getString( 139 ), null, mode_items, null, 500 );
		widgets[ 16 ].setSize( screenWidth, halfHeight );
		widgets[ 16 ].setCommand( 4, 0 );
		widgets[ 16 ].setCommand( 10, 1 );
		if( DCNavy.hasServerLink )
		{
			widgets[ 90 ] = createMenu( 0, 1, 246 );
			widgets[ 90 ].setTextField( 0, 0, null, Platform.getString( 226 ), null, 12, 0 );
			widgets[ 90 ].setSize( screenWidth, screenHeight );
			widgets[ 90 ].setCommand( 3, 0 );
			widgets[ 90 ].setCommand( 5, 1 );
			widgets[ 80 ] = createMenu( 0, 2, 232 );
			widgets[ 80 ].setItem( 0, 0, Platform.getString( 239 ), null, 16 );
			widgets[ 80 ].setItem( 1, 0, Platform.getString( 240 ), null,
					83 );
			widgets[ 80 ].setSize( screenWidth, screenHeight );
			widgets[ 80 ].setCommand( 0, 0 );
			widgets[ 80 ].setCommand( 5, 1 );
			widgets[ 83 ] = new Menu();
			widgets[ 83 ].setLayout( 0, 3, 0 );
			widgets[ 83 ].setTitle( Platform.getString( 264 ), null, 1 );
			widgets[ 83 ].setTextField( 0, 0, "", Platform.getString( 226 ), null, 12, 0 );
			widgets[ 83 ].setTextField( 1, 3, "", Platform.getString( 265 ), null, 4, 0 );
			widgets[ 83 ].setItem( 2, 0, Platform.getString( 264 ), null, 509 );
			widgets[ 83 ].setCommand( 0, 0 );
			widgets[ 83 ].setCommand( 5, 1 );
			widgets[ 83 ].setSize( screenWidth, Platform.getHeight() - ( Platform.getSoftkeyHeight() + 4 ) * 2 );
			widgets[ 83 ].layout();
		}
	}

	/**
	 * Help screen 17: text whose single substitution is an extra line for guests, then an image
	 * and a footer. The image is cached in a static field until releaseSprites drops it.
	 */
	private void buildHelpMenu()
	{
		Menu help;
		( help = new Menu() ).setLayout( 1, 3, 0 );
		help.setTitle( Platform.getString( 151 ), null, 1 );
		String hText;
		if( DCNavy.guestMode )
			hText = Platform.format( Platform.getString( 152 ), new String[] {
					new StringBuffer().append( "\\n" ).append(
							Platform.getString( 391 ) ).toString() } );
		else
			hText = Platform.format( Platform.getString( 152 ), new String[] { "" } );
		help.setItem( 0, 1, hText, null, 0 );
		String help_footer = Platform.getString( 153 );
		if( helpImage == null )
			helpImage = Platform.loadImage( 65588 );
		help.setItem( 1, 1, null, new Image[] { helpImage }, 0 );
		help.setItem( 2, 1, new StringBuffer().append( "\\n" ).append(
				help_footer ).toString(), null, 0 );
		help.setFont( fontLarge );
		help.setCommand( 5, 1 );
		help.setSize( screenWidth, screenHeight );
		widgets[ 17 ] = help;
	}

	/**
	 * Settings menu 78: row 4 is the sound choice (value 102), and row 8 opens confirmation 37,
	 * whose text depends on the server link.
	 */
	private void buildSettingsMenu()
	{
		Menu settings;
		addSoundChoice( settings = createMenu( 0, 20, 44 ) );
		settings.setItem( 8, 0, Platform.getString( 53 ), null, 37 );
		if( DCNavy.hasServerLink )
			widgets[ 37 ] = createTitledMenu( 25, 54, null, 2, 7 );
		else
			widgets[ 37 ] = createTitledMenu( 25, 55, null, 2, 7 );
		GameScreen2.getInstance();
		settings.setSize( screenWidth, screenHeight );
		settings.setCommand( 0, 0 );
		settings.setCommand( 5, 1 );
		widgets[ 78 ] = settings;
	}

	/**
	 * Statistics menu 75: rows 0 to 4 come from addStatRow, and rows 10 to 12 open info screens 23
	 * to 25 when the matching links are present.
	 */
	private void buildStatsMenu()
	{
		widgets[ 75 ] = createMenu( 0, 13, 203 );
		int label_ids[] = { 403, 402, 405, 404, 407, 406, 409, 408, 411, 410,
			-2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
		// label_ids holds label and text pairs; i << 1 and (i << 1) | 1 select them. For i = 2
		// that is label 405 and text 404, opening screen 28. Only the first ten entries are read.
		for( int i = 0; i < 5; i++ )
			addStatRow( i, label_ids[ i << 1 ], label_ids[ i << 1 | 1 ] );
		widgets[ 75 ].setItem( 10, 0, Platform.getString( 204 ), null, 23 );
		if( DCNavy.hasServerLink )
			widgets[ 23 ] = createTitledMenu( 204, 205, null, 0, 5 );
		else
			widgets[ 23 ] = createTitledMenu( 204, 206, null, 0, 5 );
		if( DCNavy.hasRefreshLink && DCNavy.hasServerLink )
		{
			widgets[ 75 ].setItem( 11, 0, Platform.getString( 207 ), null, 24 );
			widgets[ 24 ] = createTitledMenu( 207, 208, null, 0, 5 );
		}
		if( DCNavy.hasServerLink )
		{
			widgets[ 75 ].setItem( 12, 0, Platform.getString( 209 ), null, 25 );
			widgets[ 25 ] = createTitledMenu( 209, 210, null, 0, 5 );
		}
		widgets[ 75 ].setSize( screenWidth, screenHeight );
		widgets[ 75 ].setCommand( 0, 0 );
		widgets[ 75 ].setCommand( 5, 1 );
	}

	/**
	 * Builds the visit dialogs, which are half-screen menus in dialog states 0 to 6. Dialog 0
	 * opens a visit (startVisit rewrites it), 1 is the own-unit case, 5 asks a question, 6 follows
	 * up, 3 and 4 carry continue (12) and end (28), and 2 shows the score. Also builds name editor
	 * 10 and its confirmation 9.
	 */
	private void buildPlayMenu()
	{
		widgets[ 22 ] = createTitledMenu( 147, 189, null, 12, 5 );
		widgets[ 0 ] = createTitledMenu( 147, -1, null, 2, 7 );
		widgets[ 0 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 1 ] = createMenu( 2, 1, 191 );
		// The "" + prefix turns each value into a String; a null value becomes the text "null".
		widgets[ 1 ].setItem( 0, 1, Platform.format(
				Platform.getString( 192 ), new String[] { "" + DCNavy.player.name, "" + DCNavy.player.getDisplayName() } ),
				null, 0 );
		widgets[ 1 ].setCommand( 1, 0 );
		widgets[ 1 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 5 ] = createTitledMenu( 193, -1, null, 2, 7 );
		widgets[ 5 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 6 ] = createTitledMenu( 195, -1, null, 2, 7 );
		widgets[ 6 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 3 ] = createTitledMenu( 196, 197, null, 12, 28 );
		widgets[ 3 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 4 ] = createTitledMenu( 198, 199, null, 12, 28 );
		widgets[ 4 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 2 ] = createTitledMenu( 202, -1, null, 1, 0 );
		widgets[ 2 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 10 ] = createMenu( 0, 2, 156 );
		widgets[ 10 ].setTextField( 0, 1, DCNavy.player.getDisplayName(), Platform.getString( 168 ),
				null, 255, 1 );
		widgets[ 10 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		widgets[ 10 ].setCommand( 1, 0 );
		widgets[ 9 ] = createTitledMenu( 167, 170, null, 1, 0 );
	}

	private void buildMainMenu()
	{
		widgets[ 45 ] = createTitledMenu( 149, 190, null, 12, 5 );
		widgets[ 68 ] = createMenu( 0, 8, 213 );
		// Rows of menu 68 use fixed indices, unlike menu 74, which packs them; which rows exist
		// depends on the server link, loginMode and login state.
		if( DCNavy.hasServerLink )
		{
			if( DCNavy.hasRefreshLink && DCNavy.loginMode != 1
					&& DCNavy.playerStats.isLoggedIn() )
				widgets[ 68 ].setItem( 0, 0, Platform.getString( 157 ), null, 502 );
			if( DCNavy.loginMode == 1 )
			{
				// True unless baseUrl is an empty string.
				if( ( NetworkRequest.baseUrl != null && NetworkRequest.baseUrl.length() > 0 )
						|| NetworkRequest.baseUrl == null )
					widgets[ 68 ].setItem( 1, 0, Platform.getString( 289 ),
							null, 41 );
			}
			else
			{
				widgets[ 68 ].setItem( 1, 0, Platform.getString( 161 ), null,
						10 );
				widgets[ 68 ].setItem( 2, 0, Platform.getString( 304 ), null,
						513 );
				// Account screens: 97 offers 93 and 96; 93 submits its text as request 11 (item
				// 510); 96 submits a four-character field with the player name as request 14 (item
				// 514); 66 submits a 24-character field as request 8 (item 503).
				widgets[ 98 ] = createTitledMenu( 305, 320, null, 2, 7 );
				widgets[ 94 ] = createTitledMenu( 305, 314, null, 1, 0 );
				widgets[ 95 ] = createTitledMenu( 305, 315, null, 1, 0 );
				widgets[ 97 ] = new Menu();
				widgets[ 97 ].setLayout( 0, 2, 0 );
				widgets[ 97 ].setTitle( Platform.getString( 305 ), null, 1 );
				widgets[ 97 ].setItem( 0, 0, Platform.getString( 316 ), null,
						93 );
				widgets[ 97 ].setItem( 1, 0, Platform.getString( 317 ), null,
						96 );
				widgets[ 97 ].setCommand( 0, 0 );
				widgets[ 97 ].setCommand( 5, 1 );
				widgets[ 97 ].setSize( screenWidth, screenHeight );
				widgets[ 93 ] = new Menu();
				widgets[ 93 ].setLayout( 0, 3, 0 );
				widgets[ 93 ].setTitle( Platform.getString( 305 ), null, 1 );
				widgets[ 93 ].setTextField( 0, 2, Platform.getSetting( 8 ), Platform.getString( 263 ),
						null, 12, 0 );
				widgets[ 93 ].setItem( 1, 0, Platform.getString( 262 ), null,
						510 );
				widgets[ 93 ].setCommand( 0, 0 );
				widgets[ 93 ].setCommand( 5, 1 );
				widgets[ 93 ].setSize( screenWidth, screenHeight );
				widgets[ 96 ] = new Menu();
				widgets[ 96 ].setLayout( 0, 3, 0 );
				widgets[ 96 ].setTitle( Platform.getString( 305 ), null, 1 );
				widgets[ 96 ].setTextField( 0, 3, "", Platform.getString( 265 ), null, 4, 0 );
				widgets[ 96 ].setItem( 1, 0, Platform.getString( 262 ), null,
						514 );
				widgets[ 96 ].setCommand( 0, 0 );
				widgets[ 96 ].setCommand( 5, 1 );
				widgets[ 96 ].setSize( screenWidth, screenHeight );
				widgets[ 68 ].setItem( 4, 0, Platform.getString( 159 ), null,
						504 );
				widgets[ 68 ].setItem( 5, 0, Platform.getString( 158 ), null,
						66 );
				widgets[ 66 ] = createMenu( 0, 2, 158 );
				widgets[ 66 ].setTextField( 0, 1, "", Platform.getString( 163 ), null, 24, 0 );
				widgets[ 66 ].setCommand( 1, 0 );
				widgets[ 66 ].setCommand( 5, 1 );
				widgets[ 66 ].setItem( 1, 0, Platform.getString( 158 ), null,
						503 );
				widgets[ 66 ].setSize( screenWidth, screenHeight );
				widgets[ 38 ] = createTitledMenu( 165, 166, null, 2, 7 );
				buildSaveMenu();
			}
		}
		// Row 3 opens player panel 69, which buildPlayerPanel builds next.
		widgets[ 68 ].setItem( 3, 0, Platform.getString( 160 ), null, 69 );
		buildPlayerPanel();
		if( DCNavy.hasBanner )
			widgets[ 68 ].setItem( 6, 0, Platform.getString( 28 ), null, 507 );
		widgets[ 68 ].setCommand( 0, 0 );
		widgets[ 68 ].setCommand( 5, 1 );
		widgets[ 68 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Adds row i to statistics menu 75 and builds info screen 26 + i with the text; the row is
	 * skipped when the text string is null or empty.
	 */
	private void addStatRow( int i, int labelId, int textId )
	{
		String content;
		if( ( content = Platform.getString( textId ) ) == null
				|| content.length() <= 0 )
			return;
		// Row 4's text gets extra paragraphs appended, depending on the server and refresh links.
		if( i == 4 )
		{
			if( DCNavy.hasServerLink )
				content = new StringBuffer().append( content ).append(
						Platform.getString( 212 ) ).toString();
			if( DCNavy.hasServerLink && DCNavy.hasRefreshLink )
				content = new StringBuffer().append( content ).append(
						Platform.getString( 211 ) ).toString();
		}
		widgets[ 75 ].setItem( i, 0, Platform.getString( labelId ), null,
				26 + i );
		widgets[ 26 + i ] = createTitledMenu( labelId, -1, null, 0, 5 );
		widgets[ 26 + i ].setItem( 0, 1, content, null, 0 );
		widgets[ 26 + i ].setSize( screenWidth, screenHeight );
	}

	/**
	 * The choice goes in row 4 with value 102 and is preset to entry 1 when the sound level is
	 * non-zero, else entry 0. Settings handling reads the same row back.
	 */
	public static void addSoundChoice( Menu menu )
	{
		menu.setDefaultChoice( 4, Platform.getString( 49 ), null, Platform.getSoundOptions(), Platform.getSoundLevel() != 0 ? 1 : 0, 102 );
	}

	/**
	 * Builds a standard message screen. A content of -1 leaves the body empty, and a command of 0
	 * leaves that softkey empty; for example (204, 205, null, 0, 5) has only command 5, Back, in
	 * slot 1.
	 */
	public static Menu createTitledMenu( int title, int content, String[] subs,
			int leftCommand, int rightCommand )
	{
		Menu menu = createMenu( 1, 1, title );
		if( content != -1 )
		{
			String contentStr = Platform.getString( content );
			if( subs != null )
				contentStr = Platform.format( contentStr, subs );
			menu.setItem( 0, 1, contentStr, null, 0 );
		}
		menu.setSize( screenWidth, screenHeight );
		menu.setFont( fontLarge );
		if( rightCommand != 0 )
			menu.setCommand( rightCommand, 1 );
		if( leftCommand != 0 )
			menu.setCommand( leftCommand, 0 );
		return menu;
	}

	/**
	 * Builds menu 85 and the award lists. Without a server link, row 1 opens the player's own
	 * awards (48) directly; with one, it opens player list 86, whose row i opens award list 48 +
	 * i.
	 */
	public final void buildOptionsMenu()
	{
		widgets[ 85 ] = createMenu( 0, 5, 228 );
		widgets[ 85 ].setItem( 0, 0, Platform.getString( 290 ), null, 516 );
		widgets[ 48 ] = buildAwardList( 0 );
		if( DCNavy.hasServerLink )
		{
			widgets[ 85 ].setItem( 1, 0, Platform.getString( 230 ), null, 86 );
			// Only players with at least one award get a row, so rows of other players stay unset.
			// updateMenu treats states 48 to 64 as award lists, which covers player indexes up to
			// 16.
			widgets[ 86 ] = createMenu( 0, 2 + DCNavy.playerStats.playerCount, 0 );
			widgets[ 86 ].setTitle( Platform.getString( 267 ), null, 1 );
			widgets[ 86 ].setItem( 0, 0, Platform.getString( 271 ), null, 48 );
			if( DCNavy.playerStats.isLoggedIn() )
			{
				for( int i = 1; i < DCNavy.playerStats.playerCount; i++ )
					if( DCNavy.playerStats.getPlayer( i ).getAwardTotal() > 0 )
					{
						widgets[ 86 ].setItem( i, 0, DCNavy.playerStats.getPlayer( i ).name,
								null, 48 + i );
						widgets[ (48 + i) ] = buildAwardList( i );
					}
			}
			widgets[ 86 ].setCommand( 0, 0 );
			widgets[ 86 ].setCommand( 5, 1 );
			widgets[ 86 ].setSize( screenWidth, screenHeight );
		}
		else
			widgets[ 85 ].setItem( 1, 0, Platform.getString( 271 ), null, 48 );
		if( DCNavy.hasServerLink && DCNavy.loginMode != 1 )
			widgets[ 85 ].setItem( 2, 0, Platform.getString( 266 ), null, 511 );
		widgets[ 85 ].setCommand( 0, 0 );
		widgets[ 85 ].setCommand( 5, 1 );
		widgets[ 85 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Builds the award list of one player in two passes over DCNavy.awardLabels: the first counts
	 * awards with a positive count to size the menu, the second adds one formatted row per such
	 * award, in Hashtable order. With three counted awards, rows becomes 5 and the layout gets 6
	 * rows.
	 */
	private static Menu buildAwardList( int playerIndex )
	{
		Menu menu = new Menu();
		int rows = 2;
		if( DCNavy.awardLabels != null )
		{
			Enumeration ids = DCNavy.awardLabels.keys();
			while( ids.hasMoreElements() )
			{
				Integer id = ( Integer )ids.nextElement();
				Vector item_data;
				int value;
				if( ( item_data = ( Vector )DCNavy.awardLabels.get( id ) ) != null
						&& ( value = DCNavy.playerStats.getPlayer( playerIndex )
								.getAwardCount( id ) ) > 0 )
					rows++;
			}
		}
		// rows started at 2, so the layout always has at least three rows.
		menu.setLayout( 2, rows + 1, 0 );
		if( playerIndex == 0 )
		{
			menu.setTitle( Platform.getString( 271 ), null, 1 );
			if( rows == 2 )
				menu.setItem( 0, 1, Platform.getString( 337 ), null, 0 );
		}
		else
			menu.setTitle( DCNavy.playerStats.getPlayerName( playerIndex ), null, 1 );
		// Skipped when nothing was counted, which leaves only the no-award message (player 0) or
		// an empty list.
		if( DCNavy.awardLabels != null && rows > 2 )
		{
			Enumeration ids = DCNavy.awardLabels.keys();
			int i = 0;
			while( ids.hasMoreElements() )
			{
				Integer id = ( Integer )ids.nextElement();
				Vector item_data;
				if( ( item_data = ( Vector )DCNavy.awardLabels.get( id ) ) != null )
				{
					String name = ( String )item_data.elementAt( 0 );
					( ( Integer )item_data.elementAt( 1 ) ).intValue();
					int amount;
					if( ( amount = DCNavy.playerStats.getPlayer( playerIndex )
							.getAwardCount( id ) ) > 0 )
					{
						String subs[] = { name, "" + amount };
						String item_str = Platform.getString( 216 );
						item_str = Platform.format( item_str, subs );
						menu.setItem( i++, 1, item_str, null, 0 );
					}
				}
			}
		}
		menu.setSize( screenWidth, screenHeight );
		menu.setCommand( 5, 1 );
		return menu;
	}

	/**
	 * Builds player panel 69: a title, an image row of five level icons and, below level 5, a
	 * progress bar. When loginMode is not 1, it also shows the account code and command 29.
	 */
	private void buildPlayerPanel()
	{
		widgets[ 69 ] = new Menu();
		widgets[ 69 ].setLayout( 1, 7, 1 );
		if( DCNavy.loginMode != 1 )
			widgets[ 69 ].setTitle( DCNavy.playerStats.userName, null, 1 );
		else
			widgets[ 69 ].setTitle( Platform.getString( 280 ), null, 1 );
		int level;
		level = DCNavy.playerStats.level;
		Image bar;
		Graphics gr;
		( gr = ( bar = Image.createImage( ( DCNavy.indicatorFrame.getWidth() + 2 ) * 5,
				DCNavy.indicatorFrame.getHeight() + 3 ) ).getGraphics()).setColor( 11712334 );
		// The whole image is filled with one colour first, so gaps between the icons show that
		// colour.
		gr.fillRect( 0, 0, bar.getWidth(), bar.getHeight() );
		int baseX = DCNavy.indicatorFrame.getOffsetX();
		// Icons sit one frame width plus 2 px apart. At level 2, icons 0 and 1 use indicatorFrame
		// and icons 2 to 4 use indicatorOverlay.
		for( int i = 0; i < 5; i++ )
		{
			if( i < level )
				DCNavy.indicatorFrame.paint( gr, baseX, 0 );
			else
				DCNavy.indicatorOverlay.paint( gr, baseX, 0 );
			baseX += DCNavy.indicatorFrame.getWidth() + 2;
		}
		widgets[ 69 ].setItem( 2, 1, null, new Image[] { bar }, 0 );
		if( level < 5)
		{
			widgets[ 69 ].setItem( 3, 1, Platform.getString( 277 ), null, 0 );
			Image levelBar;
			levelBar = Image.createImage( DCNavy.barFrame.getWidth() + 2, DCNavy.barFrame.getHeight() + 3 );
			int xp = DCNavy.playerStats.getXp();
			int lvlXP = xp - DCNavy.playerStats.xpBase;
			int fillWidth;
			// The fill is the share of the level span still to go. For example, with barWidth 100,
			// an offline span of 2700 and 900 earned, it is 100 * 1800 / 2700 = 66 px, so the bar
			// shrinks as experience grows.
			if( DCNavy.loginMode == 1 || !DCNavy.playerStats.isLoggedIn() )
				fillWidth = DCNavy.barWidth
						* (levelXpOffline[ level ] - lvlXP) / levelXpOffline[ level ];
			else
				fillWidth = DCNavy.barWidth
					* (levelXp[ level ] - lvlXP) / levelXp[ level ];
			gr = levelBar.getGraphics();
			gr.setColor( 11712334 );
			gr.fillRect( 0, 0, levelBar.getWidth(), levelBar.getHeight() );
			DCNavy.barFrame.paint( gr, DCNavy.barFrame.getOffsetX(), 0 );
			// The clip limits the barFill paint to the first fillWidth pixels.
			gr.setClip( 0, 0, fillWidth, DCNavy.barFrame.getHeight() );
			DCNavy.barFill.paint( gr, DCNavy.barFrame.getOffsetX(), 0 );
			widgets[ 69 ].setItem( 4, 1, null, new Image[] { levelBar }, 0 );
		}
		if( DCNavy.loginMode != 1 )
		{
			widgets[ 69 ].setItem( 5, 1, Platform.format( Platform.getString( 276 ),
					new String[] { DCNavy.playerStats.accountCode } ), null, 0 );
			widgets[ 69 ].setItem( 6, 1, Platform.getString( 392 ), null, 0 );
			widgets[ 69 ].setCommand( 29, 0 );
		}
		widgets[ 69 ].setCommand( 5, 1 );
		widgets[ 69 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Builds save menu 67, with one row per saved name except the current user's, and entry screen
	 * 89. A row's value is its index in savedNames; the last two rows open 89 and send request 10.
	 */
	private void buildSaveMenu()
	{
		int len = 2;
		if( savedNames != null )
			len = 2 + savedNames.length;
		widgets[ 67 ] = createMenu( 0, len, 169 );
		// A skipped name leaves its row unset; it does not shift the rows after it.
		if( savedNames != null )
			for( int i = 0; i < savedNames.length; i++ )
				if( !savedNames[ i ].equals( DCNavy.playerStats.userName ) )
					widgets[ 67 ].setItem( i, 0, savedNames[ i ], null, i );
		widgets[ 67 ].setItem( len - 2, 0, Platform.getString( 174 ), null, 89 );
		widgets[ 67 ].setItem( len - 1, 0, Platform.getString( 275 ), null, 505 );
		widgets[ 67 ].setCommand( 0, 0 );
		widgets[ 67 ].setCommand( 5, 1 );
		widgets[ 67 ].setSize( screenWidth, screenHeight );
		widgets[ 89 ] = createMenu( 0, 2, -1 );
		widgets[ 89 ].setTitle( Platform.getString( 272 ), null, 1 );
		widgets[ 89 ].setTextField( 0, 0, "", Platform.getString( 273 ), null, 24, 0 );
		widgets[ 89 ].setItem( 1, 0, Platform.getString( 272 ), null, 504 );
		widgets[ 89 ].setCommand( 0, 0 );
		widgets[ 89 ].setCommand( 5, 1 );
		widgets[ 89 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Builds the five slot menus 11 to 15, one per item type, listing each item in slot order.
	 * Rows are counted up before use, so the first item of a type lands in row 1. Each row's value
	 * is the item's slot index.
	 */
	private void buildSlotMenus()
	{
		if( equippedRows == null )
			equippedRows = new int[ 5 ];
		int[] rowCounts = new int[ 5 ];
		for( int i = 11; i < 16; i++ )
		{
			widgets[ i ] = createMenu( 0, 15, 0 );
			widgets[ i ].setFont( fontLarge );
			widgets[ i ].setTitle( Player.getLabel( i - 11 ), null, 1 );
		}
		// Slots with an empty name are left out. Slots above getUnlockedCount() get style 1, and
		// choosing one opens locked message 104.
		for( int i = 0; i < Player.getSlotCount(); i++ )
		{
			String itemName;
			if( ( itemName = DCNavy.player.getItemName( i ) ).length() <= 0 )
				continue;
			int type = DCNavy.player.getItemType( i );
			rowCounts[ type ]++;
			if( i > DCNavy.player.getUnlockedCount() )
			{
				widgets[ 11 + type ].setItem( rowCounts[ type ], 0, itemName,
						null, i );
				widgets[ 11 + type ].setItemStyle( rowCounts[ type ], 1 );
				continue;
			}
			int equipped;
			// A new item never counts as equipped, so its row is not recorded in equippedRows.
			if( !Player.isNewItem( i ) )
				equipped = DCNavy.player.getEquipped( type );
			else
				equipped = -1;
			if( equipped == i )
				equippedRows[ type ] = rowCounts[ type ];
			widgets[ 11 + type ].setItem( rowCounts[ type ], 0, itemName,
					null, i );
		}
		// Command 10 falls through updateMenu's switch to the code after it, which decides between
		// screens 19, 20 and 1004.
		for( int i = 11; i < 16; i++ )
		{
			int menuHeight = Platform.getHeight() - Platform.getSoftkeyHeight()
					>> 1;
			widgets[ i ].setSize( screenWidth, menuHeight );
			widgets[ i ].setCommand( 0, 0 );
			widgets[ i ].setCommand( 10, 1 );
		}
		widgets[ 104 ] = createTitledMenu( 291, 292, null, 0, 5 );
	}

	/**
	 * Passing -1 as titleId builds a menu with no title.
	 */
	private static Menu createMenu( int align, int rows, int titleId )
	{
		Menu menu;
		( menu = new Menu() ).setLayout( align, rows, 0 );
		if( titleId != -1 )
			menu.setTitle( Platform.getString( titleId ), null, 1 );
		return menu;
	}

	public static int getLoadStepCount()
	{
		// One final step, three setup steps (ids 0 to 2) and one step per sprite slot (ids 3 to
		// 236): 238 in total.
		return 1 + 3 + 234;
	}

	/**
	 * Staged loader: each call does one step for id and returns the next id to ask for. Ids 0 to 2
	 * read the resource table, load the two images and queue the map's sprites; ids from 3 up to
	 * getLoadStepCount() - 2 each map to sprite slot id - 3; the final id builds the menus and picks
	 * the first state.
	 */
	public final int loadStep( int id )
	{
		// The sprite array is allocated once and kept across loads, so sprites loaded earlier stay
		// in it.
		if( id == 0 )
		{
			if( spriteSet == null )
				spriteSet = new Sprite[ 234 ];

			// The player paints from the same array, so sprites loaded here are the ones it uses.
			DCNavy.player.sprites = spriteSet;
			// Slot 0 is never read from the table and keeps 0, so it never loads.
			DataInputStream dis = Platform.openStream( 196992 );
			try
			{
				spriteResources = new int[ 234 ];
				// The state table restarts at all zeros, so only sprites requested from here on
				// are loaded by the sprite steps.
				spriteStates = new byte[ 234 ];
				for( int i = 1; i < 234; i++ )
					spriteResources[ i ] = dis.readInt();
				dis.close();
			}
			catch( IOException e )
			{
			}
			for( int i = 0; i < spriteSet.length; i++ )
				if( spriteStates[ i ] == 3 )
				{
					spriteSet[ i ] = null;
					spriteStates[ i ] = 0;
				}
			requestSprites();
		}
		else if( id == 1 )
		{
			// Both images are kept in static fields; releaseSprites clears them so the next load
			// reads them again.
			if( titleImage == null )
				titleImage = Sprite.loadImage( 131140, 0, 1 );
			if( backgroundImage == null )
				backgroundImage = Sprite.loadImage( 131142, 0, 1 );
		}
		else if( id == 2 )
		{
			// Map setup gets the sprite table before its object list is read below.
			DCNavy.playerStats.setup( spriteSet, titleImage );
			int objects[][] = DCNavy.playerStats.objects;
			// Object kind 0 marks an empty slot; each non-empty object requests the sprite of its
			// kind, so the sprite steps load every sprite the map uses.
			for( int i = 0; i < 110; i++ )
			{
				if( objects[ i ][ 0 ] == 0 )
					continue;
				requestSprite( PlayerData.getSpriteId( objects[ i ][ 0 ] ) );
			}
		}
		else if( id < getLoadStepCount() - 1 )
		{
			// load the next requested sprite, skipping empty entries
			int spriteId;
			do
			{
				// Step id handles slot id - 3; for example, id 10 handles slot 7. A slot with
				// resource 0 or -1 is cleared, and the loop moves on within the same call, so one
				// call can pass a run of empty slots.
				spriteId = id - 3;
				if( spriteResources[ spriteId ] != -1
						&& spriteResources[ spriteId ] != 0 )
				{
					if( spriteResources[ spriteId ] == -1 )
					{
						spriteSet[ spriteId ] = null;
						return id + 1;
					}
					if( spriteId != -1
							&& spriteId != -1 && spriteId != -1 )
					{
						// Slots that were not requested (state 1 or 4) are left as they are, and
						// the step ends.
						if( spriteStates[ spriteId ] != 1
								&& spriteStates[ spriteId ] != 4 )
							return id + 1;
						if( spriteSet[ spriteId ] == null )
						{
							// Sprite slots 226 to 231 get the second constructor flag set to true;
							// all other slots get false.
							boolean loop = spriteId == 231
									|| spriteId == 230
									|| spriteId == 228
									|| spriteId == 229
									|| spriteId == 227
									|| spriteId == 226
									|| spriteId == -1
									|| spriteId == -1 || spriteId == -1;
							spriteSet[ spriteId ] = new Sprite(
									Sprite
											.load( spriteResources[ spriteId ] ),
									loop );
						}
						// A load in state 1 ends in 2 and one in state 4 ends in 5; releaseSprites
						// drops only state 2, so state-5 sprites survive a release.
						if( spriteStates[ spriteId ] == 1 )
							spriteStates[ spriteId ] = 2;
						else
							spriteStates[ spriteId ] = 5;
						return id + 1;
					}
					if( spriteStates[ spriteId ] != 1
							&& spriteStates[ spriteId ] != 4 )
						return id + 1;
					if( spriteSet[ spriteId ] == null )
					{
						short[] frames = Sprite
								.load(
										spriteResources[ spriteId ] );
						spriteSet[ spriteId ] = new Sprite(
								new short[][] { frames,
										frames, frames },
								spriteId == -1 );
					}
					if( spriteStates[ spriteId ] == 1 )
						spriteStates[ spriteId ] = 2;
					else
						spriteStates[ spriteId ] = 5;
					return id + 1;
				}
				// Empty slot: go on to the next id, clearing the slot.
				id++;
				spriteSet[ spriteId ] = null;
			}
			while( id != getLoadStepCount() - 1 );
			// Reached when the run of empty slots goes up to the last sprite step; the returned id
			// is the final step, so the caller's next call builds the menus.
			return id;
		}
		else
		{
			// Final step: menus and caption widgets must exist before the first state is chosen,
			// since the code below touches captionWidgets.
			listYOffset = DCNavy.player.getHeight()
					+ 20;
			// For example, a player 40 px high gives a band height of 25.
			listHeight = ( DCNavy.player.getHeight() >> 1 ) + 5;
			buildMenus( -1 );
			initCaptions();
			// When no state was queued, a player without a profile starts on main menu 74 with
			// setupDone false, and otherwise on message state 1000.
			if( nextState == -1 )
			{
				if( !DCNavy.player.hasProfile() )
				{
					setupDone = false;
					nextState = 74;
				}
				else
				{
					setupDone = true;
					nextState = 1000;
				}
			}
			// A first start overrides that with an intro: 1005 with a server link and a profile,
			// else 1003.
			if( DCNavy.playerStats.firstStart )
			{
				if( DCNavy.hasServerLink && DCNavy.player.hasProfile() )
					nextState = 1005;
				else
					nextState = 1003;
				popupTimer = 0;
			}
			else
			{
				// Otherwise the camera is placed on map point 0 at once, with progress 1024, so no
				// glide runs.
				animProgress = 1024;
				focusIndex = 0;
				captionWidgets[ focusIndex ].resetSelection();
				cameraX = GameScreen2.intToFixed(
								DCNavy.playerStats.getMenuX( 0 ));
				cameraY = GameScreen2.intToFixed(
								DCNavy.playerStats.getMenuY( 0 ));
				// Logged-in players see the banner for 10000 ms, counted down in update().
				if( DCNavy.playerStats.isLoggedIn() )
				{
					buildPopup();
					popupVisible = true;
					popupTimer = 10000;
				}
			}
		}
		return id + 1;
	}

	private void buildPopup()
	{
		if( DCNavy.playerStats.isLoggedIn() )
		{
			popup = null;
			popup = new Menu();
			popup.setLayout( 1, 1, 1 );
			String txt = Platform.format( Platform.getString( 286 ),
					new String[] { DCNavy.playerStats.userName, "" + DCNavy.playerStats.level } );
			popup.setTitle( txt, null, 1 );
			popup.setSize( Platform.getWidth(), Platform.getHeight() );
		}
	}

	/**
	 * Builds the map captions, one per focus index. Only labels 0 to 4 are set, so captions 5 to
	 * 13 get null titles, and caption 11 is then rebuilt with an empty one for unit names.
	 */
	private void initCaptions()
	{
		labels = new String[ 14 ];
		labels[ 0 ] = Platform.getString( 146 );
		labels[ 2 ] = Platform.getString( 148 );
		labels[ 3 ] = Platform.getString( 149 );
		labels[ 4 ] = Platform.getString( 150 );
		labels[ 1 ] = Platform.getString( 147 );
		// Division comes before the shift, so this is two thirds of the width: 240 gives 160.
		int maxW = Platform.getWidth() / 3 << 1;
		int w;
		// The width is also capped so the two side sprites fit: width 240 and a 20 px sprite give
		// min(160, 200) = 160.
		if( spriteSet[ 228 ] != null )
			w = Math.min( maxW, Platform.getWidth()
					- ( spriteSet[ 228 ].getWidth() << 1 ) );
		else
			w = Platform.getWidth() - ( Platform.getWidth() >> 4 );
		captionWidgets = new Menu[ 15 ];
		for( int i = 0; i < 14; i++ )
		{
			captionWidgets[ i ] = new Menu();
			captionWidgets[ i ].setLayout( 2, 1, 1 );
			captionWidgets[ i ].setTitle( labels[ i ], null, 1 );
			captionWidgets[ i ].setSize( w, 100 );
		}
		captionWidgets[ 11 ] = new Menu();
		captionWidgets[ 11 ].setLayout( 2, 1, 1 );
		captionWidgets[ 11 ].setTitle( "", null, 1 );
		captionWidgets[ 11 ].setSize( w, 100 );
		// barOffset starts at barMax, so the caption bar starts hidden and slides in on the map.
		barMax = captionWidgets[ 0 ].contentHeight << 1;
		barOffset = barMax;
	}

	public final void requestSprite( int id )
	{
		// Only moves an unrequested slot to requested; ids outside 1 to 233 and slots already
		// requested or loaded are ignored.
		if( id > 0 && id < 234 && spriteStates[ id ] == 0 )
			spriteStates[ id ] = 1;
	}

	/**
	 * Routes one key event to the current screen. eventType 0 is a key press read through
	 * getKeyChar; eventType 3 is a command, whose kind 0 counts as select and kinds 2 and 3 as
	 * back.
	 */
	public final void onKeyEvent( int eventType, int key )
	{
		// Keys are dropped while a state change is queued, so they never reach a screen that is
		// about to be replaced.
		if( nextState != -1 )
			return;
		int keyChar = Platform.getKeyChar( key );
		boolean selectKey = ( eventType == 0 && keyChar == 53 );
		// A select key counts as plain only when no command is bound to it in slot 1.
		boolean plainSelect = ( selectKey && Platform.getCommand( key, 1 ) == null );
		boolean backKey = false;
		if( eventType == 3 )
		{
			int gameAction = Platform.getCommandKind( key );
			selectKey |= gameAction == 0;
			backKey = ( gameAction == 2 || gameAction == 3 );
		}
		if( currentState < 1000 )
		{
			// In slot menus 11 to 15, these two keys slide to the neighbouring slot menu instead
			// of reaching the Menu.
			if( eventType == 0 && isUnitSlot( currentState )
					&& ( keyChar == 52 || keyChar == 54 ) )
			{
				startSlide( keyChar );
				return;
			}
			// Name entry 90 accepts a name of three characters or more; shorter input is ignored
			// and the screen stays.
			if( ( plainSelect || ( eventType == 3 && key == 1 ) )
					&& currentState == 90 )
			{
				String name;
				if( ( name = widgets[ 90 ].getText( 0 ) ).length() >= 3 )
					saveNameAndContinue( name );
				return;
			}
			if( ( plainSelect || ( eventType == 3 && key == 1 ) )
					&& currentState == 10 )
			{
				saveProfileName();
				return;
			}
			// While request 19 is pending or the last request was 21, menus take no keys; with no
			// current state, there is nothing to send them to.
			if( ( pendingCode == 19 || lastCode == 21 )
					|| currentState == -1 )
				return;
			widgets[ currentState ].onKey( key, eventType );
		}
		else if( currentState == 1001 )
		{
			// Select is stored and acted on in the next updateState tick, through selectMapPoint.
			if( selectKey )
			{
				pendingConfirm = true;
				return;
			}
			else if( eventType == 0 )
			{
				// Each direction key moves focus through its table, then the camera glides from
				// where it is to the new point and the new caption's selection is reset.
				if( keyChar == 50 )
				{
					focusIndex = navUp[ focusIndex ];
					if( DCNavy.loginMode == 1
							&& focusIndex == 1 )
						focusIndex = navUp[ focusIndex ];
				}
				else if( keyChar == 56 )
				{
					focusIndex = navDown[ focusIndex ];
					if( DCNavy.loginMode == 1
							&& focusIndex == 1 )
						focusIndex = navDown[ focusIndex ];
				}
				else if( keyChar == 52 )
				{
					focusIndex = navLeft[ focusIndex ];
					if( DCNavy.loginMode == 1
							&& focusIndex == 1 )
						focusIndex = navLeft[ focusIndex ];
				}
				else if( keyChar == 54 )
				{
					focusIndex = navRight[ focusIndex ];
					if( DCNavy.loginMode == 1
							&& focusIndex == 1 )
						focusIndex = navRight[ focusIndex ];
				}
				setTargets(
						GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
						DCNavy.playerStats
								.getMenuX( focusIndex ), DCNavy.playerStats
								.getMenuY( focusIndex ) );
				captionWidgets[ focusIndex ].resetSelection();
				return;
			}
			else if( backKey )
			{
				// Back on the map returns to main menu 74.
				nextState = 74;
				return;
			}
		}
		else if( currentState == 1002 )
		{
			// In the unit picker, every key is ignored while the camera glides to a unit.
			if( transitioning )
				return;
			if( selectKey && !transitioning )
			{
				startVisit();
				return;
			}
			else if( backKey && !transitioning )
			{
				returnToMap( 1, false );
				return;
			}
			if( eventType == 0 && !transitioning )
				if( keyChar == 52 || keyChar == 54 )
				{
					if( keyChar == 52 )
					{
						selectedUnit--;
						// The selection wraps: with three players, left from 0 gives 2, and right
						// from 2 gives 0.
						if( selectedUnit < 0 )
							selectedUnit = DCNavy.playerStats.playerCount - 1;
						updateUnitTitle();
					}
					else
					{
						selectedUnit++;
						if( selectedUnit >= DCNavy.playerStats.playerCount )
							selectedUnit = 0;
						updateUnitTitle();
					}
					setTargets(
							GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
							DCNavy.playerStats
									.getPlayerX( selectedUnit ),
							DCNavy.playerStats
									.getPlayerY( selectedUnit ) );
					return;
				}
		}
		else if( selectKey )
			if( currentState == 1003 )
				nextState = 42;
			else if( currentState == 1004 )
			{
				// In the intro states, select jumps ahead to the same screen the timer would
				// reach.
				if( !setupDone )
					nextState = 43;
				else
					returnToMap( 0, false );
			}
			else if( currentState == 1005 )
				if( DCNavy.hasRefreshLink )
					nextState = 47;
				else
					returnToMap( 0, false );
	}

	/**
	 * Starts a new glide from the given pixel point (in practice the camera's own position) to the
	 * target, with progress reset to 0; moveCamera carries it out.
	 */
	private void setTargets( int fromX, int fromY, int toX, int toY )
	{
		cameraX = GameScreen2.intToFixed( fromX );
		cameraY = GameScreen2.intToFixed( fromY );
		startX = cameraX;
		startY = cameraY;
		targetX = GameScreen2.intToFixed( toX );
		targetY = GameScreen2.intToFixed( toY );
		animProgress = 0;
	}

	/**
	 * Starts a sideways slide between slot menus, wrapping from 15 to 11 and from 11 to 15. The
	 * slide starts at the width minus the left margin: a width of 240 with a menu area of 204
	 * gives 240 - 18 = 222.
	 */
	private void startSlide( int key )
	{
		int slot = currentState;
		swipeDir = ( key == 52 ) ? 1 : -1;
		prevScreen = currentState;
		slideDistance = Platform.getWidth() - ( Platform.getWidth() - screenWidth >> 1 );
		if( key == 54 )
		{
			slot++;
			if( slot > 15 )
				slot = 11;
		}
		else if( key == 52 )
		{
			slot--;
			if( slot < 11 )
				slot = 15;
		}
		nextState = slot;
	}

	/**
	 * Returns to the map view focused on the given point. The prompt argument is not used.
	 * checkDayChange may replace nextState with 65.
	 */
	private void returnToMap( int point, boolean prompt )
	{
		// checkDayChange runs after nextState is set to 1001, so a day-change message (65)
		// replaces the map. The focus is set after setTargets, which already used the point.
		setTargets( GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
				DCNavy.playerStats.getMenuX( point ), DCNavy.playerStats.getMenuY( point ) );
		nextState = 1001;
		checkDayChange();
		focusIndex = point;
		captionWidgets[ focusIndex ].resetSelection();
	}

	/**
	 * Sets up visit dialog 0 for the selected unit and starts the camera glide to it; when the
	 * glide ends, update() opens dialog 1 for unit 0 and dialog 0 for the others.
	 */
	private void startVisit()
	{
		Player unit = DCNavy.playerStats.getPlayer( selectedUnit );
		String text = Platform.format( Platform.getString( 247 ), new String[] { unit.getDisplayName() } );
		widgets[ 0 ].setTitle( unit.name, null, 1 );
		widgets[ 0 ].setItem( 0, 1, text, null, 0 );
		widgets[ 0 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		startTransition();
		correctAnswers = 0;
	}

	/**
	 * Caption 11 shows the selected unit's name at half the screen width, and sprite 230 restarts
	 * at frame 0.
	 */
	private void updateUnitTitle()
	{
		captionWidgets[ 11 ].setTitle(
				DCNavy.playerStats.getPlayer( selectedUnit ).name, null, 1 );
		captionWidgets[ 11 ].setSize( Platform.getWidth() >> 1, 100 );
		spriteSet[ 230 ].setFrame( 0 );
	}

	/**
	 * Shows score dialog 2. One text is used when exactly one answer matched and another for any
	 * other count, with a separate pair of texts for units where isAlternate() is true.
	 */
	private void showVisitScore()
	{
		Player unit = DCNavy.playerStats.getPlayer( selectedUnit );
		String text;
		if( unit.isAlternate() )
		{
			if( correctAnswers == 1 )
			{
				String subs[] = { "" + correctAnswers };
				text = Platform.format( Platform.getString( 251 ), subs );
			}
			else
			{
				String subs[] = { "" + correctAnswers };
				text = Platform.format( Platform.getString( 250 ), subs );
			}
		}
		else if( correctAnswers == 1 )
		{
			String subs[] = { "" + correctAnswers };
			text = Platform.format( Platform.getString( 249 ), subs );
		}
		else
		{
			String subs[] = { "" + correctAnswers };
			text = Platform.format( Platform.getString( 248 ), subs );
		}
		widgets[ 2 ].setTitle( unit.name, null, 1 );
		widgets[ 2 ].setItem( 0, 1, text, null, 0 );
		widgets[ 2 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		nextState = 2;
	}

	public static boolean isUnitSlot( int state )
	{
		if( state >= 11 && state <= 15 )
			return true;
		return false;
	}

	/**
	 * Acts on select at map focus focusIndex by queuing a screen or setting a host request. Points
	 * 2 to 4 send players without a profile to 36 first.
	 */
	private void selectMapPoint()
	{
		// The next screen opens with a fresh selection.
		keepSelection = false;
		switch( focusIndex )
		{
			case 0:
				nextState = 1001;
				pendingCode = 1;
				break;
			case 1:
				questionId = 0;
				if( !DCNavy.playerStats.isLoggedIn() )
					nextState = 22;
				else
					nextState = 1002;
				break;
			case 2:
				if( !DCNavy.player.hasProfile() )
				{
					nextState = 36;
					break;
				}
				DCNavy.player.refreshItems();
				nextState = 11;
				break;
			case 3:
				// Checks in order: no profile, no banner and no server link (player panel
				// directly), loginMode 1, first run (offer 76 once), not logged in (45), otherwise
				// menu 68.
				if( !DCNavy.player.hasProfile() )
					nextState = 36;
				else if( !DCNavy.hasBanner && !DCNavy.hasServerLink )
					nextState = 69;
				else if( DCNavy.loginMode == 1 )
					nextState = 68;
				else if( firstRun )
				{
					nextState = 76;
					firstRun = false;
				}
				else if( !DCNavy.playerStats.isLoggedIn() )
					nextState = 45;
				else
					nextState = 68;
				break;
			case 4:
				if( !DCNavy.player.hasProfile() )
					nextState = 36;
				else
					nextState = 85;
				break;
			case 5:
				nextState = 78;
				break;
			case 6:
				nextState = 75;
				break;
			case 7:
				nextState = 17;
				break;
			case 8:
				returnToMap( 8, false );
				pendingCode = 3;
				break;
			case 9:
				pendingCode = 31;
				break;
			case 10:
				String title = Platform.getString( 31 );
				String text = Platform.getString( 279 );
				setLinkPage( title, text );
				returnToMap( 10, false );
				pendingCode = 2;
		}
	}

	private void askNextQuestion()
	{
		Player unit = DCNavy.playerStats.getPlayer( selectedUnit );
		// Each call counts a prompt; the visit ends when the unit has no more questions or on the
		// sixth call, so at most five questions are shown.
		questionId = unit.nextQuestion();
		promptCount++;
		if( questionId == -1 || promptCount > 5 )
		{
			promptCount = 0;
			showVisitScore();
		}
		else
		{
			widgets[ 5 ].setTitle( DCNavy.playerStats.getPlayerName( selectedUnit ), null, 1 );
			String instruction = Platform.getString( Player.questionTexts[ questionId ] );
			// Questions 0, 1 and 3 get a substitution chosen by the unit's stored answer: ship
			// text for 0, and positive or negative text from rows 2 and 4 for 1 and 3.
			if( questionId == 3 )
			{
				if( unit.getAnswer( questionId ) == 1 )
				{
					String itemName = unit.getPositiveText( 4 );
					String subs[] = { itemName };
					instruction = Platform.format( instruction, subs );
				}
				else
				{
					String itemName = unit.getNegativeText( 4 );
					String subs[] = { itemName };
					instruction = Platform.format( instruction, subs );
				}
			}
			else if( questionId == 0 )
			{
				boolean highSlot = unit.getAnswer( questionId ) == 1;
				String ship = unit.getShipText( highSlot );
				String subs[] = { ship };
				instruction = Platform.format( instruction, subs );
			}
			else if( questionId == 1 )
				if( unit.getAnswer( questionId ) == 1 )
				{
					String itemName = unit.getPositiveText( 2 );
					String subs[] = { itemName };
					instruction = Platform.format( instruction, subs );
				}
				else
				{
					String itemName = unit.getNegativeText( 2 );
					String subs[] = { itemName };
					instruction = Platform.format( instruction, subs );
				}
			widgets[ 5 ].setItem( 0, 1, instruction, null, 0 );
			widgets[ 5 ].setSize( screenWidth, Platform.getHeight() >> 1 );
			nextState = 5;
		}
	}

	/**
	 * Runs one frame in a fixed order: apply the queued screen, advance the slide and zoom, run
	 * the transition or the current menu or map state, age the popup, animate sprites 230 and 231,
	 * then hand out the request code.
	 */
	public final int update( int delta )
	{
		if( nextState != -1 )
		{
			enterScreen( nextState );
			nextState = -1;
		}
		updateSlide( delta );
		// When the glide ends, state 8 is entered again, this time with transitioning still set,
		// so enterScreen prepares the dialog instead of starting another glide.
		if( transitioning )
			if( animProgress < 1024 )
				moveCamera( delta );
			else
			{
				if( currentState == 8 )
					enterScreen( 8 );
				else if( selectedUnit == 0 )
					nextState = 1;
				else
					nextState = 0;
				transitioning = false;
			}
		else if( currentState < 1000 )
			updateMenu( delta );
		else
			updateState( delta );
		// The popup's timer runs only while it is shown outside menus.
		if( hasPopup() )
		{
			popup.update( DCNavy.frameDelta );
			popupTimer -= delta;
			if( popupTimer <= 0 )
				popupVisible = false;
		}
		// Sprites 230 and 231 are animated every frame in every state, so both must be loaded
		// before update() runs.
		spriteSet[ 231 ].update(
				DCNavy.frameDelta );
		spriteSet[ 230 ].update(
				DCNavy.frameDelta );
		// A code is returned for one call only. For example, requestAction(5) makes this call
		// return 5; on the next call pendingCode is 0 again, so lastCode becomes 0. Codes other
		// than 0, 2, 3 and 17 also leave the screen with no current state.
		if( pendingCode != lastCode )
		{
			lastCode = pendingCode;
			pendingCode = 0;
			if( lastCode != 3 && lastCode != 2
					&& lastCode != 0 && lastCode != 17 )
				currentState = -1;
		}
		return lastCode;
	}

	/**
	 * Per-frame work of the map states (1000 and up).
	 */
	private void updateState( int delta )
	{
		switch( currentState )
		{
		// Map: animates the map, the focused caption and the four cursor sprites, finishes any
		// glide, then acts on a select key stored by onKeyEvent.
		case 1001:
			DCNavy.playerStats.update(
					DCNavy.frameDelta );
			spriteSet[ 228 ].update(
					DCNavy.frameDelta );
			spriteSet[ 229 ].update(
					DCNavy.frameDelta );
			spriteSet[ 227 ].update(
					DCNavy.frameDelta );
			spriteSet[ 226 ].update(
					DCNavy.frameDelta );
			captionWidgets[ focusIndex ].update( DCNavy.frameDelta );
			if( animProgress < 1024 )
				moveCamera( delta );
			if( pendingConfirm )
			{
				selectMapPoint();
				pendingConfirm = false;
			}
			break;
		// Unit picker: the camera follows the selected unit.
		case 1002:
			DCNavy.playerStats.update(
					DCNavy.frameDelta );
			captionWidgets[ 11 ].update( DCNavy.frameDelta );
			moveCamera( delta );
			break;
		case 1003:
		case 1005:
			// The intro timer runs during glides too, unlike state 1004, which starts counting
			// only after its glide ends.
			elapsed += delta;
			if( animProgress < 1024 )
			{
				moveCamera( delta );
				break;
			}
			// Each arrival moves to the next path entry. The path ends at the last entry or after
			// 4000 ms, whichever comes first, and the intro then continues to the same screen that
			// select leads to.
			pathStep++;
			// The intro walks introPath in order until it reaches the last entry or 4000 ms pass.
			// Tiles are 24 by 12 px, so entry {9, 26} is at 216, 312.
			if( elapsed < 4000
					&& ( introPath[ 3 ][ 0 ] * 24 != GameScreen2.fixedToInt(cameraX) ||
							introPath[ 3 ][ 1 ] * 12 != GameScreen2.fixedToInt(cameraY) ) )
			{
				setTargets( GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
						introPath[ pathStep ][ 0 ] * 24,
						introPath[ pathStep ][ 1 ] * 12 );
				break;
			}
			if( currentState == 1003 )
				nextState = 42;
			else if( DCNavy.hasRefreshLink )
				nextState = 47;
			else
				returnToMap( 0, false );
			break;
		// The camera first glides to the player; the screen then waits until elapsed reaches 4000.
		// enterScreen starts elapsed at 0 only when coming from name entry 90, so other entries
		// move on right after the glide.
		case 1004:
			if( animProgress < 1024 )
			{
				moveCamera( delta );
				break;
			}
			elapsed += delta;
			if( elapsed >= 4000 )
			{
				if( !setupDone )
					nextState = 43;
				else
					returnToMap( 0, false );
			}
			break;
		// buildMessagePopup always queues a state, so 1000 lasts a single tick.
		case 1000:
			buildMessagePopup();
			break;
		}
	}

	/**
	 * Per-frame work of menu states: answer feedback timing, the intro camera behind menu 42, then
	 * the result of the current menu, which is a command (result[0] 0) or a chosen item (result[0]
	 * 1) with its value in result[1].
	 */
	private void updateMenu( int delta )
	{
		// After an answer in dialog 5, the delay ends in 3 (match, counted) or 4. In dialog 6, the
		// player's answer is recorded and the next question follows.
		if( countdown >= 0 )
		{
			if( currentState != 99 )
				countdown -= delta;
			if( countdown < 0 )
			{
				if( currentState == 5 )
				{
					if( DCNavy.playerStats.getPlayer( selectedUnit ).getAnswer( questionId ) == givenAnswer )
					{
						correctAnswers++;
						nextState = 3;
					}
					else
						nextState = 4;
				}
				else
				{
					DCNavy.player.setAnswer(
							questionId, givenAnswer );
					askNextQuestion();
				}
			}
		}
		// Menu 42 is shown over the intro map, so the camera keeps walking the path behind it.
		if( currentState == 42 )
			if( animProgress < 1024 )
				moveCamera( delta );
			else if( pathStep < introPath.length - 1 )
			{
				pathStep++;
				setTargets( GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
						introPath[ pathStep ][ 0 ] * 24,
						introPath[ pathStep ][ 1 ] * 12 );
			}
		int[] result;
		// Any result from the menu clears keepSelection; the Back and 15 paths below set it again.
		if( ( result = widgets[ currentState ].update( DCNavy.frameDelta ) ) != null)
			keepSelection = false;
		if( result != null && result[ 0 ] == 0 )
		{
			switch( result[ 1 ] )
			{
			// Command 1: accept or continue. Award lists (48 to 64) and the form screens listed
			// below stay where they are; other screens not named here go back to the map at the
			// current focus.
			case 1:
				if( currentState == 44 )
				{
					setupDone = true;
					returnToMap( 0, false );
					pendingCode = 20;
				}
				else if( currentState == 7 )
					nextState = 68;
				else if( currentState == 9 )
					nextState = 68;
				else if( currentState == 36 )
				{
					if( DCNavy.hasServerLink )
						nextState = 80;
					else
						nextState = 16;
				}
				else if( currentState == 1 )
					nextState = 1002;
				else if( currentState == 2 )
				{
					if( correctAnswers > 0 )
						DCNavy.returnToMenuFlag = true;
					DCNavy.player.addScore( correctAnswers );
					if( DCNavy.player.hasUnlocked() )
						buildSlotMenus();
					nextState = 1002;
				}
				else if( currentState == 101 )
					pendingCode = 22;
				else if( currentState == 65 )
					nextState = 1001;
				else if( currentState != 83 && currentState != 16 && currentState != 82
						&& currentState != 66 && currentState != 89
						&& ( currentState < 48 || currentState > 64 ) )
					returnToMap( focusIndex, true );
				return;
			// Command 2: the confirm command of dialogs and prompts.
			case 2:
				if( currentState == 46 )
					GameMidlet.getInstance().destroyed = true;
				else if( currentState == 19 )
					requestAction( 5 );
				else if( currentState == 18 )
					requestAction( 5 );
				else if( currentState == 47 )
				{
					String subs[] = {
						DCNavy.playerStats.accountCode };
					String title = Platform.format( Platform.getString( 252 ), subs );
					subs = new String[] { DCNavy.playerStats.accountCode };
					String text =  Platform.format( Platform.getString( 278 ), subs );
					setLinkPage( title, text );
					returnToMap( 0, false );
					pendingCode = 2;
				}
				else if( ( currentState == 40 || currentState == 41
						|| currentState == 20 ) )
				{
					DCNavy.loginMode = 0;
					DCNavy.skipOnline = false;
					pendingCode = 6;
				}
				else if( ( currentState != 5 && currentState != 6 ) || countdown > 0 )
				{
					if( currentState == 0 )
					{
						DCNavy.playerStats.getPlayer( selectedUnit ).bind( DCNavy.player );
						askNextQuestion();
					}
					else if( currentState == 37 )
					{
						popup = null;
						popupVisible = false;
						pendingCode = 4;
					}
					else if( currentState == 76 )
						nextState = 77;
					else if( currentState == 102 )
					{
						buildStatusMenu();
						returnTo102 = true;
						nextState = 93;
					}
				}
				else
				{
					// Softkeys are cleared so no second answer can be given during the delay.
					countdown = 1500;
					givenAnswer = 1;
					dialogText = Platform.getString( 4 );
					Platform.clearCommands();
				}
				return;
			// Command 5: Back. Each screen returns to its parent, and anything not listed returns
			// to the map.
			case 5:
				keepSelection = true;
				if( currentState == 90 )
					nextState = 16;
				else if( currentState == 80 )
					nextState = 42;
				else if( currentState == 78 )
				{
					nextState = 74;
					pendingCode = 21;
				}
				else if( currentState == 17 || currentState == 75 || currentState == 70 )
					nextState = 74;
				else if( currentState == 89 )
					nextState = 67;
				else if( DCNavy.hasServerLink && ( currentState == 67 || currentState == 82
						|| currentState == 69 || currentState == 66 ) )
					nextState = 68;
				else if( !DCNavy.hasServerLink && currentState == 69 )
				{
					if( !DCNavy.hasBanner )
						returnToMap( focusIndex, true );
					else
						nextState = 68;
				}
				else if( currentState == 97 || currentState == 98 )
					nextState = 82;
				else if( currentState == 96 )
					nextState = 97;
				else if( currentState == 93 )
				{
					if( DCNavy.getAccountType() == 0 )
					{
						if( returnTo102 )
						{
							returnTo102 = false;
							nextState = 102;
						}
						else
							nextState = 82;
					}
					else
						nextState = 97;
				}
				else if( currentState == 23 || currentState == 24 || currentState == 25
						|| ( currentState >= 26 && currentState <= 35 ) )
					nextState = 75;
				else if( currentState == 86 )
					nextState = 85;
				else if( currentState >= 48 && currentState <= 64 )
				{
					if( DCNavy.hasServerLink && DCNavy.loginMode != 1 )
						nextState = 86;
					else
						nextState = 85;
				}
				else if( currentState == 36 )
					nextState = 42;
				else if( currentState == 104 )
					nextState = pendingUnitState;
				else if( currentState == 83 )
					nextState = 80;
				else if( currentState == 92 )
					nextState = 91;
				else if( currentState == 101 )
					nextState = returnState;
				else if( currentState == 91 )
				{
					pendingCode = 15;
					nextState = 85;
				}
				else
					returnToMap( focusIndex, true );
				return;
			// Command 6 opens exit prompt 46; command 2 there sets the midlet's destroyed flag.
			case 6:
				nextState = 46;
				return;
			// Command 7: the decline command. In dialogs 5 and 6 it gives answer 2 the same way
			// command 2 gives answer 1.
			case 7:
				if( currentState == 46 )
					nextState = 74;
				else if( currentState == 37 )
					nextState = 78;
				else if( currentState == 19 || currentState == 20 )
				{
					nextState = 1004;
					pendingCode = 20;
				}
				else if( ( currentState != 5 && currentState != 6 ) || countdown > 0 )
				{
					if( currentState == 76 )
					{
						if( !DCNavy.player.hasProfile() )
							nextState = 36;
						else if( !DCNavy.playerStats.isLoggedIn() )
							nextState = 41;
					}
					else if( currentState == 0 )
						nextState = 1002;
					else if( currentState == 102 )
						nextState = 103;
					else
					{
						if( currentState == 41 )
							pendingCode = 20;
						returnToMap( focusIndex, true );
					}
				}
				else
				{
					countdown = 1500;
					dialogText = Platform.getString( 9 );
					givenAnswer = 2;
					Platform.clearCommands();
				}
				return;
			// Command 10 leaves the switch, so the code after it runs: the login choice (16) and
			// slot-menu exits.
			case 10:
				break;
			// Command 12: continue. From dialogs 3 and 4 the visit moves to the next question, or
			// to follow-up dialog 6 when the question needs one.
			case 12:
				if( currentState == 22 )
					nextState = 40;
				else if( currentState == 45 )
					nextState = 41;
				else if( currentState == 42 )
				{
					if( DCNavy.hasServerLink )
						nextState = 80;
					else
						nextState = 16;
				}
				else if( currentState == 43 )
					nextState = 44;
				else if( currentState == 3 || currentState == 4 )
				{
					// The follow-up text is the string right after the question's text id.
					if( questionId < 5 )
					{
						Player unit = DCNavy.player;
						questionId = unit.firstQuestion( false );
						if( questionId != -1 )
						{
							widgets[ 6 ].setItem( 0, 1, Platform.getString(
									Player.questionTexts[ questionId ] + 1 ),
									null, 0 );
							widgets[ 6 ].setSize( screenWidth, Platform.getHeight()
									>> 1 );
							nextState = 6;
							return;
						}
						askNextQuestion();
					}
					else
					{
						Player unit = DCNavy.player;
						if( !unit.isAnswered( questionId ) )
						{
							widgets[ 6 ].setItem( 0, 1, Platform.getString(
									Player.questionTexts[ questionId ] + 1 ),
									null, 0 );
							widgets[ 6 ].setSize( screenWidth, Platform.getHeight()
									>> 1 );
							nextState = 6;
						}
						else
							askNextQuestion();
					}
				}
				else if( currentState == 82 )
					nextState = 97;
				return;
			case 13:
				nextState = 74;
				return;
			// Command 14 closes message dialog 8 and returns to map point 0.
			case 14:
				if( currentState == 8 )
					returnToMap( 0, true );
				return;
			// Command 15 leaves overlay 99 and goes back to pendingState. The pending sub-state
			// can also request code 3 or 17 and restart the ambient sound.
			case 15:
				keepSelection = true;
				if( currentState == 99 )
					if( DCNavy.pendingSubState == 12 )
					{
						pendingCode = 3;
						nextState = pendingState;
					}
					else if( DCNavy.pendingSubState == 5 )
					{
						pendingCode = 17;
						currentState = 85;
						nextState = pendingState;
						playAmbient();
					}
					else
					{
						nextState = pendingState;
						if( pendingState != 78 && pendingState != 37
								&& pendingState != 79 && pendingState != 105 )
							playAmbient();
					}
				return;
			case 20:
				{
					String link;
					if( currentState == 70
							&& !( link = Platform.getSetting( 10 ) ).equals( "nolink" ) )
						GameMidlet.requestUrl( link );
					return;
				}
			// Command 30 opens 93 from status menu 82; in any other state it falls through to the
			// end-visit handling of command 28.
			case 30:
				if( currentState == 82 )
				{
					nextState = 93;
					return;
				}
				// fall through
			case 28:
				if( currentState == 3 || currentState == 4 )
				{
					promptCount = 0;
					showVisitScore();
					return;
				}
				break;
			// Command 29 on player panel 69 asks the host for request 5.
			case 29:
				requestAction( 5 );
				return;
			// Command 102 on message dialog 8 runs the action chosen by buildMessagePopup in
			// messageKind; if opening the hot-club link throws, hot-club messages are turned off.
			case 102:
				if( messageKind == 5 )
					requestAction( 5 );
				else if( messageKind == 6 )
				{
					DCNavy.loginMode = 0;
					DCNavy.skipOnline = false;
					pendingCode = 6;
				}
				else if( messageKind == 25 )
				{
					try
					{
						GameMidlet.requestUrl( DCNavy.hotClubLink );
					}
					catch( Exception ex )
					{
						DCNavy.hasHotClub = false;
						DCNavy.hotClubChanged = false;
					}
				}
				return;
			default:
				return;
			}
			// Reached only through command 10, or through 28 and 30 outside dialogs 3 and 4.
			// Offline, a new player is reset and sent to 1004; with a server link, a stored
			// pending account is used, and otherwise name entry 90 opens.
			if( currentState == 16 )
			{
				if( DCNavy.hasServerLink )
				{
					if( DCNavy.pendingAccount == null )
						nextState = 90;
					else
					{
						saveNameAndContinue( DCNavy.pendingAccount );
						DCNavy.pendingAccount = null;
						pendingCode = 18;
					}
				}
				else
				{
					DCNavy.player.reset( true );
					buildSlotMenus();
					nextState = 1004;
				}
			}
			else if( isUnitSlot( currentState ) )
			{
				// Leaving a slot menu during first setup goes to sign-in prompt 19 when logged in
				// and 20 otherwise, with a server link; in every other case it goes to 1004.
				if( DCNavy.hasServerLink && DCNavy.player.isFirstSetup()
						&& DCNavy.playerStats.isLoggedIn()
						&& DCNavy.loginMode != 1 )
					nextState = 19;
				else if( DCNavy.hasServerLink && DCNavy.player.isFirstSetup()
						&& DCNavy.loginMode != 1 )
					nextState = 20;
				else
				{
					if( DCNavy.player.isFirstSetup() )
						pendingCode = 20;
					nextState = 1004;
				}
			}
		}
		// Chosen item: the value is the item's slot index in slot menus and a state or item code
		// elsewhere.
		if( result != null && result[ 0 ] == 1 )
			if( currentState >= 11 && currentState <= 15 )
			{
				int slotType = currentState - 11;
				// A locked item opens message 104, which returns to this slot menu through
				// pendingUnitState.
				if( result[ 1 ] > DCNavy.player.getUnlockedCount() )
				{
					pendingUnitState = currentState;
					nextState = 104;
				}
				else if( result[ 1 ] != DCNavy.player.getEquipped( slotType ) )
				{
					// Equips the item, clears its new flag and records its row; setSize with the
					// current size re-lays out the menu so the change shows.
					DCNavy.player.setEquipped( slotType, result[ 1 ] );
					int row = widgets[ currentState ].selectedIndex;
					Player.setNewItem( result[ 1 ], false );
					equippedRows[ currentState - 11 ] = row;
					widgets[ currentState ].select( row );
					widgets[ currentState ].setSize(
							widgets[ currentState ].width,
							widgets[ currentState ].height );
					widgets[ currentState ].activate();
				}
			}
			else
			{
				// Item handling per menu; values that are not special codes are usually screen ids
				// to open.
				switch( currentState )
				{
				// Reads the changed choice of login screen 16 into the player's mode or variant.
				case 16:
					if( result[ 1 ] == 500 )
					{
						int mode = widgets[ 16 ].getChoice( 1 );
						DCNavy.player.mode = mode;
					}
					else if( result[ 1 ] == 501 )
					{
						int variant = widgets[ 16 ].getChoice( 0 );
						DCNavy.player.variant = variant;
					}
					break;
				case 75:
					nextState = result[ 1 ];
					break;
				// Value 102 applies the new sound level and plays a sample; 37 opens the
				// confirmation.
				case 78:
					{
						if( result[ 1 ] == 102 )
						{
							Platform.setSoundLevel( widgets[ 78 ].getChoice( 4 ) );
							Platform.applySoundLevel( widgets[ 78 ].getChoice( 4 ) );
							Platform.playSound( 65574, 1 );
						}
						else if( result[ 1 ] == 37 )
							nextState = 37;
						else
							GameScreen2.getInstance();
						break;
					}
				// Sign-in: both fields go to the host as request 7, and online play is turned back
				// on.
				case 83:
					if( result[ 1 ] == 509 )
					{
						pendingStrings[ 0 ] = widgets[ 83 ].getText( 0 );
						pendingStrings[ 1 ] = widgets[ 83 ].getText( 1 );
						pendingCode = 7;
						DCNavy.skipOnline = false;
						firstRun = false;
					}
					break;
				// Item 511 opens the leaderboards (with profile and login checks); 516 sends
				// request 17 and stays on 85.
				case 85:
					if( result[ 1 ] == 511 )
						openLeaderboards();
					else if( result[ 1 ] == 516 )
					{
						nextState = 85;
						pendingCode = 17;
					}
					else
						nextState = result[ 1 ];
					break;
				// Main menu items: host requests (506, 507, 502, 508, 518) or screen ids. 1001
				// opens the intro instead of the map when the player has no profile yet.
				case 74:
					if( result[ 1 ] == 506 )
						requestAction( 5 );
					else if( DCNavy.hasBanner && result[ 1 ] == 507 )
					{
						nextState = 74;
						pendingCode = 3;
					}
					else if( DCNavy.hasRefreshLink && result[ 1 ] == 502 )
					{
						String title = Platform.getString( 31 );
						String text = Platform.getString( 279 );
						setLinkPage( title, text );
						nextState = 74;
						pendingCode = 2;
						keepSelection = true;
					}
					else if( result[ 1 ] == 508 )
					{
						nextState = 74;
						pendingCode = 1;
					}
					else if( result[ 1 ] == 518 )
						pendingCode = 31;
					else if( result[ 1 ] == 1001 && !DCNavy.player.hasProfile() )
						nextState = 1003;
					else
						nextState = result[ 1 ];
					break;
				case 93:
					if( result[ 1 ] == 510 )
					{
						pendingStrings[ 0 ] = widgets[ 93 ].getText( 0 );
						pendingCode = 11;
					}
					break;
				case 96:
					if( result[ 1 ] == 514 )
					{
						pendingStrings[ 0 ] = DCNavy.player.name;
						pendingStrings[ 1 ] = widgets[ 96 ].getText( 0 );
						pendingCode = 14;
					}
					break;
				// Menus 89, 91, 77 and 66 send their entry to the host; an empty text field sends
				// nothing.
				case 89:
					if( result[ 1 ] == 504
							&& widgets[ 89 ].getText( 0 ).length() > 0 )
					{
						requestAction( 9 );
						pendingStrings[ 0 ] = widgets[ 89 ].getText( 0 );
					}
					break;
				case 91:
					if( result[ 1 ] == 512 )
					{
						requestAction( 13 );
						pendingStrings[ 0 ] = "" + widgets[ 91 ].selectedIndex;
					}
					break;
				case 77:
					if( result[ 1 ] == 504
							&& widgets[ 77 ].getText( 0 ).length() > 0 )
					{
						requestAction( 6 );
						enteredCode = widgets[ 77 ].getText( 0 );
					}
					break;
				// Item 89 opens the entry screen, 505 sends request 10, and any other value is a
				// row index into savedPasscodes.
				case 67:
					if( result[ 1 ] == 89 )
						nextState = result[ 1 ];
					else if( result[ 1 ] == 505 )
						requestAction( 10 );
					else
					{
						requestAction( 9 );
						// An item value here is an index into savedPasscodes, so savedPasscodes must be at
						// least as long as savedNames.
						pendingStrings[ 0 ] = savedPasscodes[ result[ 1 ] ];
					}
					break;
				// Item 515 goes to four-character entry 96 for account type 2 and sends request 16
				// for other types.
				case 79:
				case 97:
					if( result[ 1 ] == 515 ) 
					{
						if( DCNavy.getAccountType() == 2)
							nextState = 96;
						else
							requestAction( 16 );
					}
					else
						nextState = result[ 1 ];
					break;
				// While online play is skipped, items that need the server open screen 101, which
				// returns here.
				case 68:
					if( result[ 1 ] == 504 )
						if( DCNavy.skipOnline )
						{
							returnState = currentState;
							nextState = 101;
						}
						else
						{
							buildSaveMenu();
							nextState = 67;
						}
					else if( DCNavy.hasRefreshLink && result[ 1 ] == 502 )
					{
						String subs[] = { DCNavy.playerStats.accountCode };
						String title = Platform.format( Platform.getString( 252 ), subs );
						subs = new String[] { DCNavy.playerStats.accountCode };
						String text = Platform.format( Platform.getString( 278 ), subs );
						setLinkPage( title, text );
						nextState = 68;
						pendingCode = 2;
					}
					else if( DCNavy.hasBanner && result[ 1 ] == 507 )
					{
						nextState = 68;
						pendingCode = 3;
					}
					else if( result[ 1 ] == 513 )
					{
						buildStatusMenu();
						nextState = 82;
					}
					else if( result[ 1 ] == 66 )
					{
						if( DCNavy.skipOnline )
						{
							returnState = currentState;
							nextState = 101;
						}
						else
							nextState = result[ 1 ];
					}
					else
						nextState = result[ 1 ];
					break;
				case 66:
					if( result[ 1 ] == 503 )
					{
						requestAction( 8 );
						pendingStrings[ 0 ] = widgets[ 66 ].getText( 0 );
					}
					break;
				// Values of 0 or below do nothing, so rows with value 0 never change screens.
				default:
					if( result[ 1 ] > 0 )
						nextState = result[ 1 ];
					break;
				}
			}
	}

	/**
	 * Leaderboards need a profile (else prompt 36) and a login (else sign-in 40) before request 12
	 * is sent.
	 */
	private void openLeaderboards()
	{
		if( !DCNavy.player.hasProfile() )
		{
			nextState = 36;
			return;
		}
		if( !DCNavy.playerStats.isLoggedIn() )
			nextState = 40;
		else
			requestAction( 12 );
	}

	private void saveProfileName()
	{
		String contents;
		// Text made only of spaces, or empty text, is ignored and the editor stays open.
		if( !isNonBlank( contents = widgets[ 10 ].getText( 0 ) ) )
			return;
		DCNavy.player.profileName = contents;
		String txt = Platform.format( Platform.getString( 170 ),
				new String[] { DCNavy.player.getDisplayName() } );
		widgets[ 9 ].setItem( 0, 1, txt, null, 0 );
		widgets[ 9 ].setSize( screenWidth, Platform.getHeight() >> 1 );
		nextState = 9;
		DCNavy.changeProfile = true;
	}

	/**
	 * Only the space character counts as blank; any other character, a tab included, makes this
	 * true. An empty string gives false.
	 */
	private static boolean isNonBlank( String s )
	{
		int len = s.length();
		for( int i = 0; i < len; i++ )
		{
			if( s.charAt( i ) != ' ' )
				return true;
		}
		return false;
	}

	private void updateSlide( int delta )
	{
		// The revealed width grows with time over the first 512 ms: with a menu area of 204 and
		// 256 ms gone, 102 px are revealed and the inset is 102. The inset never exceeds the width
		// minus 10.
		if( zooming )
		{
			int revealed = screenWidth * Math.min( zoomTime, 512 )
					>> 9;
			zoomTime += delta;
			zoomInset = Math.min( screenWidth - revealed, screenWidth
					- 10 );
			if( zoomInset < 0 )
			{
				zoomInset = 0;
				zooming = false;
			}
		}
		// The slide moves 35 px per frame whatever the frame time, so 222 px take seven frames.
		if( swipeDir != 0 )
		{
			slideDistance -= 35;
			if( slideDistance <= 0 )
			{
				slideDistance = 0;
				swipeDir = 0;
			}
		}
	}

	/**
	 * Starts the double-speed glide to the unit a dialog is about: unit 1 for state 8 (it is
	 * created with default slots and saved if missing), the selected unit from the unit picker,
	 * and otherwise point (0, 0). The camera stops a third of the screen to the unit's facing side
	 * and above it.
	 */
	private void startTransition()
	{
		int x = 0, y = 0;
		if( currentState == 8 )
		{
			if( DCNavy.playerStats.playerCount < 2 )
			{
				DCNavy.playerStats.setPlayerCount( 2 );
				DCNavy.playerStats.getPlayer( 1 ).variant = 0;
				DCNavy.playerStats.getPlayer( 1 ).name = Platform
						.getString( 194 );
				DCNavy.playerStats.getPlayer( 1 ).setSlot( 0, 10 );
				DCNavy.playerStats.getPlayer( 1 ).setSlot( 1, 0 );
				DCNavy.playerStats.getPlayer( 1 ).setSlot( 2, 3 );
				DCNavy.playerStats.getPlayer( 1 ).setSlot( 3, 4 );
				DCNavy.playerStats.getPlayer( 1 ).setSlot( 4, 5 );
				DCNavy.playerStats.save();
			}
			x = DCNavy.playerStats.getPlayerX( 1 );
			y = DCNavy.playerStats.getPlayerY( 1 );
			flipped = DCNavy.playerStats
					.isPlayerFlipped( 1 );
		}
		else if( focusIndex == 11 )
		{
			x = DCNavy.playerStats.getPlayerX( selectedUnit );
			y = DCNavy.playerStats.getPlayerY( selectedUnit );
			flipped = DCNavy.playerStats.isPlayerFlipped( selectedUnit );
		}
		// With a screen width of 240 and unit x 500, the target is 580, or 420 when the unit is
		// flipped.
		int destX = x + Platform.getWidth() / 3;
		if( flipped )
			destX = x - Platform.getWidth() / 3;
		int halfH = Platform.getHeight() >> 1;
		// The shift applies to the sum: a player height of 40 and half height 160 give (40 + 160)
		// >> 1 = 100 above the unit.
		int destY = y - ( DCNavy.player.getHeight() + halfH >> 1 );
		// The glide starts no higher than y 0.
		setTargets( GameScreen2.fixedToInt(cameraX),
				Math.max( GameScreen2.fixedToInt(cameraY), 0 ), destX, destY );
		transitioning = true;
		Platform.clearCommands();
	}

	/**
	 * Enters screen id: sets currentState, does the per-state setup for the map and intro states,
	 * then for menus sets the zoom, selection, activation and text editing. Map entry (1001) may
	 * swap in another screen by setting currentState directly.
	 */
	private void enterScreen( int id )
	{
		boolean zoomIn;
		// Slot menus and dialogs appear at once; other menus zoom open.
		zoomIn = !isUnitSlot( id ) && !isDialogState( id );
		int prev = currentState;
		currentState = id;
		// Leaving a slot menu for anything but 104 or 99 clears the new flag of every item of that
		// type and refreshes its row.
		if( isUnitSlot( prev ) && id != 104 && id != 99 )
		{
			for( int i = 0; i < Player.getSlotCount(); i++ )
				if( DCNavy.player.getItemType( i ) == prev - 11 )
					if( Player.isNewItem( i ) )
					{
						widgets[ prev ].refreshItem( i );
						Player.setNewItem( i, false );
					}
		}
		if( id == 1001 )
		{
			// The session counter goes up at most to 5 and once per instance.
			if( DCNavy.playerStats.isLoggedIn() && !sessionCounted )
			{
				sessionCounted = true;
				if( DCNavy.savedCounter < 5 )
					DCNavy.savedCounter++;
			}
			// A pending notice or, the first time the counter reaches 5 on account type 0, screen
			// 102 is shown instead of the map; the counter moving to 6 keeps 102 from showing
			// again.
			if( DCNavy.playerStats.pendingNotice )
			{
				DCNavy.playerStats.pendingNotice = false;
				currentState = 21;
				zoomIn = false;
			}
			else if( DCNavy.savedCounter == 5 &&
					DCNavy.getAccountType() == 0 )
			{
				currentState = 102;
				DCNavy.savedCounter++;
			}
			else
			{
				// Plain map entry: the caption is activated and the map's softkeys 0 and 13 are
				// set.
				captionWidgets[ focusIndex ].activate();
				Platform.clearCommands();
				Platform.addCommand( 0, 0 );
				Platform.addCommand( 13, 0 );
			}
		}
		else if( id == 1003 )
		{
			// Intro: the camera starts at path entry 0 and glides to entry 1; updateState walks
			// the rest.
			Platform.clearCommands();
			Platform.addCommand( 14, 0 );
			pathStep = 1;
			elapsed = 0;
			setTargets( introPath[ 0 ][ 0 ] * 24,
					introPath[ 0 ][ 1 ] * 12,
					introPath[ pathStep ][ 0 ] * 24,
					introPath[ pathStep ][ 1 ] * 12 );
		}
		else if( id == 1004 )
		{
			Platform.clearCommands();
			Platform.addCommand( 14, 0 );
			// Only entry from name entry 90 waits the full 4000 ms after the glide.
			if( prev == 90 )
				elapsed = 0;
			else
				elapsed = 4000;
			setTargets( GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
					DCNavy.playerStats.getPlayerX( 0 ),
					DCNavy.playerStats.getPlayerY( 0 )
							- DCNavy.player.getHeight() );
		}
		else if( id == 1005 )
		{
			Platform.clearCommands();
			Platform.addCommand( 14, 0 );
			// The welcome text depends on whether a profile was loaded, and it is named with the
			// user name; it is shown after the intro as screen 47.
			int message = DCNavy.profileLoaded ? 283 : 282;
			widgets[ 47 ] = createTitledMenu( 281, message, new String[] { DCNavy.playerStats.userName }, 2, 7 );
			pathStep = 1;
			elapsed = 0;
			setTargets( introPath[ 0 ][ 0 ] * 24,
					introPath[ 0 ][ 1 ] * 12,
					introPath[ pathStep ][ 0 ] * 24,
					introPath[ pathStep ][ 1 ] * 12 );
		}
		else if( id == 1002 )
		{
			// Unit picker: glide to the selected unit and use caption 11.
			setTargets( GameScreen2.fixedToInt(cameraX), GameScreen2.fixedToInt(cameraY),
					DCNavy.playerStats.getPlayerX( selectedUnit ),
					DCNavy.playerStats.getPlayerY( selectedUnit ) );
			Platform.clearCommands();
			Platform.addCommand( 0, 0 );
			Platform.addCommand( 5, 0 );
			updateUnitTitle();
			focusIndex = 11;
			captionWidgets[ focusIndex ].resetSelection();
		}
		else if( id != prev 
				&& ( id == 78 || id == 37 || id == 79 ) )
			Platform.stopSound();
		// Entering 8 outside a transition starts one and skips the menu setup; update() calls this
		// again when the glide ends.
		if( currentState == 8 && !transitioning )
		{
			startTransition();
			return;
		}
		if( currentState < 1000 )
		{
			if( zoomIn )
			{
				// The zoom starts with two thirds of the width taken off: 204 gives 136.
				zoomInset = ( screenWidth << 1 ) / 3;
				zoomTime = 0;
				zooming = true;
			}
			else
			{
				zoomInset = 0;
				zooming = false;
			}
			// While keepSelection is set, the menu keeps its selection after the return.
			if( !keepSelection )
				widgets[ currentState ].resetSelection();
			else if( currentState != 78 && lastCode != 2 )
				keepSelection = false;
			widgets[ currentState ].activate();
			// Name editors 10 and 90 open in editing mode.
			if( id == 10 || id == 90 )
				widgets[ currentState ].setEditing( true );
			else if( widgets[ currentState ].hasTextField() )
				widgets[ currentState ].setEditing( true );
		}
	}

	/**
	 * Advances the glide by delta per call, twice that during transitions; at 50 ms per frame, a
	 * glide takes 21 frames, or 11 during a transition.
	 */
	private void moveCamera( int delta )
	{
		if( transitioning )
			animProgress += ( delta << 1 );
		else
			animProgress += delta;
		if( animProgress < 1024 )
		{
			// Start and target are weighted by 1024 - animProgress and animProgress through
			// GameScreen2.fixedMul.
			cameraX = GameScreen2.fixedMul( 1024 - animProgress, startX )
					+ GameScreen2.fixedMul( animProgress, targetX )
					>> 2;
			cameraY = GameScreen2.fixedMul( 1024 - animProgress, startY )
					+ GameScreen2.fixedMul( animProgress, targetY )
					>> 2;
		}
		else
		{
			// On arrival the camera snaps exactly to the target, so later equality checks against
			// path points can match.
			cameraX = targetX;
			cameraY = targetY;
			animProgress = 1024;
		}
	}

	public final void paint( Graphics g )
	{
		// Nothing is drawn while a screen change is queued. State 1000 always queues one during
		// its update, so it never reaches the branches below.
		if( nextState != -1 )
			return;
		// Map states (above 1000) and glides draw the world; the caption is left out during the
		// intro states and glides.
		if( currentState > 1000 || transitioning )
		{
			paintWorld( g, false );
			if( currentState != 1003 && currentState != 1004 && currentState != 1005 && !transitioning )
				paintCaption( g );
		}
		else
		{
			if( isDialogState( currentState ) )
				paintDialog( g );
			else if( isUnitSlot( currentState ) || currentState == 16 )
				paintSwipe( g );
			else
			{
				// Locked-item message 104 draws a full-screen box instead of the world.
				if( currentState == 104 )
					Menu.drawBox( g, 0, 0, Platform.getWidth(),
							Platform.getHeight(), 12285730, 10699793, 4 );
				else
				{
					// Behind other menus, the world is drawn only once each time the repaint flag
					// is set, with the background tiled over it.
					if(DCNavy.repaintPending)
					{
						DCNavy.repaintPending = false;
						paintWorld( g, true );
					}
					// The caption keeps being painted until it has slid fully out of view.
					if( barOffset < barMax )
						paintCaption( g );
				}
				paintMenu( g );
			}
		}
		// The banner is drawn over everything, at the top, sized to its own content.
		if( hasPopup() )
		{
			GameScreen2.drawFramedBox( g, 0, 0, Platform.getWidth(),
					popup.contentHeight, 0 );
			popup.paint( g, 0, 0 );
		}
	}

	/**
	 * True only while the banner is on and no menu state is current.
	 */
	public final boolean hasPopup()
	{
		if( popupVisible && !isInMenu() )
			return true;
		return false;
	}

	/**
	 * Draws a dialog over the world, near the top of the screen.
	 */
	private void paintDialog( Graphics g )
	{
		paintWorld( g, false );
		int w = widgets[ currentState ].width;
		int h = widgets[ currentState ].height;
		int x = Platform.getWidth() - w >> 1;
		// The frame type follows the side the camera settled on during the glide.
		paintBackdrop( g, x, 10, w, h, flipped ? 8 : 4 );
		widgets[ currentState ].paint( g, x, 10 );
		// The answer bubble shows during the first 1200 ms of the 1500 ms delay; it sits on the
		// right half, or at x 20 for flipped units, and its colour depends on the answer given.
		if( countdown >= 300 )
		{
			int dx = Platform.getWidth() >> 1;
			int dy = Platform.getHeight() >> 1;
			int dw = ( Platform.getWidth() >> 1 ) - 20;
			int dh = Platform.getHeight() >> 2;
			int tail = 8;
			if( DCNavy.playerStats.isPlayerFlipped( selectedUnit ) )
			{
				dx = 20; tail = 4;
			}
			if( givenAnswer == 2 )
				g.setColor( 13591605 );
			else
				g.setColor( 8507189 );
			g.fillRect( dx, dy, dw, dh );
			GameScreen2.drawFramedBox( g, dx, dy, dw, dh, tail );
			g.setColor( 0 );
			// Centres the text in the bubble; the subtraction is done before the shift.
			int textX = dx + ( dw - fontSmall.stringWidth( dialogText ) >> 1 );
			int textY = dy + ( dh - fontSmall.getHeight() >> 1 );
			fontSmall.drawString( g, dialogText, textX, textY, 20 );
		}
	}

	/**
	 * Draws the current menu centred on the screen; main menu 74 sits below the title image.
	 */
	private void paintMenu( Graphics g )
	{
		int w = widgets[ currentState ].width;
		int h = widgets[ currentState ].height;
		int x = Platform.getWidth() - w >> 1;
		int y = Platform.getHeight() - h >> 1;

		if( currentState == 74 )
		{
			Platform.drawImage( g, DCNavy.titleImage,
					Platform.getWidth() >> 1, 4, 17 );
			y = DCNavy.titleImage.getHeight() + 10 + 4;
		}
		// During zoom, the box shrinks around its centre, down to 5 px, and its contents are drawn
		// only once the inset reaches 0.
		if( zoomInset != 0 )
		{
			int centerX = Platform.getWidth() >> 1;
			int centerY = y + ( h >> 1 );
			h = Math.max( h - zoomInset, 5 );
			y = centerY - ( h >> 1 );
			w = Math.max( w - zoomInset, 5 );
			x = centerX - ( w >> 1 );
		}
		paintBackdrop( g, x, y, w, h, 0 );
		if( zoomInset == 0 )
			widgets[ currentState ].paint( g, x, y );
	}

	/**
	 * Draws the slot menus and screen 16 above the softkeys, with the header band and, for slot
	 * menus, the slot icon and its two side sprites.
	 */
	private void paintSwipe( Graphics g )
	{
		int w = widgets[ currentState ].width;
		int h = widgets[ currentState ].height;
		int x = Platform.getWidth() - w >> 1;
		int y = Platform.getHeight() - Platform.getSoftkeyHeight() - h - 5;

		// The zoom keeps the bottom edge fixed and grows upward.
		if( zoomInset != 0 )
		{
			int fullHeight = h;
			h = Math.max( h - zoomInset, 5 );
			y = y + fullHeight - h;
			w = Math.max( w - zoomInset, 5 );
		}
		paintHeader( g );

		if( currentState >= 11 && currentState <= 15 )
		{
			int slot = currentState - 11;
			int bx = x + w;
			spriteSet[ 222 ].setFrame( slot);
			spriteSet[ 222 ].paint( g, bx, y - 3 );
			bx -= spriteSet[ 222 ].getOffsetX();
			int by = y - 3 - spriteSet[ 222 ].getOffsetY();
			by += spriteSet[ 222 ].getHeight() >> 1;
			spriteSet[ 228 ].paint( g, bx, by );
			bx += spriteSet[ 222 ].getWidth();
			spriteSet[ 229 ].paint( g, bx, by );
		}
		// During a slide, the old menu moves out as the new one moves in from slideDistance away.
		// Because slideDistance starts at the width minus x, the old menu starts exactly at x, and
		// both reach their final places when the distance reaches 0.
		if( swipeDir == -1 )
		{
			paintBackdrop( g, x - ( Platform.getWidth() - x - slideDistance ),
					y, w, h, 0 );
			widgets[ prevScreen ].paint( g, x
					- ( Platform.getWidth() - x - slideDistance ), y );
			paintBackdrop( g, x + slideDistance, y, w, h, 0 );
			widgets[ currentState ].paint( g, x + slideDistance, y );
		}
		else if( swipeDir == 1 )
		{
			paintBackdrop( g, x + ( Platform.getWidth() - x - slideDistance ),
					y, w, h, 0 );
			widgets[ prevScreen ].paint( g, x
					+ ( Platform.getWidth() - x - slideDistance ), y );
			paintBackdrop( g, x - slideDistance, y, w, h, 0 );
			widgets[ currentState ].paint( g, x - slideDistance, y );
		}
		else
		{
			// With no slide running, this draws the same way as paintMenu.
			paintBackdrop( g, x, y, w, h, 0 );
			if( zoomInset == 0 )
				widgets[ currentState ].paint( g, x, y );
		}
	}

	/**
	 * States 0 to 8 are the dialogs painted over the world.
	 */
	private static boolean isDialogState( int id )
	{
		if( id >= 0 && id <= 8 )
			return true;
		return false;
	}

	/**
	 * Draws the visible part of the tile map, then each map object, then the units standing on
	 * them. With tileBackground set, the background image is then tiled over the whole screen.
	 */
	public final void paintWorld( Graphics g, boolean tileBackground )
	{
		int screenW = Platform.getWidth();
		int screenH = Platform.getHeight();
		// The view's top-left corner is the camera minus half the screen, kept inside the map:
		// camera x 100 on a 240 px screen gives -20, clamped to 0.
		int left = GameScreen2.fixedToInt(cameraX) - ( screenW >> 1 );
		int top = GameScreen2.fixedToInt(cameraY) - ( screenH >> 1 );
		left = Math.min( Math.max( left, 0 ),
				DCNavy.playerStats.mapWidth * 24
						- screenW );
		top = Math
				.min(
						Math
								.max( top, 0 ),
						DCNavy.playerStats.mapHeight * 12
								- screenH );
		DCNavy.playerStats.tileMap
				.paint( g, 0, 0, screenW, screenH, left, top );
		int[][] objects = DCNavy.playerStats.objects;
		// Objects whose sprite is not loaded are skipped; the others are drawn only when their
		// sprite box overlaps the screen.
		for( int i = 0; i < 110; i++ )
		{
			if( objects[ i ][ 0 ] == 0 )
				continue;
			int id = PlayerData.getSpriteId( objects[ i ][ 0 ] );
			Sprite sprite;
			if( ( sprite = spriteSet[ id ] ) == null )
				continue;
			int y = objects[ i ][ 2 ] - top;
			int x = objects[ i ][ 1 ] - left;
			if( x - sprite.getOffsetX() < screenW && y - sprite.getOffsetY() < screenH
					&& x - sprite.getOffsetX() > -sprite.getWidth()
					&& y - sprite.getOffsetY() > -sprite.getHeight())
				sprite.paint( g, x, y );
			// Object kinds 1 to 3 and 45 to 47 hold units, which are drawn at the object's
			// position. Kinds 45 to 47 set the first flag, and the selected unit in the picker
			// sets the second.
			switch( objects[ i ][ 0 ] )
			{
			case 1:
			case 2:
			case 3:
			case 45:
			case 46:
			case 47:
				for( int j = 0; j < DCNavy.playerStats.playerCount; j++ )
				{
					Player unit;
					if( ( unit = DCNavy.playerStats.getPlayer( j ) ).position != i )
						continue;
					unit.paint(
							g,
							x,
							y,
							objects[ i ][ 0 ] == 45 || objects[ i ][ 0 ] == 46 || objects[ i ][ 0 ] == 47,
							currentState == 1002 && j == selectedUnit,
							false );
				}
				break;
			}
		}
		// The loops step by the image size from the top-left corner until the screen is covered.
		if( tileBackground )
			for( int i = 0; i < Platform.getWidth(); i += backgroundImage
					.getWidth() )
				for( int j = 0; j < Platform.getHeight(); j += backgroundImage
						.getHeight() )
					Platform.drawImage( g, backgroundImage, i, j, 20 );
	}

	/**
	 * Draws the band behind slot menus and login screen 16, with the player figure.
	 */
	private void paintHeader( Graphics g )
	{
		final boolean unitBar = currentState >= 11 && currentState <= 15;
		// The figure moves left as the zoom inset grows.
		int x = Platform.getWidth() / 5 - zoomInset;
		// A quarter of the height above the softkeys plus twice the player height: 320, 20 and 40
		// give (300 + 80) / 4 = 95.
		int y = Platform.getHeight() - Platform.getSoftkeyHeight() + ( DCNavy.player.getHeight() << 1 );
		y >>= 2;
		final int bandTop = y - listHeight - 5;
		// panelPending makes the empty panel draw only on the first frame of a zoom, and it is set
		// again once the zoom ends.
		if( zoomInset > 0 && panelPending )
		{
			paintEmptyPanel( g );
			panelPending = false;
		}
		// The flag is reset once the zoom ends, ready for the next zoom.
		if( zoomInset <= 0 && !panelPending )
			panelPending = true;
		// The box loses twice the zoom inset from its height.
		Menu.drawBox( g, 0, 0, Platform.getWidth(),
				Platform.getHeight() - ( zoomInset << 1 ), 12285730, 10699793, 4 );
		g.setColor( 196, 119, 35 );
		g.fillRect( 0, y - listHeight,
				Platform.getWidth(), 3 );
		g.fillRect( 0, bandTop, Platform.getWidth(), listHeight
				- 5 );
		if( unitBar || currentState == 16 )
		{
			spriteSet[ 3 ].paint( g, x, y );
			DCNavy.player.paint( g, x, y, false, false, true );
		}
	}

	/**
	 * Dialogs use one colour pair and other menus another; type selects the frame drawn by
	 * GameScreen2.
	 */
	private void paintBackdrop( Graphics g, int x, int y, int w, int h, int type )
	{
		if( isDialogState( currentState ) )
			Menu.drawBox( g, x, y, w, h, 16043373, 16051417, 4 );
		else
			Menu
					.drawBox( g, x, y, w, h, 10397814, 12632627,
							4 );
		GameScreen2.drawFramedBox( g, x, y, w, h, type );
	}

	/**
	 * Draws the focused caption near the bottom, between two side sprites, moving it a step each
	 * call toward shown (map states) or hidden (menus).
	 */
	private void paintCaption( Graphics g )
	{
		// A repaint is requested on every call, so the slide keeps going without input.
		DCNavy.requestRepaint();
		// The caption bar slides into view on the map states and out of view in menus, 10 px per
		// frame, up to barMax.
		if( currentState >= 1000 && barOffset > 0 )
			barOffset -= 10;
		else if( currentState < 1000 && barOffset < barMax )
			barOffset += 10;
		int w = captionWidgets[ focusIndex ].width;
		int h = captionWidgets[ focusIndex ].contentHeight;
		int baseX = Platform.getWidth() - w >> 1;
		// 25 px above the bottom edge when fully shown, then pushed down by barOffset.
		int y = Platform.getHeight() - 25 - h;
		y += barOffset;
		GameScreen2.drawFramedBox( g, baseX, y,
				w, captionWidgets[ focusIndex ].contentHeight,
				0 );
		captionWidgets[ focusIndex ].paint( g, baseX, y );
		spriteSet[ 228 ].paint( g, baseX - 2, y + ( h >> 1 ) );
		spriteSet[ 229 ].paint( g, baseX + w + 2, y + ( h >> 1 ) );
		if( currentState != 1002 )
		{
			spriteSet[ 227 ].paint( g, baseX + ( w >> 1 ), y - 2 );
			spriteSet[ 226 ].paint( g, baseX + ( w >> 1 ), y + h + 2 );
		}
		if( currentState == 1002 )
			return;
		spriteSet[ 227 ].paint( g, baseX + ( w >> 1 ), y - 2 );
		spriteSet[ 226 ].paint( g, baseX + ( w >> 1 ), y + h + 2 );
	}

	public final void releaseSprites()
	{
		for( int i = 0; i < spriteSet.length; i++ )
		{
			// Only sprites loaded on request (state 2) are dropped; state-5 sprites and the slot
			// tables stay.
			if( spriteStates[ i ] == 2 && spriteSet[ i ] != null )
			{
				spriteSet[ i ] = null;
				spriteStates[ i ] = 0;
			}
		}
		// The cached images are dropped too, so the next loadStep reads them again.
		backgroundImage = null;
		titleImage = null;
		helpImage = null;
	}

	public final boolean isInMenu()
	{
		if( currentState < 1000 )
			return true;
		return false;
	}

	/**
	 * Shows message 65 when the day has changed since the last visit and GameScreen2 has a text
	 * for the number of days gone.
	 */
	private void checkDayChange()
	{
		if( DCNavy.player.hasProfile() )
		{
			// A first visit just stores today, so no message shows.
			if( DCNavy.player.lastDay == 0 )
				DCNavy.player.lastDay = currentDay();
			if( DCNavy.player.lastDay != currentDay() )
			{
				int lostTextId;
				// With lastDay d and today d + 3, the text comes from getItemValue(3). When it
				// returns -1, lastDay is left unchanged, so the day gap keeps growing until a text
				// exists.
				if( ( lostTextId = GameScreen2.getItemValue( currentDay()
						- DCNavy.player.lastDay ) ) != -1 )
				{
					String template = Platform.getString( 285 );
					String lost = Platform.getString( lostTextId );
					String txt = Platform.format( template,
							new String[] { lost } );
					widgets[ 65 ].setItem( 0, 1, txt, null, 0 );
					widgets[ 65 ].setSize( screenWidth, screenHeight );
					nextState = 65;
					DCNavy.player.lastDay = currentDay();
				}
			}
		}
	}

	/**
	 * Starts one of three sounds, picked at random, with loop argument -1.
	 */
	public static void playAmbient()
	{
		int sound = 65571;
		int i = GameScreen2.nextRandom() % 3;
		if( i == 1 )
			sound = 65572;
		else if( i == 2 )
			sound = 65573;
		Platform.playSound( sound, -1 );
		Platform.startSound();
	}

	private static int currentDay()
	{
		long ticks = System.currentTimeMillis();
		// Whole days since the epoch in UTC; integer division drops the time of day.
		return (int) ( ticks / ( 1000 * 60 * 60 * 24 ) );
	}

	/**
	 * Builds leaderboard list 91. The order table maps "0", "1", and so on to keys in rows, and
	 * each row's "tl" entry is its title. Every item returns 512, and the chosen index goes to the
	 * host as request 13.
	 */
	public final void buildLeaderboardMenu( Hashtable rows, Hashtable order )
	{
		int count = order.size();
		widgets[ 91 ] = new Menu();
		widgets[ 91 ].setLayout( 0, count, 0 );
		widgets[ 91 ].setTitle( Platform.getString( 266 ), null, 1 );
		for( int i = 0; i < count; i++ )
		{
			Hashtable meta;
			meta = (Hashtable)rows
							.get( order.get( "" + i ) );
			String title = (String)meta.get( "tl" );
			widgets[ 91 ].setItem( i, 0, title, null, 512 );
		}
		widgets[ 91 ].setCommand( 0, 0 );
		widgets[ 91 ].setCommand( 5, 1 );
		widgets[ 91 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Builds table screen 92 from a table's "td" cells. Row 0 is the header and is not shown, and
	 * it is searched for a "rank" column.
	 */
	public final void buildTableMenu( Hashtable tables, String name )
	{
		String[][] cells;
		Hashtable table = ( Hashtable )tables.get( name );
		cells = ( String[][] )table.get( "td" );
		widgets[ 92 ] = new Menu();
		// One row per data row plus one spare, which leaves room for the "..." line.
		widgets[ 92 ].setLayout( 1, cells.length + 1, 0 );
		widgets[ 92 ].setTitle( ( String )table.get( "tl" ), null, 1 );
		int rankIndex = -1;
		for( int i = 0; i < cells[ 0 ].length; i++ )
		{
			if( cells[ 0 ][ i ].equals( "rank" ) )
			{
				rankIndex = i;
				break;
			}
		}
		int lastRank = 1;
		int currentRow = 0;
		boolean gapShown = false;
		for( int i = 1; i < cells.length; i++ )
		{
			String row = "";
			// In each row, the rank gets ". ", the second-to-last cell gets ": ", the last cell
			// nothing, and the rest a space: {"3", "name", "120"} becomes "3. name: 120".
			for( int j = 0; j < cells[ i ].length; j++ )
				if( j == rankIndex )
					row += cells[ i ][ j ] + ". ";
				else
					if( j == cells[ i ].length - 2 )
						row += cells[ i ][ j ] + ": ";
					else
						if( j == cells[ i ].length - 1 )
							row += cells[ i ][ j ];
						else
							row += cells[ i ][ j ] + " ";
			// A "..." line is added once, before the first rank more than one above the previous;
			// lastRank starts at 1, so ranks 1, 2, 3, 10 get "..." before 10. Rank cells must
			// parse as integers.
			if( rankIndex > -1 && !gapShown )
			{
				int rank;
				if( ( rank = Integer.parseInt( cells[ i ][ rankIndex ] ) ) > lastRank + 1 )
				{
					widgets[ 92 ].setItem( currentRow++, 1, "...",
							null, 0 );
					gapShown = true;
				}
				lastRank = rank;
			}
			widgets[ 92 ].setItem( currentRow++, 1, row, null, 0 );
		}
		widgets[ 92 ].setCommand( 5, 1 );
		widgets[ 92 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Builds account status 82: name, PIN (or placeholder 321 when it is shorter than four
	 * characters), login and score, then a note and a left command that depend on the account
	 * type.
	 */
	public final void buildStatusMenu()
	{
		widgets[ 82 ] = new Menu();
		widgets[ 82 ].setLayout( 1, 5, 0 );
		widgets[ 82 ].setTitle( Platform.getString( 304 ), null, 1 );
		String str = Platform.format( Platform.getString( 306 ),
				new String[] { DCNavy.player.name } );
		widgets[ 82 ].setItem( 0, 1, str, null, 0 );
		String pin;
		if( DCNavy.getPin().length() >= 4 )
		{
			pin = Platform.format( Platform.getString( 307 ),
					new String[] { "" + DCNavy.getPin() } );
		}
		else
			pin = Platform.format( Platform.getString( 307 ),
					new String[] { Platform.getString( 321 ) } );

		widgets[ 82 ].setItem( 1, 1, pin, null, 0 );
		String username = Platform.format( Platform.getString( 308 ),
				new String[] { "" + DCNavy.player.getLogin() } );
		widgets[ 82 ].setItem( 2, 1, username, null, 0 );
		String score = Platform.format( Platform.getString( 309 ),
				new String[] { "" + DCNavy.player.getScore() } );
		widgets[ 82 ].setItem( 3, 1, score, null, 0 );
		// Type 0 gets command 30, which opens 93; types 1 and 2 get 12, which opens 97; type 3
		// gets no left command.
		switch( DCNavy.getAccountType() )
		{
		case 0:
			widgets[ 82 ].setItem( 4, 1, "\\n"
					+ Platform.getString( 310 ), null, 0 );
			widgets[ 82 ].setCommand( 30, 0 );
			break;
		case 1:
		case 2:
			widgets[ 82 ].setItem( 4, 1, "\\n"
					+ Platform.getString( 311 ), null, 0 );
			widgets[ 82 ].setCommand( 12, 0 );
			break;
		case 3:
			widgets[ 82 ].setItem( 4, 1, "\\n"
					+ Platform.getString( 312 ), null, 0 );
			break;
		}
		widgets[ 82 ].setCommand( 5, 1 );
		widgets[ 82 ].setSize( screenWidth, screenHeight );
	}

	/**
	 * Runs the entry setup of the current screen again; nothing happens when no screen is set.
	 */
	public final void refreshState()
	{
		if( currentState != -1 )
			enterScreen( currentState );
	}

	/**
	 * Starts a new player under the given name and rebuilds the slot menus, because they list the
	 * player's items.
	 */
	private void saveNameAndContinue( String name )
	{
		DCNavy.player.reset( true );
		DCNavy.player.name = name;
		buildSlotMenus();
		nextState = 1004;
	}

	/**
	 * Opens overlay 99 over the current screen and remembers the screen for the return. Nothing
	 * happens when 99 is already shown or queued, or when no screen is set.
	 */
	public final void openPopup()
	{
		if( currentState == 99 || currentState == -1
				|| nextState == 99 )
			return;
		// A glide in progress is dropped so that update() does not finish it behind the overlay.
		transitioning = false;
		pendingState = currentState;
		nextState = 99;
	}

	/**
	 * Draws the world, tiled over with the background image, and an empty menu panel at the menu
	 * area position.
	 */
	private void paintEmptyPanel( Graphics g )
	{
		paintWorld( g, true );
		int x = Platform.getWidth() - screenWidth >> 1;
		int y = Platform.getHeight() - screenHeight >> 1;
		Menu.drawBox( g, x, y, screenWidth, screenHeight, 10397814,
				12632627, 4 );
		GameScreen2.drawFramedBox( g, x, y, screenWidth, screenHeight, 0 );
	}

	/**
	 * When skipOnline is set, every request except 5 goes to screen 101 instead, and returnState is
	 * stored so the user can come back.
	 */
	private void requestAction( int code )
	{
		if( DCNavy.skipOnline && code != 5 )
		{
			returnState = currentState;
			nextState = 101;
			return;
		}
		pendingCode = code;
	}

	/**
	 * Drops all menus and captions; they must be built again by the final load step before any
	 * state is entered or painted.
	 */
	public final void reset()
	{
		labels = null;
		captionWidgets = null;
		widgets = new Menu[108];
	}

	/**
	 * Keeps the unit selection within a new player count by going back to unit 0.
	 */
	public final void wrapSelection( int count )
	{
		if( selectedUnit >= count )
			selectedUnit = 0;
	}

	/**
	 * Hands the title and text to MenuScreen for the page the host shows for requests 2 and 3.
	 */
	private static void setLinkPage( String title, String text )
	{
		MenuScreen.setTitle( title );
		MenuScreen.setText( text );
	}
}
