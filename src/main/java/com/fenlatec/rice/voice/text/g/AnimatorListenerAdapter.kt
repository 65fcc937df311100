package com.fenlatec.rice.voice.text.g

typealias AnimatorListenerAdapter = android.animation.AnimatorListenerAdapter
