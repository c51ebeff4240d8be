/*
 * Reports a clicked row: its position and its bound item.
 */
package com.priralio.code.base.adapter.callback;

public interface ItemPositionCallback {

    void itemClick(int position, Object data);
}
