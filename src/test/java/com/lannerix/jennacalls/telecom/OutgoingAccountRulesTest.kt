/*
 * Unit tests of the outgoing-account rules with no Android runtime: OutgoingAccountSelector.select
 * takes a boolean, the available accounts, an optional account and an optional remembered route,
 * and the tests check the action it returns. CallRecipientKey.aliases is checked for how number
 * formatting, extension text and a contact id change the keys.
 */
package com.lannerix.jennacalls.telecom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OutgoingAccountRulesTest {
    /**
     * Two accounts that differ only in their id, so the checks below tell them apart by id alone.
     */
    private val work = PhoneAccountIdentity("com.android.phone", "Telephony", "1")
    private val home = PhoneAccountIdentity("com.android.phone", "Telephony", "2")
    /**
     * single() also asserts that a request with a contact id yields exactly one key.
     */
    private val contactKey = CallRecipientKey.aliases(OutgoingCallRequest("+1 555 0801", contactId = 4)).single()

    @Test
    fun askEveryTimeAndTheDefaultAccountFollowTheRememberSetting() {
        val ask = RememberedSimRoute.AskEveryTime(contactKey)
        assertEquals(
            OutgoingAccountAction.ShowAccountChooser(rememberSelection = false),
            OutgoingAccountSelector.select(true, listOf(work, home), null, ask).action,
        )
        assertEquals(OutgoingAccountAction.PlaceWithAccount(work), OutgoingAccountSelector.select(true, listOf(work), null, ask).action)
        assertEquals(OutgoingAccountAction.PlaceWithAccount(home), OutgoingAccountSelector.select(false, listOf(work, home), home, null).action)
        assertEquals(
            OutgoingAccountAction.ShowAccountChooser(rememberSelection = true),
            OutgoingAccountSelector.select(true, listOf(work, home), home, null).action,
        )
    }

    @Test
    fun recipientKeysIgnoreSeparatorsAndPreferTheContact() {
        val formatted = CallRecipientKey.aliases(OutgoingCallRequest("+1 (555) 080-2000"))
        assertEquals(formatted, CallRecipientKey.aliases(OutgoingCallRequest("+15550802000")))
        // A number with extension text yields no keys at all.
        assertTrue(CallRecipientKey.aliases(OutgoingCallRequest("555-0802 ext 1")).isEmpty())
        assertNotEquals(formatted, CallRecipientKey.aliases(OutgoingCallRequest("+15550802000", contactId = 9)))
    }
}
