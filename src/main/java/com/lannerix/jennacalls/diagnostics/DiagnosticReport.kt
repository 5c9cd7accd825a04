/*
 * Builds a multi-line text report covering app build fields, device and OS versions, locale,
 * install and update times, signer certificate fingerprints and the installed Google Play services
 * version. Everything is read fresh from BuildConfig, Build and PackageManager on each
 * environment() call.
 */
package com.lannerix.jennacalls.diagnostics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.lannerix.jennacalls.BuildConfig
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale

/** Produces non-content build, device, installation, signing, and Google service facts. */
class DiagnosticReport(private val context: Context) {
    fun environment(): String = buildString {
        appendLine(
            "App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${BuildConfig.BUILD_TYPE}",
        )
        appendLine("Commit: ${BuildConfig.GIT_COMMIT}")
        appendLine("Package: ${context.packageName}")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine(
            "Android: ${Build.VERSION.RELEASE}; SDK ${Build.VERSION.SDK_INT}; " +
                "patch ${Build.VERSION.SECURITY_PATCH}",
        )
        appendLine("Locale: ${Locale.getDefault().toLanguageTag()}")

        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        appendLine("Installed: ${Instant.ofEpochMilli(packageInfo.firstInstallTime)}")
        appendLine("Updated: ${Instant.ofEpochMilli(packageInfo.lastUpdateTime)}")

        // A missing signingInfo yields no signing lines rather than a failure; each signer adds
        // two lines, SHA-1 then SHA-256.
        val signers = packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
        signers.forEach { signature ->
            listOf("SHA-1", "SHA-256").forEach { algorithm ->
                val digest = MessageDigest.getInstance(algorithm).digest(signature.toByteArray())
                // Masking with 0xff stops sign extension, so byte -1 prints as FF instead of a
                // negative value, and every byte gives exactly two uppercase hex digits.
                val formatted = digest.joinToString("") { byte ->
                    "%02X".format(byte.toInt() and 0xff)
                }
                appendLine("Signing $algorithm: $formatted")
            }
        }

        // Only the Play services lookup is guarded: if that package is not installed, the report
        // still completes with an unavailable line.
        try {
            @Suppress("DEPRECATION")
            val googleServices = packageManager.getPackageInfo(GMS_PACKAGE, 0)
            @Suppress("DEPRECATION")
            appendLine(
                "Google Play services: ${googleServices.versionName} " +
                    "(${googleServices.longVersionCode})",
            )
        } catch (_: PackageManager.NameNotFoundException) {
            appendLine("Google Play services: unavailable")
        }
    }

    private companion object {
        const val GMS_PACKAGE = "com.google.android.gms"
    }
}
