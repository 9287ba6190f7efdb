package ai.withchat.socket;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네이티브 OkHttp WebSocket 플러그인.
 *
 * <p>연결에 필요한 값(url/userIdx/token/channels)은 JS 가 connect 로 전달한다.
 * 플러그인은 연결 수명(자동 재연결, 주기 ping, liveness 확인)만 담당하고,
 * 수신 프레임은 도착 순서대로 seq 를 붙여 JS 로 넘긴다. 프레임은 버퍼에 보관되어
 * JS 가 listen(lastSeq) 으로 lastSeq 이후 프레임을 재생받을 수 있다.</p>
 *
 * <p>메서드</p>
 * <ul>
 *   <li>connect   {url, userIdx, token, channels:Long[]} — 연결 + 자동 재연결 시작.
 *                 각 channelIdx 마다 `room_<channelIdx>` 로 joinRoom 한다(음수는 건너뜀).
 *                 userIdx &gt; 0 이면 `chat.to.user.<userIdx>` 도 join 한다.</li>
 *   <li>send      {data:String} — 텍스트 프레임 즉시 전송. joinRoom/leaveRoom 프레임이면 rooms 를 추적한다.</li>
 *   <li>disconnect — 명시 종료 (자동 재연결도 멈춤).</li>
 *   <li>ensure    — 미연결이면 재연결, 연결돼 있으면 liveness 확인.</li>
 *   <li>updateToken — 토큰 갱신.</li>
 *   <li>getState  — 상태 스냅샷 JSON.</li>
 *   <li>listen    — 상태/관측 이벤트 수신 콜백 (keep). 이벤트: state|open|close|frame.</li>
 * </ul>
 *
 * <p>PING_INTERVAL_MS 주기로 ping 을 보내고, 마지막 수신이 STALE_MS 넘게 없으면
 * 좀비로 보고 소켓을 폐기한 뒤 새 소켓을 연다.</p>
 */
public class WithchatSocket extends CordovaPlugin {

    private static final String TAG = "WithchatSocket";

    private static final long BACKOFF_CAP_MS = 30_000L; // 재연결 백오프 상한
    private static final long PING_INTERVAL_MS = 30_000L; // 좀비 감지용 주기 핑
    private static final long STALE_MS = 75_000L; // 이 시간 메시지 없으면 좀비
    private static final long REPLAY_MAX_AGE_MS = 60_000L; // 재생 프레임 최대 경과 시간

    /** liveness-응답 타임아웃. ping 을 전송한 뒤 lastActivityMs
     * 가 이 시간 내에 갱신되지 않으면 좀비로 판정해 재연결한다. */
    private static final long LIVENESS_TIMEOUT_MS = 4_000L;

    /** 재생 버퍼 최대 프레임 수. */
    private static final int BUFFER_MAX = 300;

    /** 프레임 seq/ts/payload 를 함께 보관. seq 는 이 소켓 세션 내 수신 순번이다. */
    private static final class BufferedFrame {
        final long seq;
        final long ts;
        final String text;

        BufferedFrame(long seq, long ts, String text) {
            this.seq = seq;
            this.ts = ts;
            this.text = text;
        }
    }

    // ── 공유 상태 (프로세스 싱글톤 — lock 으로 보호) ──
    private static final Object LOCK = new Object();
    private static OkHttpClient client;
    private static WebSocket socket;
    private static String wsUrl;
    private static long userIdx;
    private static String token; // 연결 URL query 로 전달되는 토큰
    private static final Set<String> rooms = new LinkedHashSet<>(); // 구독 room_<n> / chat.to.user.<userIdx>
    private static boolean connected;     // onOpen 완료 여부
    private static boolean manualClose;   // 명시 disconnect 시 true (재연결 정지)
    private static boolean everConnected; // 한 번이라도 connect 된 적 있는지

    private static long backoffMs = 0L;
    private static int epoch = 0;

