/*
 * Stand-in for the terminal's PSTN line module, a device the app drives by broadcasts: it hears the
 * "android.intent.action.PSTNPhoneKeys" keys, and rings (PSTNCallComing) or hangs up from the far end
 * (PSTNCallHangUp) when told to.
 */
package stub.pstn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class PstnLine extends BroadcastReceiver {
    public static final String KEYS = "android.intent.action.PSTNPhoneKeys";
    public static final String COMING = "android.intent.action.PSTNCallComing";
    public static final String HANG_UP = "android.intent.action.PSTNCallHangUp";

    public enum State { IDLE, RINGING, OFF_HOOK }

    private final Context context;
    private State state = State.IDLE;
    private final StringBuilder number = new StringBuilder();
    private final StringBuilder dtmf = new StringBuilder();
    private boolean held;
    private int flashes;

    private PstnLine(Context context) {
        this.context = context;
    }

    /** Plugs the line into the app: from now on it hears the keys. */
    public static PstnLine attach(Context context) {
        PstnLine line = new PstnLine(context.getApplicationContext());
        line.context.registerReceiver(line, new IntentFilter(KEYS));
        return line;
    }

    public void detach() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String keys = intent.getStringExtra("keys");
        if (keys == null) return;
        switch (keys) {
            case "A": // answer
                if (state == State.RINGING) state = State.OFF_HOOK;
                break;
            case "N": // hang up
                state = State.IDLE;
                held = false;
                break;
            case "F": // hook flash
                if (state == State.OFF_HOOK) flashes++;
                break;
            case "H": // hold
                if (state == State.OFF_HOOK) held = !held;
                break;
            case "D": // erase the last key
                StringBuilder buffer = state == State.OFF_HOOK && dtmf.length() > 0 ? dtmf : number;
                if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
                break;
            default:
                if (state == State.OFF_HOOK) {
                    dtmf.append(keys);
                } else if (state == State.IDLE) { // dial
                    number.setLength(0);
                    number.append(keys);
                    dtmf.setLength(0);
                    state = State.OFF_HOOK;
                }
        }
    }

    /** A call comes in on the line. */
    public void ring(String from) {
        state = State.RINGING;
        number.setLength(0);
        number.append(from);
        dtmf.setLength(0);
        context.sendBroadcast(new Intent(COMING));
    }

    /** The far end hangs up (or stops ringing). */
    public void farEndHangUp() {
        if (state == State.IDLE) return;
        state = State.IDLE;
        held = false;
        context.sendBroadcast(new Intent(HANG_UP));
    }

    public State state() {
        return state;
    }

    public String number() {
        return number.toString();
    }

    public String dtmf() {
        return dtmf.toString();
    }

    public boolean held() {
        return held;
    }

    public int flashes() {
        return flashes;
    }
}
