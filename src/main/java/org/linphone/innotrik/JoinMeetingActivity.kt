/*
 * Presents a dial-pad screen where the user types or recalls a conference access code and asks the
 * server to join that conference. Keypad clicks edit the text field at the cursor; confirming
 * saves the code in shared preferences, shows a progress overlay, then on a pooled worker thread
 * looks the code up and, if a conference id comes back, sends a join request. Failures return to
 * the UI thread through showTips, which hides the overlay and shows a toast; error code 409 on
 * join instead opens a dialog to leave or resume the conference the device is already in.
 * Remote-control keys reach handleAction through KeyEventManager, which moves focus between two
 * button columns via TVKeyCodePerform, and both key and invite registrations live between onStart
 * and onStop.
 */
package org.linphone.innotrik

import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View

import com.priralio.code.base.AppConfig
import com.priralio.code.remotecontrol.IKeyActionListener
import com.priralio.code.remotecontrol.KeyEventManager
import com.priralio.code.remotecontrol.TVKeyCodePerform
import com.priralio.code.util.SPUtils
import com.priralio.code.util.ThreadPoolUtill

import java.io.IOException
import java.util.concurrent.Executors

import kotlinx.android.synthetic.main.activity_join_meeting.*

import org.linphone.LinphoneManager
import org.linphone.R
import org.linphone.conference.ConferenceManager
import org.linphone.conference.AlroNorApplication
import org.linphone.conference.ServerException
import org.linphone.conference.VideoMeetRequester
import org.linphone.conference.data.ConferenceData
import org.linphone.core.LinphoneCall
import org.linphone.mediastream.Log
import org.linphone.ui.ScreenUtil

