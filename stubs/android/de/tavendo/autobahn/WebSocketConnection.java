/*
 * Stand-in for the Autobahn|Android WebSocket client, which no registry serves. It runs over the
 * served org.java-websocket client (ws:// and wss://) and delivers onOpen, onTextMessage and
 * onClose(code, reason) on the main looper, as Autobahn does.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.Collections;

public class WebSocketConnection {

    /** Autobahn's close codes, as its handler receives them. */
    public static final int CLOSE_NORMAL = 1;
    public static final int CLOSE_CANNOT_CONNECT = 2;
    public static final int CLOSE_CONNECTION_LOST = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebSocketClient mClient;

    public void connect(String wsUri, final WebSocketConnectionHandler handler, WebSocketOptions options)
            throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (Exception e) {
            throw new WebSocketException("invalid WebSocket URI: " + wsUri);
        }
        // One limit, the larger of the two, caps each frame; Autobahn checks frames and whole
        // messages against their own limits.
        int maxPayload = Math.max(options.getMaxMessagePayloadSize(), options.getMaxFramePayloadSize());
        Draft_6455 draft = new Draft_6455(Collections.<IExtension>emptyList(),
                Collections.<IProtocol>singletonList(new Protocol("")), maxPayload);
        mClient = new WebSocketClient(uri, draft) {
            private boolean mOpened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                mOpened = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(int code, final String reason, boolean remote) {
                final int autobahnCode = !mOpened ? CLOSE_CANNOT_CONNECT
                        : remote ? CLOSE_CONNECTION_LOST : CLOSE_NORMAL;
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onClose(autobahnCode, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Autobahn sends no pings of its own; a dropped connection shows as the socket closing.
        mClient.setConnectionLostTimeout(0);
        mClient.connect();
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.close();
        }
    }

    public void sendTextMessage(String payload) {
        mClient.send(payload);
    }
}
