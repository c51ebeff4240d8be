/* Stand-in of the linphone engine's proxy config: one SIP account of the core (user, domain, password) and its
 * registration state. */
package org.linphone.core;

public class LinphoneProxyConfig {
    final String username;
    final String domain;
    final String password;
    volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    public LinphoneProxyConfig(String username, String domain) {
        this(username, domain, null);
    }

    public LinphoneProxyConfig(String username, String domain, String password) {
        this.username = username;
        this.domain = domain;
        this.password = password;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }
}
