/*
 * Shows call-history rows in a RecyclerView and opens an outgoing-call screen when a row is
 * tapped. setData stores the caller's list object itself, so clearData and any outside edits act
 * on that same list. onCreateViewHolder inflates one row layout into a HistoryHolder, and
 * onBindViewHolder fills it from the entry at that position, which the holder keeps for its click
 * handler.
 */
package org.linphone.innotrik

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.linphone.PstnOutGoingActivity
import org.linphone.R
import org.linphone.db.History

class HistoryAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mContext: Context? = context
    /**
     * Null until setData runs, so getItemCount reports 0 and no rows are bound before then.
     */
    private var mList: MutableList<History>? = null


    private var inflater: LayoutInflater? = LayoutInflater.from(mContext)

    fun setData(list: MutableList<History>) {
        this.mList = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates HistoryHolder instances, so this cast holds for
        // every row.
        holder as HistoryHolder
        holder.bindView(mList?.get(position))
    }

    override fun getItemCount(): Int = mList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater?.inflate(R.layout.item_history, parent, false)
        return HistoryHolder(view)
    }

    inner class HistoryHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

        var callStatus: ImageView? = null
        var userName: TextView? = null
        var phoneNumber: TextView? = null
        var callDuration: TextView? = null
        var callTime: TextView? = null
        /**
         * Last entry given to bindView; the click handler reads it at tap time, so a recycled
         * holder uses the entry it currently shows.
         */
        var mHistory :History ?=null

        init {
            callStatus = itemView?.findViewById(R.id.callStatus)
            userName = itemView?.findViewById(R.id.user_name_item)
            phoneNumber = itemView?.findViewById(R.id.phoneNumber)
            callDuration = itemView?.findViewById(R.id.call_duration)
            callTime = itemView?.findViewById(R.id.call_time)

            itemView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The number comes from the displayed text, while the name and contact flag
                    // come from mHistory; missing values become empty text and "0".
                    val phone = phoneNumber?.text?.toString()
                    val intent = Intent()
                    intent.setClass(itemView.context,PstnOutGoingActivity::class.java)
                    intent.putExtra("phoneNumber",phone?:"")
                    val name = mHistory?.userName ?:""
                    intent.putExtra("userName",name)
                    intent.putExtra("callStatus","1")
                    val isContact = mHistory?.isContact?:"0"
                    intent.putExtra("isContact",isContact)
                    itemView.context.startActivity(intent)
                }
            })
        }

        fun bindView(history: History?) {
            mHistory = history
            userName?.text = history?.userName
            phoneNumber?.text = history?.phoneNumber
            callDuration?.text = history?.callDuration
            callTime?.text = history?.callTime
            // Values other than "0" to "3", including null, leave the icon from whichever entry
            // this holder showed before.
            when (history?.callStatus) {
                "0" -> callStatus?.setImageResource(R.drawable.icon_call_incoming)
                "1" -> callStatus?.setImageResource(R.drawable.icon_call_out)
                "2" -> callStatus?.setImageResource(R.drawable.icon_call_missed)
                "3" -> callStatus?.setImageResource(R.drawable.icon_call_missed)
            }
        }
    }

    /**
     * 发送号码广播
     */
    fun sendBroadCastReceiver(number: String?) {
        val intent = Intent("android.intent.action.PSTNPhoneKeys")
        intent.putExtra("keys", number)
        // Sends the number as the "keys" extra of a broadcast with the PSTNPhoneKeys action.
        mContext?.sendBroadcast(intent)
    }

    fun clearData(){
        // Clears the stored list in place rather than replacing it, so a list passed in by the
        // owner ends up empty too.
        mList?.clear()
        notifyDataSetChanged()
    }
}
