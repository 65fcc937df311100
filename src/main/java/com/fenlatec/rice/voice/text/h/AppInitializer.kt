/*
 * Clears the pending auto-start flag that Prefs.setCar leaves set.
 */
package com.fenlatec.rice.voice.text.h

import android.app.Activity

object AppInitializer {
    /** Runs once the start has been handled: a pending auto-start has then been used. */
    fun init(activity: Activity) {
        Prefs.setAutoStartPending(false)
    }
}
