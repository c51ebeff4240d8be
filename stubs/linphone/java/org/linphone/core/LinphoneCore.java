/*
 * Stand-in of the linphone engine's core (the native SIP/video engine is not available here). It keeps the
 * calls, the listeners and the proxy configs; proxies register in the in-process SipNetwork (its server, as
 * registrar, checks the account) and its server invites them. Every state change is told to the listeners on the
 * main thread, in order, and an ended call has left the calls list before its CallEnd or Error is told. No media
 * are carried; a call whose network stays gone for NETWORK_LOSS_TIMEOUT_MS fails, as a real one times out.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    private static final long NETWORK_LOSS_TIMEOUT_MS = 10_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable networkLost = this::failCalls;
    private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private volatile boolean networkReachable = true;
    private boolean videoEnabled = true;
    private boolean sendVideo = true;
    private String preferredVideoSize;
    private boolean micMuted;
    private int deviceRotation;
    private int videoDevice;
    private Object videoWindow;
    private Object previewWindow;

    LinphoneCore() {
    }

    public void addListener(LinphoneCoreListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    private void tell(LinphoneCall call, LinphoneCall.State state, String message) {
        main.post(() -> {
            for (LinphoneCoreListener l : listeners) {
                l.callState(this, call, state, message);
            }
        });
    }

    // ---- calls

    synchronized boolean incomingCall(String from) {
        if (!networkReachable || proxies.isEmpty()) {
            return false;
        }
        LinphoneCall call = new LinphoneCall(from, proxies.get(0).domain);
        call.params = new LinphoneCallParams(videoEnabled);
        calls.add(call);
        tell(call, LinphoneCall.State.IncomingReceived, "Incoming call from " + from);
        return true;
    }

    public synchronized LinphoneCall getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).state == LinphoneCall.State.StreamsRunning) {
                return calls.get(i);
            }
        }
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    public synchronized LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public synchronized LinphoneCallParams createCallParams(LinphoneCall call) {
        return call != null && calls.contains(call) ? new LinphoneCallParams(videoEnabled) : null;
    }

    public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (!calls.contains(call) || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        call.params = params;
        // The call goes straight to StreamsRunning, without the Connected state that linphone
        // reports first.
        call.state = LinphoneCall.State.StreamsRunning;
        tell(call, call.state, "Streams running");
    }

    /** Re-applies the core's settings (video device, video on/off) to a running call. */
    public synchronized void updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (calls.contains(call) && params != null) {
            call.params = params;
            tell(call, call.state, "Call updated");
        }
    }

    private void end(LinphoneCall call, LinphoneCall.State state, ErrorInfo info) {
        calls.remove(call);
        call.errorInfo = info;
        call.state = state;
        tell(call, call.state, info.getPhrase());
    }

    /** The network did not come back in time: every call fails with an I/O error. */
    private synchronized void failCalls() {
        if (!networkReachable) {
            for (LinphoneCall call : getCalls()) {
                end(call, LinphoneCall.State.Error, new ErrorInfo(Reason.IOError, "Network unreachable"));
            }
        }
    }

    public void terminateCall(LinphoneCall call) {
        String user;
        synchronized (this) {
            if (!calls.contains(call)) {
                return;
            }
            end(call, LinphoneCall.State.CallEnd, new ErrorInfo(Reason.None, "Call terminated"));
            user = proxies.isEmpty() ? null : proxies.get(0).username;
        }
        SipNetwork.Server server = SipNetwork.server;
        if (server != null && user != null) {
            server.hungUp(user, call.peer);
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) {
            terminateCall(call);
        }
    }

    synchronized void remoteHangUp(String from) {
        for (LinphoneCall call : getCalls()) {
            if (call.peer.equals(from)) {
                end(call, LinphoneCall.State.CallEnd, new ErrorInfo(Reason.None, "Call ended by " + from));
            }
        }
    }

    /**
     * Always false here, so no conference is ever reported; linphone tells whether the core takes
     * part in a local conference.
     */
    public boolean isInConference() {
        return false;
    }

    /**
     * Ends every call, whether it is in a conference or not; linphone ends the conference and its
     * calls.
     */
    public void terminateConference() {
        terminateAllCalls();
    }

    /**
     * Always 0 here; linphone gives the number of the conference's participants.
     */
    public int getConferenceSize() {
        return 0;
    }

    // ---- registrations

    private void register(LinphoneProxyConfig proxy) {
        main.post(() -> {
            synchronized (this) {
                if (!proxies.contains(proxy)) {
                    return;
                }
            }
            setState(proxy, RegistrationState.RegistrationProgress, "Registration in progress");
            boolean ok = networkReachable && proxy.username != null
                    && SipNetwork.register(proxy.username, proxy.password, proxy.domain, this);
            setState(proxy, ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed,
                    ok ? "Registration successful" : "Registration failed");
        });
    }

    private void setState(LinphoneProxyConfig proxy, RegistrationState state, String message) {
        proxy.state = state;
        for (LinphoneCoreListener l : listeners) {
            l.registrationState(this, proxy, state, message);
        }
    }

    public synchronized void addProxyConfig(LinphoneProxyConfig proxy) {
        proxies.add(proxy);
        register(proxy);
    }

    public synchronized void clearProxyConfigs() {
        for (LinphoneProxyConfig proxy : proxies) {
            SipNetwork.unregister(proxy.username, this);
            main.post(() -> setState(proxy, RegistrationState.RegistrationCleared, "Registration cleared"));
        }
        proxies.clear();
    }

    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxies.toArray(new LinphoneProxyConfig[0]);
    }

    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return proxies.isEmpty() ? null : proxies.get(0);
    }

    public synchronized void refreshRegisters() {
        for (LinphoneProxyConfig proxy : proxies) {
            register(proxy);
        }
    }

    public void setSipNetworkReachable(boolean reachable) {
        boolean was = networkReachable;
        networkReachable = reachable;
        if (reachable && !was) {
            main.removeCallbacks(networkLost);
            refreshRegisters();
        } else if (!reachable) {
            if (was) {
                main.postDelayed(networkLost, NETWORK_LOSS_TIMEOUT_MS);
            }
            synchronized (this) {
                for (LinphoneProxyConfig proxy : proxies) {
                    SipNetwork.unregister(proxy.username, this);
                    main.post(() -> setState(proxy, RegistrationState.RegistrationNone, "Network unreachable"));
                }
            }
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /** Leaves the SIP network: calls end, registrations go. */
    public void destroy() {
        terminateAllCalls();
        synchronized (this) {
            for (LinphoneProxyConfig proxy : proxies) {
                SipNetwork.unregister(proxy.username, this);
            }
            proxies.clear();
        }
    }

    // ---- media settings (kept; nothing is captured or rendered)

    public synchronized void enableVideo(boolean enable) {
        videoEnabled = enable;
    }

    public void enableSendVideo(boolean enable) {
        sendVideo = enable;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public int getVideoDevice() {
        return videoDevice;
    }

    public void setVideoDevice(int id) {
        videoDevice = id;
    }

    /** The size video is sent at, by name (one of getSupportedVideoSizes). */
    public void setPreferredVideoSizeByName(String name) {
        preferredVideoSize = name;
    }

    /**
     * A fixed list here; linphone gives the sizes that its video support offers.
     */
    public String[] getSupportedVideoSizes() {
        return new String[]{"720p", "vga", "cif", "qcif"};
    }

    public void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public void setPreviewWindow(Object window) {
        previewWindow = window;
    }
}
