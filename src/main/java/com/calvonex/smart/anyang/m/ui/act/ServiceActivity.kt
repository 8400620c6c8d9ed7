/*
 * Service menu screen: two rows open local screens directly, while the introduction, traffic and
 * survey rows first ask the server for a page address and then open the matching activity with it.
 * The three fetch paths follow one pattern: show a waiting dialog, subscribe to the RetrofitHelper
 * call with the inherited onSubscribe and onError handlers, and on success hide the dialog and
 * start the target activity with the address.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity

import org.jetbrains.anko.startActivity

class ServiceActivity : BaseActivity() {

    override fun getLayout() = R.layout.activity_service

    override fun initUiDataEvent() {

        setupStatusBar(findViewById<RelativeLayout>(R.id.rlTop))

        findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.service))

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        // 博物馆简介
        findViewById<LinearLayout>(R.id.llMuseumIntro).setOnClickListener {
            fetchMuseumInfoUrl()
        }

        // 博物馆导览
        findViewById<LinearLayout>(R.id.llTourGuide).setOnClickListener {
            // Opens at once with no network request, unlike the introduction, traffic and survey
            // rows.
            startActivity<TourGuideActivity>()
        }

        // 交通信息
        findViewById<LinearLayout>(R.id.llTraffic).setOnClickListener {
            fetchTrafficInfoUrl()
        }

        // 意见反馈
        findViewById<LinearLayout>(R.id.llFeedback).setOnClickListener {
            startActivity<FeedbackActivity>()
        }

        // 观众调查
        findViewById<LinearLayout>(R.id.llSurvey).setOnClickListener {
            fetchSurveyUrl()
        }
    }

    // ========================================================
    // 博物馆简介

    private fun fetchMuseumInfoUrl() {
        // Shown before the request starts; only the success path, in toMuseumInfo, hides it here.
        showPrgDialog(getString(R.string.waiting))

        RetrofitHelper.fetchMuseumInfoUrl()
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    toMuseumInfo(it)
                }, onError)
    }

    private fun toMuseumInfo(url: String) {
        hidePrgDialog()

        // The address is passed as the extra keyed "Url", so the target activity must read that
        // same key.
        startActivity<MuseumIntroActivity>(Pair("Url", url))
    }

    // ========================================================
    // 交通信息

    private fun fetchTrafficInfoUrl() {
        showPrgDialog(getString(R.string.waiting))

        RetrofitHelper.fetchTrafficInfoUrl()
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    toTrafficInfo(it)
                }, onError)
    }

    private fun toTrafficInfo(url: String) {
        hidePrgDialog()

        // Uses the same "Url" key as the other two fetch paths.
        startActivity<TrafficInfoActivity>(Pair("Url", url))
    }

    // ========================================================
    // 观众调查

    private fun fetchSurveyUrl() {
        showPrgDialog(getString(R.string.waiting))

        RetrofitHelper.fetchSurveyUrl()
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    toSurveyAct(it)
                }, onError)
    }

    private fun toSurveyAct(url: String) {
        hidePrgDialog()

        // The survey address reaches SurveyActivity under the "Url" key, like the other two paths.
        startActivity<SurveyActivity>(Pair("Url", url))
    }
}
