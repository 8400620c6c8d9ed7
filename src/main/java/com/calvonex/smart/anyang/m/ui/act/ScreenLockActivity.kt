/*
 * Shows a lock-screen player for one exhibit above the keyguard, and talks to the playback side
 * only through broadcasts. onCreate reads the track length and the exhibit from the launching
 * intent, wires the controls and registers a receiver. Outgoing intents carry play/pause commands,
 * user seeks and new mp3 URLs. Incoming status and progress broadcasts update the seek bar, time
 * labels and lyrics. The exhibit field is swapped when next or previous details arrive, and
 * AppConfig.isPlaying decides whether the play button pauses or plays.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.smart.anyang.m.util.StatusBarUtil
import com.romainpiel.shimmer.Shimmer
import com.romainpiel.shimmer.ShimmerTextView
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_lock_screen.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ScreenLockActivity : Activity(), AnkoLogger {
    private lateinit var shimmer: Shimmer
    private lateinit var mPrgStatusReceiver: PrgStatusReceiver
    /**
     * Assigned in onCreate after initUI has attached the listeners; click handlers only read it
     * once onCreate has returned and the views can receive taps.
     */
    lateinit var exhibit: ExhibitBean
    lateinit var mAudioManager: AudioManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this window appear over the lock screen, dismiss a non-secure keyguard and wake the
        // display.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        setContentView(R.layout.activity_lock_screen)
        initUI()
        initVolume()
        // The receiver is registered before exhibit is assigned. Registered receivers run on the
        // main thread, so onReceive cannot run until onCreate has finished.
        registerPrgStatusListener()
        // The "Max" extra sets both the seek bar range and the total-time label. The incoming
        // progress values must use the same units.
        findViewById<SeekBar>(R.id.seekBarPrg).max = intent.extras.get("Max") as Int
        tvTotalTime.text = CommonUtil.getFormatPlayTime(intent.extras.get("Max") as Int)
        exhibit = intent.extras.get("Exhibit") as ExhibitBean
        tvTitle.text = exhibit.title
        CommonUtil.showLrc(exhibit.lrc,lrcView)
        Picasso.with(this).load(exhibit.img[0]).placeholder(R.mipmap.default_exhibit_image).into(ivImage)
    }

    /**
     * The back key does nothing here, so the page is left only through the tvUnlock tap.
     */
    override fun onBackPressed() {
        return
    }

    /**
     * Disposes the requests registered with RxBus under this activity, so their callbacks stop
     * touching views. It also cancels the shimmer and unregisters the receiver added in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        RxBus.dispose(this)
        shimmer.cancel()
        unregisterReceiver(mPrgStatusReceiver)
    }

    /**
     * The voice seek bar maps one-to-one onto the STREAM_MUSIC index, from 0 to the stream
     * maximum.
     */
    private fun initVolume() {
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        findViewById<SeekBar>(R.id.seekBarVoice).max = maxVolume
        findViewById<SeekBar>(R.id.seekBarVoice).progress = curVolume
    }

    private fun initUI() {
        StatusBarUtil.setBarTranslucent(this)
        shimmer = Shimmer()
        shimmer.setDirection(Shimmer.ANIMATION_DIRECTION_LTR)
        shimmer.start(findViewById<ShimmerTextView>(R.id.tvUnlock))
        // Opens ExhibitActivity with whichever exhibit is current, which may have been switched by
        // next or previous, then finishes the lock screen.
        findViewById<ShimmerTextView>(R.id.tvUnlock).setOnClickListener {
            startActivity<ExhibitActivity>("Exhibit" to exhibit)
            finish()
        }
        findViewById<SeekBar>(R.id.seekBarPrg).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Setting progress from the receiver also fires this callback, with fromUser
                // false. Without this check, every progress broadcast would be sent back as a
                // seek.
                if (fromUser) {
                    lrcView.updateTime(progress.toLong())
                    notifyProgress(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        findViewById<SeekBar>(R.id.seekBarVoice).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Flags of 0 change the volume without showing the system volume UI.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        ivPlayCtrl.setOnClickListener {
            // The icon and the shared flag change inside notifyPlay and notifyPause as soon as the
            // command is sent, not when the playback side confirms it.
            if (AppConfig.isPlaying) {
                notifyPause()
            } else {
                notifyPlay()
            }
        }

        ivNext.setOnClickListener {
            if (CommonUtil.isNetworkConnected()) {
                // An id of 0 means there is no neighbour, so a toast is shown instead of a
                // request.
                if (exhibit.next != 0) {
                    fetchNextExhibit()
                } else {
                    toast(getString(R.string.no_exhibit_anymore))
                }
            } else {
                toast(R.string.network_invalid)
            }
        }

        ivLast.setOnClickListener {
            if (CommonUtil.isNetworkConnected()) {
                // The pre check is made here, in the click handler; fetchLastExhibit itself
                // requests exhibit.pre as it is.
                if (exhibit.pre != 0) {
                    fetchLastExhibit()
                } else {
                    toast(getString(R.string.no_exhibit_anymore))
                }
            } else {
                toast(R.string.network_invalid)
            }
        }
    }

    inner class PrgStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_PLAY_STATUS" -> {
                    // A status of 2001 resets the icon to play and advances to the next exhibit.
                    // Any other status marks playback as running, shows the pause icon and uses
                    // the duration extra as the new seek range.
                    if (intent.extras.get("EXTRA_PLAY_STATUS") as Int == 2001) {
                        findViewById<ImageView>(R.id.ivPlayCtrl).setImageResource(R.mipmap.ic_play_white)
                        fetchNextExhibit()
                    } else {
                        AppConfig.isPlaying = true
                        findViewById<ImageView>(R.id.ivPlayCtrl).setImageResource(R.mipmap.ic_pause_white)
                        val duration = intent.extras.get("EXTRA_PLAY_DURATION") as Int
                        tvTotalTime.text = CommonUtil.getFormatPlayTime(duration)
                        findViewById<SeekBar>(R.id.seekBarPrg).max = duration
                    }
                }
                "ACTION_PRG_S_2_A" -> {
                    // Each progress broadcast moves the seek bar, the lyric position and the
                    // elapsed label together.
                    val currentPosition = intent.extras.get("EXTRA_PLAY_PRG") as Int
                    findViewById<SeekBar>(R.id.seekBarPrg).progress = currentPosition
                    lrcView.updateTime(currentPosition.toLong())
                    tvPlayTime.text = CommonUtil.getFormatPlayTime(currentPosition)
                }
            }
        }
    }

    private fun registerPrgStatusListener() {
        mPrgStatusReceiver = PrgStatusReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_PRG_S_2_A")
        intentFilter.addAction("ACTION_PLAY_STATUS")
        // From TIRAMISU onward, the receiver is registered with RECEIVER_NOT_EXPORTED, so other
        // apps' broadcasts do not reach it. Earlier versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPrgStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mPrgStatusReceiver, intentFilter)
        }
    }

    /**
     * Hands the playback side a new source URL for the exhibit that has just been loaded.
     */
    private fun notifyNewMp3(mp3Url: String) {
        val intent = Intent("ACTION_NEW_MP3")
        intent.putExtra("EXTRA_NEW_MP3", mp3Url)
        sendBroadcast(intent)
    }

    /**
     * Sends control value 1001. notifyPause sends 1002, and both write the shared
     * AppConfig.isPlaying flag.
     */
    private fun notifyPlay() {
        val intent = Intent("ACTION_PLAY_CTRL")
        intent.putExtra("EXTRA_PLAY_CTRL", 1001)
        sendBroadcast(intent)
        AppConfig.isPlaying = true
        findViewById<ImageView>(R.id.ivPlayCtrl).setImageResource(R.mipmap.ic_pause_white)
    }

    private fun notifyProgress(progress: Int) {
        val intent = Intent("ACTION_PRG_A_2_S")
        intent.putExtra("EXTRA_PLAY_PRG", progress)
        sendBroadcast(intent)
    }

    private fun notifyPause() {
        val intent = Intent("ACTION_PLAY_CTRL")
        intent.putExtra("EXTRA_PLAY_CTRL", 1002)
        sendBroadcast(intent)
        AppConfig.isPlaying = false
        findViewById<ImageView>(R.id.ivPlayCtrl).setImageResource(R.mipmap.ic_play_white)
    }

    private fun uploadViewRecord() {
        if (CommonUtil.isNetworkConnected()) {
            // Integer division drops any remainder; for example, progress 95500 gives 95. Nothing
            // is uploaded when offline.
            val time = findViewById<SeekBar>(R.id.seekBarPrg).progress / 1000
            val exhibitId = exhibit.id
            // The success handler is empty; a failure is only logged.
            RetrofitHelper.uploadViewRecord(exhibitId, time).doOnSubscribe({ RxBus.subscribe(this, it) }).subscribe({}, { error(it.message) })
        }
    }

    private fun fetchNextExhibit() {
        uploadViewRecord() //上传浏览记录
        // A next id of 0 means the finished exhibit was the last one.
        if (exhibit.next == 0) return
        // The upload above reads the old exhibit and progress, because the swap happens only when
        // this request succeeds. The new detail then replaces exhibit, so later next, previous and
        // unlock taps use its ids. The mp3 broadcast goes out before the title, lyrics and image
        // are refreshed.
        RetrofitHelper.getExhibitDetail(exhibit.next).doOnSubscribe({ RxBus.subscribe(this, it) }).subscribe({
            exhibit = it
            notifyNewMp3(exhibit.mp3)
            tvTitle.text = exhibit.title
            CommonUtil.showLrc(exhibit.lrc,lrcView)
            Glide.with(this).load(exhibit.img[0]).placeholder(R.mipmap.default_exhibit_image).into(ivImage)
        }, {
            error(it.message)
        })
    }

    private fun fetchLastExhibit() {
        uploadViewRecord() //上传浏览记录
        // Mirrors fetchNextExhibit but loads exhibit.pre; on failure the current exhibit stays and
        // the error is logged.
        RetrofitHelper.getExhibitDetail(exhibit.pre).doOnSubscribe({ RxBus.subscribe(this, it) }).subscribe({
            exhibit = it
            notifyNewMp3(exhibit.mp3) //播放上一讲更换mp3文件
            tvTitle.text = exhibit.title
            CommonUtil.showLrc(exhibit.lrc,lrcView)
            Glide.with(this).load(exhibit.img[0]).placeholder(R.mipmap.default_exhibit_image).into(ivImage)
        }, {
            error(it.message)
        })
    }
}
