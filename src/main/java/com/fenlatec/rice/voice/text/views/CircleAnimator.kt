/*
 * Draws a pulsing circle. A repeating 1.2 s animator redraws the view, and each frame grows the
 * circle from the centre while fading it out.
 */
package com.fenlatec.rice.voice.text.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.tuogol.voicetexting.R

class CircleAnimator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.colorPrimary) }
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { invalidate() }
    }

    fun start() = animator.start()

    fun stop() {
        animator.cancel()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // After stop, isRunning is false, so the redraw that stop requests clears the circle.
        if (!animator.isRunning) return
        val f = animator.animatedValue as Float
        // At f = 0.5 the alpha is 80 and the radius is half the largest circle that fits.
        paint.alpha = ((1 - f) * 160).toInt()
        canvas.drawCircle(width / 2f, height / 2f, f * Math.min(width, height) / 2f, paint)
    }
}
