package com.priralio.code.event;

/**
 * Whiteboard state change. msgType 0 comes with conference data, 1 from a board message or the
 * board toggle request.
 */
public class WhiteBoardMessage {

    public boolean active;
    public String url;
    public int msgType;

    public WhiteBoardMessage(boolean active, String url, int msgType) {
        this.active = active;
        this.url = url;
        this.msgType = msgType;
    }
}
