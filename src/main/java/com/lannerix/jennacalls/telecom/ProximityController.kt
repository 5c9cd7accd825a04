/*
 * Holds a proximity screen-off wake lock during calls, where the device supports one, so the
 * screen turns off while something is near the sensor.
 */
package com.lannerix.jennacalls.telecom

import android.content.Context
import android.os.PowerManager

class ProximityController(context: Context) {
    /**
     * The lock is null when the level is unsupported, which makes every call a no-op; because it
     * is not reference-counted, one release undoes repeated acquires.
     */
    private val wakeLock: PowerManager.WakeLock? = context.applicationContext
        .getSystemService(PowerManager::class.java)
        .takeIf { manager ->
            manager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
        }
        ?.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            WAKE_LOCK_TAG
        )
        ?.apply { setReferenceCounted(false) }

    fun setEnabled(enabled: Boolean) {
        val wakeLock = wakeLock ?: return
        if (enabled && !wakeLock.isHeld) {
            // The lock has no timeout, so it is held until setEnabled(false) or release runs.
            @Suppress("WakelockTimeout")
            wakeLock.acquire()
        } else if (!enabled && wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    fun release() {
        setEnabled(false)
    }

    private companion object {
        const val WAKE_LOCK_TAG = "JennaCalls:InCallProximity"
    }
}
