/*
 * Shows a contact's photo, or else a generated avatar, or else a tinted profile icon, loading
 * images with Coil under a scope the view owns. showPhoto records the requested URI and seed, and
 * bindPhoto resets to the icon and then starts loading. If the photo fails to decode, the avatar
 * file from the application's repository is loaded instead. bindingVersion rises on each bind and
 * on detach, and every callback compares it with the version it captured, so stale results are
 * dropped. Attaching re-registers the preference listener and rebinds, and detaching cancels all
 * work.
 */
package com.lannerix.jennacalls.ui

import android.content.ContentResolver
import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

import coil3.SingletonImageLoader
import coil3.asImage
import coil3.request.CachePolicy
import coil3.request.Disposable
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.target
import coil3.size.Scale
import coil3.size.ViewSizeResolver

import com.lannerix.jennacalls.JennaCallsApplication
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.ui.avatar.ContactAvatarStyle
import com.lannerix.jennacalls.ui.avatar.FallbackAvatarPreferences
import com.google.android.material.color.MaterialColors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ContactPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Captured at construction, so padding from the layout attributes becomes the icon layout;
     * showPhotoPresentation zeroes it and showFallback restores it.
     */
    private val fallbackPaddingLeft = paddingLeft
    private val fallbackPaddingTop = paddingTop
    private val fallbackPaddingRight = paddingRight
    private val fallbackPaddingBottom = paddingBottom

    /**
     * These are vars because detaching cancels the job, and activeScope replaces both lazily.
     */
    private var scopeJob = SupervisorJob()
    private var viewScope = CoroutineScope(scopeJob + Dispatchers.Main.immediate)
    private var imageRequest: Disposable? = null
    private var avatarJob: Job? = null
    // Bumped on every bind so results of superseded requests are ignored.
    private var bindingVersion = 0L
    /**
     * This separates "never bound" from "bound with null URI and seed", so the listener and
     * reattachment rebind only after showPhoto.
     */
    private var hasBoundPhoto = false
    private var boundPhotoUri: String? = null
    private var boundAvatarSeed: String? = null
    private var preferenceListenerRegistered = false

    /**
     * Rebinding with the stored arguments picks up the newly selected avatar style.
     */
    private val preferenceListener = object : FallbackAvatarPreferences.Listener() {
        override fun onFallbackAvatarChanged() {
            if (hasBoundPhoto) {
                bindPhoto(boundPhotoUri, boundAvatarSeed)
            }
        }
    }

    init {
        clipToOutline = true
        showFallback()
    }

    fun showPhoto(photoUri: String?, avatarSeed: String?) {
        hasBoundPhoto = true
        boundPhotoUri = photoUri
        boundAvatarSeed = avatarSeed
        // While detached, only the arguments are kept; bumping the version voids in-flight
        // callbacks, and onAttachedToWindow rebinds because both jobs are then null.
        if (!isAttachedToWindow) {
            bindingVersion += 1
            cancelPendingWork()
            showFallback()
            return
        }
        bindPhoto(photoUri, avatarSeed)
    }

    private fun bindPhoto(photoUri: String?, avatarSeed: String?) {
        // Example: if the version goes from 4 to 5, a late callback from the version-4 request
        // sees 5 ≠ 4 and does nothing.
        val currentBindingVersion = bindingVersion + 1
        bindingVersion = currentBindingVersion
        cancelPendingWork()
        showFallback()
        // A blank seed becomes null, which means no avatar.
        val fallbackAvatar = selectedFallbackAvatar(avatarSeed?.trim()?.takeIf(String::isNotEmpty))
        val trimmedPhotoUri = photoUri?.trim()
        // The photo is tried first with the avatar as its error fallback; with no photo, the
        // avatar loads directly; with neither, the icon stays.
        if (!trimmedPhotoUri.isNullOrEmpty()) {
            loadImage(
                data = Uri.parse(trimmedPhotoUri),
                currentBindingVersion = currentBindingVersion,
                fallbackAvatar = fallbackAvatar,
            )
        } else if (fallbackAvatar != null) {
            loadAvatar(fallbackAvatar, currentBindingVersion)
        }
    }

    private fun loadAvatar(fallbackAvatar: FallbackAvatar, currentBindingVersion: Long) {
        avatarJob?.cancel()
        avatarJob = activeScope().launch {
            try {
                val application = context.applicationContext as JennaCallsApplication
                val avatarFile = application.contactAvatarRepository
                    .avatarFile(fallbackAvatar.seed, fallbackAvatar.style)
                // The binding may have changed while avatarFile was running, hence this recheck.
                if (bindingVersion == currentBindingVersion) {
                    loadImage(
                        data = avatarFile,
                        currentBindingVersion = currentBindingVersion,
                        fallbackAvatar = null,
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so that a cancelled job ends instead of being logged as a failure.
                throw exception
            } catch (exception: Exception) {
                Log.e(LOG_TAG, "Fallback contact avatar could not be generated", exception)
                if (bindingVersion == currentBindingVersion) {
                    showFallback()
                }
            }
        }
    }

    /**
     * The version is bumped before cancelling, so any callback that still runs is ignored.
     */
    override fun onDetachedFromWindow() {
        unregisterPreferenceListener()
        bindingVersion += 1
        cancelPendingWork()
        scopeJob.cancel()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerPreferenceListener()
        // After a detach, cancelPendingWork has nulled both jobs, so a bound view always rebinds
        // here.
        if (hasBoundPhoto && avatarJob == null && imageRequest == null) {
            bindPhoto(boundPhotoUri, boundAvatarSeed)
        }
    }

    private fun activeScope(): CoroutineScope {
        // Detaching cancels scopeJob, and later launches on it would never run, so a fresh scope
        // is created.
        if (!scopeJob.isActive) {
            scopeJob = SupervisorJob()
            viewScope = CoroutineScope(scopeJob + Dispatchers.Main.immediate)
        }
        return viewScope
    }

    private fun cancelPendingWork() {
        avatarJob?.cancel()
        avatarJob = null
        imageRequest?.dispose()
        imageRequest = null
    }

    private fun loadImage(
        data: Any,
        currentBindingVersion: Long,
        fallbackAvatar: FallbackAvatar?,
    ) {
        // Disposing the previous request stops it from writing into this view.
        imageRequest?.dispose()
        val fallbackImage = AppCompatResources.getDrawable(context, R.drawable.ic_contact_profile)?.asImage()
        val imageLoader = SingletonImageLoader.get(context)
        val request = ImageRequest.Builder(context)
            .data(data)
            .target(this)
            .size(ViewSizeResolver(this, subtractPadding = false))
            .placeholder(fallbackImage)
            .error(fallbackImage)
            .scale(Scale.FILL)
            .apply {
                // Content URIs skip both caches, so each bind reads the provider's current image.
                if (data is Uri && data.scheme == ContentResolver.SCHEME_CONTENT) {
                    memoryCachePolicy(CachePolicy.DISABLED)
                    diskCachePolicy(CachePolicy.DISABLED)
                }
            }
            .listener(
                object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        if (bindingVersion == currentBindingVersion) {
                            showFallback()
                            // The avatar load passes a null fallbackAvatar, so an avatar failure
                            // only logs and cannot loop.
                            if (fallbackAvatar == null) {
                                Log.e(LOG_TAG, "Contact image could not be decoded", result.throwable)
                            } else {
                                Log.w(LOG_TAG, "Contact photo could not be decoded; using fallback avatar", result.throwable)
                                loadAvatar(fallbackAvatar, currentBindingVersion)
                            }
                        }
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        if (bindingVersion == currentBindingVersion) {
                            // Only a success that is still current switches to the full-bleed
                            // presentation.
                            showPhotoPresentation()
                        }
                    }
                },
            )
            .build()
        imageRequest = imageLoader.enqueue(request)
    }

    private fun selectedFallbackAvatar(seed: String?): FallbackAvatar? {
        seed ?: return null
        // A null style yields no avatar, leaving only the icon.
        val style = FallbackAvatarPreferences.get(context).avatarStyle ?: return null
        return FallbackAvatar(seed, style)
    }

    private fun registerPreferenceListener() {
        if (preferenceListenerRegistered) return
        FallbackAvatarPreferences.registerListener(context, preferenceListener)
        preferenceListenerRegistered = true
    }

    private fun unregisterPreferenceListener() {
        if (!preferenceListenerRegistered) return
        FallbackAvatarPreferences.unregisterListener(context, preferenceListener)
        preferenceListenerRegistered = false
    }

    private fun showPhotoPresentation() {
        setPadding(0, 0, 0, 0)
        scaleType = ImageView.ScaleType.CENTER_CROP
        ImageViewCompat.setImageTintList(this, null)
    }

    /**
     * This is the icon presentation: the original padding, fit-centre scaling and a colorPrimary
     * tint. It is also used as the reset before each load.
     */
    private fun showFallback() {
        setPadding(fallbackPaddingLeft, fallbackPaddingTop, fallbackPaddingRight, fallbackPaddingBottom)
        scaleType = ImageView.ScaleType.FIT_CENTER
        ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)),
        )
        setImageResource(R.drawable.ic_contact_profile)
    }

    private data class FallbackAvatar(
        val seed: String,
        val style: ContactAvatarStyle,
    )

    private companion object {
        const val LOG_TAG = "ContactPhotoView"
    }
}
