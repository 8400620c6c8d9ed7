/*
 * Edits one user profile field, chosen by the integer "UserInfoType" extra, which indexes both the
 * label list and the when branches. The screen prefills the input from AppConfig.userInfo and
 * validates it on save. It then sends it through RetrofitHelper.modifyUserInfo and, on success,
 * writes the value back into AppConfig.userInfo and closes. Only indices 1, 3, 4 and 5 have
 * prefill, validation and save branches.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.CommonUtil

import org.jetbrains.anko.toast

class UserInfoModifyActivity : BaseActivity() {

    var index = 0
    /**
     * Positions line up with the index values used below: 1 nickname, 3 ID card, 4 phone, 5
     * signature; the chosen label feeds both the title and the input hint.
     */
    val type = listOf(0, R.string.user_nickname,
            0, R.string.user_id_card, R.string.user_phone, R.string.user_signature)

    override fun getLayout(): Int {
        return R.layout.activity_user_info_modify
    }

    override fun initUiDataEvent() {
        setupStatusBar(findViewById<RelativeLayout>(R.id.rlTop))
        // The extra is required and must hold an Int.
        index = intent.extras!!.get("UserInfoType") as Int
        findViewById<TextView>(R.id.tvTitle).text = getString(type[index])
        findViewById<EditText>(R.id.etInput).hint = getString(R.string.hint_input_user_info, getString(type[index]))
        when (index) {
            1 -> findViewById<EditText>(R.id.etInput).setText(AppConfig.userInfo?.user_nicename)
            3 -> findViewById<EditText>(R.id.etInput).setText(AppConfig.userInfo?.card_no)
            4 -> findViewById<EditText>(R.id.etInput).setText(AppConfig.userInfo?.mobile)
            5 -> findViewById<EditText>(R.id.etInput).setText(AppConfig.userInfo?.signature)
        }
        // Moves the cursor past any prefilled text, so a six-character nickname leaves it after
        // the sixth character.
        findViewById<EditText>(R.id.etInput).setSelection(findViewById<EditText>(R.id.etInput).text.length)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            modifyUserInfo()
        }
    }

    private fun modifyUserInfo() {
        val input = findViewById<EditText>(R.id.etInput).text.toString()
        // Empty input shows the hint itself as the message and sends nothing.
        if (TextUtils.isEmpty(input)) {
            toast(findViewById<EditText>(R.id.etInput).hint)
            return
        }
        // ID card and phone values must pass the CommonUtil checks before upload, while nickname
        // and signature go through unchanged.
        when (index) {
            1 -> {
                doModify(input)
            }
            3 -> {
                if (CommonUtil.checkIDCard(input))
                    doModify(input)
                else
                    toast(R.string.hint_input_correct_id_card)
            }
            4 -> {
                if (CommonUtil.checkPhone(input))
                    doModify(input)
                else
                    toast(R.string.hint_input_correct_phone)
            }
            5 -> {
                doModify(input)
            }

        }
    }

    private fun doModify(input: String) {
        // Without a connection only a toast is shown and no request starts.
        if (CommonUtil.isNetworkConnected()) {
            showPrgDialog(getString(R.string.waiting))
            RetrofitHelper.modifyUserInfo(index, input).doOnSubscribe(onSubscribe).subscribe({
                hidePrgDialog()
                // The local copy changes only after the request succeeds, so a failure leaves
                // AppConfig.userInfo as it was; a null userInfo skips the update.
                when (index) {
                    1 -> AppConfig.userInfo?.user_nicename = input
                    3 -> AppConfig.userInfo?.card_no = input
                    4 -> AppConfig.userInfo?.mobile = input
                    5 -> AppConfig.userInfo?.signature = input
                }
                finish()
            }, {
                // On error the dialog is hidden and the activity stays open, so the input can be
                // saved again.
                toast(it.message.toString())
                hidePrgDialog()
            })
        } else {
            toast(R.string.network_invalid)
        }
    }
}
