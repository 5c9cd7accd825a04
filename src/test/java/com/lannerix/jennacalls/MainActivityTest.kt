/*
 * Robolectric tests of MainActivity's setup gate for the dialer role. With the role available but
 * not held, the setup panel shows and its button starts a role request. Once the role is held and
 * the result arrives, the app panel and the fragment tagged home appear. With the role
 * unavailable, the button is disabled and shows the unavailable text.
 */
package com.lannerix.jennacalls

import android.app.role.RoleManager
import android.content.Context
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val roleManager = context.getSystemService(RoleManager::class.java)

    @Test
    fun withoutTheRoleTheSetupPanelAsksForIt() {
        // The role is available but not held, so the activity opens in setup mode.
        shadowOf(roleManager).addAvailableRole(RoleManager.ROLE_DIALER)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.app_panel).visibility)
        activity.findViewById<View>(R.id.default_dialer_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)

        // The role is marked held before the result is delivered, as the system would do once the
        // request is accepted. Idling the main looper then runs the work that was posted.
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER)
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.app_panel).visibility)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("home"))
    }

    @Test
    fun withoutADialerRoleTheButtonIsDisabled() {
        // No role is added here, so the shadow RoleManager reports the dialer role as unavailable.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertFalse(activity.findViewById<View>(R.id.default_dialer_button).isEnabled)
        assertEquals(
            context.getString(R.string.default_role_unavailable),
            activity.findViewById<android.widget.TextView>(R.id.setup_description).text.toString(),
        )
    }
}
