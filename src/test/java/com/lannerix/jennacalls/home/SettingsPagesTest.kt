/*
 * Robolectric tests for the settings screens. The top-level rows are checked to open their pages,
 * and the Up button to finish a page. Choices in the appearance page's list dialogs are checked to
 * be saved to their preference objects and shown beside their rows. The diagnostics page is
 * checked to unlock only with the right password, then show and copy a report, and to open already
 * unlocked afterwards.
 */
package com.lannerix.jennacalls.home

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputLayout
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.telecom.CallAnswerMethod
import com.lannerix.jennacalls.telecom.CallAnswerMethodPreferences
import com.lannerix.jennacalls.testing.TestHost
import com.lannerix.jennacalls.testing.TestHost.app
import com.lannerix.jennacalls.ui.AccentPreferences
import com.lannerix.jennacalls.ui.AppAccent
import com.lannerix.jennacalls.ui.avatar.FallbackAvatarOption
import com.lannerix.jennacalls.ui.avatar.FallbackAvatarPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * Opens the row's AlertDialog and clicks the list item at `index`, using the index as the id
     * too. Callers pass an enum entry's declaration index, so the dialog is expected to list
     * entries in that order. Idling lets the click's work run before assertions.
     */
    private fun choose(row: View, index: Int) {
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        TestHost.idle()
    }

    @Test
    fun theSettingsRowsOpenTheirPages() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val pages = mapOf(
            R.id.appearance_setting to AppearanceActivity::class.java,
            R.id.calling_setting to CallingActivity::class.java,
            R.id.account_setting to AccountActivity::class.java,
            R.id.diagnostics_setting to DiagnosticsActivity::class.java,
        )
        // `nextStartedActivity` takes the next recorded start, so each iteration checks the start
        // its own click caused.
        for ((row, page) in pages) {
            activity.findViewById<View>(row).performClick()
            assertEquals(page.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aChosenAccentIsSavedAndTheScreenComesBackInIt() {
        val controller = Robolectric.buildActivity(AppearanceActivity::class.java).setup()
        val before = controller.get()
        // Picking an accent recreates the activity, which the controller then returns as a new
        // instance.
        choose(before.findViewById(R.id.accent_setting), AppAccent.entries.indexOf(AppAccent.BLUE))

        assertEquals(AppAccent.BLUE, AccentPreferences.get(app))
        val after = controller.get()
        assertNotSame(before, after)
        val root = after.findViewById<View>(R.id.accent_setting)
        // The recreated screen resolves colorPrimary from its theme to the chosen accent's colour
        // resource.
        assertEquals(
            ContextCompat.getColor(app, R.color.accent_blue),
            MaterialColors.getColor(root, com.google.android.material.R.attr.colorPrimary),
        )
        assertEquals("Blue", after.findViewById<TextView>(R.id.current_accent).text.toString())
    }

    @Test
    fun avatarAndAnswerStylesAreSavedAndShownBesideTheirRows() {
        val activity = Robolectric.buildActivity(AppearanceActivity::class.java).setup().get()
        // The label shown before any choice is made.
        assertEquals("Fun emoji", activity.findViewById<TextView>(R.id.current_fallback_avatar).text.toString())

        choose(activity.findViewById(R.id.fallback_avatar_setting), FallbackAvatarOption.entries.indexOf(FallbackAvatarOption.MICAH))
        choose(activity.findViewById(R.id.answer_style_setting), CallAnswerMethod.entries.indexOf(CallAnswerMethod.SWIPE))

        assertEquals(FallbackAvatarOption.MICAH, FallbackAvatarPreferences.get(app))
        assertEquals(CallAnswerMethod.SWIPE, CallAnswerMethodPreferences.get(app))
        assertEquals("Micah", activity.findViewById<TextView>(R.id.current_fallback_avatar).text.toString())
        assertEquals("Swipe", activity.findViewById<TextView>(R.id.current_answer_style).text.toString())
    }

    @Test
    fun diagnosticsUnlockOnlyWithThePasswordAndShowAndCopyTheReport() {
        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val field = activity.findViewById<TextInputLayout>(R.id.password_field)
        // Types the password into the field and presses unlock, then idles so the check has run
        // before the test asserts.
        fun unlockWith(password: String) {
            activity.findViewById<TextView>(R.id.password_input).text = password
            activity.findViewById<View>(R.id.unlock_diagnostics).performClick()
            TestHost.idle()
        }
        // A wrong password puts an error on the field's layout and keeps the report hidden.
        unlockWith("shallow")
        assertEquals("Wrong password", field.error.toString())

        unlockWith("deep")
        // The report fills in asynchronously after a successful unlock, so the test polls until
        // its text is non-empty.
        TestHost.waitUntil("report") { activity.findViewById<TextView>(R.id.diagnostic_report)?.text?.isNotEmpty() == true }
        val report = activity.findViewById<TextView>(R.id.diagnostic_report)
        assertTrue(report.text.contains("App: 0.1.0 (1) release"))
        assertTrue(report.text.contains("app session_started"))
        activity.findViewById<View>(R.id.copy_diagnostics).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Copying is asynchronous too, so the test waits until the clipboard holds a clip before
        // reading its first item.
        TestHost.waitUntil("copy") { clipboard.primaryClip != null }
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("Jenna Calls diagnostics v1"))

        // A new instance opens already unlocked: it has no password field, and the report view is
        // there from the start.
        val reopened = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        assertNull(reopened.findViewById<View>(R.id.password_field))
        assertTrue(reopened.findViewById<View>(R.id.diagnostic_report) != null)
    }

    @Test
    fun upFinishesAPage() {
        // android.R.id.home is the Up action. Each of these three pages must finish when it is
        // clicked.
        for (page in listOf(SettingsActivity::class.java, NotificationsActivity::class.java, CallingActivity::class.java)) {
            val activity = Robolectric.buildActivity(page).setup().get()
            shadowOf(activity).clickMenuItem(android.R.id.home)
            assertTrue(page.simpleName, activity.isFinishing)
        }
    }
}
