// Stand-in for the game's server (see the class comment below).
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's web service (the "services/adapter" server the client posts to): a
 * small HTTP server on localhost keeping accounts, avatars, clubs and leaderboards in memory.
 * Bodies use ClientInfo's encoding. Run: java -cp <classes> GameServer [port]; the client's
 * setting 13 is then "http://localhost:<port>/". A PIN that would go out by SMS is printed.
 */
public final class GameServer implements HttpHandler {

	static final String PREFIX = "/services/adapter/";

	static final String[] PATHS = {
			"reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "account/isAccountValidated",
			"avatar/getAvatar", "avatar/createAvatar", "avatar/updateAvatar", "stats/reportStats",
			"stats/getLeaderBoardList", "stats/getLeaderBoard", "cafe/createCafe", "cafe/joinCafe",
			"cafe/getCafe", "cafe/getTrophyNames", "misc/getHotChocolate" };

	// award tags the client knows: tag, text id of its name (placeholder "[id]"), order
	private static final int[][] TROPHIES = {
			{ 21414, 399, 2 }, { 21415, 400, 1 }, { 21614, 401, 0 }, { 20203, 341, 3 }, { 20204, 340, 4 } };

	// chips a club collects in each level before the next, as the client's level bar
	private static final int[] LEVEL_CHIPS = { 28500, 48000, 60000, 120000 };

	static final class Account {
		String name, tok, pin;
		int did;
		Hashtable props;
		Vector inv = new Vector();
		Club club;
	}

	static final class Club {
		int id, sc, le = 1, levelChips;
		String name, passcode;
		List<Account> members = new ArrayList<Account>();
	}

	static final class Board {
		int gid;
		String column;
		Map<Account, Integer> totals = new HashMap<Account, Integer>();
	}

