/*
 * Builds its view in code: a vertical panel at the configured margins, one button for each
 * DebugFunction, and a result TextView at the bottom. The values come from setup(), which
 * DevTool.Builder calls before adding the fragment. A click runs the function on the UI thread and
 * replaces the text with its result or with the exception.
 */
package org.linphone.dongle.debugkit;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug panel: one button per function and a line that shows the last result.
 */
public class DevToolFragment extends Fragment {

    public enum DevToolTheme {
        /**
         * An alpha of 200 out of 255 keeps the background slightly see-through over the activity.
         */
        LIGHT(Color.argb(200, 255, 255, 255), Color.BLACK),
        DARK(Color.argb(200, 0, 0, 0), Color.WHITE);

        final int background;
        final int text;

        DevToolTheme(int background, int text) {
            this.background = background;
            this.text = text;
        }
    }

    /**
     * These defaults are all that a fragment recreated by the system has, because setup() values
     * are not saved, so such a fragment shows no buttons.
     */
    private List<DebugFunction> functions = new ArrayList<>();
    private int textSize = 12;
    private float x;
    private float y;
    private DevToolTheme theme = DevToolTheme.LIGHT;

    void setup(List<DebugFunction> functions, int textSize, float x, float y, DevToolTheme theme) {
        // A copy, so the builder's list can still change without affecting this panel.
        this.functions = new ArrayList<>(functions);
        this.textSize = textSize;
        this.x = x;
        this.y = y;
        this.theme = theme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(theme.background);
        // FrameLayout parameters, because the builder adds the panel to android.R.id.content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, x = 10.7 gives a margin of 10 px.
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        panel.setLayoutParams(params);

        final TextView result = new TextView(getActivity());
        result.setTextSize(textSize);
        result.setTextColor(theme.text);
        for (final DebugFunction function : functions) {
            Button button = new Button(getActivity());
            button.setText(function.getTitle());
            button.setTextSize(textSize);
            // call() runs on the UI thread, so slow functions block the screen while they run.
            button.setOnClickListener(v -> {
                try {
                    result.setText(function.call());
                } catch (Exception e) {
                    // The text shows the exception's class and message, for example
                    // "java.io.IOException: timeout".
                    result.setText(e.toString());
                }
            });
            panel.addView(button);
        }
        // Added after the buttons, so the result appears below them.
        panel.addView(result);
        return panel;
    }
}
