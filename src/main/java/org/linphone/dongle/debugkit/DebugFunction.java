package org.linphone.dongle.debugkit;

/**
 * One button of the debug panel: its title, and the action whose result text the panel shows.
 */
public abstract class DebugFunction {

    private final String title;

    public DebugFunction(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract String call() throws Exception;
}