class JoinMeetingActivity : AppCompatActivity(), View.OnClickListener, IKeyActionListener,
    ConferenceManager.InviteCallback {

    /**
     * Used as the registration key for both KeyEventManager and ConferenceManager, so onStop can
     * remove exactly what onStart added.
     */
    private val TAG = JoinMeetingActivity::class.java.simpleName
    /**
     * Preference key holding the last code passed to joinMeet; whether it has a value decides if
     * the history row is shown.
     */
    private val SP_KEY_CONFERENCE_ID = "CONFERENCE_ID"

    /**
     * Null until initTVKeyHandler runs; while null, handleAction returns false and leaves keys to
     * default handling.
     */
    private var tvKeyCodePerform: TVKeyCodePerform? = null

    private val service = Executors.newSingleThreadExecutor()
    private var videoMeetRequester: VideoMeetRequester? = null
    private var inviteTimeoutRunnable: InviteTimeOutRunnable? = null
    /**
     * Left column in focus order: text field, delete, confirm, cancel; rightBtnList holds the
     * twelve keypad keys in layout order, and updateFocus(±1) steps within whichever list is
     * active.
     */
    private var leftBtnList: MutableList<View?> = mutableListOf()
    private var rightBtnList: MutableList<View?> = mutableListOf()
    /**
     * Written by queryExitConference on a worker thread and read by the next call in the same
     * task, so each query must finish before exit or rejoin uses it.
     */
    private var exitConferenceId : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtil.changeToFullScreen(this)
        setContentView(R.layout.activity_join_meeting)
        videoMeetRequester = VideoMeetRequester()

        // These run after setContentView because they touch the synthetic view references.
        initView()
        initListener()
        initTVKeyHandler()
    }

    private fun initView(){
        // Keeps the soft keyboard closed, so digits come only from the on-screen keypad.
        et_meet_id.setShowSoftInputOnFocus(false)
        val conferenceId = SPUtils.getString(this, SP_KEY_CONFERENCE_ID)
        // TextUtils.isEmpty treats both null and "" as no history, hiding the rejoin row.
        history_layout.visibility = if (TextUtils.isEmpty(conferenceId)) View.GONE else View.VISIBLE
    }

    private fun initListener() {
        // Cancel is handled here directly and never reaches onClick.
        join_cancel.setOnClickListener { onBackPressed() }
        number_one.setOnClickListener(this)
        number_two.setOnClickListener(this)
        number_three.setOnClickListener(this)
        number_four.setOnClickListener(this)
        number_five.setOnClickListener(this)
        number_six.setOnClickListener(this)
        number_seven.setOnClickListener(this)
        number_eight.setOnClickListener(this)
        number_nine.setOnClickListener(this)
        number_star.setOnClickListener(this)
        number_zero.setOnClickListener(this)
        number_jing.setOnClickListener(this)
        join_confirm.setOnClickListener(this)
        delete.setOnClickListener(this)
        text_join_again.setOnClickListener(this)
        text_clear_history.setOnClickListener(this)
    }

    private fun initTVKeyHandler() {
        leftBtnList.add(et_meet_id)
        leftBtnList.add(delete)
        leftBtnList.add(join_confirm)
        leftBtnList.add(join_cancel)
        rightBtnList.add(number_one)
        rightBtnList.add(number_two)
        rightBtnList.add(number_three)
        rightBtnList.add(number_four)
        rightBtnList.add(number_five)
        rightBtnList.add(number_six)
        rightBtnList.add(number_seven)
        rightBtnList.add(number_eight)
        rightBtnList.add(number_nine)
        rightBtnList.add(number_star)
        rightBtnList.add(number_zero)
        rightBtnList.add(number_jing)
        tvKeyCodePerform = TVKeyCodePerform(leftBtnList, null)

    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and removing in onStop means key actions and invites reach this
        // activity only while it is visible.
        KeyEventManager.getInstance().regist(TAG, this);
        ConferenceManager.ins().registInviteCallback(TAG, this)
    }

    override fun onStop() {
        super.onStop()
        KeyEventManager.getInstance().unRegist(TAG);
        ConferenceManager.ins().unRegistInviteCallback(TAG)
    }

    override fun onResume() {
        super.onResume()
        ScreenUtil.landscape(this)
    }

    /**
     * Digit keys and the star and hash keys insert a character; confirm, delete, rejoin and
     * clear-history act on the field or the stored code; any other id is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.alronor.enginth.R.id.number_one -> addNumber("1")
            com.alronor.enginth.R.id.number_two -> addNumber("2")
            com.alronor.enginth.R.id.number_three -> addNumber("3")
            com.alronor.enginth.R.id.number_four -> addNumber("4")
            com.alronor.enginth.R.id.number_five -> addNumber("5")
            com.alronor.enginth.R.id.number_six -> addNumber("6")
            com.alronor.enginth.R.id.number_seven -> addNumber("7")
            com.alronor.enginth.R.id.number_eight -> addNumber("8")
            com.alronor.enginth.R.id.number_nine -> addNumber("9")
            com.alronor.enginth.R.id.number_star -> addNumber("*")
            com.alronor.enginth.R.id.number_zero -> addNumber("0")
            com.alronor.enginth.R.id.number_jing -> addNumber("#")
            com.alronor.enginth.R.id.join_confirm -> {
                val conferenceId = et_meet_id.text.toString()
                // Trimming turns an all-blank entry into "", which joinMeet rejects with a toast.
                joinMeet(conferenceId.trim())
            }
            com.alronor.enginth.R.id.delete -> deleteNumber()
            com.alronor.enginth.R.id.text_join_again -> {
                val conferenceId = SPUtils.getString(this, SP_KEY_CONFERENCE_ID)
                // The stored code was already trimmed when joinMeet saved it, so it is passed on
                // as is.
                joinMeet(conferenceId)
            }
            com.alronor.enginth.R.id.text_clear_history -> {
                SPUtils.remove(this, SP_KEY_CONFERENCE_ID)
                // Hides the row at once, matching the rule initView applies on the next launch.
                history_layout.visibility = View.GONE
            }
            else -> {

            }
        }
    }

    /**
     * Rejects an empty code before anything is saved; the reachability check applies only when a
     * core is available, and if none is, the request goes ahead. The code is saved before the
     * lookup, so even a code that fails is offered for rejoining.
     */
    private fun joinMeet(code: String) {
        if (code.isEmpty()) {
            ToastUtils.showToast(this, "请输入会议id")
            return
        }
        val lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull()
        if (lc != null) {
            if (!lc.isNetworkReachable) {
                ToastUtils.showToast(this, "网络不可达")
                return
            }
        }
        //save access code to sharedPreference
        SPUtils.putString(this, SP_KEY_CONFERENCE_ID, code)
        // The overlay stays up until showTips or handleExitConference hides it.
        showLoading()
        val conferenceManager = ConferenceManager.ins()
        // The token is read on the UI thread and handed to the worker task.
        val token = conferenceManager.getToken()
        getConferenceInfoByAccessCode(code, token)
    }

    /**
     * Removes the character before the cursor; with "123" and the cursor at 2, index 1 to 2 is
     * deleted, leaving "13". At position 0 there is nothing to delete.
     */
    private fun deleteNumber() {
        val index = et_meet_id.selectionStart
        if (index == 0) {
            return
        }
        et_meet_id.text.delete(index - 1, index)
    }

    /**
     * Inserts at the cursor; with "12" and the cursor at 1, inserting "5" gives "152".
     */
    private fun addNumber(number: String){
        val index = et_meet_id.selectionStart
        et_meet_id.text.insert(index, number)
    }

    private fun getConferenceInfoByAccessCode(code: String, token: String) {
        // Network calls run on the pool thread, and every UI change from here goes through
        // runOnUiThread inside showTips or handleExitConference.
        ThreadPoolUtill.getInstance().execute {
            var data: ConferenceData?
            try {
                data = videoMeetRequester?.searchAccessCode(code, token)
                // A null result and a result without a conference id both end in the same
                // not-found toast.
                if (data == null) {
                    showTips("会议室不存在")
                    return@execute
                }
                val conferenceId = data.conference?.id
                if (conferenceId != null){
                    sendJoinRequest(conferenceId, token)
                } else {
                    showTips("会议室不存在")
                }
            } catch (e: ServerException) {
                Log.e("hute look up conference code ", e.localizedMessage)
                // Error code 404 means the code matched no room; any other server code gives the
                // generic join failure.
                if (e.code == 404){
                    showTips("会议室不存在")
                } else {
                    showTips("加入会议失败")
                }
            } catch (e: IOException) {
                Log.e("hute look up conference code ", e.localizedMessage)
                showTips("加入会议失败")
            }
        }
    }

    /**
     * Runs on the caller's worker thread; error code 409 leads to the in-conference dialog, and
     * any other exception, runtime ones included, to the generic failure toast.
     */
    private fun sendJoinRequest(conferenceId: String?, token: String){
        try {
            // A null id is sent as an empty string.
            videoMeetRequester?.JoinConference(conferenceId ?: "", token)
        }catch (e: ServerException){
            Log.e("hute join conference ", e.localizedMessage)
            if (e.code == 409) {
                handleExitConference()
            } else {
                showTips("加入会议失败")
            }
        }catch (e: Exception){
            Log.e("hute join conference ", e.localizedMessage)
            showTips("加入会议失败")
        }
    }

    /**
     * Touches views directly, so it must be called on the UI thread, as joinMeet does.
     */
    private fun showLoading() {
        in_progress.visibility = View.VISIBLE
        in_progress_background.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        in_progress.visibility = View.GONE
        in_progress_background.visibility = View.GONE
    }

    /**
     * Can be called from worker threads because both steps are posted to the UI thread.
     */
    private fun showTips(tips : String) {
        runOnUiThread {
            hideLoading()
            ToastUtils.showToast(this, tips)
        }
    }

    /**
     * Posted to the UI thread so the dialog is built there even when a 409 arrives on a worker.
     */
    private fun handleExitConference() {
        runOnUiThread {
            hideLoading()
            showInConferenceDialog()
        }
    }

    /**
     * Both buttons dismiss the dialog and then start a worker task: the negative one leaves the
     * running conference, the positive one rejoins it.
     */
    private fun showInConferenceDialog(){
        Log.e("hute", " current device has the metting in progress!!!")
        AlertDialog.Builder(this)
            .setMessage("您有正在进行的会议，是否继续会议")
            .setCancelable(true)
            .setTitle(R.string.hint)
            .setNegativeButton("退出会议") { dialog, _ ->
                dialog.dismiss()
                exitConference()
            }
            .setPositiveButton("继续会议"){dialog, _ ->
                dialog.dismiss()
                joinLastConference()
            }
            .create()
            .show()
    }

    /**
     * Runs on the caller's thread; an IOException is only logged and exitConferenceId keeps its
     * previous value, while other exceptions propagate to the caller's catch block.
     */
    private fun queryExitConference(token: String){
        try {
            Log.i("hute", " send request to query current device in conference")
            val data = videoMeetRequester?.queryConference(token, true)!!
            exitConferenceId = data.conference?.id
        }catch(e: IOException){
            Log.e("hute ", AlroNorApplication.errInfo(e))
        }
    }

    /**
     * The query must come first because the exit call uses the id it stores; any exception from
     * either step ends in a failure toast.
     */
    private fun exitConference() {
        ThreadPoolUtill.getInstance().execute {
            try {
                val conferenceManager = ConferenceManager.ins()
                val token = conferenceManager.getToken()
                queryExitConference(token)
                videoMeetRequester?.exitConference(exitConferenceId, AppConfig.sipNum, token)
            } catch (e: Exception) {
                showTips("操作失败")
                Log.e("hute ", "exit conference failed, exception = $e")
            }
        }
    }

    /**
     * Same query-then-act order as exitConference, but rejoins the found conference instead of
     * leaving it.
     */
    private fun joinLastConference(){
        ThreadPoolUtill.getInstance().execute {
            try {
                val conferenceManager = ConferenceManager.ins()
                val token = conferenceManager.getToken()
                queryExitConference(token)
                videoMeetRequester?.JoinConference(exitConferenceId, token)
            } catch (e: Exception) {
                showTips("加入失败")
                Log.e("hute ", "join last conference failed, exception = $e")
            }
        }
    }

    /**
     * KeyEventManager gets the key first, which in turn calls handleAction while registered; only
     * keys it does not consume fall back to default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.i(TAG, "$keyCode event is ${KeyEvent.keyCodeToString(keyCode)}")
        return if (!KeyEventManager.getInstance().postKeyAction(keyCode, event)) {
            super.onKeyDown(keyCode, event)
        } else true
    }

    /**
     * The first key press with nothing focused only sets the first focus and is consumed. Up and
     * down step by one in the active list, center clicks the focused view, and keys not listed
     * return false.
     */
    override fun handleAction(keyCode: Int, event: KeyEvent?): Boolean {
        Log.i(TAG, " handleAction event" + KeyEvent.keyCodeToString(keyCode))
        if (tvKeyCodePerform == null) {
            return false
        }
        if (tvKeyCodePerform!!.focusView == null) {
            tvKeyCodePerform!!.setFirstFocus()
            return true
        }
        var handle = false
        val focusView = tvKeyCodePerform!!.focusView
        val id = focusView.id
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                handle = tvKeyCodePerform!!.updateFocus(-1)
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                handle = tvKeyCodePerform!!.updateFocus(1)
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Only the first keypad key jumps to the left column; any other keypad key steps
                // back one place in the keypad list.
                if (id == com.alronor.enginth.R.id.number_one){
                    tvKeyCodePerform!!.updateKeyViewList(leftBtnList)
                    tvKeyCodePerform!!.setFirstFocus()
                    return true
                }
                handle = tvKeyCodePerform!!.updateFocus(-1)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right from any left-column view switches to the keypad and focuses its first
                // key.
                if (leftBtnList.contains(tvKeyCodePerform!!.focusView)){
                    tvKeyCodePerform!!.updateKeyViewList(rightBtnList)
                    tvKeyCodePerform!!.setFirstFocus()
                    return true
                }
                handle = tvKeyCodePerform!!.updateFocus(1)
            }
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                handle = tvKeyCodePerform!!.performClick()
            }
        }
        return handle
    }

    /**
     * Always false, so this hook claims no key.
     */
    override fun interceptAction(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Always false as well, leaving dispatch to the other hooks.
     */
    override fun dispatchAction(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Arriving invites are not acted on by this screen.
     */
    override fun inviteArrived(call: LinphoneCall?) {

    }

    /**
     * When run, shows the generic join failure; it goes through showTips, so it may run on any
     * thread.
     */
    inner class InviteTimeOutRunnable : Runnable{
        override fun run() {
            showTips("加入会议失败")
        }
    }
}
