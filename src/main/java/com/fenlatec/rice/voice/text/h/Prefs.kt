/*
 * Keeps the app's flags in the default shared preferences, reached through ContextKeeper unless a
 * context is passed. Each getter holds its key and default in one place. Setters write with apply,
 * so later reads see the new value at once while the disk write happens afterwards.
 */
package com.fenlatec.rice.voice.text.h

import android.content.Context
import android.preference.PreferenceManager
import com.tuogol.kotlinutils.ContextKeeper
import com.tuogol.rating.RatingDialog

object Prefs {
    private fun prefs(context: Context = ContextKeeper.get()) = PreferenceManager.getDefaultSharedPreferences(context)

    private fun get(key: String, default: Boolean = false) = prefs().getBoolean(key, default)

    private fun put(key: String, value: Boolean, context: Context = ContextKeeper.get()) = prefs(context).edit().putBoolean(key, value).apply()

    /**
     * Active, play and SMS history default to on; every other flag defaults to off.
     */
    fun isActive() = get("active", true)
    fun setActive(context: Context, active: Boolean) = put("active", active, context)

    fun isAutoStart() = get("autoStart")
    fun setAutoStart(context: Context, autoStart: Boolean) = put("autoStart", autoStart, context)

    fun isPlay() = get("play", true)
    fun setPlay(context: Context, play: Boolean) = put("play", play, context)

    fun isCar() = get("car")

    /** Turning car mode on also leaves an auto-start pending for the next start. */
    fun setCar(context: Context, car: Boolean) {
        put("car", car, context)
        // Turning car mode off also clears any pending auto-start.
        put("autoStartPending", car, context)
    }

    fun isAutoStartPending() = get("autoStartPending")
    fun setAutoStartPending(pending: Boolean) = put("autoStartPending", pending)

    fun isSmsHistoryEnabled() = get("smsHistory", true)
    fun setSmsHistoryEnabled(enabled: Boolean) = put("smsHistory", enabled)

    /** Queue hold: new texts are held and counted instead of read at once. */
    fun isMessageQueueOn() = get("queueHold")
    fun setQueueHold(hold: Boolean) = put("queueHold", hold)

    /** Queue mode: words that fit no step go on to the next queued text. */
    fun isQueueMode() = get("queueMode")
    fun setQueueMode(queueMode: Boolean) = put("queueMode", queueMode)

    /**
     * Start of the span in which recent texts are counted; 0 until it is set, so by default
     * nothing is cut off by it.
     */
    fun getQueueStartMillis() = prefs().getLong("queueStart", 0L)
    /**
     * A long, so it goes through its own editor call rather than the Boolean put.
     */
    fun setQueueStartMillis(millis: Long) = prefs().edit().putLong("queueStart", millis).apply()

    fun isDarkTheme() = get("darkTheme")
    fun setDarkTheme(dark: Boolean) = put("darkTheme", dark)

    fun isAdsRemoved() = get("adsRemoved")
    fun setAdsRemoved(removed: Boolean) = put("adsRemoved", removed)

    /**
     * Reads the rating library's own key, so it reflects whatever that dialog stores.
     */
    fun isRated() = get(RatingDialog.KEY_RATED)
}
