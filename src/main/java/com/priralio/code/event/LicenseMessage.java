/*
 * Mutable result of a licence scan: a success flag and a message text, which stay false and null
 * until set.
 */
package com.priralio.code.event;

/**
 * Posted on EventBus after each licence file scan.
 */
public class LicenseMessage {

    private boolean success;
    private String msgContent;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
}
