/*
 * Shows the saved contacts in a list, sorted by PinyinComparator, with a search box that filters
 * them in memory, a letter index bar that scrolls to a letter, and a swipe menu to delete one
 * contact or clear them all. Each onResume reloads queryContact from DBManager. Search results go
 * into searchContacts, and shownContacts() picks whichever list is on screen from whether the
 * search text is empty, so swipe positions and index lookups match the adapter's rows. After a
 * delete or a clear, DBManager's cached queryContacts and queryHistory are set to null.
 */
package org.linphone.innotrik

import android.app.Fragment
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration
import java.util.Collections
import kotlinx.android.synthetic.main.fragment_contact.*
import org.jetbrains.anko.startActivity
import org.linphone.R
import org.linphone.db.Contact
import org.linphone.db.ContactTable
import org.linphone.db.DBManager
import org.linphone.db.InnotrikDB
import org.linphone.db.database

class ContactFragment : Fragment(), OnIndexChangeListener {

    /**
     * The full contact list, cleared and refilled from the database on each onResume. Search
     * filters this list.
     */
    val queryContact = mutableListOf<Contact>()
    var adapter: ContactAdapter? = null
    /**
     * The filtered subset, used only while the search text is non-empty.
     */
    private val searchContacts = mutableListOf<Contact>()
    /**
     * Both decorations are kept so decorationDeal can remove the old ones before adding new ones.
     * Without this, every reload or search would stack another set.
     */
    private var decoration: DefaultItemDecoration? = null
    private var titleItemDecoration: TitleItemDecoration? = null
    private var sliderBar: SliderBar? = null

