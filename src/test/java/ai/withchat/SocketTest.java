/*
 * Runs the WithchatSocket plugin against a MockWebServer that upgrades every request to a
 * WebSocket. The server side puts what it sees into queues: text frames, its end of each socket
 * and close codes. Tests call plugin actions through run and read answers with ok, error and
 * event, which wait on RecordingCallback. take waits on the server queues, and both waits last up
 * to 10 s. A listen callback stays open and receives state, open, frame and close events. stop
 * disconnects before shutting the server, so no reconnect reaches a later test.
 */
package ai.withchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private HostActivity host;
    private CordovaPlugin plugin;
    private final MockWebServer server = new MockWebServer();
    /** What the server side receives: text frames, its end of each socket, and the close codes. */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> peers = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    /**
     * The field is volatile because the dispatcher reads it on the server's thread. A delay holds
     * back the upgrade response, so a disconnect can land mid-handshake.
     */
    private volatile long handshakeDelay;

    @Before public void start() throws Exception {
        host = Robolectric.buildActivity(HostActivity.class).create().get();
        plugin = host.plugin("WithchatSocket");
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeadersDelay(handshakeDelay, TimeUnit.MILLISECONDS).withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response response) { peers.add(ws); }
                    @Override public void onMessage(WebSocket ws, String text) { frames.add(text); }
                    @Override public void onClosing(WebSocket ws, int code, String reason) {
                        closes.add(code);
                        // Answering the close completes the closing handshake from the server's
                        // end.
                        ws.close(1000, null);
                    }
                });
            }
        });
        server.start();
    }

    @After public void stop() throws Exception {
        // Disconnecting first leaves the plugin with no open socket or pending reconnect once the
        // server is gone.
        ok(run("disconnect"));
        server.shutdown();
    }

    private RecordingCallback run(String action, Object... args) throws Exception {
        RecordingCallback cb = new RecordingCallback(host.appView);
        // new JSONArray(args) turns the varargs into the positional arguments execute reads.
        assertTrue(plugin.execute(action, new JSONArray(args), cb));
        return cb;
    }

    private static String error(RecordingCallback cb) throws Exception {
        PluginResult r = cb.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        return r.getStrMessage();
    }

    private static JSONObject ok(RecordingCallback cb) throws Exception {
        PluginResult r = cb.next();
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        // Only JSON answers are parsed. A plain OK gives null, which callers ignoring the body
        // accept.
        return r.getMessageType() == PluginResult.MESSAGE_TYPE_JSON ? new JSONObject(r.getMessage()) : null;
    }

    /** The next event on a listen callback, which must be kept for more. */
    private static JSONObject event(RecordingCallback listener, String type) throws Exception {
        PluginResult r = listener.next();
        // Events must keep the callback, or Cordova would drop the listener after the first one.
        assertTrue(r.getKeepCallback());
        JSONObject ev = new JSONObject(r.getMessage());
        assertEquals(ev.toString(), type, ev.getString("type"));
        return ev;
    }

    private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        T t = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived within 10 s", t);
        return t;
    }

    private JSONObject options(String path, String token, long userIdx, long... channels) throws Exception {
        JSONArray list = new JSONArray();
        for (long c : channels) list.put(c);
        // The ws URL is built from the server's host, port and path. The plugin appends the token
        // as a query parameter.
        return new JSONObject().put("url", "ws://" + server.getHostName() + ":" + server.getPort() + path)
            .put("token", token).put("userIdx", userIdx).put("channels", list);
    }

    private static String join(String room) { return "{\"type\":\"joinRoom\",\"roomId\":\"" + room + "\"}"; }

    /** Connects and waits until both ends have the socket open. */
    private WebSocket open(JSONObject options) throws Exception {
        ok(run("connect", options));
        // Polls getState every 50 ms for up to 10 s, then takes the server's end, which onOpen
        // queued.
        for (int i = 0; i < 200 && !ok(run("getState")).getBoolean("connected"); i++) Thread.sleep(50);
        return take(peers);
    }

    @Test public void connectOpensWithTheTokenAndJoinsTheRooms() throws Exception {
        assertEquals("connect: 옵션 누락", error(run("connect")));
        assertEquals("connect: url 누락", error(run("connect", new JSONObject().put("url", ""))));
        // Token "a b&c" is percent-encoded as a%20b%26c and appended with & because the path
        // already has a query. Channel -1 is skipped, so rooms 3 and 5 are joined, then
        // chat.to.user.7 for userIdx 7.
        JSONObject state = ok(run("connect", options("/ws?v=1", "a b&c", 7, 3, -1, 5)));
        assertTrue(state.getBoolean("hasUrl"));
        assertEquals(7, state.getLong("userIdx"));
        assertEquals("/ws?v=1&token=a%20b%26c", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals(join("room_3"), take(frames));
        assertEquals(join("room_5"), take(frames));
        assertEquals(join("chat.to.user.7"), take(frames));
        // a connect on the open socket joins the rooms that it adds, and only those
        ok(run("connect", options("/ws?v=1", "a b&c", 7, 5, 8)));
        assertEquals(join("room_8"), take(frames));
    }

    @Test public void sendDeliversFramesAndTracksRooms() throws Exception {
        open(options("/ws", "t", 0, 3));
        assertEquals(join("room_3"), take(frames));
        // A joinRoom frame sent by the page is remembered as a room, and a leaveRoom frame removes
        // one.
        ok(run("send", join("lobby")));
        assertEquals(join("lobby"), take(frames));
        ok(run("send", "{\"type\":\"leaveRoom\",\"roomId\":\"room_3\"}"));
        // Discards the leaveRoom frame.
        take(frames);
        // the next open joins the rooms as the frames left them
        open(options("/other", "t", 0));
        assertEquals(join("lobby"), take(frames));
        // Nothing else arrives within 500 ms. room_3 was left, channels is empty and userIdx 0
        // adds no user room.
        assertNull(frames.poll(500, TimeUnit.MILLISECONDS));

        // An empty frame is refused with its own message. After disconnect, any frame gets "ws not
        // connected".
        assertEquals("send: 빈 프레임", error(run("send", "")));
        ok(run("disconnect"));
        assertEquals("ws not connected", error(run("send", "{}")));
    }

    @Test public void listenSendsStateThenFramesAndReplaysAfterLastSeq() throws Exception {
        RecordingCallback events = run("listen");
        assertFalse(event(events, "state").getBoolean("connected"));
        WebSocket peer = open(options("/ws", "t", 0));
        event(events, "open");
        peer.send("a");
        peer.send("b");
        // seq rises by one per frame, so if a has seq 10, b has 11.
        long seqA = event(events, "frame").getLong("seq");
        JSONObject b = event(events, "frame");
        assertEquals("b", b.getString("data"));
        assertEquals(seqA + 1, b.getLong("seq"));

        // listen with a last seq sends the state event, then replays the kept frames after it,
        // marked replayed. Here only b comes back.
        RecordingCallback again = run("listen", seqA);
        assertTrue(event(again, "state").getBoolean("connected"));
        JSONObject replayed = event(again, "frame");
        assertEquals("b", replayed.getString("data"));
        assertTrue(replayed.getBoolean("replayed"));
        peer.close(1000, "bye");
        // The close event goes to the newer listen callback.
        event(again, "close");
    }

    @Test public void updateTokenReachesTheReconnectAfterAServerClose() throws Exception {
        RecordingCallback events = run("listen");
        event(events, "state");
        WebSocket peer = open(options("/ws", "t1", 0, 9));
        server.takeRequest();
        event(events, "open");
        assertTrue(ok(run("getState")).getBoolean("connected"));
        // The new token is not sent on the current socket: the next frame below is still the
        // room_9 join. It shows up only in the reconnect's URL.
        ok(run("updateToken", "t2"));
        take(frames);

        // A server close is not a disconnect, so the plugin schedules a reconnect on its own.
        peer.close(1000, "restart");
        event(events, "close");
        long closedAt = System.currentTimeMillis();
        assertFalse(ok(run("getState")).getBoolean("connected"));
        // reconnects by itself after the backoff, with the new token, and joins its rooms again
        assertEquals("/ws?token=t2", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The reconnect comes at least 1.5 s after the close event, the backoff.
        assertTrue(System.currentTimeMillis() - closedAt >= 1500);
        event(events, "open");
        assertEquals(join("room_9"), take(frames));
    }

    @Test public void ensureReopensAndDropsASilentSocket() throws Exception {
        RecordingCallback events = run("listen");
        event(events, "state");
        WebSocket peer = open(options("/ws", "t", 0));
        event(events, "open");
        peer.close(1000, "down");
        event(events, "close");
        // ensure on a closed socket opens it at once instead of waiting out the backoff.
        ok(run("ensure"));
        long asked = System.currentTimeMillis();
        take(peers);
        assertTrue("opened at once, not after the backoff", System.currentTimeMillis() - asked < 1500);
        event(events, "open");

        Thread.sleep(20); // the open itself counts as activity up to its millisecond
        // ensure on an open socket sends a ping to test that the server still answers.
        ok(run("ensure"));
        assertEquals("{\"type\":\"ping\"}", take(frames));
        // the server stays silent: after the 4 s liveness window the socket is dropped and opened again
        event(events, "close");
        take(peers);
        event(events, "open");
    }

    @Test public void disconnectClosesAndClearsWithoutReconnecting() throws Exception {
        open(options("/ws", "t", 5, 1));
        ok(run("disconnect"));
        // 1000 is the normal-closure code the plugin closes with.
        assertEquals(Integer.valueOf(1000), take(closes));
        JSONObject state = ok(run("getState"));
        assertFalse(state.getBoolean("connected"));
        assertFalse(state.getBoolean("hasUrl"));
        assertEquals(0, state.getLong("userIdx"));
        // 2.5 s is past the 1.5 s backoff seen above, so a request count of one shows nothing
        // reconnected.
        Thread.sleep(2500);
        assertEquals(1, server.getRequestCount());

        // disconnected while the handshake is under way: the socket never counts as open
        RecordingCallback events = run("listen");
        event(events, "state");
        // The server holds its upgrade response for 1 s, so the disconnect below lands during the
        // handshake.
        handshakeDelay = 1000;
        ok(run("connect", options("/ws", "t", 0)));
        ok(run("disconnect"));
        // 2 s outlasts the 1 s delay, so a late open event would have shown up here.
        assertNull(events.results.poll(2000, TimeUnit.MILLISECONDS));
        assertFalse(ok(run("getState")).getBoolean("connected"));
    }

    @Test public void resumeReopensAStalledSocketAndResetDropsTheListener() throws Exception {
        RecordingCallback events = run("listen");
        event(events, "state");
        WebSocket peer = open(options("/ws", "t", 0));
        event(events, "open");
        // onReset drops the listen callback but leaves the socket connected.
        host.appView.getPluginManager().onReset();
        peer.send("unheard");
        assertNull(events.results.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(ok(run("getState")).getBoolean("connected"));

        peer.close(1000, "down");
        take(closes);
        // Waits up to about 2.5 s for the plugin to see the close.
        for (int i = 0; i < 50 && ok(run("getState")).getBoolean("connected"); i++) Thread.sleep(50);
        // the pending retry is lost (as when its timer never runs): resume opens the socket itself
        Method cancel = plugin.getClass().getDeclaredMethod("cancelReconnect");
        cancel.setAccessible(true);
        // invoke(null) works because cancelReconnect is static, so the pending retry is shared
        // plugin state.
        cancel.invoke(null);
        // handleResume runs the plugins' onResume, which must reopen the socket with no retry
        // pending.
        host.appView.handleResume(true);
        take(peers);
    }
}
