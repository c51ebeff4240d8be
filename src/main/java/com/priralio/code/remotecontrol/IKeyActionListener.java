package com.priralio.code.remotecontrol;

import android.view.KeyEvent;

/**
 * A receiver of remote-control keys registered with KeyEventManager. Each method returns true
 * when it consumed the key.
 */
public interface IKeyActionListener {

    /** Asked first, oldest listener first: true takes the key away from newer listeners. */
    boolean interceptAction(int keyCode, KeyEvent event);

    /** Asked newest first, before handleAction. */
    boolean dispatchAction(int keyCode, KeyEvent event);

    boolean handleAction(int keyCode, KeyEvent event);
}
