// Stand-in for the ad service's banner (not rebuilt here): a plain placeholder that shows where
// the banner is and whether it was asked to load.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        setBackgroundColor(Color.LTGRAY)
        gravity = Gravity.CENTER
    }

    /**
     * Ignores the request and shows "Ad"; the real banner fetches an ad over the network.
     */
    fun loadAd(request: AdRequest) {
        text = "Ad"
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
