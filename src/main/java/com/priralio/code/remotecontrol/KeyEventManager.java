package com.priralio.code.remotecontrol;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Routes remote-control keys to the registered screens and pop-ups. The newest registration gets
 * a key first; a key it does not consume goes on to the older ones.
 */
public class KeyEventManager {

    private final LinkedHashMap<String, IKeyActionListener> listeners = new LinkedHashMap<>();

    private static final class SingleHolder {
        private static final KeyEventManager instance = new KeyEventManager();
    }

    public static KeyEventManager getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Registering again under a tag replaces its listener and makes it the newest.
     */
    public synchronized void regist(String tag, IKeyActionListener listener) {
        listeners.remove(tag);
        if (listener != null) {
            listeners.put(tag, listener);
        }
    }

    public synchronized void unRegist(String tag) {
        listeners.remove(tag);
    }

    /**
     * @return true when a listener consumed the key
     */
    public boolean postKeyAction(int keyCode, KeyEvent event) {
        List<IKeyActionListener> chain;
        synchronized (this) {
            chain = new ArrayList<>(listeners.values());
        }
        for (IKeyActionListener listener : chain) {
            if (listener.interceptAction(keyCode, event)) {
                return listener.handleAction(keyCode, event);
            }
        }
        Collections.reverse(chain);
        for (IKeyActionListener listener : chain) {
            if (listener.dispatchAction(keyCode, event) || listener.handleAction(keyCode, event)) {
                return true;
            }
        }
        return false;
    }
}
