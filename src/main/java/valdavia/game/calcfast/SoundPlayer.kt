/*
 * Loads five sound effects into a SoundPool when constructed and plays them by name. Loading is
 * asynchronous: the load-complete listener records each successful sample in loadedIds, and
 * playSound plays an id only once it appears there, so an early call is silently dropped. release
 * frees the pool and nulls it, after which the play methods do nothing.
 */
package valdavia.game.calcfast

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

/**
 * Suppresses the deprecation warning for the pre-Lollipop SoundPool constructor used below.
 */
@Suppress("DEPRECATION")
class SoundPlayer(activity: Activity) {

    private var soundPool: SoundPool?

    private var beepId = 0
    private var beepEndId = 0
    private var correctId = 0
    private var errorId = 0
    private var timerTickId = 0
    private val loadedIds: MutableList<Int> = ArrayList()

    init {
        // Makes the volume keys adjust the music stream, the same stream these sounds use.
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // At most five sounds can play at the same time.
            SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(5).build()
        } else {
            SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        }

        soundPool?.setOnLoadCompleteListener { _, sampleid, status ->
            if(status == 0) {
                loadedIds.add(sampleid)
            }
        }

        loadSounds(activity)
    }

    private fun loadSounds(activity: Activity){
        // Does nothing if the pool has already been released.
        val pool = soundPool ?: return
        beepId = pool.load(activity, R.raw.beep, 1)
        beepEndId = pool.load(activity, R.raw.beep_end, 1)
        correctId = pool.load(activity, R.raw.correct_short, 1)
        errorId = pool.load(activity, R.raw.error_short, 1)
        timerTickId = pool.load(activity, R.raw.timer_5s, 1)
    }

    fun playBeep(){
        playSound(beepId)
    }

    fun playBeepEnd(){
        playSound(beepEndId)
    }

    fun playCorrect(){
        playSound(correctId)
    }

    fun playError(){
        playSound(errorId)
    }

    fun playTickingEnd(){
        playSound(timerTickId)
    }

    private fun playSound(id: Int) {
        if(loadedIds.contains(id)) {
            // Plays at full left and right volume with priority 1, no looping and normal rate.
            soundPool?.play(id,1F,1F,1,0,1f)
        }
    }

    fun release(){
        soundPool?.release()
        soundPool = null
    }
}
