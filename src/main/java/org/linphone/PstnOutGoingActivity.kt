/*
 * Screen for one outgoing PSTN call. onCreate reads the number, name, status and contact flag from
 * the intent, and onResume starts dialing once on a background thread through PstnService. Keypad
 * presses reach other components as broadcasts and also play a local DTMF tone. The tone request
 * goes through mHandler, which runs on the main thread and also receives the LED blink messages
 * from the hold loop. The volatile blinking flag is shared with that loop, and the tone generator
 * is guarded by mToneGeneratorLock from its creation in initTone until its release in onDestroy.
 */
package org.linphone

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_pstn_outgoing.*
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreListener
import org.linphone.core.LinphoneCoreListenerBase
import org.linphone.db.SPUtil
import org.linphone.db.controlLed
import org.linphone.db.toData
import org.linphone.innotrik.PstnService

class PstnOutGoingActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Only the value "1" makes onResume dial, and it is also passed on to PstnService.dial; it and
     * the three fields below are set in onCreate from intent extras.
     */
    lateinit var callStatus: String
    lateinit var phone: String
    lateinit var username: String
    lateinit var isContact: String
    private var curTime: String? = null
    private var isHold = false
    /**
     * Guards against dialing more than once: it is set before the dial thread starts, and it is
     * already true when the screen is recreated from saved state.
     */
    private var dialed = false
    private var mDTMFToneEnabled: Boolean = false // Based on Setting.System.DTMF_TONE_WHEN_DIALING
    private var mToneGenerator: ToneGenerator? = null // Generates the local DTMF tones
    /**
     * Maps each keypad label to a ToneGenerator constant; it is filled in initTone before any
     * click handler can look it up.
     */
    private val mToneMap = HashMap<String, Int>()
    /**
     * PLAY_TONE and LED_CONTROL are the message codes that mHandler switches on.
     */
    val PLAY_TONE = 1
    val LED_CONTROL = 2
    private val DTMF_DURATION_MS = 120
    /**
     * Guards mToneGenerator across its creation, its use in playTone and its release in onDestroy.
     */
    private val mToneGeneratorLock = Any()
    private var mListener: LinphoneCoreListener? = null
    /**
     * Incremented on every blink message and never reset, so after a pause and resume of hold the
     * LED phase continues from the last value.
     */
    private var count: Int = 0
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: android.os.Message) {
            try {
                when (msg.what) {
                    PLAY_TONE -> {
                        val tone = msg.obj as Int
                        playTone(tone)
                    }
                    LED_CONTROL -> {
                        // The parity of the blink counter alternates the LED: arg1 0 gives
                        // controlLed(1), 1 gives controlLed(3), 2 gives controlLed(1) again.
                        if ((msg.arg1 % 2) == 0){
                            controlLed(1)
                        }else{
                            controlLed(3)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure while handling a message is logged and swallowed, so a bad tone or
                // LED call does not crash the screen.
                Log.d(ContentValues.TAG, e.message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.bar_color)
        }
        setContentView(R.layout.activity_pstn_outgoing)
        phone = intent.getStringExtra("phoneNumber")
        username = intent.getStringExtra("userName")
        callStatus = intent.getStringExtra("callStatus")
        isContact = intent.getStringExtra("isContact")
        // A non-null saved bundle means the screen was recreated, so this instance must not dial
        // again.
        dialed = savedInstanceState != null
        initView()
        initListener()
    }

    private fun initView() {
        // When no separate name was given (the name equals the number), only the number is shown;
        // otherwise it shows "name number".
        if (username == phone){
            phone_number.text = phone
        }else{
            phone_number.text = "$username $phone"
        }
        // With the "%s" format the chronometer shows only the elapsed time, for example "01:23".
        chronometer.format = "%s"
        curTime = toData(System.currentTimeMillis())
        initTone()
    }

    private fun initTone() {
        mToneMap.put("1", ToneGenerator.TONE_DTMF_1)
        mToneMap.put("2", ToneGenerator.TONE_DTMF_2)
        mToneMap.put("3", ToneGenerator.TONE_DTMF_3)
        mToneMap.put("4", ToneGenerator.TONE_DTMF_4)
        mToneMap.put("5", ToneGenerator.TONE_DTMF_5)
        mToneMap.put("6", ToneGenerator.TONE_DTMF_6)
        mToneMap.put("7", ToneGenerator.TONE_DTMF_7)
        mToneMap.put("8", ToneGenerator.TONE_DTMF_8)
        mToneMap.put("9", ToneGenerator.TONE_DTMF_9)
        mToneMap.put("0", ToneGenerator.TONE_DTMF_0)
        mToneMap.put("#", ToneGenerator.TONE_DTMF_P)
        mToneMap.put("*", ToneGenerator.TONE_DTMF_S)
        try {
            // If the setting is absent the default of 1 applies, so local tones are on.
            mDTMFToneEnabled = Settings.System.getInt(contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1
            synchronized(mToneGeneratorLock) {
                if (mDTMFToneEnabled && mToneGenerator == null) {
                    // Uses volume 60 on ToneGenerator's 0 to 100 scale; the hardware volume keys
                    // then control the DTMF stream while this screen is shown.
                    mToneGenerator = ToneGenerator(AudioManager.STREAM_DTMF, 60)
                    this.volumeControlStream = AudioManager.STREAM_DTMF
                }
            }
        } catch (e: Exception) {
            // On failure, local tones are switched off and playTone returns at once.
            Log.d(ContentValues.TAG, e.message)
            mDTMFToneEnabled = false
            mToneGenerator = null
        }
    }

    /**
     * Play a tone for [DTMF_DURATION_MS] milliseconds on the DTMF audio stream.
     * Tones are played only if the DTMF tone system setting is enabled.
     *
     * @param tone The tone to play (one of the constants defined in the
     * android.media.ToneGenerator class)
     */
    internal fun playTone(tone: Int) {
        // if local tone playback is disabled, just return.
        if (!mDTMFToneEnabled) {
            return
        } else {
            // Also do nothing if the phone is in silent or vibrate mode.
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ringerMode = audioManager.ringerMode
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                return
            } else {
                synchronized(mToneGeneratorLock) {
                    if (mToneGenerator == null) {
                        Log.w(ContentValues.TAG, "playTone: mToneGenerator == null, tone: $tone")
                        return
                    }

                    // Start the new tone (will stop any playing tone)
                    mToneGenerator?.startTone(tone, DTMF_DURATION_MS)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Dialing runs off the main thread, once per call while callStatus is "1": not again on a
        // later resume, nor in a screen recreated from saved state.
        if (callStatus == "1" && !dialed){
            dialed = true
            thread { call() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Stopping and restarting only pauses the display updates; the base is not reset here, so
        // the shown time is still measured from the same base.
        chronometer.start()
    }

    override fun onStop() {
        super.onStop()
        chronometer.stop()
    }

    /**
     * Runs on a worker thread. It first broadcasts the whole number as keys, then stores it under
     * "number" in the "phone" store, and only then asks PstnService to dial.
     */
    private fun call() {
        sendBroadCastReceivers(phone)
        SPUtil.getInstance(this, "phone").put("number",phone)
        PstnService.getInstance().dial(this,username,phone,callStatus,isContact)
    }

    private fun initListener() {
        mListener = object : LinphoneCoreListenerBase() {
            override fun callState(
                lc: LinphoneCore,
                call: LinphoneCall,
                state: LinphoneCall.State,
                message: String
            ) {
               if (state == LinphoneCall.State.IncomingReceived){
                   // Posted to mHandler so that finish runs on the main thread.
                   mHandler.post {
                       finish()
                   }
               }
            }
        }
        // This is null once the manager is destroyed; the listener is then not registered, and the
        // removal in onDestroy is skipped the same way.
        val lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull()
        lc?.addListener(mListener)

        pstn_hang_up.setOnClickListener {
            // Passes the chronometer's displayed text, for example "01:23", to callEnd; clearing
            // blinking afterwards stops any running hold blink loop.
            PstnService.getInstance().callEnd(this,chronometer.text.toString())
            blinking = false
            finish()
        }
        number_one.setOnClickListener(this)
        number_two.setOnClickListener(this)
        number_three.setOnClickListener(this)
        number_four.setOnClickListener(this)
        number_five.setOnClickListener(this)
        number_six.setOnClickListener(this)
        number_seven.setOnClickListener(this)
        number_eight.setOnClickListener(this)
        number_nine.setOnClickListener(this)
        number_zero.setOnClickListener(this)
        number_flash.setOnClickListener(this)
        number_hold.setOnClickListener(this)
        number_star.setOnClickListener(this)
        number_jing.setOnClickListener(this)
    }

    /**
     * Digit, star and pound keys go to callNumber, while flash and hold have their own handlers;
     * clicks on any other id are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.alronor.enginth.R.id.number_zero -> {
                callNumber("0")
            }
            com.alronor.enginth.R.id.number_one -> {
                callNumber("1")
            }
            com.alronor.enginth.R.id.number_two -> {
                callNumber("2")
            }
            com.alronor.enginth.R.id.number_three -> {
                callNumber("3")
            }
            com.alronor.enginth.R.id.number_four -> {
                callNumber("4")
            }
            com.alronor.enginth.R.id.number_five -> {
                callNumber("5")
            }
            com.alronor.enginth.R.id.number_six -> {
                callNumber("6")
            }
            com.alronor.enginth.R.id.number_seven -> {
                callNumber("7")
            }
            com.alronor.enginth.R.id.number_eight -> {
                callNumber("8")
            }
            com.alronor.enginth.R.id.number_nine -> {
                callNumber("9")
            }
            com.alronor.enginth.R.id.number_star -> {
                callNumber("*")
            }
            com.alronor.enginth.R.id.number_jing -> {
                callNumber("#")
            }
            com.alronor.enginth.R.id.number_flash -> {
                flashCall()
            }
            com.alronor.enginth.R.id.number_hold -> {
                holdCall()
            }
        }
    }

    /**
     * Hold
     */
    @Volatile private var blinking : Boolean = true
    /**
     * Each press toggles the hold state. It plays the "#" tone and broadcasts "H" on both the hold
     * and the release press.
     */
    private fun holdCall() {
        // The tone is queued through the handler rather than played directly, so playTone always
        // runs on the main thread.
        val message = mHandler.obtainMessage(PLAY_TONE, mToneMap["#"])
        mHandler.sendMessage(message)
        sendBroadCastReceivers("H")
        isHold = !isHold
        if (isHold){
            blinking = true
            // Blink the LED once per second while the call is on hold
            thread {
                while (blinking) {
                    if (blinking) {
                        val control = Message.obtain()
                        control.what = LED_CONTROL
                        control.arg1 = count
                        mHandler.sendMessage(control)
                        // Only the counter's parity matters, as handleMessage shows.
                        count++
                    }
                    // After blinking is cleared, the loop ends within one sleep, up to 1 s.
                    SystemClock.sleep(1000)
                }
            }
        }else{
            // Clears blinking to stop the blink loop, then restores the steady LED.
            setLedLv()
        }
    }

    private fun setLedLv() {
        blinking = false
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A muted microphone shows controlLed(1); otherwise the steady state is controlLed(2).
        if (audioManager.isMicrophoneMute){
            controlLed(1)
        }else{
            controlLed(2)
        }
    }

    /**
     * Plays the "*" tone, clears the typed extension digits on screen, and broadcasts "F" from a
     * worker thread.
     */
    private fun flashCall() {
        val message = mHandler.obtainMessage(PLAY_TONE, mToneMap["*"])
        mHandler.sendMessage(message)
        ext_number.text = ""
        thread { sendBroadCastReceivers("F") }
    }

    /**
     * Plays the key's tone, appends it to the on-screen extension digits, and broadcasts it
     * synchronously on the main thread.
     */
    private fun callNumber(number: String) {
        val message = mHandler.obtainMessage(PLAY_TONE, mToneMap[number])
        mHandler.sendMessage(message)
        ext_number.append(number)
        sendBroadCastReceivers(number)
    }

    /**
     * Every time the screen leaves the foreground, the LED is set to state 2 and the microphone is
     * unmuted; blinking is not cleared here, so a hold loop that is running keeps sending LED
     * messages.
     */
    override fun onPause() {
        super.onPause()
        controlLed(2)
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isMicrophoneMute = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the hold blink loop when the screen closes without the hang-up button.
        blinking = false
        val lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull()
        lc?.removeListener(mListener)
        // Released under the same lock as playTone. Setting the field to null makes any later
        // playTone log a warning and return.
        synchronized(mToneGeneratorLock) {
            mToneGenerator?.release()
            mToneGenerator = null
        }
    }

    // Back is ignored; the call ends only through the hang-up button
    override fun onBackPressed() {
    }

    private fun sendBroadCastReceivers(numbers: String){
        // Receivers read the "keys" extra, which holds a single key, "H" for hold, "F" for flash,
        // or the full number when dialing.
        val intent  = Intent("android.intent.action.PSTNPhoneKeys")
        intent.putExtra("keys",numbers)
        sendBroadcast(intent)
    }
}