	private final Map<String, Account> byToken = new HashMap<String, Account>();
	private final Map<String, Account> byName = new HashMap<String, Account>();
	private final List<Club> clubs = new ArrayList<Club>();
	private final Map<String, Board> boards = new LinkedHashMap<String, Board>();
	private final Random random = new Random();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("GameServer on port " + server.port());
	}

	/** Starts a server on localhost; port 0 picks a free one. */
	public static GameServer start(int port) throws IOException {
		GameServer server = new GameServer();
		server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int slash = path.indexOf('/', PREFIX.length());
		byte[] body = null;
		try {
			if ("POST".equals(exchange.getRequestMethod()) && path.startsWith(PREFIX) && slash > 0) {
				Hashtable request = (Hashtable) ClientInfo.decode(new DataInputStream(exchange.getRequestBody()));
				Hashtable reply;
				synchronized (this) {
					reply = answer(path.substring(slash + 1), request);
				}
				if (reply != null) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					ClientInfo.encode(new DataOutputStream(buf), reply);
					body = buf.toByteArray();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	/** A chain answers each endpoint under "/"+path; the first failure ends it with its retc. */
	Hashtable answer(String endpoint, Hashtable request) {
		Hashtable top = new Hashtable();
		String[] chain = (String[]) request.get("*chain*");
		for (int i = 0; i < (chain == null ? 1 : chain.length); i++) {
			String path = chain == null ? endpoint : chain[i].substring(1);
			Hashtable reply = call(path, request);
			if (reply == null) {
				return null;
			}
			if (reply.containsKey("retc")) {
				return reply;
			}
			if (chain == null) {
				top = reply;
			} else {
				top.put(chain[i], reply);
			}
		}
		top.put("retc", new Integer(0));
		return top;
	}

	private Hashtable call(String path, Hashtable req) {
		if (!Arrays.asList(PATHS).contains(path)) {
			return null;
		}
		if (path.equals("reg/newAccount")) {
			return newAccount(req);
		}
		if (path.equals("account/login")) {
			Account acc = byName.get(upper(req.get("un")));
			if (acc == null) {
				return fail(100, "unknown account");
			}
			if (acc.pin == null || !acc.pin.equals(req.get("pin"))) {
				return fail(102, "wrong pin");
			}
			return table("tok", acc.tok);
		}
		if (path.equals("cafe/getTrophyNames")) {
			Vector tro = new Vector();
			for (int i = 0; i < TROPHIES.length; i++) {
				Hashtable t = table("tag", new Integer(TROPHIES[i][0]));
				t.put("name", "[" + TROPHIES[i][1] + "]");
				t.put("desc", String.valueOf(TROPHIES[i][2]));
				tro.addElement(t);
			}
			return table("tro", tro);
		}
		Account acc = req.get("tok") == null ? null : byToken.get(req.get("tok"));
		if (acc == null) {
			return fail(3, "unknown token");
		}
		if (path.equals("account/validateAccountWithPhoneNumber")) {
			String phone = (String) req.get("fph");
			if (phone == null || !phone.matches("\\+?[0-9]{7,15}")) {
				return fail(1, "phone number");
			}
			acc.pin = String.valueOf(1000 + random.nextInt(9000));
			System.out.println("SMS to " + phone + ": PIN " + acc.pin + " for " + acc.name);
			return table("vm", "outofband");
		}
		if (path.equals("account/isAccountValidated")) {
			Hashtable r = table("val", Boolean.valueOf(acc.pin != null));
			r.put("pin", acc.pin == null ? "" : acc.pin);
			return r;
		}
		if (path.equals("avatar/getAvatar")) {
			if (acc.props == null) {
				return fail(1950, "no avatar");
			}
			Hashtable prof = table("props", acc.props);
			prof.put("inv", acc.inv);
			return table("prof", prof);
		}
		if (path.equals("avatar/createAvatar") || path.equals("avatar/updateAvatar")) {
			Hashtable prof = (Hashtable) req.get("prof");
			if (path.equals("avatar/updateAvatar")) {
				prof = prof == null ? null : (Hashtable) prof.get("change");
			} else if (Boolean.TRUE.equals(req.get("del"))) {
				acc.props = null;
				acc.inv = new Vector();
			}
			if (acc.props == null) {
				acc.props = new Hashtable();
			}
			if (prof != null && prof.get("props") != null) {
				acc.props.putAll((Hashtable) prof.get("props"));
			}
			if (prof != null && prof.get("inv") != null) {
				acc.inv = (Vector) prof.get("inv");
			}
			return new Hashtable();
		}
		if (path.equals("stats/reportStats")) {
			return reportStats(acc, req);
		}
		if (path.equals("misc/getHotChocolate")) {
			Club hot = null;
			for (Club c : clubs) {
				if (c != acc.club && !c.members.isEmpty() && (hot == null || c.sc > hot.sc)) {
					hot = c;
				}
			}
			Hashtable r = new Hashtable();
			if (hot != null) {
				r.put("hotc", String.valueOf(hot.id));
				r.put("hclabel", hot.name);
				r.put("hclink", "http://localhost:" + port() + "/cafe/" + hot.id);
			}
			return r;
		}
		if (path.equals("cafe/createCafe")) {
			String name = req.get("name") == null ? "" : ((String) req.get("name")).trim();
			if (name.length() == 0) {
				return fail(1200, "club name");
			}
			if (clubNamed(name) != null) {
				return fail(1201, "club name taken");
			}
			join(acc, newClub(name));
			return cafeReply(acc, req);
		}
		if (path.equals("cafe/joinCafe")) {
			Club club = acc.club;
			if (req.get("passcode") != null) {
				club = null;
				for (Club c : clubs) {
					if (c.passcode.equalsIgnoreCase((String) req.get("passcode"))) {
						club = c;
					}
				}
				if (club == null) {
					return fail(1204, "unknown passcode");
				}
			} else if (club == null) {
				// no passcode: the account's own club
				club = clubNamed(acc.name);
				club = club == null ? newClub(acc.name) : club;
			}
			join(acc, club);
			return cafeReply(acc, req);
		}
		if (path.equals("cafe/getCafe")) {
			return acc.club == null ? fail(1208, "no club") : cafeReply(acc, req);
		}
		if (path.equals("stats/getLeaderBoardList")) {
			Vector lb = new Vector();
			int max = intOf(req.get("max"), 0);
			for (Map.Entry<String, Board> e : boards.entrySet()) {
				if (max == 0 || lb.size() < max) {
					Hashtable t = table("nm", e.getKey());
					t.put("tl", e.getKey());
					t.put("gid", new Integer(e.getValue().gid));
					lb.addElement(t);
				}
			}
			return table("lb", lb);
		}
		if (path.equals("stats/getLeaderBoard")) {
			Hashtable tables = new Hashtable();
			String[] names = ((String) req.get("table")).split(",");
			for (int i = 0; i < names.length; i++) {
				Board b = boards.get(names[i].trim().toUpperCase());
				if (b != null) {
					tables.put(names[i].trim(), leaderboard(b, acc, intOf(req.get("maxtop"), 5), intOf(req.get("maxadj"), 3)));
				}
			}
			return table("tables", tables);
		}
		return null;
	}

	private Hashtable newAccount(Hashtable req) {
		int did = intOf(req.get("did"), 0);
		for (Account a : byToken.values()) {
			if (a.did == did) {
				Hashtable r = table("tok", a.tok);
				r.put("un", a.name);
				return r;
			}
		}
		String name = (String) req.get("accountName");
		if (name == null || name.trim().length() < 3) {
			return fail(1, "account name");
		}
		if (byName.containsKey(upper(name))) {
			return fail(1, "account name taken");
		}
		Account acc = new Account();
		acc.name = name.trim();
		acc.did = did;
		acc.tok = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		byToken.put(acc.tok, acc);
		byName.put(upper(acc.name), acc);
		return table("tok", acc.tok);
	}

	/** Chips go to the club (its level) and each reported table row to the leaderboard of its name. */
	private Hashtable reportStats(Account acc, Hashtable req) {
		int chips = intOf(req.get("chips"), 0);
		Club club = acc.club;
		if (club != null) {
			club.sc += chips;
			club.levelChips += chips;
			while (club.levelChips >= LEVEL_CHIPS[Math.min(club.le, LEVEL_CHIPS.length) - 1]) {
				club.levelChips -= LEVEL_CHIPS[Math.min(club.le, LEVEL_CHIPS.length) - 1];
				club.le++;
			}
		}
		Hashtable data = (Hashtable) req.get("data");
		for (Enumeration e = data == null ? new Hashtable().keys() : data.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Vector rows = (Vector) ((Hashtable) data.get(name)).get("table");
			Board b = boards.get(name.toUpperCase());
			if (b == null) {
				b = new Board();
				b.gid = boards.size() + 1;
				boards.put(name.toUpperCase(), b);
			}
			for (int i = 0; rows != null && i < rows.size(); i++) {
				Hashtable row = (Hashtable) rows.elementAt(i);
				for (Enumeration cols = row.keys(); cols.hasMoreElements();) {
					String col = (String) cols.nextElement();
					Integer[] values = (Integer[]) row.get(col);
					b.column = b.column == null ? col : b.column;
					int sum = intOf(b.totals.get(acc), 0);
					for (int k = 0; k < values.length; k++) {
						sum += values[k].intValue();
					}
					b.totals.put(acc, new Integer(sum));
				}
			}
		}
		return new Hashtable();
	}

	/** Columns rank, name and total: the top rows and the rows around the caller. */
	private Hashtable leaderboard(Board b, Account acc, int top, int adj) {
		List<Account> order = new ArrayList<Account>(b.totals.keySet());
		order.sort((x, y) -> b.totals.get(y).intValue() - b.totals.get(x).intValue());
		int mine = order.indexOf(acc);
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < order.size(); i++) {
			if (i < top || (mine >= 0 && Math.abs(i - mine) <= adj)) {
				shown.add(new Integer(i));
			}
		}
		Integer[] rank = new Integer[shown.size()];
		String[] names = new String[shown.size()];
		Integer[] totals = new Integer[shown.size()];
		for (int i = 0; i < rank.length; i++) {
			Account a = order.get(shown.get(i).intValue());
			rank[i] = new Integer(shown.get(i).intValue() + 1);
			names[i] = a.name;
			totals[i] = b.totals.get(a);
		}
		Vector columns = new Vector();
		columns.addElement(table("rank", rank));
		columns.addElement(table("name", names));
		columns.addElement(table(b.column == null ? "total" : b.column, totals));
		Hashtable t = table("cols", new Integer(3));
		t.put("rows", new Integer(rank.length));
		t.put("table", columns);
		return t;
	}

	/** The login/club reply: the caller's club, its progress and (with ia) its members' avatars. */
	private Hashtable cafeReply(Account acc, Hashtable req) {
		Club c = acc.club;
		Hashtable r = table("cafeid", new Integer(c.id));
		r.put("passcode", c.passcode);
		r.put("name", c.name);
		Hashtable pr = table("sc", new Integer(c.sc));
		pr.put("le", new Integer(c.le));
		pr.put("nt", new Integer(c.members.size()));
		r.put("pr", pr);
		if (Boolean.TRUE.equals(req.get("ia"))) {
			Vector ava = new Vector();
			int max = intOf(req.get("max"), 0);
			for (Account a : c.members) {
				if (a.props != null && (a != acc || !Boolean.FALSE.equals(req.get("sf"))) && (max == 0 || ava.size() < max)) {
					Hashtable entry = table("name", a.name);
					entry.put("props", a.props);
					entry.put("inv", Boolean.TRUE.equals(req.get("inv")) ? a.inv : new Vector());
					ava.addElement(entry);
				}
			}
			r.put("ava", ava);
		}
		return r;
	}

	private Club newClub(String name) {
		Club c = new Club();
		c.id = clubs.size() + 1;
		c.name = name;
		// the id part keeps passcodes unique
		c.passcode = (Integer.toString(c.id, 36) + Integer.toString(1296 + random.nextInt(45360), 36)).toUpperCase();
		clubs.add(c);
		return c;
	}

	private Club clubNamed(String name) {
		for (Club c : clubs) {
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	private static void join(Account acc, Club club) {
		if (acc.club != null) {
			acc.club.members.remove(acc);
		}
		acc.club = club;
		club.members.add(acc);
	}

	private static Hashtable fail(int retc, String msg) {
		Hashtable r = table("retc", new Integer(retc));
		r.put("msg", msg);
		return r;
	}

	private static Hashtable table(String key, Object value) {
		Hashtable t = new Hashtable();
		t.put(key, value);
		return t;
	}

	private static int intOf(Object value, int otherwise) {
		return value instanceof Integer ? ((Integer) value).intValue() : otherwise;
	}

	private static String upper(Object name) {
		return name == null ? "" : ((String) name).trim().toUpperCase();
	}
}
