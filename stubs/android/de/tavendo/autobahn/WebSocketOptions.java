/*
 * Stand-in for Autobahn|Android's options: the payload limits WebSocketConnection applies.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {

    private int mMaxMessagePayloadSize = 128 * 1024;
    private int mMaxFramePayloadSize = 128 * 1024;

    public int getMaxMessagePayloadSize() {
        return mMaxMessagePayloadSize;
    }

    public void setMaxMessagePayloadSize(int size) {
        mMaxMessagePayloadSize = size;
    }

    public int getMaxFramePayloadSize() {
        return mMaxFramePayloadSize;
    }

    public void setMaxFramePayloadSize(int size) {
        mMaxFramePayloadSize = size;
    }
}
