/*
 * Pads views so their content clears the status bar or the navigation bar, adding the current bar
 * insets to the padding the view had when the helper was called. Each public function records the
 * view's starting padding once. It then installs an insets listener that recomputes padding from
 * that baseline on every insets pass, and asks for insets now or on first attach. The two
 * navigation variants differ only in whether navigation-bar insets are zeroed before they reach
 * child views.
 */
package com.lannerix.jennacalls.ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

object SystemBarInsets {
    fun applyStatusBarInset(view: View) {
        // Read before any inset is applied, so each later insets pass starts from this value
        // instead of adding the bar height again.
        val initialTopPadding = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(
            view,
            StatusBarInsetListener(initialTopPadding),
        )
        view.requestApplyInsetsWhenAttached()
    }

    fun applyNavigationBarInset(view: View) {
        // Consumes the navigation-bar insets, so descendants do not pad for the same bar a second
        // time.
        view.applyNavigationBarPadding(additionalBottomPadding = 0, consumeInsets = true)
    }

    /**
     * Leaves the insets unconsumed for children. The extra padding joins the baseline:
     * paddingBottom 8 plus 16 gives 24, and a 48 px bar then yields a bottom padding of 72.
     */
    fun applyNavigationBarPadding(view: View, additionalBottomPadding: Int = 0) {
        view.applyNavigationBarPadding(
            additionalBottomPadding = additionalBottomPadding,
            consumeInsets = false,
        )
    }

    private fun View.applyNavigationBarPadding(
        additionalBottomPadding: Int,
        consumeInsets: Boolean,
    ) {
        ViewCompat.setOnApplyWindowInsetsListener(
            this,
            NavigationBarInsetListener(
                initialLeftPadding = paddingLeft,
                initialRightPadding = paddingRight,
                initialBottomPadding = paddingBottom + additionalBottomPadding,
                consumeInsets = consumeInsets,
            ),
        )
        requestApplyInsetsWhenAttached()
    }

    private fun View.requestApplyInsetsWhenAttached() {
        // A detached view gets its insets request only after it is attached.
        if (isAttachedToWindow) {
            ViewCompat.requestApplyInsets(this)
        } else {
            addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) {
                        // Removes itself first, so the request runs only on the first attach.
                        removeOnAttachStateChangeListener(this)
                        ViewCompat.requestApplyInsets(view)
                    }

                    override fun onViewDetachedFromWindow(view: View) = Unit
                },
            )
        }
    }

    private class StatusBarInsetListener(
        private val initialTopPadding: Int,
    ) : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(
            view: View,
            windowInsets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.updatePadding(top = initialTopPadding + systemBars.top)
            // Returns the insets unchanged, so children still receive the status-bar inset.
            return windowInsets
        }
    }

    private class NavigationBarInsetListener(
        private val initialLeftPadding: Int,
        private val initialRightPadding: Int,
        private val initialBottomPadding: Int,
        private val consumeInsets: Boolean,
    ) : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(
            view: View,
            windowInsets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(
                left = initialLeftPadding + systemBars.left,
                right = initialRightPadding + systemBars.right,
                bottom = initialBottomPadding + systemBars.bottom,
            )
            // Leaves the insets as they were, so children can also pad for the navigation bar.
            if (!consumeInsets) return windowInsets

            // Only the navigation-bar type is zeroed; every other inset type reaches children as
            // it was.
            return WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                .build()
        }
    }
}
