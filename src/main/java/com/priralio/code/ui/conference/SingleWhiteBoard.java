/*
 * Builds and holds a single whiteboard view: a WebView filling a FrameLayout, with a row of two
 * buttons laid over its top-right corner. Button clicks and the page's file requests go out
 * through WhiteBoardActionCallback. loadBoardLayout must run before loadUrl, showFinishBtn or
 * show, which use the views it creates, and getBoardContainer gives null until then.
 */
package com.priralio.code.ui.conference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The whiteboard web page over the conference screen, with a button back to the conference and,
 * for the board's creator, one that ends the board.
 */
public class SingleWhiteBoard {

    /** Request code of the page's file chooser; the activity hands the result back. */
    public static final int REQUEST_CODE_FILE = 50001;

    public interface WhiteBoardActionCallback {
        void finshWhiteBoard();

        void backToConference();

        /**
         * Hands the host the page's ValueCallback, which the host answers with the picked Uris
         * when the REQUEST_CODE_FILE result returns.
         */
        void fileChooserInfo(ValueCallback<Uri[]> uploadMessageCallback, WebChromeClient.FileChooserParams params);
    }

    private static final class SingleHolder {
        private static final SingleWhiteBoard instance = new SingleWhiteBoard();
    }

    public static SingleWhiteBoard getInstance() {
        return SingleHolder.instance;
    }

    private FrameLayout boardContainer;
    private WebView webView;
    private Button finishBtn;
    private WhiteBoardActionCallback actionCallback;

    /**
     * Builds a new board view for the activity (one per conference screen).
     */
    public void loadBoardLayout(final Activity activity) {
        // Each call replaces the held views; nothing here removes the previous container from its
        // parent.
        boardContainer = new FrameLayout(activity);
        boardContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient makes links load inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // The host gets the callback before the chooser opens, so it can answer when the
                // activity result arrives.
                if (actionCallback != null) actionCallback.fileChooserInfo(filePathCallback, params);
                try {
                    activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE);
                } catch (ActivityNotFoundException e) {
                    // Returning true obliges an answer, so when no app can pick files, null is
                    // given at once and the pick ends as cancelled.
                    filePathCallback.onReceiveValue(null);
                }
                return true;
            }
        });
        boardContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(activity);
        Button backBtn = new Button(activity);
        backBtn.setText("返回会议");
        backBtn.setOnClickListener(v -> {
            if (actionCallback != null) actionCallback.backToConference();
        });
        // Kept in a field so showFinishBtn can hide it; it starts visible.
        finishBtn = new Button(activity);
        finishBtn.setText("结束白板");
        finishBtn.setOnClickListener(v -> {
            if (actionCallback != null) actionCallback.finshWhiteBoard();
        });
        buttons.addView(backBtn);
        buttons.addView(finishBtn);
        // Added after the WebView so the buttons are drawn above the page.
        boardContainer.addView(buttons, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setWhiteBoardActionCallback(WhiteBoardActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    public View getBoardContainer() {
        return boardContainer;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void showFinishBtn(boolean show) {
        // GONE rather than INVISIBLE, so the back button keeps the row without a gap.
        finishBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Brings the board above the conference views and gives it the focus.
     */
    public void show() {
        // bringToFront only reorders the view within its parent, so the container must already be
        // added to the activity's layout.
        boardContainer.bringToFront();
        webView.requestFocus();
    }
}
