/*
 * Login screen that signs a user in with an account and password, or through QQ, Sina Weibo or
 * WeChat via the UMeng SDK. Both paths end in a RetrofitHelper call whose success stores the
 * session in AppConfig, opens UserCenterActivity and finishes this screen. The third-party path
 * first asks UMShareAPI for the platform profile, then sends the mapped platform code, uid, name
 * and avatar URL to the server. Activity results are forwarded to UMShareAPI, and it is released
 * when the activity is destroyed.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.content.Intent
import android.text.TextUtils

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class LoginActivity : BaseActivity() {

    /**
     * Holds the platform codes sent to the server; its three keys match the three third-party
     * buttons.
     */
    var platformMap = mapOf(SHARE_MEDIA.QQ to "qq", SHARE_MEDIA.SINA to "sina", SHARE_MEDIA.WEIXIN to "wx")

    override fun getLayout() = R.layout.activity_login

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.login)

        ivBack.setOnClickListener { finish() }

        //登录
        btnLogin.setOnClickListener { loginByAccountPwd() }

        //去注册
        tvToRegist.setOnClickListener { startActivity<RegisterActivity>() }

        //第三方登录
        tvQQ.setOnClickListener { loginByThirdPartyAccount(SHARE_MEDIA.QQ) }
        tvWeiBo.setOnClickListener { loginByThirdPartyAccount(SHARE_MEDIA.SINA) }
        tvWeixin.setOnClickListener { loginByThirdPartyAccount(SHARE_MEDIA.WEIXIN) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the UMeng SDK drop what it holds for this activity once the screen is gone.
        UMShareAPI.get(this).release()
    }

    private fun loginByAccountPwd() {
        val account = etAccount.text.toString()
        val pwd = etPwd.text.toString()

        // The account is checked before the password, so only the first empty field is reported,
        // with that field's hint as the toast text.
        if (TextUtils.isEmpty(account)) {
            toast(etAccount.hint)
        } else if (TextUtils.isEmpty(pwd)) {
            toast(etPwd.hint)
        } else {
            doLogin(account, pwd)
        }
    }

    /**
     * 账号密码登录
     */
    private fun doLogin(account: String, pwd: String) {
        // Offline, only a toast is shown; no dialog opens and no request is made.
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            // Both the success and error callbacks hide the progress dialog, so it never stays
            // open after the request ends.
            RetrofitHelper.login(account, pwd).doOnSubscribe(onSubscribe).subscribe({ info ->
                hidePrgDialog()
                AppConfig.isLogin = true
                AppConfig.userInfo = info
                AppConfig.deviceNo = info.device_id
                // Only the account login stores userName; the third-party path leaves it
                // unchanged.
                AppConfig.userName = account

                startActivity<UserCenterActivity>()
                toast(R.string.login_succeed)
                finish()
            }, { t ->
                hidePrgDialog()
                toast(t.message.toString())
            })
        } else {
            toast(R.string.network_invalid)
        }
    }

    private fun loginByThirdPartyAccount(platform: SHARE_MEDIA) {
        UMShareAPI.get(context).getPlatformInfo(context, platform, object : UMAuthListener {
            override fun onStart(p0: SHARE_MEDIA?) {
            }

            override fun onComplete(p0: SHARE_MEDIA?, p1: Int, data: MutableMap<String, String>) {
                // The platform code comes from platformMap, and the other values come from the
                // profile map's uid, name and profile_image_url entries. For example, a QQ login
                // sends "qq" with those three values.
                doLogin(platformMap[platform]!!, data["uid"]!!, data["name"]!!, data["profile_image_url"]!!)
            }

            override fun onError(p0: SHARE_MEDIA?, p1: Int, throwable: Throwable) {
                // A message containing "2008" gets a per-platform toast saying that app is
                // missing; any other error shows its raw message.
                if (throwable.message != null && throwable.message!!.contains("2008")) {
                    when (platform) {
                        SHARE_MEDIA.QQ -> toast(getString(R.string.no_qq))
                        SHARE_MEDIA.WEIXIN -> toast(getString(R.string.no_weixin))
                        SHARE_MEDIA.SINA -> toast(getString(R.string.no_weibo))
                        else -> {}
                    }
                } else {
                    toast("onError，" + throwable.message)
                }
            }

            override fun onCancel(p0: SHARE_MEDIA?, p1: Int) {
                toast(getString(R.string.login_cancel))
            }
        })
    }

    /**
     * 第三方登录
     */
    private fun doLogin(platform: String, openId: String, nickName: String, headImgUrl: String) {
        showPrgDialog(getString(R.string.waiting))
        // Unlike account login, this request runs without a network check, and failures go to the
        // inherited onError handler.
        RetrofitHelper.loginThirdParty(platform, openId, nickName, headImgUrl)
                .doOnSubscribe(onSubscribe)
                .subscribe({ info ->
                    hidePrgDialog()
                    AppConfig.isLogin = true
                    AppConfig.userInfo = info
                    AppConfig.deviceNo = info.device_id

                    startActivity<UserCenterActivity>()
                    toast(R.string.login_succeed)
                    finish()
                }, onError)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on to UMShareAPI so the SDK can finish the authorization it started and
        // call the listener set in loginByThirdPartyAccount.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }
}
