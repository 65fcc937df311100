package com.fenlatec.rice.voice.text.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/** A text that fades in when it is shown. */
class AnimatedTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        alpha = 0f
        animate().alpha(1f).duration = 800
    }
}
