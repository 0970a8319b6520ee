/*
 * Stand-in for Autobahn|Android's connection handler: the callbacks WebSocketConnection delivers
 * on the main looper.
 */
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
