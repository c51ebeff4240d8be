/*
 * A dial-pad fragment in which key presses append characters to a shared StringBuilder, queue a
 * DTMF tone through a Handler, and switch the screen between the typed-number area and a swipeable
 * call-history list. The dial key starts an outgoing-call activity with the typed number and a
 * name looked up in the contact database. With an empty buffer, the dial key instead refills the
 * buffer from a stored "number" preference. Long presses add '+' or ',', or send one "D" key
 * broadcast per typed character. Every view lookup needs onViewCreated to have run first; onResume
 * reloads the history, and onDestroy releases the tone generator under the same lock that playTone
 * takes.
 */
package org.linphone

import android.app.Fragment
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView

import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView


import org.linphone.db.Contact
import org.linphone.db.DBManager
import org.linphone.db.History
import org.linphone.db.HistoryTable
import org.linphone.db.InnotrikDB
import org.linphone.db.SPUtil
import org.linphone.db.getDatabase
import org.linphone.innotrik.AddContactActivity
import org.linphone.innotrik.DialogFragmentHelper
import org.linphone.innotrik.HistoryAdapter
import org.linphone.innotrik.OnPositionClickListener

/**
 * The fragment is its own click and long-click listener, so one onClick and one onLongClick switch
 * on the view id for every key.
 */
