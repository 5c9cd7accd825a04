/*
 * Takes the system's role in Robolectric tests: it grants the dialer role and permissions,
 * registers SIM accounts with the shadow TelecomManager, starts MainActivity and reads back placed
 * calls. idle runs the main looper's posted work, and waitUntil adds polling for work done on
 * other threads. rowTexts and texts read the visible text of laid-out views.
 */
package com.lannerix.jennacalls.testing

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The system's part in tests (role, permissions) and waits for the app's background work. */
object TestHost {
    val app: JennaCallsApplication
        get() = RuntimeEnvironment.getApplication() as JennaCallsApplication

    fun holdDialerRole() {
        val roleManager = app.getSystemService(RoleManager::class.java)
        shadowOf(roleManager).addAvailableRole(RoleManager.ROLE_DIALER)
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * The dialer role is granted before the activity is built, and setup takes the activity
     * through create, start and resume before the looper is idled.
     */
    fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        holdDialerRole()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** Registers an enabled SIM calling account, as the device's telephony would. */
    fun registerSim(id: String, label: String): PhoneAccountHandle {
        // A handle on the phone package's connection service with the given id, registered as a
        // SIM call provider for tel: numbers.
        val handle = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), id)
        app.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(handle, label)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .setIsEnabled(true)
                .build(),
        )
        return handle
    }

    fun placedCalls() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, for work that runs on other threads. */
    fun waitUntil(message: String = "condition", condition: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, so roughly five seconds plus the work itself,
        // before the test fails.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $message")
    }

    /** The texts of every TextView in the RecyclerView's laid-out rows. */
    fun rowTexts(list: RecyclerView): List<String> {
        // Measures and lays out at exactly 1080 by 4000 pixels so the list binds rows without a
        // window; only rows that fit in that height are read.
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
        )
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
    }

    fun texts(view: View): List<String> = when {
        // A view that is not visible is skipped along with everything inside it; a TextView
        // subclass such as a button is read as text.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
