package com.priralio.code.remotecontrol;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a remote-control focus through a list of views. A view shows the focus through
 * setFocusable(true), which the highlight views override.
 */
public class TVKeyCodePerform {

    private List<View> keyViewList = new ArrayList<>();
    private View.OnFocusChangeListener focusChangeListener;
    private int focusIndex = -1;

    public TVKeyCodePerform(List<View> keyViewList, View.OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
        updateKeyViewList(keyViewList);
    }

    public View getFocusView() {
        return focusIndex < 0 || focusIndex >= keyViewList.size() ? null : keyViewList.get(focusIndex);
    }

    /**
     * Moves the focus by delta over the visible views, starting from the first one when nothing is
     * focused. It does not wrap.
     *
     * @return true when the focus moved
     */
    public boolean updateFocus(int delta) {
        if (getFocusView() == null) {
            return setFirstFocus();
        }
        int step = delta > 0 ? 1 : -1;
        int index = focusIndex;
        for (int moved = 0; moved != delta; ) {
            index += step;
            if (index < 0 || index >= keyViewList.size()) return false;
            if (isFocusable(keyViewList.get(index))) moved += step;
        }
        setFocus(index);
        return true;
    }

    public boolean performClick() {
        View view = getFocusView();
        return view != null && view.performClick();
    }

    public void clearFocus() {
        View view = getFocusView();
        focusIndex = -1;
        if (view != null) {
            view.setFocusable(false);
            if (focusChangeListener != null) focusChangeListener.onFocusChange(view, false);
        }
    }

    public void updateKeyViewList(List<View> keyViewList) {
        clearFocus();
        this.keyViewList = keyViewList != null ? keyViewList : new ArrayList<View>();
    }

    public boolean setFirstFocus() {
        clearFocus();
        for (int i = 0; i < keyViewList.size(); i++) {
            if (isFocusable(keyViewList.get(i))) {
                setFocus(i);
                return true;
            }
        }
        return false;
    }

    private void setFocus(int index) {
        clearFocus();
        focusIndex = index;
        View view = keyViewList.get(index);
        view.setFocusable(true);
        if (focusChangeListener != null) focusChangeListener.onFocusChange(view, true);
    }

    private boolean isFocusable(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
