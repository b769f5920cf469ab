/*
 * Keeps one WebSocket open and a set of topic names that survives reconnects. connect opens a
 * socket only when none is held and close has not been called. onOpen resends the whole topic set,
 * so topics added while disconnected are subscribed once the link is up. A close or failure clears
 * the socket and schedules connect again on the main handler with a growing delay. close stops
 * this loop for good by setting a flag and dropping pending handler work.
 */
package top.dratemex.exchange;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按主题订阅的 WebSocket：连接后发送 op=sub；断线后自动退避重连。
 * 回调均切回主线程。
 */
public final class Ws {

    public interface Listener {
        void onMsg(String op, JSONObject msg);
        void onState(boolean up);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /**
     * Insertion-ordered and duplicate-free, so sub ignores repeats and the sub message lists
     * topics in the order they were first added.
     */
    private final Set<String> topics = new LinkedHashSet<>();

    private WebSocket ws;
    /**
     * Set only by close and never reset, so a closed instance cannot connect again.
     */
    private boolean closed;
    private int retry;

    public Ws(Listener listener) {
        this.listener = listener;
    }

    public void sub(String... items) {
        boolean changed = false;
        for (String t : items) {
            if (t != null && !t.isEmpty() && topics.add(t)) {
                changed = true;
            }
        }
        // With no socket, nothing is sent now; the new topics go out with the full list on the
        // next open.
        if (changed && ws != null) {
            sendSub();
        }
    }

    public void unsub(String... items) {
        boolean changed = false;
        for (String t : items) {
            if (topics.remove(t)) {
                changed = true;
            }
        }
        if (changed && ws != null) {
            try {
                JSONObject o = new JSONObject();
                o.put("op", "unsub");
                JSONArray a = new JSONArray();
                // The message lists every passed name, including ones that were not in the set,
                // once at least one was removed.
                for (String t : items) {
                    a.put(t);
                }
                o.put("topics", a);
                ws.send(o.toString());
            } catch (Exception ignored) {
            }
        }
    }

    public void connect() {
        if (closed) {
            return;
        }
        // A held socket is open or still connecting, so repeated calls do not start a second
        // connection.
        if (ws != null) {
            return;
        }
        Request request = new Request.Builder().url(Http.wsUrl()).build();
        ws = Http.client().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Reset here so the next outage starts again at the shortest delay.
                retry = 0;
                Log.i("DrateMex-WS", "open " + response.code());
                handler.post(() -> {
                    if (!closed) {
                        listener.onState(true);
                    }
                });
                sendSub();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                JSONObject msg;
                try {
                    msg = new JSONObject(text);
                } catch (Exception e) {
                    return;
                }
                String op = msg.optString("op");
                handler.post(() -> {
                    if (!closed) {
                        listener.onMsg(op, msg);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with a normal close, which leads to onClosed and from
                // there to a reconnect.
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.w("DrateMex-WS", "fail: " + t + " resp=" + (response == null ? "null" : response.code()));
                // A failure at once can come before newWebSocket returns; on the main thread it runs
                // after connect() has stored this socket, so clearing ws is not undone.
                handler.post(() -> scheduleReconnect());
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.i("DrateMex-WS", "closed " + code + " " + reason);
                scheduleReconnect();
            }
        });
    }

    private void sendSub() {
        if (ws == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("op", "sub");
            JSONArray a = new JSONArray();
            // Iterates a copy because this also runs from onOpen on the socket's callback thread
            // while the set may be changed elsewhere.
            for (String t : new ArrayList<>(topics)) {
                a.put(t);
            }
            o.put("topics", a);
            ws.send(o.toString());
        } catch (Exception ignored) {
        }
    }

    private void scheduleReconnect() {
        ws = null;
        handler.post(() -> {
            if (!closed) {
                listener.onState(false);
            }
        });
        // The offline state is posted before this check, but the posted runnable checks closed
        // itself, so a closed instance reports nothing.
        if (closed) {
            return;
        }
        // The delay grows with each attempt and stays at the last entry: retry 0 waits 1000 ms,
        // retry 2 waits 5000 ms, and the fifth and later attempts wait 20000 ms.
        int delay = new int[]{1000, 2000, 5000, 10000, 20000}[Math.min(retry, 4)];
        retry++;
        handler.postDelayed(this::connect, delay);
    }

    public void close() {
        closed = true;
        WebSocket w = ws;
        if (w != null) {
            try {
                w.close(1000, "bye");
            } catch (Exception ignored) {
            }
            ws = null;
        }
        // Drops queued reconnects and pending listener calls, so none reach the listener after
        // close.
        handler.removeCallbacksAndMessages(null);
    }
}
