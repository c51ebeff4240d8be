/*
 * EventBus event: true when the first server is confirmed, false when none are.
 */
package com.priralio.code.base.net.detectnetwork;

public class DetectResult {
    public boolean inMcu;
    public DetectResult(boolean inMcu){
        this.inMcu = inMcu;
    }
}
