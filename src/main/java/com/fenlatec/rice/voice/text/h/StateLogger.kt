package com.fenlatec.rice.voice.text.h

import android.app.Activity
import com.tuogol.kotlinutils.Logger

object StateLogger {
    fun onResume(activity: Activity) = Logger.d("${activity.javaClass.simpleName} resumed, flow: ${ListeningController.state()}")

    fun error(text: String) = Logger.e("$text, flow: ${ListeningController.state()}")
}
