/*
 * Builds one HTTP request to the game server's adapter service, runs it on a thread, and shows a
 * progress dialog while it runs and a result panel when it fails or is cancelled. A caller adds
 * endpoint paths with addToChain, opens the connection with connect, then runs the object; run
 * hands the merged parameters to a ClientInfo worker thread and polls its status. The state field,
 * written on the request thread, chooses which panel tick, paint and input handling use, with tick
 * copying it into lastState once that panel exists. finished and getResponse let the caller
 * collect the worker's response after a successful run.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class NetworkRequest implements Runnable {

    /**
     * Index into endpoints of the first request added, -1 until addToChain runs; it picks the URL
     * connect opens and the progress message.
     */
    public int endpointIndex;
    /**
     * String ids for Platform.getString, indexed by endpointIndex; the 18 entries match the 18
     * endpoints.
     */
    private int[] messageCodes;
    /**
     * Shared by every request and built by the first constructor that finds it null or empty.
     */
    public static String baseUrl;
    public boolean finished;
    /**
     * Holds up to six endpoint paths, so a request takes at most six addToChain calls.
     */
    private String[] chain;
    /**
     * Parameters merged from every addToChain call; a later value for the same key replaces the
     * earlier one.
     */
    private Hashtable params;
    private int chainLength;
    public ClientInfo worker;
    public HttpConnection connection;
    public DataOutputStream output;
    public DataInputStream input;
    public int returnCode;
    public Menu resultPanel;
    private Menu dialogPanel;
    public static Sprite loadingSprite;
    /**
     * 2 while running and 0 on success; below 3 shows the progress dialog. Failures set 4
     * (exception), 5 (worker failed or timed out), 6 (connect failed), 7 (empty response), 8
     * (nonzero retc) and 9 (user cancel).
     */
    public int state;
    /**
     * Set by showResult so paint lays out a new result panel on its first draw.
     */
    private boolean needsLayout;
    private int lastState;
    public static final String[] endpoints;

    public NetworkRequest() {
        endpointIndex = -1;
        messageCodes = new int[] {
            322, 323, 324, 327, 329, 327, 327, 326, 326, 328,
            329, 327, 327, 330, 330, 324, 324, 325
        };
        
        chain = new String[6];
        chainLength = 0;
        params = new Hashtable();
        
        String serverUrl = null;
        if ((baseUrl == null) || baseUrl.equals("")) {
            serverUrl = Platform.getSetting(13);
            if (serverUrl != null) {
                // Keeps the text after the second-to-last dot, uppercased: for a setting of the
                // form x.y.z:port/ this gives "Y.Z:PORT/", and the colon cut below leaves "Y.Z".
                // With fewer than two dots lastIndexOf returns -1, so the whole setting is kept.
                ClientInfo.serverDomain = serverUrl.substring(
                    serverUrl.lastIndexOf('.', serverUrl.lastIndexOf('.') - 1) + 1).toUpperCase();
                if (ClientInfo.serverDomain.indexOf(':') > -1) {
                    ClientInfo.serverDomain = 
                        ClientInfo.serverDomain.substring(0, ClientInfo.serverDomain.indexOf(':'));
                }
                // The setting and the fixed adapter path are joined with no separator added
                // between them.
                baseUrl = new StringBuffer()
                    .append(serverUrl)
                    .append("services/adapter/")
                    .append("1075")
                    .append("/")
                    .toString();
            }
        }
    }

    /**
     * Only the first call sets endpointIndex, so the URL and progress message come from the first
     * request; later calls only add their path and parameters.
     */
    public final void addToChain(int requestType, Hashtable reqParams) {
        if (endpointIndex == -1) {
            endpointIndex = requestType;
        }
        chain[chainLength] = endpoints[requestType];
        chainLength++;
        
        if (reqParams != null) {
            Enumeration paramKeys = reqParams.keys();
            while (paramKeys.hasMoreElements()) {
                String key = (String) paramKeys.nextElement();
                params.put(key, reqParams.get(key));
            }
        }
        
    }

    /**
     * Returns 0 once the connection is open and the progress dialog is built, otherwise -1 with
     * state 6 and a result panel. The dialog is built only on success, which is why paint checks
     * it for null.
     */
    public final int connect() {
        int result;
        try {
            String url = new StringBuffer().append(baseUrl)
                .append(endpoints[endpointIndex]).toString();
            connection = (HttpConnection) Connector.open(url);
            
            worker = new ClientInfo(connection, output, input);
            showDialog(null, Platform.getString(messageCodes[endpointIndex]));
            
            result = 0;
        } catch (SecurityException ex) {
            showResult(254, Platform.getString(255));
            state = 6;
            result = -1;
        } catch (ConnectionNotFoundException ex) {
            markError();
            state = 6;
            showResult(254, Platform.getString(257));
            result = -1;
        } catch(Exception ex) {
            markError();
            state = 6;
            showResult(254, Platform.getString(257));
            result = -1;
        }
        return result;
    }

    public synchronized void run () {
        try {
            state = 2;
            DCNavy.networkIdle = false;
            
            // With a single request this is the params table itself, so the ids and version added
            // below are also written into params.
            Hashtable reqParams = buildChainParams();
            reqParams.put("cid", new Integer(ClientInfo.cid));
            reqParams.put("did", new Integer(ClientInfo.did));
            reqParams.put("aid", new Integer(ClientInfo.aid));
            reqParams.put("ver", GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
            worker.setParams(reqParams);
            new Thread(worker).start();
            
            // Waits in 50 ms steps, with no limit, for the worker to leave status 0 before the
            // timed wait starts.
            while (worker.status == 0) {
                Thread.sleep(50);
            }
            
            // wait up to 35 seconds for the worker to finish or the user to cancel
            for (int i = 0; i < 35; i++) {
                Thread.sleep(1000);
                if (DCNavy.endRequested) {
                    state = 9;
                    worker.cancel();
                    showResult(254, Platform.getString(59));
                    DCNavy.endRequested = false;
                    if (endpointIndex == 7) { // avatar/updateAvatar
                        DCNavy.skipOnline = true;
                    }
                    break;
                } else {
                    if ((worker.status == 2) || (worker.status == 3)) break;
                }
            }
            
            // Status 2 is the only success. A timeout or status 3 both cancel the worker here; a
            // user cancel, state 9, has cancelled it already.
            if ((worker.status != 2) && (state != 9)) {
                markError();
                state = 5;
                worker.cancel();
                showResult(254, Platform.getString(257));
            } else {
                if (state != 9) {
                    Hashtable response = worker.getResponse();
                    // A response table with no entries counts as failure even though the worker
                    // reported status 2.
                    if (response.size() <= 0) {
                        markError();
                        state = 7;
                        showResult(254, Platform.getString(257));
                        worker = null;
                    } else {
                        // A response without "retc" is treated as success; a nonzero retc shows
                        // the server's "msg" text, or an empty message when none is sent.
                        if (response.containsKey("retc")) {
                            returnCode = 
                                ((Integer) response.get("retc")).intValue();
                            if (returnCode != 0) {
                                state = 8;
                                DCNavy.skipOnline = true;
                                String msg = "";
                                if (response.containsKey("msg")) {
                                    msg = msg + (String) response.get("msg");
                                }
                                showResult(254, msg);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            markError();
            state = 4;
            showResult(254, Platform.getString(257));
        }

        // State is still 2 only when no failure or cancel was recorded; 0 is what getResponse
        // needs, and a first login moves to loginMode 2.
        if (state == 2) {
            state = 0;
            if (DCNavy.loginMode == 0) {
                DCNavy.loginMode = 2;
            }
        }
        // Set on every path, failures included, so a finished request is successful only if state
        // is 0.
        finished = true;
    }

    /**
     * With two or more paths, copies params into a new table and adds "*chain*", each path
     * prefixed with a slash; for example account/login and avatar/getAvatar give
     * {"/account/login", "/avatar/getAvatar"}. With one path, params is returned as is.
     */
    private Hashtable buildChainParams() {
        Hashtable result = new Hashtable();
        String[] chainPaths;
        
        if (chainLength > 1) {
            chainPaths = new String[chainLength];
            for (int i = 0; i < chainLength; i++) {
                chainPaths[i] = new StringBuffer()
                    .append("/").append(chain[i])
                    .toString();
            }
            result.put("*chain*", chainPaths);
            
            Enumeration paramKeys = params.keys();
            while (paramKeys.hasMoreElements()) {
                String key = (String) paramKeys.nextElement();
                result.put(key, params.get(key));
            }
        } else {
            result = params;
        }
        return result;
    }

    /**
     * Returns null unless the run has finished with state 0.
     */
    public final Hashtable getResponse() {
        Hashtable result = null;
        if ((state == 0) && finished) {
            result = worker.getResponse();
        }
        return result;
    }

    /**
     * A titleCode of -1 omits the title; layout waits for paint, which sees needsLayout.
     */
    public final void showResult(int titleCode, String message) {
        needsLayout = true;
        resultPanel = null;
        resultPanel = new Menu();
        resultPanel.setLayout(2, 2, 0);
        if (titleCode != -1) {
            resultPanel.setTitle(Platform.getString(titleCode), null, 1);
        }
        resultPanel.setItem(0, 1, message, null, 0);
        resultPanel.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
        resultPanel.setCommand(1, 0);
        resultPanel.setFont(GameScreen.fontLarge);
    }
    
    public static void setLoadingSprite(Sprite newListener) {
        loadingSprite = newListener;
    }

    private void showDialog (String title, String message) {
        dialogPanel = null;
        dialogPanel = new Menu();
        dialogPanel.setLayout(2, 2, 3);
        if ((title == null) || (title == "")){
        } else {
            dialogPanel.setTitle(
                title, 
                null,
                1);
        }
        dialogPanel.setFont(GameScreen.fontLarge);
        // The spinner row appears only when a loading sprite was set; the message always takes row
        // 1.
        if (loadingSprite != null) {
            dialogPanel.setSpriteItem(
                0, 
                1, 
                null, 
                loadingSprite, 
                0);
        }
        dialogPanel.setItem(1, 1, message, null, 0);
        dialogPanel.setSize(Platform.getWidth(), Platform.getHeight());
        dialogPanel.setCommand(11, 1);
        dialogPanel.layout();
    }

    public final void paint(Graphics g) {
        // This uses lastState, which tick and handleKey update, so a state set on the request
        // thread shows from the next tick. A request whose connect failed has no dialog, and
        // shows its result panel at once.
        if (lastState < 3 && dialogPanel != null) {
            dialogPanel.paint(g, 0, 0);
        } else {
            // Centres the result panel in the display, for example (240 - 176) / 2 = 32 when the
            // display is 240 wide and the screen 176.
            int x = (Platform.getWidth() - GameScreen.screenWidth) / 2;
            int y = (Platform.getHeight() - GameScreen.screenHeight) / 2;

            GameScreen2.drawFramedBox(
                g, 
                x, 
                y, 
                GameScreen.screenWidth, 
                GameScreen.screenHeight, 
                0);

            Menu.drawBox(
                g, 
                x, 
                y, 
                resultPanel.width, 
                resultPanel.height, 
                10397814,
                12632627,
                4);
            if (needsLayout) {
                resultPanel.layout();
                needsLayout = false;
            }
            resultPanel.paint(g, x, y);
        }
    }
    
    /**
     * Called every frame while the request is shown: takes the state the request thread set and
     * advances the panel shown (the loading animation of the progress dialog).
     */
    public final void tick(int ms) {
        // The request thread sets a failure state before it builds the result panel.
        if ((state < 3) || (resultPanel != null)) {
            lastState = state;
        }
        if (lastState < 3) {
            dialogPanel.update(ms);
        } else {
            resultPanel.update(ms);
        }
    }

    /**
     * Routes by the live state rather than lastState, then brings lastState up to date.
     */
    public final void handleKey(int key) {
        if (state < 3) {
            dialogPanel.onKey(key, 0);
        } else {
            resultPanel.onKey(key, 0);
        }
        lastState = state;
    }
    
    /**
     * Routes by the live state like handleKey, but leaves lastState unchanged.
     */
    public final void handlePointer(int x, int y) {
        if (state < 3) {
            dialogPanel.pointerPressed(x, y);
        } else {
            resultPanel.pointerPressed(x, y);
        }
    }

    /**
     * Lets a caller set the outcome directly, such as state 0, which getResponse needs.
     */
    public final void setState(int newState, int retcode) {
        state = newState;
        returnCode = retcode;
    }

    /**
     * During the first login, loginMode 0, a failure switches to loginMode 1. Otherwise it sets
     * skipOnline.
     */
    public static void markError() {
        if (DCNavy.loginMode == 0) {
            DCNavy.loginMode = 1;
        } else {
            DCNavy.skipOnline = true;
        }
    }

    static {
        // Indexes 4 and 10, 1 and 15, and 3 and 17 share a path; their messageCodes entries choose
        // the progress message, which differs for the last two pairs.
        String[] paths = new String[18];
        paths[0] = "reg/newAccount";
        paths[1] = "account/login";
        paths[2] = "account/validateAccountWithPhoneNumber";
        paths[3] = "avatar/getAvatar";
        paths[4] = "cafe/joinCafe";
        paths[5] = "avatar/createAvatar";
        paths[6] = "cafe/getCafe";
        paths[7] = "avatar/updateAvatar";
        paths[8] = "stats/reportStats";
        paths[9] = "cafe/createCafe";
        paths[10] = "cafe/joinCafe";
        paths[11] = "misc/getHotChocolate";
        paths[12] = "cafe/getTrophyNames";
        paths[13] = "stats/getLeaderBoardList";
        paths[14] = "stats/getLeaderBoard";
        paths[15] = "account/login";
        paths[16] = "account/isAccountValidated";
        paths[17] = "avatar/getAvatar";
        endpoints = paths;
    }
}
