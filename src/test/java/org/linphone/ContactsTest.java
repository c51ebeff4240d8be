/*
 * Tests the contact screens over the database, hosted in a bare Activity. setUp clears the Contact
 * and History tables and their cached query results. addContact inserts rows directly with their
 * pinyin and first-letter spellings, and start checks that an intent targets the expected activity
 * before setting it up. save fills the add form and submits it with the IME done action, and
 * contacts() rereads the table past the cache. The tests cover the list's letter slider, search
 * and swipe delete, the add, detail and edit round trip, and saving a history number as a contact,
 * which updates the history row.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.db.Contact;
import org.linphone.db.DBManager;
import org.linphone.db.History;
import org.linphone.db.InnotrikDB;
import org.linphone.db.MyDbHelper;
import org.linphone.innotrik.AddContactActivity;
import org.linphone.innotrik.ContactDetailActivity;
import org.linphone.innotrik.ContactFragment;
import org.linphone.innotrik.PinyinUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.yanzhenjie.recyclerview.swipe.R.id.swipe_left;
import static com.yanzhenjie.recyclerview.swipe.R.id.swipe_right;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.linphone.PstnDialPadTest.clickRow;
import static org.linphone.PstnDialPadTest.confirm;
import static org.linphone.PstnDialPadTest.idle;
import static org.linphone.PstnDialPadTest.show;
import static org.linphone.PstnDialPadTest.swipeMenu;
import static org.robolectric.Shadows.shadowOf;

/** Contacts: the list with its letter index, search and delete; add, detail and edit; a history number saved. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private ActivityController<Activity> hostController;
    private Activity host;
    private MyDbHelper db;

    @Before
    public void setUp() {
        // A plain Activity hosts the fragments through show and collects the activity starts read
        // with shadowOf(host).
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        db = MyDbHelper.Companion.getInstance(host);
        DBManager.Companion.getInstance().clear(host, "Contact");
        DBManager.Companion.getInstance().clear(host, "History");
        DBManager.Companion.getInstance().setQueryContacts(null);
        DBManager.Companion.getInstance().setQueryHistory(null);
    }

    private void addContact(String name, String phone) {
        // The pinyin and first-letter forms come from PinyinUtils; the search for "li" below
        // depends on them. The last two fields are left empty.
        InnotrikDB.INSTANCE.insertContact(db, name, phone, PinyinUtils.INSTANCE.getPinyin(name), PinyinUtils.INSTANCE.getFirstSpell(name), "", "");
    }

    private <A extends Activity> A start(Class<A> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static boolean save(AddContactActivity add, String name, String phone, String email) {
        ((EditText) add.findViewById(R.id.user_name)).setText(name);
        ((EditText) add.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) add.findViewById(R.id.email)).setText(email);
        ((EditText) add.findViewById(R.id.email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // true when the form closed after the done action; the invalid-email case below shows that
        // it stays open when saving is refused.
        return add.isFinishing();
    }

    private List<Contact> contacts() {
        // The query result is cached, so the cache is cleared first to read the table as it is
        // now.
        DBManager.Companion.getInstance().setQueryContacts(null);
        return DBManager.Companion.getInstance().queryContact(host);
    }

    @Test
    public void listIndexSearchAndDelete() {
        addContact("张三", "100");
        addContact("李四", "200");
        addContact("Bob", "300");
        ContactFragment fragment = show(host, new ContactFragment());
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());

        View slider = fragment.getView().findViewById(R.id.sliderBar);
        TextView letter = fragment.getView().findViewById(R.id.latter);
        // 26.5/27 of the height is the middle of the 27th band; a 540 px bar gives y = 530.
        float zY = slider.getHeight() * 26.5f / 27; // "#", A..Z: Z is the last
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, zY, 0));
        assertEquals(View.VISIBLE, letter.getVisibility());
        assertEquals("Z", letter.getText().toString());
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, zY, 0));
        assertEquals(View.GONE, letter.getVisibility());

        ((EditText) fragment.getView().findViewById(R.id.search_contact)).setText("li");
        assertEquals(1, list.getAdapter().getItemCount());
        // swipeMenu clicks menu item 0 of the right swipe menu on row 0; confirm then accepts the
        // dialog that follows.
        swipeMenu(list, 0, swipe_right, 0); // delete the one found
        confirm();
        List<Contact> left = contacts();
        assertEquals(2, left.size());
        assertFalse(left.get(0).getUserName().equals("李四") || left.get(1).getUserName().equals("李四"));
    }

    @Test
    public void addShowAndEditContact() {
        ContactFragment fragment = show(host, new ContactFragment());
        fragment.getView().findViewById(R.id.addContact).performClick();
        AddContactActivity add = start(AddContactActivity.class, shadowOf(host).getNextStartedActivity());
        // An invalid email keeps the form open; with an empty email the same save finishes it.
        assertFalse(save(add, "王五", "300", "not-an-email"));
        assertTrue(save(add, "王五", "300", ""));

        // Pausing and resuming the host makes the fragment reload its list, which now holds the
        // new contact.
        hostController.pause().resume();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        clickRow(list, 0);
        ContactDetailActivity detail = start(ContactDetailActivity.class, shadowOf(host).getNextStartedActivity());
        detail.findViewById(R.id.update_contact).performClick();
        // The detail screen starts the editor for a result. The editor's result intent is fed back
        // by hand so that the detail screen shows the new name.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddContactActivity update = start(AddContactActivity.class, edit);
        assertTrue(save(update, "王六", "301", "w@x.cn"));
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(update).getResultIntent());
        assertTrue(((TextView) detail.findViewById(R.id.contact_name)).getText().toString().contains("王六"));

        // The edit changes the existing row instead of adding one: one contact remains, with the
        // new number.
        List<Contact> saved = contacts();
        assertEquals(1, saved.size());
        assertEquals("301", saved.get(0).getPhoneNumber());
    }

    @Test
    public void historyNumberSavedAsNewContact() {
        // One history row for number 800 in the emptied table.
        InnotrikDB.INSTANCE.insertHistory(db, "800", "800", "00:05", "2026-01-01 10:00", "0", "0");
        PSTNDialerFragment dialer = show(host, new PSTNDialerFragment());
        // A left swipe on the first history row and menu item 0 open AddContactActivity, titled
        // with create_contact.
        swipeMenu(dialer.getView().findViewById(R.id.recyclerView2), 0, swipe_left, 0);
        AddContactActivity add = start(AddContactActivity.class, shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.create_contact), ((TextView) add.findViewById(R.id.settings_name)).getText().toString());
        assertTrue(save(add, "赵六", "800", ""));

        assertEquals("赵六", contacts().get(0).getUserName());
        // Saving the contact gives the history row for 800 the contact's name and sets isContact
        // to "1"; the cache is cleared so the reread sees this.
        DBManager.Companion.getInstance().setQueryHistory(null);
        History row = DBManager.Companion.getInstance().queryHistory(host).get(0);
        assertEquals("赵六", row.getUserName());
        assertEquals("1", row.isContact());
    }
}
