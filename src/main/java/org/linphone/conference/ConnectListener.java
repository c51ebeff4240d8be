/*
 * Callback interface with one hook for a server restart and one for a profile update.
 */
package org.linphone.conference;

public interface ConnectListener {

    void onServerRestarted();
    void onProfileUpdate();
}
