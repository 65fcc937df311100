/*
 * A plain AppCompatTextView subclass with the two-argument constructor that layout inflation
 * calls.
 */
package com.fenlatec.rice.voice.text.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class AnimatedTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
