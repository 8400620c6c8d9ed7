/*
 * Turns incoming broadcasts into MediaPlayer calls and reports back by broadcast. Two flags carry
 * the state: prepared is true only from onPrepared until the next reset, and playWhenReady records
 * whether playback is wanted, so a play or a new url sent during preparation starts once
 * preparation ends. While playing, ticker re-posts itself every 500 ms, and AppConfig.isPlaying
 * mirrors whether the player is started.
 */
package com.calvonex.smart.anyang.m.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.calvonex.smart.anyang.m.app.AppConfig
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

/**
 * Plays exhibit audio. In: ACTION_NEW_MP3 (EXTRA_NEW_MP3 url, played once prepared unless paused),
 * ACTION_PLAY_CTRL (EXTRA_PLAY_CTRL 1001 play / 1002 pause), ACTION_PRG_A_2_S (EXTRA_PLAY_PRG seek, ms).
 * Out: ACTION_PRG_S_2_A (EXTRA_PLAY_PRG position, ms) while playing, ACTION_PLAY_STATUS
 * (EXTRA_PLAY_STATUS 2002 playing with EXTRA_PLAY_DURATION ms, 2001 finished).
 */
class PlayService : Service(), AnkoLogger {

    private val player = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var prepared = false
    private var playWhenReady = false

    /**
     * The ticker stops re-posting as soon as the player is not prepared or not playing, so a
     * single check after a pause or completion ends the chain.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (prepared && player.isPlaying) {
                sendBroadcast(Intent("ACTION_PRG_S_2_A").putExtra("EXTRA_PLAY_PRG", player.currentPosition))
                handler.postDelayed(this, 500)
            }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_NEW_MP3" -> newMp3(intent.getStringExtra("EXTRA_NEW_MP3"))
                "ACTION_PLAY_CTRL" -> when (intent.getIntExtra("EXTRA_PLAY_CTRL", 0)) {
                    1001 -> play()
                    1002 -> pause()
                }
                "ACTION_PRG_A_2_S" -> if (prepared) player.seekTo(intent.getIntExtra("EXTRA_PLAY_PRG", 0))
            }
        }
    }

    /**
     * Binding gives nothing; control comes only through the registered broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        player.setOnPreparedListener {
            prepared = true
            if (playWhenReady) play()
        }
        player.setOnCompletionListener {
            AppConfig.isPlaying = false
            handler.removeCallbacks(ticker)
            sendBroadcast(Intent("ACTION_PLAY_STATUS").putExtra("EXTRA_PLAY_STATUS", 2001))
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and no 2001 status goes out.
        player.setOnErrorListener { _, what, extra ->
            error("MediaPlayer error $what/$extra")
            stopPlayer()
            true
        }
        val filter = IntentFilter()
        filter.addAction("ACTION_NEW_MP3")
        filter.addAction("ACTION_PLAY_CTRL")
        filter.addAction("ACTION_PRG_A_2_S")
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        handler.removeCallbacks(ticker)
        player.release()
        AppConfig.isPlaying = false
    }

    private fun newMp3(url: String?) {
        // reset returns the player to the idle state, the only state in which setDataSource is
        // allowed, and it also clears prepared.
        stopPlayer()
        if (url.isNullOrEmpty()) return
        try {
            player.setDataSource(url)
            // This is set before prepareAsync so that onPrepared starts playback; a pause that
            // arrives during preparation clears it again.
            playWhenReady = true
            player.prepareAsync()
        } catch (e: Exception) {
            error("can not play $url: ${e.message}")
            stopPlayer()
        }
    }

    private fun play() {
        playWhenReady = true
        // Before preparation only the wish is stored, and onPrepared calls play again.
        if (!prepared) return
        player.start()
        AppConfig.isPlaying = true
        sendBroadcast(Intent("ACTION_PLAY_STATUS")
                .putExtra("EXTRA_PLAY_STATUS", 2002)
                .putExtra("EXTRA_PLAY_DURATION", player.duration))
        // Removing the ticker first keeps a single chain, so pressing play twice does not double
        // the report rate.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun pause() {
        playWhenReady = false
        // pause is only valid in the started state, hence the isPlaying check.
        if (prepared && player.isPlaying) player.pause()
        AppConfig.isPlaying = false
        handler.removeCallbacks(ticker)
    }

    private fun stopPlayer() {
        handler.removeCallbacks(ticker)
        prepared = false
        player.reset()
        AppConfig.isPlaying = false
    }
}
