/*
 * Sets the lock-screen wake flags on a window. Only those three are masked, so other window flags
 * stay untouched.
 */
package com.fenlatec.rice.voice.text.h

import android.content.Context
import android.view.Window
import android.view.WindowManager.LayoutParams

object WindowFlags {
    private const val ALL = LayoutParams.FLAG_SHOW_WHEN_LOCKED or LayoutParams.FLAG_TURN_SCREEN_ON or LayoutParams.FLAG_DISMISS_KEYGUARD

    fun apply(context: Context, window: Window, dismissKeyguard: Boolean) =
            setFlags(window, if (dismissKeyguard) ALL else ALL and LayoutParams.FLAG_DISMISS_KEYGUARD.inv())

    fun setFlags(window: Window, flags: Int) = window.setFlags(flags, ALL)
}
