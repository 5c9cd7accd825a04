package com.lannerix.jennacalls.telecom

import android.content.Context
import android.content.Intent
import com.lannerix.jennacalls.ui.AccentThemedActivity

class InCallActivity : AccentThemedActivity() {
    companion object {
        fun createIntent(context: Context, callToken: String, showDialpad: Boolean): Intent =
            Intent(context, InCallActivity::class.java)

        fun createOutgoingCallIntent(context: Context): Intent = Intent(context, InCallActivity::class.java)
    }
}
