/*
 * Wraps TelephonyProvider to read the SMS rows that match a filter.
 */
package com.fenlatec.rice.voice.text.h

import android.content.Context
import me.everything.providers.android.telephony.TelephonyProvider

class SmsReader(private val context: Context) {
    fun read(filter: TelephonyProvider.Filter) = TelephonyProvider(context).getSms(filter)
}
