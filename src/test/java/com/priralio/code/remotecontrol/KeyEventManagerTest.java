/*
 * Checks KeyEventManager's routing: the newest listener gets a key first, a key it does not handle
 * passes to older ones, and postKeyAction returns false when none handles it. listener() builds a
 * listener that intercepts and dispatches nothing and handles only its listed key codes, logging
 * its name into handled, so the final list shows which listener took each key in order.
 */
package com.priralio.code.remotecontrol;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeyEventManagerTest {

    /**
     * Order of the listeners that handled keys across the whole test.
     */
    private final List<String> handled = new ArrayList<>();

    private IKeyActionListener listener(String name, Integer... handledKeys) {
        return new IKeyActionListener() {
            public boolean interceptAction(int keyCode, KeyEvent event) { return false; }
            public boolean dispatchAction(int keyCode, KeyEvent event) { return false; }
            // Returns true and logs only for a key in its own list, which lets other keys fall
            // through.
            public boolean handleAction(int keyCode, KeyEvent event) {
                if (!Arrays.asList(handledKeys).contains(keyCode)) return false;
                handled.add(name);
                return true;
            }
        };
    }

    @Test
    public void newestListenerGetsTheKeyFirstAndUnconsumedKeysGoToOlderOnes() {
        KeyEventManager manager = KeyEventManager.getInstance();
        IKeyActionListener screen = listener("screen", KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER);
        manager.regist("screen", screen);
        manager.regist("pop", listener("pop", KeyEvent.KEYCODE_DPAD_CENTER));

        // Center goes first to "pop", the newest, which handles it.
        assertTrue(manager.postKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, null));
        // "pop" does not handle Menu, so it falls through to "screen".
        assertTrue(manager.postKeyAction(KeyEvent.KEYCODE_MENU, null));
        // No listener handles Back, so nothing is logged and the result is false.
        assertFalse(manager.postKeyAction(KeyEvent.KEYCODE_BACK, null));
        // Registering "screen" again makes it the newest, so it now takes Center before "pop".
        manager.regist("screen", screen);
        assertTrue(manager.postKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, null));
        manager.unRegist("screen");
        manager.unRegist("pop");
        // With both listeners removed the singleton has none left for Center, which also leaves it
        // empty for other tests.
        assertFalse(manager.postKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, null));

        assertEquals(Arrays.asList("pop", "screen", "screen"), handled);
    }
}