class PSTNDialerFragment : Fragment(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Stays null until initHistoryView runs; onResume uses a safe call, so pushing data before
     * then does nothing.
     */
    var adapter: HistoryAdapter? = null
    /**
     * Mirrors the system "DTMF tone when dialing" setting read in initTone, and is forced false if
     * that setup throws; playTone returns at once while it is false.
     */
    private var mDTMFToneEnabled = false
    /**
     * Created once in initTone and released in onDestroy; each read and write happens inside
     * mToneGeneratorLock.
     */
    private var mToneGenerator: ToneGenerator? = null
    /**
     * The number being typed. addNumber appends only while the length is at most 31, so it holds
     * at most 32 characters; resetNumber, hideDial and initView empty it.
     */
    val sb: StringBuilder = StringBuilder()

    /**
     * Maps a key character to a ToneGenerator constant. It is filled in initTone, and addNumber
     * reads it with !!, so initTone must run before any key press.
     */
    private val mToneMap = HashMap<Char, Int>()

    private val PLAY_TONE = 1
    private val UPDATE_STATUS_BAR = 2
    private val DTMF_DURATION_MS = 120
    private val mToneGeneratorLock = Any()

    /**
     * Built with the no-argument Handler, which binds it to the constructing thread's Looper, so
     * tones play after the click handler returns. Any exception is logged and swallowed.
     * UPDATE_STATUS_BAR, sent from onResume, is received and does nothing.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    PLAY_TONE -> {
                        // obj is the boxed tone Int that addNumber passes to obtainMessage.
                        val tone = msg.obj as Int
                        playTone(tone)
                    }
                    UPDATE_STATUS_BAR -> {
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                Log.d(ContentValues.TAG, e.message)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dialer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView must run before initListener: it loads tones, empties the buffer and sets up
        // the list, and initListener then binds the keys on the same view.
        initView()
        initListener()
    }

    private fun initView() {

        initTone()
        // The fragment object can outlive its view, so digits left from an earlier view are
        // dropped here; otherwise they would not match the empty TextView.
        if (sb.length > 0) {
            sb.delete(0, sb.length)
        }
        initHistoryView()
    }

    private fun initTone() {
        mToneMap['1'] = ToneGenerator.TONE_DTMF_1
        mToneMap['2'] = ToneGenerator.TONE_DTMF_2
        mToneMap['3'] = ToneGenerator.TONE_DTMF_3
        mToneMap['4'] = ToneGenerator.TONE_DTMF_4
        mToneMap['5'] = ToneGenerator.TONE_DTMF_5
        mToneMap['6'] = ToneGenerator.TONE_DTMF_6
        mToneMap['7'] = ToneGenerator.TONE_DTMF_7
        mToneMap['8'] = ToneGenerator.TONE_DTMF_8
        mToneMap['9'] = ToneGenerator.TONE_DTMF_9
        mToneMap['0'] = ToneGenerator.TONE_DTMF_0
        mToneMap['#'] = ToneGenerator.TONE_DTMF_P
        mToneMap['*'] = ToneGenerator.TONE_DTMF_S

        try {
            // The default of 1 counts a missing setting as enabled.
            mDTMFToneEnabled = Settings.System.getInt(
                activity?.contentResolver,
                Settings.System.DTMF_TONE_WHEN_DIALING,
                1
            ) == 1
            // Only creates a generator when none exists, so recreating the view reuses the
            // existing one. setVolumeControlStream makes the hardware volume keys adjust the DTMF
            // stream. 60 is the generator's volume.
            synchronized(mToneGeneratorLock) {
                if (mDTMFToneEnabled && mToneGenerator == null) {
                    mToneGenerator = ToneGenerator(
                        AudioManager.STREAM_DTMF,
                        60
                    )
                    activity?.setVolumeControlStream(AudioManager.STREAM_DTMF)
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e(ContentValues.TAG, e.message)
            // A ToneGenerator constructor failure lands here and disables tones for this setup, so
            // playTone becomes a no-op.
            mDTMFToneEnabled = false
            mToneGenerator = null
        }
    }

    private fun initListener() {
        view!!.findViewById<LinearLayout>(R.id.number_one).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_two).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_three).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_four).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_five).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_six).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_seven).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_eight).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_nine).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_star).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_zero).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_jing).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.dialer).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.hold).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_flash).setOnClickListener(this)
        // number_star, number_zero and hold have both a click and a long-click listener; their
        // long-press meanings are in onLongClick.
        view!!.findViewById<LinearLayout>(R.id.number_star).setOnLongClickListener(this)

        view!!.findViewById<LinearLayout>(R.id.hold).setOnLongClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.number_zero).setOnLongClickListener(this)

        view!!.findViewById<RelativeLayout>(R.id.keyboard_toggle)
            .setOnClickListener(this)
    }

    /**
     * The view with id hold deletes the last character, and number_flash hides the keypad. Other
     * ids, including a null view, fall through unhandled.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.alronor.enginth.R.id.number_one -> addNumber('1')
            com.alronor.enginth.R.id.number_two -> addNumber('2')
            com.alronor.enginth.R.id.number_three -> addNumber('3')
            com.alronor.enginth.R.id.number_four -> addNumber('4')
            com.alronor.enginth.R.id.number_five -> addNumber('5')
            com.alronor.enginth.R.id.number_six -> addNumber('6')
            com.alronor.enginth.R.id.number_seven -> addNumber('7')
            com.alronor.enginth.R.id.number_eight -> addNumber('8')
            com.alronor.enginth.R.id.number_nine -> addNumber('9')
            com.alronor.enginth.R.id.number_star -> addNumber('*')
            com.alronor.enginth.R.id.number_zero -> addNumber('0')
            com.alronor.enginth.R.id.number_jing -> addNumber('#')
            com.alronor.enginth.R.id.dialer -> call()
            com.alronor.enginth.R.id.number_flash -> numberFlash()
            com.alronor.enginth.R.id.hold -> delete()
            com.alronor.enginth.R.id.keyboard_toggle -> showDial()
        }
    }

    /**
     * Returning true consumes the long press, so a long press on zero adds only '+' (sounding the
     * 0 tone) and does not also add '0' through onClick.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            com.alronor.enginth.R.id.number_zero -> addNumber('+')
            com.alronor.enginth.R.id.number_star -> addNumber(',')
            // With an empty buffer, nothing is broadcast, but the event is still consumed.
            com.alronor.enginth.R.id.hold -> if (sb.length == 0) return true else {
                // one "D" key broadcast per entered character, then the input is cleared
                for (i in 0 until sb.length) {
                    sendBroadCastReceivers("D")
                }
                resetNumber()
                val inputArea = view!!.findViewById(R.id.input_area) as RelativeLayout
                inputArea.visibility = View.INVISIBLE

                val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
                recyclerView.visibility = View.VISIBLE
            }
        }
        return true
    }

    private fun playTone(tone: Int) {
        if (!mDTMFToneEnabled) {
            return
        }
        // If the fragment is detached when a queued tone arrives, this !! throws, and the
        // handler's catch only logs it.
        val audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ringerMode = audioManager.ringerMode
        // Silent and vibrate ringer modes suppress the key beep even when the DTMF setting is on.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return
        }
        synchronized(mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(ContentValues.TAG, "playTone: mToneGenerator == null, tone: $tone")
                return
            }
            // Each tone stops on its own after DTMF_DURATION_MS, so no stopTone call is needed.
            mToneGenerator?.startTone(tone, DTMF_DURATION_MS)
        }
    }

    private fun addNumber(number: Char) {
        // '+' sounds like 0 and ',' like star; any other character is looked up directly and must
        // already be in mToneMap.
        val tone: Int = when (number) {
            in '0'..'9' -> mToneMap[number]!!
            '*' -> mToneMap['*']!!
            '#' -> mToneMap['#']!!
            '+' -> mToneMap['0']!!
            ',' -> mToneMap['*']!!
            else -> mToneMap[number]!!
        }

        // The tone is queued before the length check, so a key pressed at the limit still beeps.
        // For example, at length 31 the character is appended to reach 32; at length 32 it is
        // skipped.
        val message = mHandler.obtainMessage(PLAY_TONE, tone)
        mHandler.sendMessage(message)
        if (sb.length <= 31) {
            val inputArea = view!!.findViewById(R.id.input_area) as RelativeLayout
            // Typing replaces the history list with the number area.
            inputArea.visibility = View.VISIBLE

            val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
            recyclerView.visibility = View.GONE

            sb.append(number)

            val textView = view!!.findViewById(R.id.phone_number) as TextView
            textView.text = sb.toString()

        }
    }

    private fun hold() {
        // Sends a single "H" key through the same broadcast action used by the long-press handler.
        sendBroadCastReceivers("H")
    }

    private fun delete() {
        // A no-op on an empty buffer; when the last character is removed, the history list comes
        // back.
        if (sb.length == 0) return
        sb.deleteCharAt(sb.lastIndex)

        val textView = view!!.findViewById(R.id.phone_number) as TextView
        textView.text = sb.toString()

        if(sb.length==0){
            val inputArea = view!!.findViewById(R.id.input_area) as RelativeLayout
            inputArea.visibility = View.INVISIBLE

            val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
            recyclerView.visibility = View.VISIBLE
        }

    }

    private fun call() {
        if (sb.length > 0) {
            // The contact lookup decides the displayed name; without a match the number itself is
            // used.
            val contact = InnotrikDB.queryContactByPhone(activity!!.getDatabase(), sb.toString())
            val userName = contact?.userName ?: sb.toString()

            val intent = Intent()
            intent.setClass(activity!!, PstnOutGoingActivity::class.java)
            intent.putExtra("phoneNumber", sb.toString())
            intent.putExtra("userName", userName)
            intent.putExtra("callStatus", "1")
            // isContact is "0" whenever the name equals the number. For example, 12345 with no
            // contact gives userName "12345" and "0". A contact whose userName equals its number
            // also gives "0".
            intent.putExtra("isContact" , if (userName == sb.toString()) "0" else "1")
            startActivity(intent)

            val inputArea = view!!.findViewById(R.id.input_area) as RelativeLayout
            inputArea.visibility = View.INVISIBLE

            val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
            recyclerView.visibility = View.VISIBLE


            // The buffer is cleared only after startActivity has copied the number into the intent
            // extras.
            resetNumber()
        } else {

            // With nothing typed, the number stored under "number" in the "phone" preferences is
            // loaded and shown, not dialed. A second press of the dial key then takes the first
            // branch and calls it.
            val spUtil = SPUtil.getInstance(activity!!, "phone")
            val number = spUtil.getString("number")

            if(number.length > 0){
                sb.append(number)
                val textView = view!!.findViewById(R.id.phone_number) as TextView
                textView.text = sb.toString()

                val inputArea = view!!.findViewById(R.id.input_area) as RelativeLayout
                inputArea.visibility = View.VISIBLE

                val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
                recyclerView.visibility = View.INVISIBLE
            }


        }
    }

    private fun numberFlash() {
        hideDial()
    }

    /**
     * Only the buffer and its text change here; each caller sets the visibility of the input area
     * and the list itself.
     */
    private fun resetNumber() {
        if (sb.length > 0) {
            sb.delete(0, sb.length)
            val textView = view!!.findViewById(R.id.phone_number) as TextView
            textView.text = ""
        }
    }

    private fun sendBroadCastReceivers(numbers: String?) {
        // An implicit broadcast with a custom action; the key string travels in the "keys" extra,
        // and a null activity means nothing is sent.
        val intent = Intent("android.intent.action.PSTNPhoneKeys")
        intent.putExtra("keys", numbers)
        activity?.sendBroadcast(intent)
    }

    override fun onResume() {
        super.onResume()
        mHandler.sendEmptyMessageDelayed(UPDATE_STATUS_BAR, 100)
        // Each resume replaces the list with a fresh query, reversed from the order queryHistory
        // returns, and hands it to the adapter.
        queryHistorys =
            DBManager.getInstance().queryHistory(activity!!).toMutableList()
        queryHistorys.reverse()
        adapter?.setData(queryHistorys)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The generator is released under the lock, so a PLAY_TONE still queued afterwards sees
        // null and only logs a warning.
        synchronized(mToneGeneratorLock) {
            mToneGenerator?.release()
            mToneGenerator = null
        }
    }

    /**
     * The list backing the adapter. The swipe handler indexes it by adapterPosition, so it must
     * stay in the same order as the adapter's data.
     */
    var queryHistorys: MutableList<History> = ArrayList()

    private fun initHistoryView() {
        val linearLayoutManager = LinearLayoutManager(activity)

        val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setSwipeMenuCreator(swipeMenuCreator)
        recyclerView.setSwipeMenuItemClickListener(swipeMenuItemClick)
        recyclerView.addOnScrollListener(MyScrollListener())

        adapter = HistoryAdapter(activity!!)
        recyclerView.adapter = adapter

        val inputArea = view!!.findViewById(R.id.input_area) as RelativeLayout
        // The number area starts hidden, so the history list shows first.
        inputArea.visibility = View.GONE

    }

    inner class MyScrollListener : RecyclerView.OnScrollListener() {

        /**
         * Any scroll-state change while the keypad is visible calls hideDial, which also throws
         * away the typed number.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            val keyboard = view!!.findViewById(R.id.keyboard) as TableLayout
            if (keyboard.visibility == View.VISIBLE)
                hideDial()
        }

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {

        }
    }

    /**
     * The menu order is relied on by swipeMenuItemClick: the right menu has delete at position 0
     * and clear at 1, and the left menu has modify at 0.
     */
    private val swipeMenuCreator =  SwipeMenuCreator { leftMenu, rightMenu, position ->
        rightMenu.addMenuItem(
            SwipeMenuItem(activity)
                .setBackground(R.color.colorI)
                .setText(getString(R.string.delete))
                .setTextColorResource(android.R.color.white)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
        rightMenu.addMenuItem(
            SwipeMenuItem(activity)
                .setBackground(R.color.color0294FF)
                .setText(getString(R.string.clear))
                .setTextColorResource(android.R.color.white)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )

        leftMenu.addMenuItem(
            SwipeMenuItem(activity)
                .setBackground(R.color.colorJ)
                .setImage(R.drawable.modify)
                .setWidth(resources.getDimensionPixelSize(R.dimen.dp60))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    private val swipeMenuItemClick = object : SwipeMenuItemClickListener {
        override fun onItemClick(swipeMenuBridge: SwipeMenuBridge) {
            // The menu is closed before any dialog or activity opens, so the row slides back
            // first.
            swipeMenuBridge.closeMenu()
            val direction = swipeMenuBridge.direction
            val adapterPosition = swipeMenuBridge.adapterPosition
            val menuPosition = swipeMenuBridge.position
            // Direction -1 is handled as the right-hand menu (delete, clear); any other direction
            // is handled as the left-hand modify item.
            if (direction == -1) {
                if (menuPosition == 0) {
                    showDialog(getString(R.string.is_delete_history)) {
                        // Only the row at adapterPosition goes, matched by its _id.
                        DBManager.getInstance().deleteData(
                            activity!!,
                            HistoryTable.tableName,
                            HistoryTable.id,
                            queryHistorys[adapterPosition]._id.toString()
                        )
                        DBManager.getInstance().queryHistory = null
                        // The local list drops the same row without a new query, so the remaining
                        // adapter positions still match queryHistorys.
                        queryHistorys.removeAt(adapterPosition)
                        adapter?.setData(queryHistorys)
                    }
                }
                if (menuPosition == 1) {
                    showDialog(getString(R.string.is_clear_history)) {
                        // Clearing empties the adapter, the local list and the whole history table
                        // together, so none of them keeps old rows.
                        adapter?.clearData()
                        queryHistorys.clear()
                        DBManager.getInstance().clear(activity!!, HistoryTable.tableName)
                        DBManager.getInstance().queryHistory = null
                    }
                }
            } else {
                if (menuPosition == 0) {
                    val history = queryHistorys[adapterPosition]
                    val intent = Intent()
                    intent.setClass(activity!!, AddContactActivity::class.java)
                    // A history row marked "0" opens the contact screen to create a contact
                    // pre-filled with only its number. Otherwise the screen opens to update the
                    // contact found by that number, passing the lookup result as it is.
                    if (history.isContact == "0") {
                        intent.putExtra("contact",
                            Contact("", history.phoneNumber, "", "", "", "")
                        )
                        intent.action = "create.contact.action"
                    } else {
                        intent.putExtra("contact",
                            InnotrikDB.queryContactByPhone(activity!!.getDatabase(), history.phoneNumber)
                        )
                        intent.action = "update.contact.action"
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Hides the keypad and the number area, shows the history list and the toggle, and empties the
     * buffer. It always returns true.
     */
    private fun hideDial() : Boolean{
        val layout = view!!.findViewById<RelativeLayout>(R.id.input_area)
        layout.visibility = View.GONE

        val recyclerView = view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2)
        recyclerView.visibility = View.VISIBLE

        // The typed number is dropped with its shown text, so the next key press starts a new one.
        sb.setLength(0)
        view!!.findViewById<TextView>(R.id.phone_number).text = ""

        val keyboard = view!!.findViewById(R.id.keyboard) as TableLayout
        keyboard.visibility =  View.GONE

        view!!.findViewById<RelativeLayout>(R.id.keyboard_toggle).visibility = View.VISIBLE
        return true
    }

    private fun showDial() : Boolean{
        view!!.findViewById<TextView>(R.id.phone_number).visibility = View.VISIBLE
        val keyboard = view!!.findViewById(R.id.keyboard) as TableLayout
        keyboard.visibility =  View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.keyboard_toggle).visibility = View.GONE
        // Which area appears depends on the shown text. For example, "12" shows the number area
        // and hides the list, while empty text does the reverse.
        if(view!!.findViewById<TextView>(R.id.phone_number).text.isEmpty()){
            view!!.findViewById<RelativeLayout>(R.id.input_area).visibility = View.GONE
            view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2).visibility = View.VISIBLE
        }else{
            view!!.findViewById<RelativeLayout>(R.id.input_area).visibility = View.VISIBLE
            view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView2).visibility = View.GONE
        }
        return true
    }

    /**
     * The given action runs when the dialog's listener fires, before the dialog is dismissed; the
     * which argument is not used.
     */
    fun showDialog(message: String, action: () -> Unit) {
        DialogFragmentHelper.showConfirmDialog(
            childFragmentManager, message, true,
            object : OnPositionClickListener {
                override fun onPositionClick(dialog: DialogInterface, which: Int) {
                    action.invoke()
                    dialog.dismiss()
                }
            }
        )
    }

}
