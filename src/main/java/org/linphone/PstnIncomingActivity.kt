/*
 * Shows the incoming PSTN call screen with a wave animation, and lets the user accept (which moves
 * on to PstnOutGoingActivity) or refuse the call. The screen closes itself on a PSTNCallHangUp
 * broadcast, or when Linphone reports IncomingReceived. A timer pushes a new random level into the
 * wave every 20 ms. onDestroy releases the timer, receiver and core listener set up in onCreate,
 * and rejects the PSTN call if it is still incoming.
 */
package org.linphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import java.util.Timer
import java.util.TimerTask

import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreListenerBase
import org.linphone.innotrik.PstnService
import org.linphone.mediastream.Log
import org.linphone.ui.ScreenUtil
import org.linphone.ui.WaveView

class PstnIncomingActivity : AppCompatActivity() {
    var waveView: WaveView? = null
    private lateinit var mListener: LinphoneCoreListenerBase
    private var timer: Timer? = null
    /**
     * Current level of the random walk, clamped to [0, 32767]; the starting value 10922.333 gives
     * a first scale of about 1.09.
     */
    private var mPreValue = 10922.333f
    /**
     * Set only when Linphone reports IncomingReceived; when it is true, onDestroy does not reject
     * the PSTN call.
     */
    var toVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.bar_color)
        }

        setContentView(R.layout.activity_pstn_incoming)
        Log.i("hute onCreate(savedInstanceState: Bundle?) ")
        waveView = findViewById(R.id.wave_view)
        // Puts the wave surface above the window and keeps its undrawn pixels see-through.
        waveView?.setZOrderOnTop(true)
        waveView?.holder?.setFormat(PixelFormat.TRANSLUCENT)
        initView()
        initListener()
    }

    private fun initView() {
        initWave()
    }

    private fun initListener() {
        mListener = object : LinphoneCoreListenerBase() {
            override fun callState(lc: LinphoneCore, call: LinphoneCall, state: LinphoneCall.State, message: String) {
                // toVideo is set before finish so that onDestroy leaves the PSTN call alone;
                // finish is posted through waveView to run on the UI thread, and it is never
                // called if waveView is null.
                if (state == LinphoneCall.State.IncomingReceived) {
                    toVideo = true
                    waveView?.post() {
                        finish()
                    }
                }
            }
        }
        LinphoneManager.getLcIfManagerNotDestroyedOrNull()?.addListener(mListener)


        var filter = IntentFilter()
        filter.addAction("android.intent.action.PSTNCallHangUp")
        registerReceiver(mPstnHangUpReceiver, filter)

        findViewById<FloatingActionButton>(R.id.fab_accept).setOnClickListener {
            // accept supplies the Intent, which is then pointed at the outgoing-call screen.
            val intent = PstnService.getInstance().accept()
            intent.setClass(this@PstnIncomingActivity, PstnOutGoingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
        findViewById<FloatingActionButton>(R.id.fab_refuse).setOnClickListener {
            PstnService.getInstance().reject(this)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ScreenUtil.portrait(this)
    }

    private fun initWave() {
        waveView?.startWave()
        //开启绘制定时器
        val task = object : TimerTask() {
            override fun run() {
                waveView?.setScale(calcNext())
            }
        }
        timer = Timer()
        // TimerTask runs on the timer's own thread, so setScale is called off the UI thread 50
        // times a second.
        timer?.schedule(task, 0, 20L)
    }

    /**
     * 计算随机数
     */
    private fun calcNext(): Float {
        // Random walk: each tick adds a step in [-100, 100), so 10922.333 + 57.2 = 10979.533 gives
        // a scale of 1.0979533; the clamps keep the scale within [0, 3.2767].
        var next = random() + mPreValue
        if (next > 32767) {
            next = 32767f
        }
        if (next < 0) {
            next = 0f
        }
        mPreValue = next

        return next / 10000
    }

    /**
     * @return Float [-100, 100)
     */
    private fun random(): Float {
        // With min 0, the redraw test in randomCommon can never pass, so a single draw is
        // returned.
        return randomCommon(0, 100)
    }

    /**
     * @param min [0, max]
     * @param max [max, #]
     * @return Float [-max, max]
     */
    private fun randomCommon(min: Int, max: Int): Float {
        // Draws uniformly from [-max, max) and draws again while the value lies strictly between
        // -min and min, so the result's magnitude is at least min.
        if (max < min) {
            return 0f
        }
        var random: Float
        var flag = true
        do {
            random =
                (Math.random() * max * 2 - max).toFloat()
            flag = -min < random && random < min
        } while (flag)

        return random
    }

    override fun onDestroy() {
        super.onDestroy()
        waveView?.stopWave()
        timer?.cancel()
        Log.i("hute onDestroy toVideo = ", toVideo)
        // Closing the screen for any reason other than a Linphone takeover rejects a call that
        // PstnService still reports as incoming.
        if (!toVideo && PstnService.getInstance().isIncoming) {
            PstnService.getInstance().reject(this)
        }
        unregisterReceiver(mPstnHangUpReceiver)
        LinphoneManager.getLcIfManagerNotDestroyedOrNull()?.removeListener(mListener)
    }


    /**
     * Only closes the screen; any rejection that is still needed happens in onDestroy.
     */
    private val mPstnHangUpReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            this@PstnIncomingActivity.finish()
        }
    }
}
