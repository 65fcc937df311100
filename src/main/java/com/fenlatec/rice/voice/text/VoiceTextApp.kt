/*
 * Registers the application with ContextKeeper before any screen or receiver runs.
 */
package com.fenlatec.rice.voice.text

import android.app.Application
import com.tuogol.kotlinutils.ContextKeeper

class VoiceTextApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextKeeper.init(this)
    }
}
