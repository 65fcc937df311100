/*
 * Builds animators for showing and hiding views without starting them; callers start them.
 */
package com.fenlatec.rice.voice.text.h

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewAnimationUtils

object ViewAnimations {
    fun showFadeIn(view: View): Animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(200)

    /**
     * Circular reveal needs an attached view, so null is returned otherwise. The radius is half
     * the diagonal: a 300×400 view gives 250.
     */
    fun showReveal(view: View): Animator? = if (!view.isAttachedToWindow) null else
        ViewAnimationUtils.createCircularReveal(view, view.width / 2, view.height / 2, 0f,
                Math.hypot(view.width.toDouble(), view.height.toDouble()).toFloat() / 2).setDuration(300)

    fun showHide(view: View, durationMillis: Long): Animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).setDuration(durationMillis)
}
