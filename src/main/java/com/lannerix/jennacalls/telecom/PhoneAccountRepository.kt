/*
 * Reads the device's call-capable Telecom phone accounts and turns them into labelled
 * CallingAccount entries, optionally keeping only SIM subscriptions. getCallingAccounts and
 * getDefaultOutgoingAccount throw SecurityException without READ_PHONE_STATE, while
 * callLogAccountLabel falls back to a generic SIM string instead. Account details are loaded only
 * with READ_PHONE_NUMBERS, and a SecurityException from a lookup counts as having no details.
 */
package com.lannerix.jennacalls.telecom

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import androidx.core.content.ContextCompat

import com.lannerix.jennacalls.R

class PhoneAccountRepository(
    context: Context
) {
    private val appContext = context.applicationContext
    private val telecomManager = context.getSystemService(TelecomManager::class.java)

    fun getCallingAccounts(simOnly: Boolean = false): List<CallingAccount> {
        if (!appContext.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            throw SecurityException("Phone account permissions are required")
        }
        val accounts = telecomManager.callCapablePhoneAccounts
        val result = mutableListOf<CallingAccount>()
        val hasNumberPermission = appContext.hasPermission(Manifest.permission.READ_PHONE_NUMBERS)

        // Without READ_PHONE_NUMBERS no PhoneAccount is loaded, so every account would fail the
        // SIM check; throwing here avoids returning an empty list.
        if (simOnly && !hasNumberPermission) {
            throw SecurityException("READ_PHONE_NUMBERS permission is required for SIM accounts")
        }

        // Unfiltered slot numbers are 1-based positions in the list Telecom returns.
        accounts.forEachIndexed { index, handle ->
            val sourceSlotIndex = index + 1
            val phoneAccount = if (hasNumberPermission) {
                try {
                    telecomManager.getPhoneAccount(handle)
                } catch (securityException: SecurityException) {
                    null
                }
            } else {
                null
            }

            if (simOnly && !isSimAccount(phoneAccount)) {
                return@forEachIndexed
            }

            // SIM-only lists are numbered by their position among SIM accounts
            val positionedSlot = if (simOnly) result.size + 1 else sourceSlotIndex
            // Example: if Telecom returns a non-SIM account and then a SIM, the SIM is slot 2 in
            // the full list but slot 1 in a SIM-only list, because result.size is 0 when it is
            // added.
            val fallbackLabel = appContext.getString(R.string.phone_account_label, positionedSlot)
            // A null account, a null label or a label that is blank after trimming all end in the
            // numbered fallback.
            val accountLabel = phoneAccount
                ?.label
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { label ->
                    if (simOnly && !label.equals(fallbackLabel, ignoreCase = true)) {
                        // In SIM-only mode a real label is combined with its slot number, but a
                        // label equal to the fallback text, ignoring case, is kept as is so the
                        // number does not appear twice.
                        appContext.getString(
                            R.string.phone_account_named_label,
                            positionedSlot,
                            label
                        )
                    } else label
                }
                ?: fallbackLabel

            result += CallingAccount(
                handle = handle,
                label = accountLabel,
                identity = PhoneAccountIdentity.from(handle),
            )
        }

        return result
    }

    fun getDefaultOutgoingAccount(): PhoneAccountHandle? {
        if (!appContext.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            throw SecurityException("READ_PHONE_STATE permission is required")
        }
        return telecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL)
    }

    /**
     * A blank account id yields null. Every other miss yields the generic SIM string: no
     * component, missing permission, an unparsable component, a failed lookup, a non-SIM account
     * or a blank label.
     */
    fun callLogAccountLabel(componentName: String?, accountId: String?): String? {
        if (accountId.isNullOrBlank()) return null
        if (componentName.isNullOrBlank()) return appContext.getString(R.string.sim)
        if (
            !appContext.hasPermission(Manifest.permission.READ_PHONE_STATE) ||
            !appContext.hasPermission(Manifest.permission.READ_PHONE_NUMBERS)
        ) return appContext.getString(R.string.sim)
        // componentName must be in the flattened package/class form that
        // ComponentName.unflattenFromString parses.
        val component = ComponentName.unflattenFromString(componentName)
            ?: return appContext.getString(R.string.sim)
        val account = try {
            telecomManager.getPhoneAccount(PhoneAccountHandle(component, accountId))
        } catch (securityException: SecurityException) {
            null
        }
        return account
            ?.takeIf { it.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) }
            ?.label
            ?.toString()
            ?.trim()
            ?.takeIf { label -> label.isNotEmpty() }
            ?: appContext.getString(R.string.sim)
    }

    private fun isSimAccount(phoneAccount: PhoneAccount?): Boolean {
        if (phoneAccount == null) return false
        return phoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
    }

    private fun Context.hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
