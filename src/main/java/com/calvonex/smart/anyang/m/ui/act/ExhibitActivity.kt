/*
 * Shows one exhibit's detail screen and drives its audio by broadcast. It sends new-track,
 * play/pause and seek intents, and the inner PrgStatusReceiver takes progress and play-status
 * intents back to update the seek bar, time labels, lyrics view and play icon. Play state lives in
 * the shared AppConfig.isPlaying flag, and each pause path clears it and resets the icon.
 * AutoNoEvents from RxBus trigger nearby-exhibit lookups, and switching exhibits goes through
 * renderExhibit, which first uploads listening time for the exhibit being left. Phone-call states
 * pause playback, and screen-on during playback opens ScreenLockActivity.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.dialog.ProductDialog
import com.calvonex.smart.anyang.m.dialog.ShareDialog
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.frg.UserCenterFragment
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.smart.anyang.m.util.ScreenHelper
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.wcy.lrcview.LrcView

import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Implementing ShareDialog.OnShareListener lets the share dialog call back into share with the
 * platform the user picked.
 */
class ExhibitActivity : BaseActivity(), ShareDialog.OnShareListener {

    override fun getLayout(): Int = R.layout.activity_exhibit

    override fun initUiDataEvent() {

        AppConfig.lastAutoNo = 0

        initUI()

        // The receiver is registered before notifyNewMp3 below, so the progress and status
        // broadcasts that follow a new track can reach it.
        registerPrgStatusListener()

        registerScreenStateListener()

        // Assigned before renderExhibit because renderExhibit may call uploadViewRecord, which
        // reads mExhibit, before replacing it.
        mExhibit = intent.extras.get("Exhibit") as ExhibitBean
        renderExhibit(mExhibit)
        // Only creation and getExhibitById announce a new mp3; onNewIntent re-renders without it.
        notifyNewMp3(mExhibit.mp3)

    }

    override fun onStart() {
        super.onStart()
        // A fresh subscription is made on every start, in the activity's listener group that
        // onStop disposes.
        subscribeAutoNo()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mExhibit = intent.extras.get("Exhibit") as ExhibitBean
        // No ACTION_NEW_MP3 is sent on this path, so whatever track is playing keeps going.
        renderExhibit(mExhibit)
    }

    override fun onDestroy() {

        super.onDestroy()
        // Pause is sent and the seconds listened are uploaded for the current exhibit, then each
        // listener set up in initUiDataEvent is undone.
        notifyPause()
        uploadViewRecord()
        screenHelper.unregister()
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        UMShareAPI.get(this).release()
        unregisterReceiver(mPrgStatusReceiver)

    }

    override fun share(platform: SHARE_MEDIA) {

        // The exhibit is shared as a web link with img[0] as thumbnail, so img needs at least one
        // entry.
        val web = UMWeb(mExhibit.url)
        web.setThumb(UMImage(context, mExhibit.img[0]))
        web.setTitle(mExhibit.title)
        web.setDescription(mExhibit.desc)
        ShareAction(context)
                .withMedia(web)
                .setPlatform(platform)
                .share()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding the result lets UMShareAPI complete shares that return through another app.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }

