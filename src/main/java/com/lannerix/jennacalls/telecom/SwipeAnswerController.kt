package com.lannerix.jennacalls.telecom

import android.content.res.ColorStateList
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat

import com.lannerix.jennacalls.R

import kotlin.math.abs

/**
 * Drives the in-call answer gesture: a horizontally draggable [handle] that, once dragged past a
 * commitment threshold to the right, accepts the call and, to the left, declines it, springing back
 * otherwise.
 *
 * While dragging, the hint views ([declineHint] / [answerHint]) fade as the handle moves away from
 * the center and the handle's image tints toward the decline color once it crosses the center, as a
 * visual commitment cue. The handle also exposes answer and decline accessibility actions for users
 * who cannot perform the swipe gesture directly.
 */
class SwipeAnswerController(
    private val handle: ImageView,
    private val declineHint: View,
    private val answerHint: View,
    private val onAnswer: () -> Unit,
    private val onDecline: () -> Unit,
) : View.OnTouchListener {
    /**
     * Raw X at touch down minus the handle's translation, so later raw X minus this value is the
     * handle's new offset.
     */
    private var downRawX = 0f
    private var isDragging = false
    private var showsDeclineTint = false

    init {
        handle.setOnTouchListener(this)

        ViewCompat.addAccessibilityAction(
            handle,
            handle.context.getString(R.string.answer),
        ) { _, _ ->
            onAnswer()
            // Returning true reports the accessibility action as handled.
            true
        }
        ViewCompat.addAccessibilityAction(
            handle,
            handle.context.getString(R.string.decline),
        ) { _, _ ->
            onDecline()
            true
        }
    }

    /** Returns the handle and hints to their resting state. */
    fun reset() {
        isDragging = false
        handle.animate().cancel()
        declineHint.animate().cancel()
        answerHint.animate().cancel()
        applyOffset(0f)
        declineHint.alpha = 1f
        answerHint.alpha = 1f
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A running spring-back stops here, so it no longer pulls the handle toward rest.
                handle.animate().cancel()
                declineHint.animate().cancel()
                answerHint.animate().cancel()
                // Grab relative to the handle's current offset so a grab mid-settle does not snap.
                downRawX = event.rawX - handle.translationX
                isDragging = true
                // Keeps a scrolling parent from taking over the gesture mid-drag.
                handle.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves are ignored unless this controller saw the DOWN and no reset or release
                // has happened since.
                if (!isDragging) return false
                applyOffset(clampOffset(event.rawX - downRawX))
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (!isDragging) return false
                isDragging = false
                val offset = clampOffset(event.rawX - downRawX)
                // For example, a 400 px track with no padding and a 100 px handle gives 150 px of
                // travel and a 90 px trigger.
                val answerTrigger = maxTravel() * TRIGGER_FRACTION
                when {
                    // With a zero trigger, which happens before layout or on a track too narrow, a
                    // release at offset 0 would match both branches. The guard sends it to
                    // springBack instead.
                    answerTrigger > 0f && offset >= answerTrigger -> {
                        // The reset runs first, so the handle is already at rest when the callback
                        // runs.
                        reset()
                        onAnswer()
                    }

                    answerTrigger > 0f && offset <= -answerTrigger -> {
                        reset()
                        onDecline()
                    }

                    else -> springBack()
                }
                return true
            }

            // A cancelled gesture never answers or declines, whatever the offset.
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                springBack()
                return true
            }
        }
        // Other actions, such as a second pointer, are not consumed.
        return false
    }

    private fun applyOffset(offset: Float) {
        handle.translationX = offset
        val maxTravel = maxTravel()
        // The guard avoids dividing by zero before layout. For example, an offset of -75 with 150
        // of travel gives hint alpha 0.5.
        val travelFraction = if (maxTravel > 0f) abs(offset) / maxTravel else 0f
        val hintAlpha = 1f - travelFraction
        declineHint.alpha = hintAlpha
        answerHint.alpha = hintAlpha
        // Any leftward offset shows the decline tint; zero or rightward shows the answer tint.
        updateHandleTint(offset < 0f)
    }

    private fun springBack() {
        handle.animate().translationX(0f).setDuration(SPRING_BACK_MILLIS).start()
        declineHint.animate().alpha(1f).setDuration(SPRING_BACK_MILLIS).start()
        answerHint.animate().alpha(1f).setDuration(SPRING_BACK_MILLIS).start()
        // The tint switches at once, while the position and alphas animate.
        updateHandleTint(false)
    }

    /**
     * Tints the handle's image with the decline color once it crosses the center toward decline, and
     * with the answer color once it returns past center (or springs back to rest).
     */
    private fun updateHandleTint(showDecline: Boolean) {
        // Skips redundant tint work. showsDeclineTint starts false, so the handle keeps its own
        // tint until the first leftward crossing.
        if (showDecline == showsDeclineTint) return
        showsDeclineTint = showDecline
        val colorRes = if (showDecline) R.color.in_call_decline else R.color.in_call_answer
        val color = ContextCompat.getColor(handle.context, colorRes)
        ImageViewCompat.setImageTintList(handle, ColorStateList.valueOf(color))
    }

    /** Clamps the drag offset so the handle can never leave the track on either side. */
    private fun clampOffset(offset: Float): Float {
        val maxTravel = maxTravel()
        return offset.coerceIn(-maxTravel, maxTravel)
    }

    /** The handle's maximum horizontal travel: how far from center it may sit before touching an edge. */
    private fun maxTravel(): Float {
        // Travel is zero when the handle's parent is not a View.
        val track = handle.parent as? View ?: return 0f
        val travel = (track.width - track.paddingLeft - track.paddingRight - handle.width) / 2f
        // Floored at zero so coerceIn never gets a negative range, which it rejects with an
        // exception.
        return travel.coerceAtLeast(0f)
    }

    companion object {
        // Fraction of the available travel a swipe must cover to answer or decline.
        private const val TRIGGER_FRACTION = 0.6f
        /**
         * In milliseconds, shared by the handle and both hint animations.
         */
        private const val SPRING_BACK_MILLIS = 150L
    }
}
