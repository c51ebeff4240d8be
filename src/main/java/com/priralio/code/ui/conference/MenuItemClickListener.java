/*
 * Receives a click on a menu item's view.
 */
package com.priralio.code.ui.conference;

import android.view.View;

public interface MenuItemClickListener {

    void onItemClick(View view);
}
