/*
 * Stand-in: the SIP network between the engine stand-in and the conference server's stand-in, both in this JVM.
 * The server is the registrar (it checks each account's user, password and domain; with no server attached, as when a
 * test plays the far end itself, registrations are not checked), invites a registered user (an incoming call on that
 * user's core) and hangs calls up; the engine tells the server when its side ends a call.
 */
package org.linphone.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SipNetwork {
    public interface Server {
        void hungUp(String user, String peer);

        /** Whether {@code user} may register with {@code password} at {@code domain}. */
        boolean registers(String user, String password, String domain);
    }

    static volatile Server server;
    private static final Map<String, LinphoneCore> registered = new ConcurrentHashMap<>();

    private SipNetwork() {
    }

    public static void attachServer(Server s) {
        server = s;
    }

    /** Registers {@code core} as {@code user} when the registrar takes the account; false (and unregistered) if not. */
    static boolean register(String user, String password, String domain, LinphoneCore core) {
        Server s = server;
        if (s != null && !s.registers(user, password, domain)) {
            registered.remove(user, core);
            return false;
        }
        registered.put(user, core);
        return true;
    }

    static void unregister(String user, LinphoneCore core) {
        registered.remove(user, core);
    }

    /** Rings the core registered as {@code user} with a call from {@code from}; false when no such core. */
    public static boolean invite(String user, String from) {
        LinphoneCore core = registered.get(user);
        return core != null && core.incomingCall(from);
    }

    /** Ends the call between {@code user} and {@code from} from the far side. */
    public static void hangUp(String user, String from) {
        LinphoneCore core = registered.get(user);
        if (core != null) {
            core.remoteHangUp(from);
        }
    }
}
