import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Array;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online jobs against the stand-in server: account, clubs, leaderboards, link screen and banner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest {
	/**
	 * Canvas key codes. The jobs share one running game and server and run in name order, so j09
	 * creates the profile the later jobs use.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	private static GameServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = GameServer.start(0);
		// Setting 13 points the game at the local server.
		MidpTestSupport.startGame("13", "http://localhost:" + server.port() + "/", "5", "on", "6", "on", "8", "5551234567");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** A field of a game object (static when o is null), by reflection. */
	static Object get(Object o, String name) {
		try {
			// A null object reads a static field of DCNavy; a Class reads a static field of that
			// class.
			Class c = o == null ? DCNavy.class : o instanceof Class ? (Class) o : o.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object read(String name) throws Exception {
		return read(null, name);
	}

	static Object read(final Object o, final String name) throws Exception {
		final Object[] v = new Object[1];
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				v[0] = get(o, name);
			}
		});
		return v[0];
	}

	static String st() {
		GameScreen t = DCNavy.tableView;
		Object r = get(null, "serverRequest");
		return "screen " + get(null, "screen") + (t == null ? "" : " state " + t.currentState + "/" + t.nextState)
				+ (r == null ? "" : " request " + ((NetworkRequest) r).state + " " + ((NetworkRequest) r).returnCode);
	}

	/** Waits for a screen and (on screen 3, unless -1) a settled table-view state. */
	static void until(final int screen, final int state) throws Exception {
		final String[] last = new String[1];
		boolean ok = MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
			public boolean holds() {
				last[0] = st();
				GameScreen t = DCNavy.tableView;
				// A settled screen has no pending screen switch and, when a state is asked for, no
				// next state.
				return ((Integer) get(null, "screen")).intValue() == screen && get(null, "pendingScreen").equals(new Integer(-1))
						&& (state == -1 || t.currentState == state && t.nextState == -1);
			}
		}, 20000);
		assertTrue("want " + screen + "/" + state + ", have " + last[0], ok);
	}

	static void keys(int... k) throws Exception {
		for (int i = 0; i < k.length; i++) {
			MidpTestSupport.press(k[i]);
		}
	}

	static void type(String s) throws Exception {
		for (int i = 0; i < s.length(); i++) {
			MidpTestSupport.press(s.charAt(i));
		}
	}

	/** Moves the highlight of the menu on display to the row with that item value and selects it. */
	static void pick(int value) throws Exception {
		// At most 10 DOWN steps; each pass fails at once if no row holds the value. With duplicate
		// values, the last such row is the one aimed at.
		for (int n = 0; n < 10; n++) {
			final int[] at = new int[2];
			MidpTestSupport.onEventThread(new Runnable() {
				public void run() {
					Menu m = ((Menu[]) get(DCNavy.tableView, "widgets"))[DCNavy.tableView.currentState];
					Object rows = get(m, "rows");
					at[1] = m.selectedIndex;
					at[0] = -1;
					for (int i = 0; i < Array.getLength(rows); i++) {
						Object row = Array.get(rows, i);
						if (row != null && ((Integer) get(row, "value")).intValue() == value) {
							at[0] = i;
						}
					}
				}
			});
			assertTrue("no item " + value + " on " + st(), at[0] >= 0);
			if (at[0] == at[1]) {
				keys(FIRE);
				return;
			}
			keys(DOWN);
		}
	}

	/** Moves the map cursor to point p (left steps cycle through all five) and selects it. */
	static void point(int p) throws Exception {
		for (int n = 0; n < 5 && !read(DCNavy.tableView, "focusIndex").equals(new Integer(p)); n++) {
			keys(LEFT);
		}
		keys(FIRE);
	}

	/** Waits for the map, passing the notices shown on the way (21 news, 47 refresh link offer). */
	static void map() throws Exception {
		// Up to four notices; notice 47 is dismissed with the right soft key, the others with the
		// left.
		for (int n = 0; n < 4; n++) {
			MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
				public boolean holds() {
					int s = DCNavy.tableView == null ? -1 : DCNavy.tableView.currentState;
					return get(null, "screen").equals(new Integer(3)) && DCNavy.tableView.nextState == -1
							&& (s == 1001 || s == 21 || s == 47);
				}
			}, 20000);
			int s = ((Integer) read(DCNavy.tableView, "currentState")).intValue();
			if (s == 1001) {
				return;
			}
			keys(s == 47 ? SOFT_R : SOFT_L);
		}
		until(3, 1001);
	}

	/** First start: the intro, a new local profile "alice", then the map. */
	static void newProfile(String name) throws Exception {
		until(5, -1);
		keys(SOFT_L);
		until(1, -1);
		keys('5');
		until(2, -1);
		keys('5');
		until(3, 1003);
		keys(FIRE);
		until(3, 42);
		keys(SOFT_L);
		until(3, 80);
		pick(16);
		until(3, 16);
		keys(SOFT_R);
		until(3, 90);
		type(name);
		keys(FIRE);
		until(3, 43);
		keys(SOFT_L);
		until(3, 44);
		keys(SOFT_L);
		until(3, 1001);
	}

	static GameServer.Account account(String name) {
		return (GameServer.Account) ((java.util.Map) get(server, "byName")).get(name);
	}

	static GameServer.Club club(int id) {
		return ((java.util.List<GameServer.Club>) get(server, "clubs")).get(id - 1);
	}

	/** Register, validate by phone, set the PIN, sync, wipe the phone's data and log back in (a wrong PIN first). */
	@Test
	public void j09OnlineAccount() throws Exception {
		newProfile("alice");
		point(3);
		until(3, 76);
		keys(SOFT_R);
		until(3, 41);
		keys(SOFT_L);
		until(24, -1);
		map();
		assertEquals(account("ALICE").tok, read("token"));
		point(3);
		until(3, 68);
		pick(513);
		until(3, 82);
		keys(SOFT_L);
		until(3, 93);
		pick(510);
		until(3, 94);
		assertEquals(new Integer(1), read("accountType"));
		keys(SOFT_L);
		map();
		point(3);
		until(3, 68);
		pick(513);
		until(3, 82);
		keys(SOFT_L);
		until(3, 97);
		pick(96);
		until(3, 96);
		// The PIN is the one the server issued for the account.
		String pin = account("ALICE").pin;
		type(pin);
		pick(514);
		until(3, 82);
		assertEquals(new Integer(3), read("accountType"));
		keys(SOFT_R);
		until(3, 68);
		pick(69);
		until(3, 69);
		keys(SOFT_L);
		until(20, -1);
		map();
		assertEquals(new Integer(2), read("userCount"));
		assertTrue(((java.util.Map) get(server, "boards")).containsKey("PT"));
		keys(SOFT_R);
		until(3, 74);
		pick(78);
		until(3, 78);
		pick(37);
		until(3, 37);
		keys(SOFT_L);
		until(3, 42);
		// Wiping the phone's data cleared the token.
		assertEquals("", read("token"));
		keys(SOFT_L);
		until(3, 80);
		pick(83);
		until(3, 83);
		type("alice");
		keys(DOWN);
		// A PIN that differs from the real one, for the refused login.
		type(pin.equals("1234") ? "4321" : "1234");
		pick(509);
		until(44, -1);
		keys(FIRE);
		until(3, 83);
		// DOWN moves to the PIN field, and four '*' delete the wrong 4-digit PIN.
		keys(DOWN, '*', '*', '*', '*');
		type(pin);
		pick(509);
		until(28, -1);
		map();
		assertEquals(account("ALICE").tok, read("token"));
		assertEquals(new Integer(3), read("accountType"));
	}

	/** Create a club, join another by passcode (a wrong one first), then rejoin the first from the saved list. */
	@Test
	public void j10Clubs() throws Exception {
		point(3);
		until(3, 68);
		pick(66);
		until(3, 66);
		type("navy");
		pick(503);
		until(34, -1);
		map();
		assertEquals("navy", club(2).name);
		assertEquals(new Integer(2), read("cafeId"));
		point(3);
		until(3, 68);
		pick(504);
		until(3, 67);
		pick(89);
		until(3, 89);
		type("nosuch");
		pick(504);
		until(44, -1);
		keys(FIRE);
		until(3, 89);
		// Six '*' delete "nosuch" before the real passcode is typed.
		for (int i = 0; i < 6; i++) {
			keys('*');
		}
		type(club(1).passcode);
		pick(504);
		until(35, -1);
		map();
		assertEquals(new Integer(1), read("cafeId"));
		point(3);
		until(3, 68);
		pick(504);
		until(3, 67);
		// The saved club's position in savedNames is used as the item value to pick.
		pick(java.util.Arrays.asList((String[]) read(DCNavy.tableView, "savedNames")).indexOf("navy"));
		until(35, -1);
		map();
		assertEquals(new Integer(2), read("cafeId"));
	}

	/** A request whose connection can't be opened shows its error panel at once, before any tick. */
	@Test
	public void j11ConnectFailureShowsTheError() throws Exception {
		final Object[] v = new Object[2];
		MidpTestSupport.onEventThread(new Runnable() {
			public void run() {
				NetworkRequest r = new NetworkRequest();
				String url = NetworkRequest.baseUrl;
				boolean skip = DCNavy.skipOnline;
				NetworkRequest.baseUrl = "nosuch://localhost/";
				r.addToChain(13, null);
				v[0] = new Integer(r.connect());
				// the failure marks the session (skipOnline); the jobs after this one go on without it
				NetworkRequest.baseUrl = url;
				DCNavy.skipOnline = skip;
				try {
					r.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
				} catch (RuntimeException e) {
					v[1] = e;
				}
			}
		});
		assertEquals(new Integer(-1), v[0]);
		// Painting a request that failed to connect must not throw.
		assertEquals(null, v[1]);
	}

	/** The list of boards, then the table of one: the synced player's row. */
	@Test
	public void j11Leaderboards() throws Exception {
		point(4);
		until(3, 85);
		pick(511);
		until(36, -1);
		until(3, 91);
		pick(512);
		until(37, -1);
		until(3, 92);
		assertEquals("1. alice: 0", ((Menu[]) get(DCNavy.tableView, "widgets"))[92].getText(0));
		keys(SOFT_R);
		until(3, 91);
		keys(SOFT_R);
		until(3, 85);
		keys(SOFT_R);
		map();
	}

	/** Five accepted visits to the link screen grant award 20204; the banner opens and closes. */
	@Test
	public void j12LinkAndBanner() throws Exception {
		point(3);
		until(3, 68);
		// The first four visits return to state 68; the fifth shows award screen 17 instead.
		for (int n = 0; n < 5; n++) {
			pick(502);
			until(11, -1);
			keys(SOFT_L);
			if (n < 4) {
				until(3, 68);
			}
		}
		until(17, -1);
		assertEquals(1, DCNavy.player.getAwardCount(new Integer(20204)));
		keys(SOFT_L);
		until(3, 68);
		pick(507);
		until(12, -1);
		keys(FIRE);
		until(3, 68);
		pick(507);
		until(12, -1);
		// The banner also closes with the right soft key, not only FIRE.
		keys(SOFT_R);
		until(3, 68);
	}
}
