/*
 * Base for screens that carry a banner ad. Each subclass supplies the ad view and decides how to
 * show or hide it. This class hides the ad once ads are bought, and rebuilds the screen when the
 * theme setting changed while another screen was open. It also wraps the purchase call and posting
 * to the main thread.
 */
package com.fenlatec.rice.voice.text.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import billing.BillingStandIn
import com.fenlatec.rice.voice.text.h.Prefs
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.tuogol.voicetexting.R

abstract class BaseActivity : AppCompatActivity() {

    /** Non-null, as the views looked up always exist in the layout. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    abstract fun getAdView(): AdView

    abstract fun setAdVisible(visible: Boolean)

    /**
     * Read once when the instance is built, so it holds the theme this screen was created with,
     * not the current setting.
     */
    private val darkTheme = Prefs.isDarkTheme()

    /** The app name takes its colour in onCreate, so a new theme rebuilds the screen. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Prefs.isDarkTheme() != darkTheme) recreate()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass's onCreate, so its views exist; after a purchase every new
        // screen starts with the ad hidden.
        setAdVisible(!Prefs.isAdsRemoved())
    }

    fun loadAd() = getAdView().loadAd(AdRequest.Builder().build())

    /**
     * On a paid result the flag is saved before the ad is hidden, so later screens also start
     * without it; an unpaid result only shows a toast.
     */
    fun removeAds() = BillingStandIn.purchase(this, "remove_ads") { paid ->
        if (paid) {
            Prefs.setAdsRemoved(true)
            setAdVisible(false)
        } else {
            Toast.makeText(this, R.string.purchase_unpaid, Toast.LENGTH_SHORT).show()
        }
    }

    fun runOnMain(block: () -> Unit) = runOnUiThread(block)
}
