/*
 * Robolectric tests of the incoming PSTN call flow, run against the PstnLine stub. A ring must
 * start PstnIncomingActivity from the application context. Accepting takes the line off hook and
 * opens the call screen with status "0", and refusing clears the service's incoming flag and
 * records status "2". A held call's blinking thread must end when its screen is destroyed without
 * a hang-up. Each test starts from an emptied History table and detaches the line afterwards, and
 * the real-sleep shadow applies to every test in the class.
 */
package org.linphone;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.db.DBManager;
import org.linphone.db.History;
import org.linphone.innotrik.PstnService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.List;

import stub.pstn.PstnLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.linphone.PstnDialPadTest.idle;
import static org.robolectric.Shadows.shadowOf;

/** A call coming in on the line: answered (then hung up), and refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PstnIncomingTest.RealSleep.class)
public class PstnIncomingTest {
    /** The LED blinker sleeps with SystemClock.sleep, which Robolectric turns into a busy loop: sleep for real. */
    @Implements(android.os.SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared, so a thread being
                // stopped, such as the blinker, still sees the interrupt after the sleep returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    private Application app;
    private PstnLine line;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        line = PstnLine.attach(app);
        DBManager.Companion.getInstance().clear(app, "History");
        DBManager.Companion.getInstance().setQueryHistory(null);
    }

    @After
    public void tearDown() {
        line.detach();
    }

    private PstnIncomingActivity ring() {
        // Rings with an empty caller number. The resulting start request is taken from the
        // application's shadow, and the activity is built from that intent.
        line.ring("");
        idle();
        Intent ringing = shadowOf(app).getNextStartedActivity();
        assertEquals(PstnIncomingActivity.class.getName(), ringing.getComponent().getClassName());
        return Robolectric.buildActivity(PstnIncomingActivity.class, ringing).setup().get();
    }

    private History lastCall() {
        // setUp emptied the table, so after a single call the last row returned belongs to that
        // call.
        DBManager.Companion.getInstance().setQueryHistory(null);
        List<History> rows = DBManager.Companion.getInstance().queryHistory(app);
        return rows.get(rows.size() - 1);
    }

    @Test
    public void incomingCallAccepted() {
        PstnIncomingActivity incoming = ring();
        incoming.findViewById(R.id.fab_accept).performClick();
        idle();
        assertEquals(PstnLine.State.OFF_HOOK, line.state());
        // The accept click starts the call screen from the incoming activity, so its intent is
        // read from that activity's shadow and not the application's.
        Intent talk = shadowOf(incoming).getNextStartedActivity();
        assertEquals("0", talk.getStringExtra("callStatus"));
        PstnOutGoingActivity call = Robolectric.buildActivity(PstnOutGoingActivity.class, talk).setup().get();
        call.findViewById(R.id.pstn_hang_up).performClick();
        idle();
        assertEquals(PstnLine.State.IDLE, line.state());
        assertEquals("0", lastCall().getCallStatus());
    }

    @Test
    public void incomingCallRefused() {
        ring().findViewById(R.id.fab_refuse).performClick();
        idle();
        assertFalse(PstnService.Companion.getInstance().isIncoming());
        assertEquals("2", lastCall().getCallStatus());
    }

    private static boolean blinking() {
        // Scans every live thread's stack. A frame counts when its class name plus method name
        // starts with PstnOutGoingActivity's name, which also matches its nested and lambda
        // classes, and contains holdCall.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if ((frame.getClassName() + frame.getMethodName()).startsWith(PstnOutGoingActivity.class.getName())
                        && (frame.getClassName() + frame.getMethodName()).contains("holdCall")) return true;
            }
        }
        return false;
    }

    @Test
    public void heldCallScreenClosedWithoutHangUpStopsBlinking() throws Exception {
        PstnIncomingActivity incoming = ring();
        incoming.findViewById(R.id.fab_accept).performClick();
        idle();
        ActivityController<PstnOutGoingActivity> call =
                Robolectric.buildActivity(PstnOutGoingActivity.class, shadowOf(incoming).getNextStartedActivity()).setup();
        call.get().findViewById(R.id.number_hold).performClick();
        // The screen is closed without pressing hang up, so only the activity's own teardown can
        // stop the blinking.
        call.pause().stop().destroy();
        // Allows up to 30 checks 100 ms apart (about 3 s) for the thread to exit before the final
        // assertion.
        for (int i = 0; i < 30 && blinking(); i++) Thread.sleep(100);
        assertFalse(blinking());
    }
}
