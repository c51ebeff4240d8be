/*
 * Gathers app-wide helpers. These cover reaching the shared MyDbHelper, formatting timestamps,
 * validating email text, showing and hiding the soft keyboard, and switching the touchpad LEDs
 * through a root shell. Each top-level function taking an explicit argument forwards to an
 * extension of the same name, for callers without extension syntax.
 */
package org.linphone.db

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.io.DataOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Always passes the application context, so the helper is not bound to the calling activity's
 * lifetime.
 */
fun Context.getDatabase(): MyDbHelper = MyDbHelper.getInstance(applicationContext)

val Context.database: MyDbHelper
    @JvmName("database") get() = getDatabase()

/**
 * Renamed because this and the extension above would both compile to a static
 * getDatabase(Context).
 */
@JvmName("databaseOf")
fun getDatabase(context: Context): MyDbHelper = context.getDatabase()

fun toData(time: Long): String = time.toData()

/**
 * Renamed because String.isEmail also compiles to a static isEmail(String).
 */
@JvmName("isEmailOf")
fun isEmail(s: String) = s.isEmail()

/**
 * Renamed for the same clash with Activity.hideSoftKeyboard.
 */
@JvmName("hideSoftKeyboardOf")
fun hideSoftKeyboard(activity: Activity) = activity.hideSoftKeyboard()


/**
 * Uses the default locale and time zone; for example, 0L in a UTC zone gives "1970-01-01 00:00".
 */
fun Long.toData(pattern: String = "yyyy-MM-dd HH:mm"): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/**
 * 控制触摸板灯
 *
 * @param cmd:
 *   0-- 关灯        all off
 *   1-- 红灯        Red on,Green off
 *   2-- 绿灯        Red off,Green on
 */
fun controlLed(cmd: Int) {
    // Opens a root shell and writes echo commands to its input. Any cmd other than 1 or 2, not
    // just 0, turns both LEDs off.
    try {
        val process = Runtime.getRuntime().exec("su")
        val os = DataOutputStream(process.outputStream)
        when (cmd) {
            1 -> {
                os.writeBytes("echo 1 > /sys/class/leds/red_led/brightness \n")
                os.writeBytes("echo 0 > /sys/class/leds/green_led/brightness\n")
            }
            2 -> {
                os.writeBytes("echo 0 > /sys/class/leds/red_led/brightness \n")
                os.writeBytes("echo 1 > /sys/class/leds/green_led/brightness\n")
            }
            else -> {
                os.writeBytes("echo 0 > /sys/class/leds/red_led/brightness \n")
                os.writeBytes("echo 0 > /sys/class/leds/green_led/brightness\n")
            }
        }
        // The exit line ends the shell after the writes, and flush pushes the buffered commands
        // out. The process is not waited on.
        os.writeBytes("exit\n")
        os.flush()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun Activity.hideSoftKeyboard() {
    // With no focused view there is no window token, so nothing is hidden.
    if (currentFocus != null) {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager
            .hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
}

/**
 * After 300 ms on the Timer's own thread, the value "open" shows the keyboard and any other status
 * hides it.
 */
fun keyboard(key: EditText, status: String) {
    val timer = Timer()
    timer.schedule(object : TimerTask() {
        override fun run() {
            val keyboard =
                key.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (status == "open") {
                keyboard.showSoftInput(key, InputMethodManager.SHOW_FORCED)
            } else {
                keyboard.hideSoftInputFromWindow(key.windowToken, 0)
            }
        }
    }, 300)
}

fun String.isEmail() =
    Regex("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$").matches(this)