    private fun initUI() {

        //状态栏高度
        val rlTop = findViewById<RelativeLayout>(R.id.rlTop)
        setupStatusBar(rlTop)

        //返回
        findViewById<ImageView>(R.id.ivBack)
                        .setOnClickListener { finish() }

        //地图
        findViewById<TextView>(R.id.tvLocation)
                        .setOnClickListener {
                            // Leaving for another screen uses the same three steps as every pause
                            // path here: send pause, clear AppConfig.isPlaying, show the play
                            // icon.
                            notifyPause()
                            AppConfig.isPlaying = false
                            findViewById<ImageView>(R.id.ivPlayCtrl)
                                    .setImageResource(R.mipmap.ic_play)
                            LocationActivity.open(context, mExhibit.id)
                        }

        //歌词
        findViewById<TextView>(R.id.tvLrc)
                        .setOnClickListener {
                            // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
                            findViewById<LrcView>(R.id.lrcView).visibility =
                                    if (findViewById<LrcView>(R.id.lrcView).visibility == View.VISIBLE)
                                        View.GONE
                                    else
                                        View.VISIBLE
                        }

        //评论
        findViewById<TextView>(R.id.tvComment)
                        .setOnClickListener {
                            notifyPause()
                            AppConfig.isPlaying = false
                            findViewById<ImageView>(R.id.ivPlayCtrl)
                                    .setImageResource(R.mipmap.ic_play)
                            startActivity<CommentActivity>(CommentActivity.ID to mExhibit.id)
                        }

        //分享
        findViewById<ImageView>(R.id.ivShare)
                        .setOnClickListener {
                            // commitAllowingStateLoss lets the dialog be added even after state
                            // has been saved; the dialog answers through share.
                            val ft = supportFragmentManager.beginTransaction()
                            ft.add(ShareDialog.newInstance(), "ShareDialog")
                            ft.commitAllowingStateLoss()
                        }

        //收藏
        findViewById<ImageView>(R.id.ivCollect)
                        .setOnClickListener {
                            // Only islike == 1 counts as collected, so any other value triggers
                            // doCollect; logged-out users are paused and sent to LoginActivity.
                            if (AppConfig.isLogin) {
                                if (mExhibit.islike != 1)
                                    doCollect()
                                else
                                    cancelCollect()
                            } else {
                                notifyPause()
                                AppConfig.isPlaying = false
                                findViewById<ImageView>(R.id.ivPlayCtrl)
                                        .setImageResource(R.mipmap.ic_play)
                                startActivity<LoginActivity>()
                            }
                        }

        //进度条
        val seekBarPrg = findViewById<SeekBar>(R.id.seekBarPrg)
        seekBarPrg.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The receiver sets progress on every broadcast, which also fires this callback
                // with fromUser false; without the check each progress update would be sent back
                // as a seek.
                if (fromUser) {
                    findViewById<LrcView>(R.id.lrcView).onDrag(progress.toLong())
                    // The value is sent in the player's own progress units; uploadViewRecord
                    // divides the same value by 1000 to get seconds.
                    notifyProgress(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        //播放与暂停
        findViewById<ImageView>(R.id.ivPlayCtrl)
                        .setOnClickListener {
                            // The icon and flag follow the tap immediately; a later
                            // ACTION_PLAY_STATUS broadcast sets both again from the player's
                            // report.
                            if (AppConfig.isPlaying) {
                                notifyPause()
                                AppConfig.isPlaying = false
                                findViewById<ImageView>(R.id.ivPlayCtrl)
                                        .setImageResource(R.mipmap.ic_play)
                            } else {
                                notifyPlay()
                                AppConfig.isPlaying = true
                                findViewById<ImageView>(R.id.ivPlayCtrl)
                                        .setImageResource(R.mipmap.ic_pause)
                            }
                        }

        //关闭附近展品
        findViewById<ImageView>(R.id.ivClose)
                        .setOnClickListener {
                            // The panel stays hidden until renderNearbyExhibit shows it for the
                            // next non-empty result.
                            findViewById<LinearLayout>(R.id.llNearBy)
                                        .visibility = View.GONE
                        }

        //大图
        findViewById<ImageView>(R.id.ivScale)
                        .setOnClickListener {
                            startActivity<ImageActivity>("ImgPaths" to mExhibit.img)
                        }

    }

    private fun subscribeAutoNo() {

        // Errors are only logged, and an error ends this stream, so no further events arrive until
        // the next onStart subscribes again.
        RxBus.mBus.ofType(AutoNoEvent::class.java)
                .doOnSubscribe { RxBus.subscribe(context, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { isValidAutoNo(it) }
                .subscribe(
                        { loadNearbyExhibit(it.autoNo) },
                        { error { it.message } }
                )

    }

    private fun isValidAutoNo(event: AutoNoEvent): Boolean {

        error { "it.autoNo:${event.autoNo},mAutoNo:$mAutoNo,mExhibit.blueteeth:${mExhibit.blueteeth}" }

        // An event passes only if it differs from both the last code that loaded nearby exhibits
        // and the current exhibit's blueteeth. With mAutoNo 5 and blueteeth 7, events 5 and 7 are
        // dropped and 9 passes.
        if (event.autoNo != mAutoNo && event.autoNo != mExhibit.blueteeth) {
            return true
        }

        return false

    }

    private fun loadNearbyExhibit(autoNo: Int) {

        RetrofitHelper.fetchExhibitByAutoNo(autoNo)
                .doOnSubscribe(onSubscribe)
                .filter { it.size > 0 }
                .subscribe({
                    // Recording the code only after a non-empty result stops repeated events with
                    // that code from reloading the list.
                    mAutoNo = autoNo
                    renderNearbyExhibit(it)
                }, onError)

    }

    private fun renderNearbyExhibit(exhibits: List<ExhibitBean>) {

        findViewById<LinearLayout>(R.id.llNearBy)
                .visibility = View.VISIBLE

        // The layout manager and adapter are replaced on each result rather than updating the
        // existing list.
        findViewById<RecyclerView>(R.id.rvNearby)
                .layoutManager = LinearLayoutManager(context)

        findViewById<RecyclerView>(R.id.rvNearby)
                .adapter = object : RCommonAdapter<ExhibitBean>(context, R.layout.item_exhibit_nearby, exhibits) {
            override fun convert(holder: ViewHolder, t: ExhibitBean) {

                val ivImage = holder.getView<ImageView>(R.id.ivImage)
                Glide.with(context.applicationContext)
                        .load(t.list_img)
                        .transform(CircleTransform(context))
                        .into(ivImage)

                // Rows open the exhibit by its sid, not its id.
                holder.convertView.setOnClickListener { getExhibitById(t.sid) }

            }
        }

        // exhibits is never empty here because loadNearbyExhibit filters out empty lists, so index
        // 0 exists.
        if (AppConfig.autoGuide)
            getExhibitById(exhibits[0].sid)

    }

    fun getExhibitById(id: Int) {

        // The dialog is hidden in the success branch; the error path goes to the shared onError.
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.getExhibitDetail(id)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    // renderExhibit uploads the previous exhibit's time before replacing mExhibit,
                    // so the mp3 sent next belongs to the new exhibit.
                    renderExhibit(it)
                    notifyNewMp3(mExhibit.mp3)
                }, onError)

    }

    private fun registerPrgStatusListener() {

        mPrgStatusReceiver = PrgStatusReceiver()

        val pgIntentFilter = IntentFilter()
        // These two custom actions must match the names the player broadcasts, as must
        // ACTION_PLAY_CTRL, ACTION_PRG_A_2_S and ACTION_NEW_MP3 on the sending side.
        pgIntentFilter.addAction("ACTION_PRG_S_2_A")
        pgIntentFilter.addAction("ACTION_PLAY_STATUS")
        // These strings are the values of Intent.ACTION_NEW_OUTGOING_CALL and
        // TelephonyManager.ACTION_PHONE_STATE_CHANGED, which PrgStatusReceiver matches on.
        pgIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL") // 去电广播
        pgIntentFilter.addAction("android.intent.action.PHONE_STATE") // 电话状态改变广播

        registerReceiver(mPrgStatusReceiver, pgIntentFilter)

    }

    private fun registerScreenStateListener() {

        screenHelper = ScreenHelper(context)
        screenHelper.register(object : ScreenHelper.ScreenStateListener {
            override fun onScreenOn() {
                error { "onScreenOn" }
                // inCall is true from ringing until idle. The lock screen gets the exhibit and the
                // seek bar's max so it can show the same track length.
                if (AppConfig.isPlaying && !inCall) {
                    startActivity<ScreenLockActivity>(
                            "Exhibit" to mExhibit,
                            "Max" to findViewById<SeekBar>(R.id.seekBarPrg).max
                    )
                }
            }

            override fun onScreenOff() {
                error { "onScreenOff" }
            }
        })

    }

    private fun renderExhibit(exhibit: ExhibitBean) {
        // A progress above 0 means the current exhibit was listened to, so its time is uploaded
        // while mExhibit still points to it.
        if (findViewById<SeekBar>(R.id.seekBarPrg).progress > 0)
            uploadViewRecord()

        mExhibit = exhibit

        markHasVisit(mExhibit.id)

        // The flag guards the lateinit productDialog, which throws if read before it is first
        // assigned. Because the flag is never cleared, each later render dismisses the most
        // recently created dialog.
        if (isProductDialogInit) productDialog.dismiss()

        showRecommendProduct()

        findViewById<TextView>(R.id.tvTitle).text = mExhibit.title

        setupCollectStatus(mExhibit.islike)

        Glide.with(context.applicationContext)
                .load(mExhibit.img[0])
                .asBitmap()
                .placeholder(R.mipmap.default_exhibit_image)
                .into(findViewById<RoundedImageView>(R.id.ivImage))

        CommonUtil.showLrc(mExhibit.lrc, findViewById<LrcView>(R.id.lrcView))
        // Returning true consumes every touch, so lyrics can't be dragged by hand; seeking goes
        // only through the seek bar.
        findViewById<LrcView>(R.id.lrcView).setOnTouchListener { _, _ -> true }

        findViewById<RoundedImageView>(R.id.ivImage)
                .setOnClickListener {
                    startActivity<ImageActivity>("ImgPaths" to mExhibit.img)
                }
    }

    private fun markHasVisit(id: Int) {
        if (!AppConfig.mHasVisitList.contains(id))
            // The list is replaced by a new one with the id appended rather than mutated, and ids
            // already present are skipped.
            AppConfig.mHasVisitList = AppConfig.mHasVisitList + id
    }

    private fun showRecommendProduct() {

        // TextUtils.isEmpty is true for null or empty text, so exhibits without a shop make no
        // request and show no product dialog.
        if (!TextUtils.isEmpty(mExhibit.shop)) {
            RetrofitHelper.fetchProductById(mExhibit.shop.toInt())
                    .doOnSubscribe(onSubscribe)
                    .subscribe({
                        productDialog = ProductDialog.newInstance(it)

                        val ft = supportFragmentManager.beginTransaction()
                        ft.add(productDialog, "ProductDialog")
                        ft.commitAllowingStateLoss()

                        // Set only after a product loads, so exhibits without products leave the
                        // flag as it was.
                        isProductDialogInit = true
                    }, onError)
        }

    }

    private fun uploadViewRecord() {

        // Integer division truncates, so 65432 becomes 65 and anything under 1000 uploads 0.
        val time = findViewById<SeekBar>(R.id.seekBarPrg).progress / 1000
        val exhibitId = mExhibit.id

        // Unlike the other requests, this one is not passed through onSubscribe; it is also issued
        // from onDestroy.
        RetrofitHelper.uploadViewRecord(exhibitId, time)
                .subscribe(
                        { error { "uploadViewRecord succeed" } },
                        { error { it.message } }
                )

    }

    private fun notifyNewMp3(mp3Url: String) {

        // The player is addressed only by action name; ACTION_PLAY_CTRL carries 1001 from
        // notifyPlay and 1002 from notifyPause in the same extra.
        val newMp3 = Intent("ACTION_NEW_MP3")
        newMp3.putExtra("EXTRA_NEW_MP3", mp3Url)
        sendBroadcast(newMp3)

    }

    private fun notifyPlay() {

        val playCtrl = Intent("ACTION_PLAY_CTRL")
        playCtrl.putExtra("EXTRA_PLAY_CTRL", 1001)
        sendBroadcast(playCtrl)

    }

    private fun notifyProgress(progress: Int) {

        val intentPrg = Intent("ACTION_PRG_A_2_S")
        intentPrg.putExtra("EXTRA_PLAY_PRG", progress)
        sendBroadcast(intentPrg)

    }

    private fun notifyPause() {

        val playCtrl = Intent("ACTION_PLAY_CTRL")
        playCtrl.putExtra("EXTRA_PLAY_CTRL", 1002)
        sendBroadcast(playCtrl)

    }

    private fun doCollect() {

        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.doCollect(mExhibit.id)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()

                    // islike is changed locally only after the server call succeeds, and setResult
                    // asks the caller to refresh its collection list.
                    mExhibit.islike = 1
                    toast(getString(R.string.collect_succeed))
                    setupCollectStatus(mExhibit.islike)
                    setResult(UserCenterFragment.RESULT_CODE_NEED_REFRESH)
                }, onError)

    }

