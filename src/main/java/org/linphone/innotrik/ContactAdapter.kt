/*
 * A RecyclerView adapter that shows one TextView per contact, built in code. The list from setData
 * is used directly, and clearData empties that same list. Each holder installs its click listener
 * once and reads the contact it holds at click time.
 */
package org.linphone.innotrik

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import org.linphone.db.Contact

/**
 * Contact rows (the name); a tap opens ContactDetailActivity. The list passed to setData is kept
 * by reference, as in HistoryAdapter.
 */
class ContactAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mContext: Context? = context
    /**
     * Null until setData, so getItemCount reports 0 before then.
     */
    private var mList: MutableList<Contact>? = null

    fun setData(list: MutableList<Contact>) {
        this.mList = list
        notifyDataSetChanged()
    }

    fun clearData() {
        // Empties the caller's list itself, not a copy.
        mList?.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = TextView(mContext)
        // 16 dp converted to pixels; for example, a density of 2.0 gives 32 px of padding on each
        // side.
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding, padding)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Full width and only as tall as the text, so each row spans the list.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ContactHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ContactHolder).bindView(mList!![position])
    }

    inner class ContactHolder(private val name: TextView) : RecyclerView.ViewHolder(name) {
        private var mContact: Contact? = null

        init {
            // Set once per holder. Because mContact is read when the row is tapped, a recycled row
            // opens the contact it shows now.
            name.setOnClickListener {
                val intent = Intent(name.context, ContactDetailActivity::class.java)
                // The extra is read under the key "contact".
                intent.putExtra("contact", mContact)
                name.context.startActivity(intent)
            }
        }

        /**
         * Called on every rebind, which replaces the contact that a tap will open.
         */
        fun bindView(contact: Contact) {
            mContact = contact
            name.text = contact.userName
        }
    }
}
