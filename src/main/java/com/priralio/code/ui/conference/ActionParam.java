package com.priralio.code.ui.conference;

/**
 * Argument of VideoFragment's doAction requests to the activity.
 */
public class ActionParam {

    private int screenIndex;

    public int getScreenIndex() {
        return screenIndex;
    }

    public void setScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
    }
}
