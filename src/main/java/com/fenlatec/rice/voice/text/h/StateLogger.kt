/*
 * Logs screen resumes and errors together with the voice flow's current step and queue size.
 */
package com.fenlatec.rice.voice.text.h

import android.app.Activity
import com.tuogol.kotlinutils.Logger

object StateLogger {
    fun onResume(activity: Activity) = Logger.d("${activity.localClassName} resumed, ${ListeningController.state()}")

    fun error(text: String) = Logger.e("$text, ${ListeningController.state()}")
}
