/*
 * Collects the settings for a debug panel and then shows it. Builder gathers the functions, text
 * size, position and theme. build() passes these to a new DevToolFragment through setup() and then
 * adds the fragment over the activity's content view.
 */
package org.linphone.dongle.debugkit;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating debug panel over an activity.
 */
public class DevTool {

    public static class Builder {
        private final Activity activity;
        private final List<DebugFunction> functions = new ArrayList<>();
        /**
         * Unless they are set, the defaults are text size 12, position (0, 0) and the LIGHT theme.
         */
        private int textSize = 12;
        private float x;
        private float y;
        private DevToolFragment.DevToolTheme theme = DevToolFragment.DevToolTheme.LIGHT;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addFunction(DebugFunction function) {
            functions.add(function);
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * Values in pixels. The fragment uses them as the panel's left and top margins, truncated
         * to whole pixels.
         */
        public Builder displayAt(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setTheme(DevToolFragment.DevToolTheme theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Shows the panel over the activity's content.
         */
        public DevToolFragment build() {
            DevToolFragment fragment = new DevToolFragment();
            // setup runs before the transaction is committed, so onCreateView sees these values.
            // setup copies the list, so later addFunction calls do not change a panel that is
            // already built.
            fragment.setup(functions, textSize, x, y, theme);
            // Each call to build adds another panel with the same tag. commitAllowingStateLoss
            // lets this work even after the activity has saved its state, but then the panel can
            // be lost on restore.
            activity.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, DevToolFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
            return fragment;
        }
    }
}
