package com.calvonex.smart.anyang.m.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import com.calvonex.smart.anyang.m.R

/**
 * The passport rules (a stamp for each visited hall) in the text dialog; shown from PassportActivity.
 */
@SuppressLint("ValidFragment")
class PassportDialog : TextDialog("") {

    companion object {
        fun newInstance(): PassportDialog = PassportDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        text = getString(R.string.passport_rule)
        super.onViewCreated(view, savedInstanceState)
    }
}
