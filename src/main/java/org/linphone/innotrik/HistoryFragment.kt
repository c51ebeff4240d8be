/*
 * Lists call history in a swipe-menu RecyclerView, reloading it from DBManager each time the
 * fragment resumes. The right-side menu offers delete and clear, both run only after a confirm
 * dialog, and the left-side item opens AddContactActivity to create or edit a contact for the
 * row's number. queryHistorys is the same list object the adapter displays, so removing from or
 * clearing it changes what the adapter shows once notified.
 */
package org.linphone.innotrik

import android.app.Fragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import org.linphone.R
import org.linphone.db.Contact
import org.linphone.db.DBManager
import org.linphone.db.History
import org.linphone.db.HistoryTable
import org.linphone.db.InnotrikDB
import org.linphone.db.getDatabase

class HistoryFragment : Fragment() {

    var adapter: HistoryAdapter? = null
    /**
     * Shared with the adapter through setData; positions from the swipe menu index straight into
     * it.
     */
    var queryHistorys = mutableListOf<History>()


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // The swipe creator and click listener below are property initializers, so they are
        // already built when initView runs from onViewCreated.
        view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
                .setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator(swipeMenuCreator)
        view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(swipeMenuItemClick)
        adapter = HistoryAdapter(activity!!)
        view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        queryHistorys = DBManager.getInstance().queryHistory(activity!!).toMutableList()
        // Reversed in place so the rows appear in the opposite order to the one queryHistory
        // returns.
        queryHistorys.reverse()
        adapter?.setData(queryHistorys)
    }

    /**
     * 创建滑动菜单
     */
    private val swipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, _ ->

        rightMenu.addMenuItem(SwipeMenuItem(activity) // 各种文字和图标属性设置。
                .setBackground(R.color.colorI)
                .setText(getString(R.string.delete))
                .setTextColorResource(android.R.color.white)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT))

        // Menu positions follow the order items are added: the right menu's delete item is 0 and
        // its clear item is 1, matching the checks in swipeMenuItemClick.
        rightMenu.addMenuItem(SwipeMenuItem(activity) // 各种文字和图标属性设置。
                .setBackground(R.color.color0294FF)
                .setText(getString(R.string.clear))
                .setTextColorResource(android.R.color.white)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT))

        // The left menu holds a single image item at position 0, which opens the contact screen.
        leftMenu.addMenuItem(SwipeMenuItem(activity) // 各种文字和图标属性设置。
                .setBackground(R.color.colorJ)
                .setImage(R.drawable.modify)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT))

    }

    /**
     * 设置item点击事件
     */
    private val swipeMenuItemClick = SwipeMenuItemClickListener { menuBridge ->
        menuBridge.closeMenu()

        val direction = menuBridge.direction // 左侧还是右侧菜单。
        val adapterPosition = menuBridge.adapterPosition // RecyclerView的Item的position。
        val menuPosition = menuBridge.position // 菜单在RecyclerView的Item中的Position。

        if (direction == -1) { // 右侧菜单
            if (menuPosition == 0) {
                showDialog(getString(R.string.is_delete_history)) {
                    // adapterPosition is captured when the menu is tapped and used only once the
                    // dialog is confirmed. The database row is matched by its _id.
                    DBManager.getInstance().deleteData(activity!!, HistoryTable.tableName, HistoryTable.id, queryHistorys[adapterPosition]._id.toString())
                    DBManager.getInstance().setQueryHistory(null)
                    // Removing from the list the adapter holds, then calling setData with it,
                    // refreshes the rows without another database query.
                    queryHistorys.removeAt(adapterPosition)
                    adapter?.setData(queryHistorys)
                }
            }
            if (menuPosition == 1) {
                showDialog(getString(R.string.is_clear_history)) {
                    // clearData empties the shared list, so the next clear call finds it already
                    // empty; the table is then cleared in the database.
                    adapter?.clearData()
                    queryHistorys.clear()
                    DBManager.getInstance().clear(activity!!, HistoryTable.tableName)
                    DBManager.getInstance().setQueryHistory(null)
                }
            }
        } else {
            when (menuPosition) {
                0 -> {
                    val queryHistory = queryHistorys[adapterPosition]
                    val intent = Intent()
                    intent.setClass(activity, AddContactActivity::class.java)
                    // An isContact of "0" opens the screen in create mode with a new Contact
                    // holding only the phone number; any other value loads the stored contact by
                    // that number and opens it in update mode.
                    when (queryHistory.isContact) {
                        "0" -> {
                            intent.putExtra("contact", Contact("", queryHistory.phoneNumber, "", "", "", ""))
                            intent.action = "create.contact.action"
                        }
                        else -> {
                            intent.putExtra("contact", InnotrikDB.queryContactByPhone(activity!!.getDatabase(), queryHistory.phoneNumber))
                            intent.action = "update.contact.action"
                        }
                    }
                    startActivity(intent)
                }
            }

        }

    }

    fun showDialog(message: String, action: () -> Unit) {
        // The action runs only inside the confirm listener, so nothing is deleted until the user
        // confirms; the dialog is dismissed after the action returns.
        DialogFragmentHelper.showConfirmDialog(childFragmentManager, message, true, object : OnPositionClickListener {
            override fun onPositionClick(dialog: DialogInterface, which: Int) {
                action()
                dialog.dismiss()
            }
        })
    }
}