    private fun cancelCollect() {

        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.cancelCollect(mExhibit.id)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()

                    // The same steps as doCollect, with islike set back to 0.
                    mExhibit.islike = 0
                    toast(getString(R.string.collect_canceled))
                    setupCollectStatus(mExhibit.islike)
                    setResult(UserCenterFragment.RESULT_CODE_NEED_REFRESH)
                }, onError)

    }

    private fun setupCollectStatus(isLike: Int) {

        // Only 0 shows the plain icon; any other value shows the active one.
        if (isLike == 0)
            findViewById<ImageView>(R.id.ivCollect)
                        .setImageResource(R.mipmap.ic_collect)
        else
            findViewById<ImageView>(R.id.ivCollect)
                        .setImageResource(R.mipmap.ic_collect_active)

    }

    /**
     * The exhibit on screen, replaced only inside renderExhibit after its time upload, and by
     * onNewIntent and initUiDataEvent before they call it.
     */
    lateinit var mExhibit: ExhibitBean

    lateinit var mPrgStatusReceiver: PrgStatusReceiver

    lateinit var screenHelper: ScreenHelper

    /**
     * The last auto number that returned nearby exhibits; 0 until the first non-empty result.
     */
    var mAutoNo = 0

    var isProductDialogInit = false

    lateinit var productDialog: ProductDialog

    inner class PrgStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_PRG_S_2_A" -> {

                    // Setting the seek bar's progress here fires onProgressChanged with fromUser
                    // false, which initUI ignores.
                    val prg = intent.extras.get("EXTRA_PLAY_PRG") as Int

                    findViewById<TextView>(R.id.tvPlayTime)
                            .text = CommonUtil.getFormatPlayTime(prg)

                    findViewById<SeekBar>(R.id.seekBarPrg)
                            .progress = prg

                    // A value under 500, as at the start of a track, moves the lyrics with onDrag
                    // like a seek; later values advance them through updateTime.
                    if (prg < 500L) {
                        findViewById<LrcView>(R.id.lrcView)
                                .onDrag(prg.toLong())
                    } else {
                        findViewById<LrcView>(R.id.lrcView)
                                .updateTime(prg.toLong())
                    }

                }
                "ACTION_PLAY_STATUS" -> {

                    val status = intent.extras.get("EXTRA_PLAY_STATUS") as Int

                    // Status 2001 is handled as stopped: the time listened is uploaded and play
                    // state is cleared. Any other status is handled as playing and must carry
                    // EXTRA_PLAY_DURATION.
                    if (status == 2001) {

                        uploadViewRecord()

                        AppConfig.isPlaying = false
                        findViewById<ImageView>(R.id.ivPlayCtrl)
                                .setImageResource(R.mipmap.ic_play)

                    } else {

                        AppConfig.isPlaying = true
                        findViewById<ImageView>(R.id.ivPlayCtrl)
                                .setImageResource(R.mipmap.ic_pause)

                        val duration = intent.extras.get("EXTRA_PLAY_DURATION") as Int

                        findViewById<TextView>(R.id.tvTotalTime)
                                .text = CommonUtil.getFormatPlayTime(duration)
                        // Setting max to the duration keeps seek bar progress and player progress
                        // in the same units.
                        findViewById<SeekBar>(R.id.seekBarPrg)
                                .max = duration

                    }

                }
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {

                    val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Each phone-state broadcast calls listen again with the same
                    // phoneStateListener, which then reports the current and later call states.
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

                }
                Intent.ACTION_NEW_OUTGOING_CALL -> {

                    // Outgoing calls pause playback but leave inCall unchanged.
                    notifyPause()
                    AppConfig.isPlaying = false
                    findViewById<ImageView>(R.id.ivPlayCtrl)
                            .setImageResource(R.mipmap.ic_play)

                }
            }
        }
    }

    /**
     * True from ringing until the line is idle; the off-hook state pauses but does not set it.
     */
    var inCall = false

    val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    //空闲
                    inCall = false
                }
                // Ringing sets inCall so that turning the screen on during the call doesn't open
                // ScreenLockActivity.
                TelephonyManager.CALL_STATE_RINGING -> {
                    //响铃
                    inCall = true
                    notifyPause()
                    AppConfig.isPlaying = false
                    findViewById<ImageView>(R.id.ivPlayCtrl)
                            .setImageResource(R.mipmap.ic_play)
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    //摘机（拨打或通话）
                    notifyPause()
                    AppConfig.isPlaying = false
                    findViewById<ImageView>(R.id.ivPlayCtrl)
                            .setImageResource(R.mipmap.ic_play)
                }
                else -> {
                }
            }
        }
    }

}
