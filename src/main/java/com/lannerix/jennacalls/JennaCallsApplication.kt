/*
 * Application subclass that builds the app-wide service objects once per process in onCreate and
 * exposes them as properties only this class can assign. Construction order matters where one
 * object receives another: diagnostics comes before the auth manager and the synchronizer, the
 * metadata cache before its manager, and the call controller before the notification manager. The
 * cache manager and the notification manager are started right after they are built.
 */
package com.lannerix.jennacalls

import android.app.Application
import com.lannerix.jennacalls.analytics.AppAnalytics
import com.lannerix.jennacalls.auth.AuthenticatedUserSynchronizer
import com.lannerix.jennacalls.auth.GoogleAuthManager
import com.lannerix.jennacalls.contacts.ContactMetadataCache
import com.lannerix.jennacalls.contacts.ContactMetadataCacheManager
import com.lannerix.jennacalls.diagnostics.AppDiagnostics
import com.lannerix.jennacalls.network.CoreApiUserUpsertClient
import com.lannerix.jennacalls.telecom.CallController
import com.lannerix.jennacalls.telecom.CallNotificationManager
import com.lannerix.jennacalls.ui.avatar.ContactAvatarRepository

class JennaCallsApplication : Application() {
    /**
     * Every lateinit property here is unset until onCreate runs; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var diagnostics: AppDiagnostics
        private set

    lateinit var contactMetadataCache: ContactMetadataCache
        private set

    lateinit var contactMetadataCacheManager: ContactMetadataCacheManager
        private set

    lateinit var googleAuthManager: GoogleAuthManager
        private set

    lateinit var authenticatedUserSynchronizer: AuthenticatedUserSynchronizer
        private set

    lateinit var callController: CallController
        private set

    lateinit var callNotificationManager: CallNotificationManager
        private set

    lateinit var contactAvatarRepository: ContactAvatarRepository
        private set

    lateinit var analytics: AppAnalytics
        private set

    override fun onCreate() {
        super.onCreate()

        diagnostics = AppDiagnostics(this)
        contactMetadataCache = ContactMetadataCache()
        // The manager receives the same cache instance exposed above and is started as soon as it
        // is built.
        contactMetadataCacheManager = ContactMetadataCacheManager(this, contactMetadataCache).also { it.start() }
        contactAvatarRepository = ContactAvatarRepository(this)
        analytics = AppAnalytics(this)
        googleAuthManager = GoogleAuthManager(this, diagnostics)
        // The synchronizer gets its own newly created upsert client.
        authenticatedUserSynchronizer = AuthenticatedUserSynchronizer(
            userUpsertClient = CoreApiUserUpsertClient(),
            diagnostics = diagnostics
        )
        callController = CallController(this)
        callNotificationManager = CallNotificationManager(this, callController)
        // start runs only after callController has been assigned and passed in.
        callNotificationManager.start()
    }
}
