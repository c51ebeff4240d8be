/*
 * Tracks one PSTN call at a time through a shared singleton: it rings with an alarm and a blinking
 * LED, sends line keys as broadcasts and logs each finished call to the history table. incoming or
 * dial must run first, since they fill the lateinit call details that every other method reads. A
 * ringing call then ends through accept, reject or a hang-up broadcast, and each of these runs
 * stopAction. After dial or accept, callEnd sends "N" and stores the real duration.
 */
package org.linphone.innotrik

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import org.linphone.db.DBManager
import org.linphone.db.InnotrikDB
import org.linphone.db.controlLed
import org.linphone.db.getDatabase
import org.linphone.db.toData
import org.linphone.dongle.manager.AlarmManager
import org.linphone.mediastream.Log

class PstnService {
    /**
     * True from startAction until stopAction, that is, while an incoming call is ringing.
     */
    var isIncoming = false
    /**
     * Set by dial and accept and cleared by reject and callEnd; the hang-up receiver leaves it
     * untouched.
     */
    var isCall = false

    lateinit var phone: String

    private lateinit var context: Context
    private lateinit var userName: String
    private lateinit var callStatus: String
    private lateinit var isContact: String

    private lateinit var curTime: String

    private var greenLight: GreenLight? = null

    fun incoming(context: Context, userName: String, phone: String, callStatus: String, isContact: String) {
        info(context, userName, phone, callStatus, isContact)
        startAction()
    }

    fun dial(context: Context, userName: String, phone: String, callStatus: String, isContact: String) {
        info(context, userName, phone, callStatus, isContact)
        isCall = true
    }

    private fun info(context: Context, userName: String, phone: String, callStatus: String, isContact: String) {
        this.context = context
        // Taken when the call is first seen, not when it is answered, so the stored history time
        // is the ring or dial time.
        curTime = toData(System.currentTimeMillis())
        this.userName = userName
        this.phone = phone
        this.callStatus = callStatus
        this.isContact = isContact

    }

    private fun startAction() {
        AlarmManager.instance.startAlarm(context)

        // A light still blinking from an earlier ring is stopped first, so two threads do not
        // drive the LED at once.
        if (greenLight != null) {
            greenLight?.stopLight()
        }
        // A new thread is built each time because a Thread can be started only once.
        greenLight = GreenLight()
        greenLight?.startLight()

        val filter = IntentFilter()
        filter.addAction("android.intent.action.PSTNCallHangUp")
        // Paired with unregisterReceiver in stopAction. Android throws IllegalArgumentException if
        // stopAction runs without this registration.
        context.registerReceiver(mPstnHangUpReceiver, filter)

        isIncoming = true
    }

    private val mPstnHangUpReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A hang-up while ringing is logged the same way as a reject: duration "00:00" and
            // status "2".
            stopAction()
            saveHistory(context!!)
        }
    }

    private fun stopAction() {
        Log.i("hute stopAction")
        isIncoming = false
        AlarmManager.instance.stop()
        context.unregisterReceiver(mPstnHangUpReceiver)
        if (greenLight != null) {
            greenLight?.stopLight()
        }
        greenLight = null
    }

    fun accept(): Intent {
        Log.i("hute accept pstn call")
        isCall = true
        // Key "A" goes out before the ring is torn down. The returned Intent carries the call
        // details for the caller to pass on.
        sendKeyNumber("A")
        stopAction()
        val intent = Intent()
        intent.putExtra("phoneNumber", phone)
        intent.putExtra("userName", userName)
        intent.putExtra("callStatus", callStatus)
        intent.putExtra("isContact", isContact)
        return intent
    }

    private fun sendKeyNumber(number: String) {
        val intent = Intent("android.intent.action.PSTNPhoneKeys")
        intent.putExtra("keys", number)
        context.sendBroadcast(intent)
    }

    fun reject(activity: Activity) {
        Log.i("hute reject  pstn call")
        isCall = false
        // The row is written before stopAction, using the Activity as the database context.
        saveHistory(activity)
        stopAction()
    }


    /**
     * Used by reject and the hang-up receiver. Duration is fixed at "00:00" and status at "2",
     * whatever callStatus was given.
     */
    private fun saveHistory(context: Context) {
        InnotrikDB
            .insertHistory(getDatabase(context), userName, phone, "00:00", curTime, "2", isContact)
        DBManager.instance.setQueryHistory(null)
    }

    fun callEnd(activity: Activity, duration: String) {
        isCall = false
        // Unlike saveHistory, this keeps the given duration and callStatus. Key "N" is sent before
        // the row is stored.
        sendKeyNumber("N")
        InnotrikDB
            .insertHistory(getDatabase(activity), userName, phone, duration, curTime, callStatus, isContact)
        DBManager.instance.setQueryHistory(null)
        setLedLv()
    }

    /**
     * After a call, the LED stops blinking and is set once from the mute state: value 1 when
     * muted, value 2 otherwise.
     */
    private fun setLedLv() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.isMicrophoneMute) {
            controlLed(1)
        } else {
            controlLed(2)
        }
    }

    /**
     * Blinks the LED once a second. The worker thread only counts and posts ticks, and the handler
     * calls controlLed on the Looper of the thread that built this GreenLight.
     */
    class GreenLight : Thread() {
        @Volatile private var running = true
        private var count = 0
        override fun run() {
            while (running) {
                if (running) {
                    val msg: Message = Message.obtain()
                    msg.what = 1
                    msg.arg1 = count
                    mHandler.sendMessage(msg)

                    count++
                }
                SystemClock.sleep(1000)
            }
        }

        // blinks the LED by alternating its state on every tick
        @SuppressLint("HandlerLeak")
        private val mHandler: Handler = object : Handler() {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                if (msg != null) {
                    // A tick queued before stopLight sets nothing.
                    if (msg.what == 1 && running) {
                        // Even ticks set value 2 and odd ticks set value 3. Tick 0 gives 2, then
                        // 3, 2 and so on, one second apart.
                        if (msg.arg1 % 2 == 0) {
                            controlLed(2)
                        } else {
                            controlLed(3)
                        }
                    }
                }
            }
        }

        fun startLight() {
            running = true
            start()
        }

        fun stopLight() {
            // The loop notices after its current sleep, so the thread ends within about a
            // second.
            running = false
            // Leaves the LED at value 2, the same value the even ticks use.
            controlLed(2)
        }
    }

    companion object {
        /**
         * Lazily hands out the single Helper.INSTANCE, so every caller shares the same call state.
         * Java sees the getter below as instanceOf.
         */
        val instance: PstnService by lazy { PstnService.Helper.INSTANCE }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    object Helper {
        @SuppressLint("StaticFieldLeak")
        val INSTANCE = PstnService()
    }

}
