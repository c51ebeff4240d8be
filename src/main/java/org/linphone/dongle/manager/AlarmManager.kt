/*
 * Plays the device's default ringtone on a loop as an alarm through one shared MediaPlayer, held
 * by a lazily created singleton. startAlarm first tears down any earlier player through stop, and
 * stop releases the player and clears the field.
 */
package org.linphone.dongle.manager

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

import java.io.IOException

class AlarmManager {

    /**
     * Null whenever no alarm is set up, which lets stop return early.
     */
    var mediaPlayer:MediaPlayer? = null

    companion object {

        /**
         * Hands back Helper.INSTANCE, so every caller shares one AlarmManager and its single
         * player.
         */
        val instance by lazy { Helper.INSTANCE }
    }

    object Helper {
        val INSTANCE = AlarmManager()
    }

    fun startAlarm(context: Context){
        stop()
        val alert = getSystemDefultRingtoneUri(context)
        // If no default ringtone is configured, the URI is null and nothing plays.
        if (alert != null) {
            mediaPlayer = MediaPlayer.create(context, alert)
            mediaPlayer?.isLooping = true
            try{
                mediaPlayer?.prepare()
            }catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            mediaPlayer?.start()
        }
    }

    private fun getSystemDefultRingtoneUri(context: Context): Uri? {
        return  RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE
        )
    }

    fun stop(){
        if (mediaPlayer ==null){
            return
        }
        if (mediaPlayer?.isPlaying!!){
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer= null
    }
}
