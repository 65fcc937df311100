/*
 * Sends a text through SmsManager and can record it in the Sent box afterwards.
 */
package com.fenlatec.rice.voice.text.h

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage

object SmsSender {
    fun send(context: Context, phone: String, text: String, sentIntent: PendingIntent) {
        val sms = SmsManager.getDefault()
        // The first value from calculateLength is the number of SMS parts needed. A text needing 2
        // parts is split, and every part gets the same sent intent, so the caller hears once per
        // part.
        if (SmsMessage.calculateLength(text, false)[0] > 1) {
            val parts = sms.divideMessage(text)
            sms.sendMultipartTextMessage(phone, null, parts, ArrayList(parts.map { sentIntent }), null)
        } else
            sms.sendTextMessage(phone, null, text, sentIntent, null)
    }

    fun addToSentBox(context: Context, phone: String?, text: String?) {
        val values = ContentValues()
        values.put(Telephony.Sms.ADDRESS, phone)
        values.put(Telephony.Sms.BODY, text)
        values.put(Telephony.Sms.DATE, System.currentTimeMillis())
        // Writing the Sent box by hand only stores a row; it sends nothing.
        context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, values)
    }
}
