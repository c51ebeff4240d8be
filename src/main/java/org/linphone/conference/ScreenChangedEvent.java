/*
 * Callback for screen layout changes and for showing or hiding small windows automatically.
 */
package org.linphone.conference;

import org.linphone.conference.data.Screen;

public interface ScreenChangedEvent {
    void notify(Screen screen);

    //自动显示隐藏画面
    void showOrHideSmallWindows();
}
