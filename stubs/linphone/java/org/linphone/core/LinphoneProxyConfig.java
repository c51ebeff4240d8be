/* Stand-in of the linphone engine's proxy config: one SIP account of the core and its registration state. */
package org.linphone.core;

public class LinphoneProxyConfig {
    final String username;
    final String domain;
    volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    public LinphoneProxyConfig(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }
}