    private static CallbackContext listener;

    /**
     * A single thread runs the reconnect, ping and liveness timers one at a time, and each of them
     * takes LOCK.
     */
    private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> reconnectTask;
    private static ScheduledFuture<?> pingTask;
    private static long lastActivityMs = 0L;

    /** 수신 프레임 monotonic 시퀀스. listen(lastSeq) 재생 기준점으로 쓰인다. */
    private static long seqCounter = 0L;

    /** 수신 프레임 재생 버퍼 — JS 가 listen(lastSeq) 로
     * lastSeq 이후 프레임을 재생 수신한다. BUFFER_MAX 를 넘으면 앞에서 폐기. */
    private static final ArrayDeque<BufferedFrame> frameBuf = new ArrayDeque<>();

    /** 마지막 liveness-ping 송신 시각. 진행 중인 체크가 있으면 새 체크를 건너뛰기 위해 사용. */
    private static long livenessSentAt = 0L;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        switch (action) {
            case "connect":
                // connect, disconnect and send run on the Cordova thread pool. The other actions
                // run directly in execute.
                cordova.getThreadPool().execute(() -> connect(args.optJSONObject(0), cb));
                return true;
            case "disconnect":
                cordova.getThreadPool().execute(() -> disconnect(cb));
                return true;
            case "send":
                cordova.getThreadPool().execute(() -> send(args.optString(0), cb));
                return true;
            case "ensure":
                ensure(cb);
                return true;
            case "getState":
                cb.success(stateJson());
                return true;
            case "listen":
                setListener(cb, args.optLong(0, -1L));
                return true;
            case "updateToken":
                // 토큰만 갱신한다(소켓은 유지). 인자가 없으면 기존 토큰을 유지한다.
                synchronized (LOCK) {
                    token = args.optString(0, token);
                }
                cb.success();
                return true;
        }
        return false;
    }

    /** WebView 리로드 시 콜백 정리 — 소켓은 유지한다. */
    @Override
    public void onReset() {
        synchronized (LOCK) {
            listener = null;
        }
    }

    @Override
    public void onDestroy() {
        // 콜백만 정리(소켓은 유지).
        synchronized (LOCK) { listener = null; }
    }

    // ── 행동 ──────────────────────────────────────────────

    private void connect(JSONObject o, CallbackContext cb) {
        if (o == null) {
            cb.error("connect: 옵션 누락");
            return;
        }
        String url = o.optString("url", "");
        if (url.isEmpty()) {
            cb.error("connect: url 누락");
            return;
        }
        synchronized (LOCK) {
            Set<String> joined = new LinkedHashSet<>(rooms);
            // Missing keys keep the previous values.
            token = o.optString("token", token);
            userIdx = o.optLong("userIdx", userIdx);
            // 각 channelIdx → room_<channelIdx> 로 변환해 rooms Set 에 추가한다. 음수는 건너뛴다.
            JSONArray channelList = o.optJSONArray("channels");
            if (channelList != null) {
                for (int ci = 0; ci < channelList.length(); ci++) {
                    // Entries that are not numbers read as -1 and are skipped.
                    long channelIdx = channelList.optLong(ci, -1L);
                    if (channelIdx >= 0) {
                        rooms.add("room_" + channelIdx);
                    }
                }
            }
            // 개인 room chat.to.user.<userIdx>
            if (userIdx > 0) {
                rooms.add("chat.to.user." + userIdx);
            }
            // The first connect has no previous URL and counts as unchanged.
            boolean urlChanged = wsUrl != null && !wsUrl.equals(url);
            wsUrl = url;
            manualClose = false;

            // With the same URL and an open socket, only token, userIdx and rooms are merged, and
            // the rooms added here are joined on it. The socket is kept.
            if (connected && !urlChanged) {
                for (String room : rooms) {
                    if (!joined.contains(room)) socket.send("{\"type\":\"joinRoom\",\"roomId\":\"" + room + "\"}");
                }
                cb.success(stateJson()); // 이미 연결됨
                return;
            }
            // The old socket is closed before the new one opens. Its callbacks are then ignored
            // because openSocketLocked bumps the epoch.
            if (urlChanged && socket != null) {
                try { socket.close(1000, "url changed"); } catch (Exception ignored) { }
                socket = null;
                connected = false;
            }
            backoffMs = 0;
            cancelReconnect();
            openSocketLocked();
        }
        cb.success(stateJson());
    }

    private void disconnect(CallbackContext cb) {
        synchronized (LOCK) {
            manualClose = true;
            // Callbacks of the closed socket, even an open still under way, are then ignored.
            epoch++;
            cancelReconnect();
            stopPingLocked();
            if (socket != null) {
                try { socket.close(1000, null); } catch (Exception ignored) { }
                socket = null;
            }
            connected = false;
            everConnected = false;
            rooms.clear();
            wsUrl = null;
            token = null;
            userIdx = 0;
            // Frames from before disconnect are never replayed to a later listener.
            frameBuf.clear();
        }
        cb.success();
    }

    private void send(String data, CallbackContext cb) {
        if (data == null || data.isEmpty()) {
            cb.error("send: 빈 프레임");
            return;
        }
        // joinRoom/leaveRoom 프레임이면 rooms 를 갱신한다(재연결 시 재구독용).
        trackRooms(data);
        WebSocket s;
        synchronized (LOCK) {
            // A socket can exist while still opening. It is only used for sending once onOpen has
            // set connected.
            s = connected ? socket : null;
        }
        if (s != null && s.send(data)) {
            cb.success();
        } else {
            cb.error("ws not connected");
        }
    }

    private void ensure(CallbackContext cb) {
        synchronized (LOCK) {
            if (manualClose || connected || wsUrl == null) {
                // 명시 종료 / 이미 연결됨 / URL 미설정 — 연결돼 있으면 liveness 만 확인.
                if (connected) {
                    Log.i(TAG, "ensure: connected → liveness");
                    checkLivenessLocked("ensure");
                }
            } else {
                // 미연결 → 재시작.
                cancelReconnect();
                backoffMs = 0;
                openSocketLocked();
            }
        }
        cb.success(stateJson());
    }

    /** 앱이 포그라운드로 복귀할 때 호출.
     * 연결돼 있으면 liveness 를 확인하고, 소켓도 재연결 태스크도 없으면 새로 연다. */
    @Override
    public void onResume(boolean multitasking) {
        synchronized (LOCK) {
            Log.i(TAG, "onResume connected=" + connected + " hasUrl=" + (wsUrl != null));
            // Does nothing after disconnect or before the first connect.
            if (manualClose || wsUrl == null) { return; }
            if (connected) {
                checkLivenessLocked("resume");
            } else if (socket == null && reconnectTask == null) {
                // 소켓도 없고 재연결 태스크도 없는 상태 — 재연결 파이프라인이 멈췄으니 새로 연다.
                backoffMs = 0;
                openSocketLocked();
            }
        }
    }

    /**
     * ping 을 보내고 LIVENESS_TIMEOUT_MS 안에 수신 활동이 없으면 좀비로 보고 재연결한다.
     * 진행 중인 체크가 있으면 새 ping 을 보내지 않는다.
     */
    private static void checkLivenessLocked(String tag) {
        WebSocket s = connected ? socket : null;
        if (s == null) { return; }
        long now = System.currentTimeMillis();
        // A check is still pending for 4000 ms after its ping. Calls from ensure and onResume
        // within that window are skipped instead of sending more pings.
        if (livenessSentAt != 0L &&
            now - livenessSentAt < LIVENESS_TIMEOUT_MS) {
            return;
        }
        final int myEpoch = epoch;
        livenessSentAt = now;
        Log.i(TAG, "liveness check (" + tag + ")");
        boolean sent = false;
        try { sent = s.send("{\"type\":\"ping\"}"); } catch (Exception ignored) { }
        if (!sent) {
            Log.w(TAG, "liveness send failed (" + tag + ") → reconnect");
            // Cleared so a failed send does not block the next check for the timeout window.
            livenessSentAt = 0;
            handleDropLocked(myEpoch, "liveness send failed");
            return;
        }
        EXEC.schedule(() -> {
            synchronized (LOCK) {
                // Cleared before the epoch test, so even a stale timer releases the pending state.
                livenessSentAt = 0; // 이번 체크 pending 해제
                if (myEpoch != epoch) { return; }
                // Any frame received after the ping counts as alive, not only a reply to the ping.
                if (connected && lastActivityMs < now) {
                    Log.w(TAG, "liveness pong timeout (" + tag + ") → reconnect");
                    handleDropLocked(myEpoch, "liveness timeout");
                } else {
                    Log.i(TAG, "liveness ok (" + tag + ")");
                }
            }
        }, LIVENESS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** JS 가 이벤트 핸들러 등록 — 상태/관측 이벤트(open|close|frame) 를 이 콜백으로
     * 푸시(keep). 호출 시 최신 state 스냅샷을 즉시 1회 발사한다.
     *
     * <p>sinceSeq >= 0 이면 seq > sinceSeq 이고 REPLAY_MAX_AGE_MS 이내인
     * 버퍼 프레임을 재생한다.</p>
     */
    private void setListener(CallbackContext cb, long sinceSeq) {
        ArrayList<BufferedFrame> replay = new ArrayList<>();
        synchronized (LOCK) {
            listener = cb;
            if (sinceSeq >= 0) {
                long now = System.currentTimeMillis();
                for (BufferedFrame f : frameBuf) {
                    // For example, with sinceSeq 10 and buffered seqs 8 to 15, frames 11 to 15 are
                    // replayed if they are at most 60000 ms old.
                    if (f.seq > sinceSeq && now - f.ts <= REPLAY_MAX_AGE_MS) {
                        replay.add(f);
                    }
                }
            }
            // The state snapshot is sent before any replayed frames, both under the lock, so that a
            // live frame reaches the new listener only after them.
            JSONObject s = stateJson();
            try { s.put("type", "state"); } catch (JSONException ignored) { }
            PluginResult r = new PluginResult(PluginResult.Status.OK, s);
            r.setKeepCallback(true);
            cb.sendPluginResult(r);
            if (!replay.isEmpty()) {
                Log.i(TAG, "replaying " + replay.size() + " frame(s) since seq " + sinceSeq);
                for (BufferedFrame f : replay) {
                    JSONObject ev = ev("frame");
                    try {
                        ev.put("data", f.text);
                        ev.put("seq", f.seq);
                        ev.put("replayed", true);
                        ev.put("ts", f.ts);
                    } catch (JSONException ignored) { }
                    PluginResult rr = new PluginResult(PluginResult.Status.OK, ev);
                    rr.setKeepCallback(true);
                    cb.sendPluginResult(rr);
                }
            }
        }
    }

    // ── 소켓 수명 ─────────────────────────────────────────

    private static void openSocketLocked() {
        if (wsUrl == null) { return; }
        // Every new socket gets a fresh epoch, and all of its callbacks and timers capture it.
        // Anything that arrives with an epoch different from the current one belongs to a replaced
        // socket and must be ignored.
        final int myEpoch = ++epoch;
        // 토큰은 URL query 로 전달한다.
        String connectUrl = wsUrl + (wsUrl.contains("?") ? "&" : "?")
            + "token=" + Uri.encode(token == null ? "" : token);

        // Built once and reused for every reconnect.
        if (client == null) {
            client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS) // 읽기 타임아웃 없음
                .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS) // 프로토콜 ping (앱 수준 ping 은 startPingLocked 가 담당)
                .build();
        }
        final Request req = new Request.Builder().url(connectUrl).build();
        Log.i(TAG, "connecting (epoch " + myEpoch + ")");

        socket = client.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response resp) {
                synchronized (LOCK) {
                    // A socket opened after being superseded is closed at once, so at most one
                    // socket stays in use.
                    if (myEpoch != epoch) { try { ws.close(1000, "stale"); } catch (Exception ignored) { } return; }
                    connected = true;
                    everConnected = true;
                    backoffMs = 0;
                    lastActivityMs = System.currentTimeMillis();
                    // 추적 중인 rooms 를 전부 joinRoom 으로 재구독.
                    for (String room : rooms) {
                        // Every tracked room is joined again on each open. Rooms added while
                        // already connected were joined then, by connect or by the sent frame.
                        ws.send("{\"type\":\"joinRoom\",\"roomId\":\"" + room + "\"}");
                    }
                    startPingLocked(ws);
                }
                Log.i(TAG, "connected");
                emitEvent(ev("open"));
            }
            @Override public void onMessage(WebSocket ws, String text) {
                long seq;
                synchronized (LOCK) {
                    if (myEpoch != epoch) { return; }
                    lastActivityMs = System.currentTimeMillis();
                    // Seq is assigned under the lock in arrival order and is never reused, so
                    // listen(lastSeq) can resume exactly after lastSeq.
                    seq = ++seqCounter;
                    frameBuf.add(new BufferedFrame(seq, System.currentTimeMillis(), text));
                    // Only the newest 300 frames are kept. When frame 301 arrives, frame 1 is
                    // removed.
                    while (frameBuf.size() > BUFFER_MAX) { frameBuf.removeFirst(); }
                }
                JSONObject ev = ev("frame");
                try {
                    ev.put("data", text);
                    ev.put("seq", seq);
                    ev.put("ts", System.currentTimeMillis());
                } catch (JSONException ignored) { }
                emitEvent(ev);
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                // OkHttp leaves the peer's close unanswered; answering it lets onClosed follow.
                ws.close(1000, null);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                handleDrop(myEpoch, "closed " + code);
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response resp) {
                handleDrop(myEpoch, "failure " + t);
            }
        });
    }

    private static void handleDrop(int dropEpoch, String reason) {
        synchronized (LOCK) { handleDropLocked(dropEpoch, reason); }
    }

    private static void handleDropLocked(int dropEpoch, String reason) {
        if (dropEpoch != epoch) { return; } // stale 소켓 — 이미 새 소켓으로 교체됨
        // The epoch is bumped before anything else. Late callbacks from the dead socket (including
        // the onFailure that cancel() itself triggers) and its pending ping and liveness timers
        // then fail the epoch check and return. A second drop report for the same socket is also
        // ignored.
        epoch++;
        WebSocket dead = socket;
        socket = null;
        boolean wasConnected = connected;
        connected = false;
        stopPingLocked();
        // cancel() drops the socket at once without a close handshake.
        if (dead != null) { try { dead.cancel(); } catch (Exception ignored) { } }
        if (!manualClose) { scheduleReconnectLocked(); }
        // After disconnect, the later onClosed of the closed socket fails the epoch check above, so
        // it emits no close event and schedules no retry.
        if (wasConnected || !manualClose) {
            Log.w(TAG, "dropped: " + reason);
            emitEvent(ev("close"));
        }
    }

    private static void scheduleReconnectLocked() {
        // Only one retry is pending at a time, so repeated drops neither stack timers nor double
        // the backoff twice.
        if (reconnectTask != null) { return; }
        // The backoff doubles from a floor of 1000 ms, so the first retry waits 2000 ms. Later
        // retries wait 4000, 8000 and 16000 ms, and then stay at the 30000 ms cap until onOpen
        // resets backoffMs to 0.
        backoffMs = Math.min(Math.max(backoffMs, 1000L) * 2, BACKOFF_CAP_MS);
        Log.i(TAG, "reconnect in " + backoffMs + "ms");
        reconnectTask = EXEC.schedule(() -> {
            synchronized (LOCK) {
                reconnectTask = null;
                // Checked again under the lock because disconnect, connect, ensure or onResume may
                // have changed the state while the retry waited.
                if (manualClose || connected) { return; }
                openSocketLocked();
            }
        }, backoffMs, TimeUnit.MILLISECONDS);
    }

    private static void cancelReconnect() {
        if (reconnectTask != null) { reconnectTask.cancel(false); reconnectTask = null; }
    }

    /** 주기 핑. 마지막 활동이 STALE_MS 를 넘거나 ping 전송이 실패하면 재연결한다. */
    private static void startPingLocked(final WebSocket pinned) {
        stopPingLocked();
        final int myEpoch = epoch;
        pingTask = EXEC.scheduleAtFixedRate(() -> {
            synchronized (LOCK) {
                WebSocket s = connected ? socket : null;
                // This timer belongs to one socket. Once that socket is replaced or no longer
                // connected, the tick does nothing.
                if (s != pinned || s == null || myEpoch != epoch) { return; } // stale 타이머
                long idle = System.currentTimeMillis() - lastActivityMs;
                // The check only runs on 30000 ms ticks, so a silent socket is dropped between 75
                // and 105 seconds after its last received frame. For example, with the last frame
                // at t=0, the tick at 60 s sees idle 60000 and keeps the socket; the tick at 90 s
                // drops it.
                if (idle > STALE_MS) {
                    Log.w(TAG, "no activity for " + idle + "ms → reconnect");
                    handleDropLocked(myEpoch, "stale");
                    return;
                }
                boolean ok = false;
                try { ok = s.send("{\"type\":\"ping\"}"); } catch (Exception ignored) { }
                if (!ok) {
                    Log.w(TAG, "ping send failed → reconnect");
                    handleDropLocked(myEpoch, "ping send failed");
                }
            }
        }, PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private static void stopPingLocked() {
        if (pingTask != null) { pingTask.cancel(false); pingTask = null; }
    }

    // ── 헬퍼 ──────────────────────────────────────────────

    /** joinRoom/leaveRoom 프레임이면 rooms Set 을 추적 — 재연결 시 재구독에 쓴다. */
    private static void trackRooms(String data) {
        try {
            JSONObject o = new JSONObject(data);
            String type = o.optString("type", "");
            String roomId = o.optString("roomId", "");
            if (roomId.isEmpty()) { return; }
            synchronized (LOCK) {
                if ("joinRoom".equals(type)) rooms.add(roomId);
                else if ("leaveRoom".equals(type)) rooms.remove(roomId);
            }
        } catch (JSONException ignored) { }
    }

    private static JSONObject stateJson() {
        JSONObject s = new JSONObject();
        synchronized (LOCK) {
            try {
                s.put("connected", connected);
                s.put("everConnected", everConnected);
                s.put("userIdx", userIdx);
                s.put("hasUrl", wsUrl != null);
                s.put("seq", seqCounter);
            } catch (JSONException ignored) { }
        }
        return s;
    }

    private static JSONObject ev(String type) {
        JSONObject o = new JSONObject();
        try { o.put("type", type); } catch (JSONException ignored) { }
        return o;
    }

    /** 등록된 콜백(keep)으로 이벤트 푸시. */
    private static void emitEvent(JSONObject ev) {
        CallbackContext cb;
        // Read under the lock but sent outside it. Only setListener sends under the lock.
        synchronized (LOCK) { cb = listener; }
        if (cb == null) { return; }
        PluginResult r = new PluginResult(PluginResult.Status.OK, ev);
        r.setKeepCallback(true);
        try { cb.sendPluginResult(r); }
        catch (Exception e) { Log.w(TAG, "listener emit 실패: " + e); }
    }
}
