/*
 * Robolectric tests of the PSTN dial pad fragment and the outgoing-call screen, run against the
 * PstnLine stub attached to a bare host activity. Typed keys are dialled into the call screen, the
 * line state and number are read from the stub, and hanging up must leave one history row. History
 * rows redial on a tap and delete through a swipe menu plus a confirm dialog. Flash discards the
 * digits typed so far, and a call must be dialled only once across pause, resume and recreate.
 * Every test starts with the service's call flag off and the History table emptied, and the line
 * is detached afterwards.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.db.DBManager;
import org.linphone.db.History;
import org.linphone.db.InnotrikDB;
import org.linphone.db.MyDbHelper;
import org.linphone.innotrik.PstnService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.pstn.PstnLine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dial pad: a call dialled and hung up, and its history list (redial, delete). */
@RunWith(RobolectricTestRunner.class)
public class PstnDialPadTest {
    private Activity host;
    private PstnLine line;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        line = PstnLine.attach(host);
        // The service is a singleton that outlives a test, so clearing its call flag keeps
        // startCall's polling from seeing a call left over from an earlier test.
        PstnService.Companion.getInstance().setCall(false);
        DBManager.Companion.getInstance().clear(host, "History");
        // Both the table and the held query result are reset, the same pair of steps lastCall in
        // PstnIncomingTest takes before each read.
        DBManager.Companion.getInstance().setQueryHistory(null);
    }

    @After
    public void tearDown() {
        line.detach();
    }

    static <F extends Fragment> F show(Activity host, F fragment) {
        // commitNow attaches the fragment synchronously, so getView() is usable as soon as show
        // returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Taps the first child inside the row's swipe content container, which is the row's own view,
     * as a user's tap would.
     */
    static void clickRow(RecyclerView list, int row) {
        // A RecyclerView creates no child rows until it is measured and laid out, so a 1000 by
        // 1000 pass makes the top rows exist before getChildAt(row).
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        ((ViewGroup) list.getChildAt(row).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content)).getChildAt(0).performClick();
    }

    static void swipeMenu(RecyclerView list, int row, int side, int item) {
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        ViewGroup rowView = (ViewGroup) list.getChildAt(row), menu = rowView.findViewById(side);
        // Scrolls the row by the menu's width, positive for the right-hand menu and negative for
        // the left, as the swipe that reveals it would, and then the menu item is clicked.
        rowView.scrollTo(side == com.yanzhenjie.recyclerview.swipe.R.id.swipe_right ? menu.getWidth() : -menu.getWidth(), 0);
        menu.getChildAt(item).performClick();
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, then idles so that work posted by the
     * click has run.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private PstnOutGoingActivity startCall(Intent call) throws InterruptedException {
        PstnOutGoingActivity out = Robolectric.buildActivity(PstnOutGoingActivity.class, call).setup().get();
        // Polls up to 100 times, 20 ms apart (about 2 s), until the service reports a call,
        // because the flag is not set by main-looper work alone. The loop stops early once isCall
        // is true.
        for (int i = 0; i < 100 && !PstnService.Companion.getInstance().isCall(); i++) Thread.sleep(20);
        idle();
        return out;
    }

    @Test
    public void dialAndHangUpWritesHistoryRow() throws Exception {
        PSTNDialerFragment dialer = show(host, new PSTNDialerFragment());
        // The four presses build "5501", and the dial button passes that string to the call screen
        // as the phoneNumber extra.
        for (int key : new int[]{R.id.number_five, R.id.number_five, R.id.number_zero, R.id.number_one}) {
            dialer.getView().findViewById(key).performClick();
        }
        dialer.getView().findViewById(R.id.dialer).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals("5501", call.getStringExtra("phoneNumber"));

        PstnOutGoingActivity out = startCall(call);
        assertEquals(PstnLine.State.OFF_HOOK, line.state());
        assertEquals("5501", line.number());
        out.findViewById(R.id.pstn_hang_up).performClick();
        idle();

        assertEquals(PstnLine.State.IDLE, line.state());
        List<History> rows = DBManager.Companion.getInstance().queryHistory(host);
        assertEquals(1, rows.size());
        assertEquals("5501", rows.get(0).getPhoneNumber());
        // Status "1" is what an outgoing dial records here. PstnIncomingTest expects "0" for an
        // answered incoming call and "2" for a refused one.
        assertEquals("1", rows.get(0).getCallStatus());
    }

    @Test
    public void redialAndDeleteFromHistory() throws Exception {
        MyDbHelper db = MyDbHelper.Companion.getInstance(host);
        // Both rows share the same time stamp. The list shows newest first, so the later insert,
        // 700, becomes row 0 and 600 becomes row 1.
        InnotrikDB.INSTANCE.insertHistory(db, "600", "600", "00:10", "2026-01-01 10:00", "1", "0");
        InnotrikDB.INSTANCE.insertHistory(db, "700", "700", "00:20", "2026-01-01 10:00", "0", "0");
        PSTNDialerFragment dialer = show(host, new PSTNDialerFragment());
        RecyclerView list = dialer.getView().findViewById(R.id.recyclerView2);
        assertEquals(2, list.getAdapter().getItemCount());

        clickRow(list, 0); // newest first
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals("700", call.getStringExtra("phoneNumber"));
        // A redial passes status "1" to the call screen.
        assertEquals("1", call.getStringExtra("callStatus"));
        startCall(call);
        assertEquals("700", line.number());
        assertEquals("", line.dtmf()); // the number went out once, not again as keys

        // Row 1 is 600. The first item of its right-hand menu, once confirmed, deletes it and
        // leaves only 700, because the redial was never hung up and wrote no new row.
        swipeMenu(list, 1, com.yanzhenjie.recyclerview.swipe.R.id.swipe_right, 0);
        confirm();
        List<History> rows = DBManager.Companion.getInstance().queryHistory(host);
        assertEquals(1, rows.size());
        assertEquals("700", rows.get(0).getPhoneNumber());
    }

    @Test
    public void flashDropsTheTypedNumber() {
        PSTNDialerFragment dialer = show(host, new PSTNDialerFragment());
        // Flash comes after 5, 5 and drops them. The keyboard toggle, 7 and dial follow, so only
        // "7" reaches the call screen.
        for (int key : new int[]{R.id.number_five, R.id.number_five, R.id.number_flash, R.id.keyboard_toggle, R.id.number_seven, R.id.dialer}) {
            dialer.getView().findViewById(key).performClick();
        }
        assertEquals("7", shadowOf(host).getNextStartedActivity().getStringExtra("phoneNumber"));
    }

    @Test
    public void callIsDialledOnceAcrossPauseAndRecreate() throws Exception {
        Intent call = new Intent(host, PstnOutGoingActivity.class).putExtra("phoneNumber", "800")
                .putExtra("userName", "800").putExtra("callStatus", "1").putExtra("isContact", "0");
        ActivityController<PstnOutGoingActivity> out = Robolectric.buildActivity(PstnOutGoingActivity.class, call).setup();
        // Pause, resume and recreate run the screen's lifecycle again. The loop then gives any
        // background dialling about 1 s, so a second dial would show up as a changed number or as
        // digits in dtmf().
        out.pause().resume().recreate();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("800", line.number());
        assertEquals("", line.dtmf());
    }
}
