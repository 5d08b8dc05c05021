/*
 * Runs ClientInfo end to end over HTTP against a GameServer started fresh for each test. send
 * builds the endpoint URL from the server's port, opens an HttpConnection through Connector, gives
 * it and the parameters to a ClientInfo and runs it on the test thread. reply also demands status
 * 2 and returns the decoded response table. register creates an account with a chained request,
 * and later tests reuse its token for calls that need one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ClientInfo's exchange and encoding, against the stand-in server (NetworkRequest needs the whole game to compile). */
public class ClientInfoTest {

	private GameServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, which send reads back through port().
		server = GameServer.start(0);
	}

	@After
	public void stop() {
		// Stopping after each test means every test talks to a newly started server.
		server.stop();
	}

	private ClientInfo send(String endpoint, Hashtable params) throws Exception {
		String url = "http://localhost:" + server.port() + "/services/adapter/1075/" + endpoint;
		ClientInfo worker = new ClientInfo((HttpConnection) Connector.open(url), null, null);
		worker.setParams(params);
		// run() is called directly, not through a Thread, so the exchange has finished when send
		// returns.
		worker.run();
		return worker;
	}

	private Hashtable reply(String endpoint, Hashtable params) throws Exception {
		ClientInfo worker = send(endpoint, params);
		// Any status other than 2 fails the test before the response is read; unknownEndpointFails
		// expects 3 from send instead.
		assertEquals(2, worker.status);
		return worker.getResponse();
	}

	private Hashtable register(String name) throws Exception {
		Hashtable p = new Hashtable();
		p.put("accountName", name);
		// Deriving did from the name's hashCode gives the same value each time for the same name.
		p.put("did", new Integer(name.hashCode()));
		// The reply holds one sub-table per chained path, keyed by that path, next to a top-level
		// retc.
		p.put("*chain*", new String[] { "/reg/newAccount", "/cafe/getTrophyNames" });
		return reply("reg/newAccount", p);
	}

	@Test
	public void chainedRequestIsAnsweredPerEndpoint() throws Exception {
		Hashtable r = register("alice");
		assertEquals(new Integer(0), r.get("retc"));
		assertNotNull(((Hashtable) r.get("/reg/newAccount")).get("tok"));
		Vector tro = (Vector) ((Hashtable) r.get("/cafe/getTrophyNames")).get("tro");
		assertEquals(5, tro.size());
		// Checks that the encoding keeps the number type: tag must come back as an Integer, not as
		// a String.
		assertEquals(Integer.class, ((Hashtable) tro.elementAt(0)).get("tag").getClass());
	}

	@Test
	public void returnCodeOfAFailedChainReachesTheCaller() throws Exception {
		Hashtable p = new Hashtable();
		p.put("tok", ((Hashtable) register("bob").get("/reg/newAccount")).get("tok"));
		p.put("*chain*", new String[] { "/cafe/getTrophyNames", "/avatar/getAvatar", "/cafe/getCafe" });
		// A failing chain's return code, 1950 here, is reported at the top level of the reply.
		assertEquals(new Integer(1950), reply("cafe/getTrophyNames", p).get("retc"));
		p.put("tok", "none");
		p.remove("*chain*");
		// Without a chain and with an unknown token, the top-level retc is 3.
		assertEquals(new Integer(3), reply("cafe/getCafe", p).get("retc"));
	}

	@Test
	public void reportedStatsComeBackAsTypedLeaderboardColumns() throws Exception {
		Hashtable p = new Hashtable();
		p.put("tok", ((Hashtable) register("carol").get("/reg/newAccount")).get("tok"));
		Vector rows = new Vector();
		Hashtable row = new Hashtable();
		row.put("PT-SC", new Integer[] { new Integer(700) });
		rows.addElement(row);
		Hashtable pt = new Hashtable();
		pt.put("table", rows);
		Hashtable data = new Hashtable();
		data.put("PT", pt);
		p.put("data", data);
		p.put("chips", new Integer(700));
		reply("stats/reportStats", p);
		// The same parameter table is reused; adding "table" names the board to read back.
		p.put("table", "PT");
		Hashtable table = (Hashtable) ((Hashtable) reply("stats/getLeaderBoard", p).get("tables")).get("PT");
		Vector cols = (Vector) table.get("table");
		Object names = ((Hashtable) cols.elementAt(1)).get("name");
		Object totals = ((Hashtable) cols.elementAt(2)).get("PT-SC");
		// typeOf gives 12 for the names column and 8 for the totals column, matching String[] and
		// Integer[] casts below.
		assertEquals(12, ClientInfo.typeOf(names));
		assertEquals(8, ClientInfo.typeOf(totals));
		assertEquals("carol", ((String[]) names)[0]);
		assertEquals(new Integer(700), ((Integer[]) totals)[0]);
	}

	@Test
	public void unknownEndpointFails() throws Exception {
		// send is used rather than reply, because reply would fail on any status but 2.
		assertEquals(3, send("no/such", new Hashtable()).status);
	}
}