    /**
     * The order of the items matters: delete is added first and gets position 0, clear is added
     * second and gets position 1. The click listener relies on these positions.
     */
    private val swipeMenuCreator = SwipeMenuCreator { _, rightMenu, _ ->
        rightMenu.addMenuItem(SwipeMenuItem(activity)
                .setBackground(R.color.colorI)
                .setText(getString(R.string.delete))
                .setTextColorResource(android.R.color.white)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT))
        rightMenu.addMenuItem(SwipeMenuItem(activity)
                .setBackground(R.color.color0294FF)
                .setText(getString(R.string.clear))
                .setTextColorResource(android.R.color.white)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private val swipeMenuItemClick = SwipeMenuItemClickListener {
        it.closeMenu()
        val direction = it.direction
        val adapterPosition = it.adapterPosition
        val position = it.position
        // -1: menu on the right side
        if (direction == -1) {
            if (position == 0) {
                // The row is taken from the list shown (search results or all contacts). The cached
                // queryContacts and queryHistory are nulled so the next read reloads them from the
                // database.
                showDialog(getString(R.string.is_delete_contact)) {
                    // adapterPosition is an index into shownContacts(). That list is the same one
                    // last passed to adapter.setData, so the index points at the swiped row.
                    val contact = shownContacts()[adapterPosition]
                    InnotrikDB.updateHistoryAndContact(activity.database, contact.phoneNumber, "0")
                    DBManager.getInstance().deleteData(activity!!, ContactTable.tableName, ContactTable.id, contact._id.toString())
                    DBManager.getInstance().queryContacts = null
                    // The contact is removed from both lists so the full list and the search
                    // results stay consistent without a reload.
                    queryContact.remove(contact)
                    searchContacts.remove(contact)
                    DBManager.getInstance().queryHistory = null
                    adapter?.setData(shownContacts())
                }
            }
            if (position == 1) {
                // Clearing empties the adapter, the in-memory list and the contact table, and
                // updates all history through InnotrikDB.
                showDialog(getString(R.string.is_clear_contact)) {
                    adapter?.clearData()
                    queryContact.clear()
                    DBManager.getInstance()
                            .clear(activity!!, ContactTable.tableName)
                    InnotrikDB.updateAllHistory(activity.database)
                    DBManager.getInstance().queryContacts = null
                    DBManager.getInstance().queryHistory = null
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater?.inflate(R.layout.fragment_contact, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sliderBar = view?.findViewById(R.id.sliderBar)
        initView()
        initListener()
    }

    private fun initView() {
        // The adapter is created once per view with no data. onResume supplies the rows.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setSwipeMenuCreator(swipeMenuCreator)
        recyclerView.setSwipeMenuItemClickListener(swipeMenuItemClick)
        adapter = ContactAdapter(activity!!)
        recyclerView.adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        // The cursor stays hidden until the search box is tapped.
        search_contact.isCursorVisible = false
        // Steps run in order: reload, sort, then build the decorations and adapter data from the
        // same sorted list, so both see the same order.
        queryContact.clear()
        queryContact.addAll(DBManager.getInstance().queryContact(activity!!))
        sortData(queryContact)
        decorationDeal(queryContact)
        adapter?.setData(queryContact)
    }


    private fun decorationDeal(contacts: List<Contact>) {
        // Any earlier decoration is removed before its replacement is added, so repeated calls
        // leave one title decoration and one divider.
        if (titleItemDecoration != null)
            recyclerView.removeItemDecoration(titleItemDecoration)
        titleItemDecoration = TitleItemDecoration(activity, contacts)
        recyclerView.addItemDecoration(titleItemDecoration)
        if (decoration != null)
            recyclerView.removeItemDecoration(decoration)
        decoration = DefaultItemDecoration(activity.resources.getColor(R.color.color777777))
        recyclerView.addItemDecoration(decoration)
    }

    private fun sortData(queryContact: MutableList<Contact>) {
        Collections.sort(queryContact, PinyinComparator())
    }

    private fun initListener() {
        addContact.setOnClickListener { activity?.startActivity<AddContactActivity>() }
        sliderBar?.setOnIndexChangeListener(this)
        search_contact.setOnClickListener {
            search_contact.isCursorVisible = true
        }
        search_contact.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Text made only of spaces is not empty but trims to "". Every contact contains
                // "", so each contact ends up in the results.
                if (search_contact.text.isNotEmpty()) {
                    val trim = search_contact.text.toString().trim()
                    searchContact(trim)
                } else {
                    // An empty box drops the search results and shows the full list again.
                    searchContacts.clear()
                    decorationDeal(queryContact)
                    adapter?.setData(queryContact)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

    }

    override fun onIndexChange(letter: String) {
        // The chosen letter is shown as an overlay. The list scrolls only when some row matches.
        latter.visibility = View.VISIBLE
        latter.text = letter
        val positionByLatter = getPositionByLatter(letter)
        if (positionByLatter != -1)
            recyclerView.smoothScrollToPosition(positionByLatter)
    }

    /**
     * Matching ignores case and the loop never breaks, so the last match wins. With firstSpell
     * values A, A, B and letter "a", the result is 1. With no match, the result is -1.
     */
    private fun getPositionByLatter(letter: String): Int {
        var position: Int? = null
        for (i in shownContacts().indices) {
            if (shownContacts()[i].firstSpell.equals(letter, true))
                position = i
        }
        return position ?: -1
    }

    /**
     * This uses the same emptiness test as afterTextChanged, so it names the list the adapter
     * currently shows.
     */
    private fun shownContacts() = if (search_contact.text.isNotEmpty()) searchContacts else queryContact

    /**
     * The letter overlay is hidden when the index bar reports it is finished.
     */
    override fun onFinish() {
        latter.visibility = View.GONE
    }

    /**
     * Matching is a case-sensitive substring test on name, number or pinyin. Results keep the
     * sorted order of queryContact. The contains check skips a contact equal to one already added.
     */
    private fun searchContact(query: String) {
        searchContacts.clear()
        queryContact.forEach {
            if ((it.userName.contains(query) || it.phoneNumber.contains(query) || it.pinyin.contains(query)) &&
                    !searchContacts.contains(it))
                searchContacts.add(it)
        }
        decorationDeal(searchContacts)
        adapter?.setData(searchContacts)
    }

    /**
     * The action runs only when the confirm button is pressed. Cancelling leaves the data
     * untouched.
     */
    internal fun showDialog(message: String, action: () -> Unit) {
        DialogFragmentHelper.showConfirmDialog(childFragmentManager, message, true, object : OnPositionClickListener {
            override fun onPositionClick(dialog: DialogInterface, which: Int) {
                // The action runs before the dialog is dismissed.
                action()
                dialog.dismiss()
            }
        })
    }


}
