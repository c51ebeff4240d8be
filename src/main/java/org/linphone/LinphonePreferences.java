/*
 * Wraps one SharedPreferences file as a lazily created singleton. setContext must be called before
 * any getter or setter, because each one reads the file through the stored context. Accounts are
 * stored under "account_<n>_<field>" keys with a separate count, so they are indexed from 0 to
 * count-1. The video setters also apply the new value to the live core when one exists.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The app's linphone settings, kept in SharedPreferences: the debug flag, the SIP accounts (the core gets one
 * proxy config per account) and the video size.
 */
public class LinphonePreferences {
    private static LinphonePreferences instance;
    private Context mContext;

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    public void setContext(Context c) {
        mContext = c;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("linphone_preferences", Context.MODE_PRIVATE);
    }

    public void setDebugEnabled(boolean enabled) {
        // apply writes in the background, but the next read sees the new value at once.
        prefs().edit().putBoolean("debug", enabled).apply();
    }

    public boolean isDebugEnabled() {
        return prefs().getBoolean("debug", false);
    }

    // ---- accounts

    public int getAccountCount() {
        // 0 when no account has ever been saved.
        return prefs().getInt("account_count", 0);
    }

    private String account(int n, String key) {
        // Missing fields read as null, and so does any index past the count.
        return prefs().getString("account_" + n + "_" + key, null);
    }

    public String getAccountUsername(int n) {
        return account(n, "username");
    }

    public String getAccountDomain(int n) {
        return account(n, "domain");
    }

    public String getAccountPassword(int n) {
        return account(n, "password");
    }

    /** Forgets every account and takes their proxy configs off the core. */
    public void clearAccount() {
        SharedPreferences.Editor editor = prefs().edit();
        // The loop runs over the map that getAll returned, and removals only touch the editor.
        // "account_count" also starts with "account_", so it is removed too and the count falls
        // back to 0.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith("account_")) {
                editor.remove(key);
            }
        }
        editor.apply();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Keeps the running core in step, so it no longer holds the removed accounts.
            lc.clearProxyConfigs();
        }
    }

    public static class AccountBuilder {
        private final LinphoneCore lc;
        private String username, domain, realm, userId, displayName, password;
        /**
         * UDP unless setTransport changes it.
         */
        private LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.LinphoneTransportUdp;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        /** The SIP domain, with ":port" when not the default. */
        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setRealm(String realm) {
            this.realm = realm;
            return this;
        }

        public AccountBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AccountBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        /** Saves the account after the existing ones and gives the core its proxy config, which registers. */
        public void saveNewAccount() throws LinphoneCoreException {
            if (username == null || domain == null) {
                // Both fields are needed for the proxy config; every other field may stay null.
                throw new LinphoneCoreException("Account needs a username and a domain");
            }
            SharedPreferences prefs = instance().prefs();
            // The new account takes the next index: with 2 saved, it goes under "account_2_" and
            // the count becomes 3.
            int n = prefs.getInt("account_count", 0);
            String key = "account_" + n + "_";
            // All fields and the new count go through one editor, so they are applied together.
            prefs.edit().putString(key + "username", username).putString(key + "domain", domain)
                    .putString(key + "realm", realm).putString(key + "userid", userId)
                    .putString(key + "display_name", displayName).putString(key + "password", password)
                    .putString(key + "transport", transport.name()).putInt("account_count", n + 1).apply();
            // A builder made with a null core only saves the account; a core picks it up when
            // LinphoneManager's constructor next reads the accounts.
            if (lc != null) {
                // Only the username, domain and password reach the core; realm, user id, display
                // name and transport are only stored.
                lc.addProxyConfig(new LinphoneProxyConfig(username, domain, password));
            }
        }
    }

    // ---- video

    public String getPreferredVideoSize() {
        // "vga" when never set.
        return prefs().getString("video_size", "vga");
    }

    public void setPreferredVideoSize(String size) {
        prefs().edit().putString("video_size", size).apply();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.setPreferredVideoSizeByName(size);
        }
    }

    public boolean isVideoEnabled() {
        // Video is on unless it has been turned off.
        return prefs().getBoolean("video_enabled", true);
    }

    public void enableVideo(boolean enable) {
        prefs().edit().putBoolean("video_enabled", enable).apply();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.enableVideo(enable);
        }
    }
}
