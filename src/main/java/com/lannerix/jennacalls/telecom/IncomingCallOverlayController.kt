package com.lannerix.jennacalls.telecom

import android.app.Service
import com.lannerix.jennacalls.contacts.ContactMetadataCache

class IncomingCallOverlayController(
    private val service: Service,
    private val callController: CallController,
    private val contactMetadataCache: ContactMetadataCache,
) {
    fun start() = Unit

    fun stop() = Unit

    fun onConfigurationChanged() = Unit
}
