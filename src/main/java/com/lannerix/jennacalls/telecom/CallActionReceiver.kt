/*
 * Handles the answer, reject and end buttons on call notifications. Each broadcast must carry a
 * non-blank call token extra. The intent action picks which call controller method runs with that
 * token. The Boolean result, or the lack of a matching action, only decides which log line is
 * written, and nothing is sent back to the sender.
 */
package com.lannerix.jennacalls.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lannerix.jennacalls.JennaCallsApplication

class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val callToken = intent.getStringExtra(EXTRA_CALL_TOKEN)
        if (callToken.isNullOrBlank()) {
            Log.w(TAG, "Ignored a call notification action without a call token")
            return
        }

        // This cast throws if the application object is not JennaCallsApplication.
        val callController = (context.applicationContext as JennaCallsApplication).callController
        // Null marks an unknown action, which keeps it apart from false; false is what the
        // controller returns when the call no longer accepts the action.
        val actionApplied = when (intent.action) {
            ACTION_ANSWER -> callController.answer(callToken)
            ACTION_REJECT -> callController.reject(callToken)
            ACTION_END -> callController.disconnect(callToken)
            else -> null
        }

        when (actionApplied) {
            true -> Log.d(TAG, "Applied call notification action: ${intent.action}")
            false -> Log.w(TAG, "Call notification action was no longer valid: ${intent.action}")
            null -> Log.w(TAG, "Ignored an unknown call notification action: ${intent.action}")
        }
    }

    companion object {
        /**
         * CallNotificationManager uses these same constants when it builds the button intents, so
         * the two classes must stay in step.
         */
        const val EXTRA_CALL_TOKEN = "com.lannerix.jennacalls.extra.CALL_TOKEN"
        const val ACTION_ANSWER = "com.lannerix.jennacalls.action.ANSWER_CALL"
        const val ACTION_REJECT = "com.lannerix.jennacalls.action.REJECT_CALL"
        const val ACTION_END = "com.lannerix.jennacalls.action.END_CALL"

        private const val TAG = "CallActionReceiver"
    }
}
