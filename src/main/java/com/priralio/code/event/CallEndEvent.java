/*
 * Carries the id and access code of a conference that the server ended.
 */
package com.priralio.code.event;

/**
 * The server ended the conference.
 */
public class CallEndEvent {

    public String confId;
    public int accessCode;

    public CallEndEvent(String confId, int accessCode) {
        this.confId = confId;
        this.accessCode = accessCode;
    }
}
