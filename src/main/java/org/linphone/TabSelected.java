/*
 * Callbacks that TabController fires after highlighting the tab the user chose.
 */
package org.linphone;

public interface TabSelected {
    public void onVideoSelected();

    public void onPstnSelected();

    public void onContactsSelected();
}
