/*
 * Turns an incoming SMS broadcast into a new main screen for each sender, unless the app is
 * switched off.
 */
package com.fenlatec.rice.voice.text.h

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.fenlatec.rice.voice.text.activities.MainActivity
import com.fenlatec.rice.voice.text.models.Message
import com.fenlatec.rice.voice.text.models.Person

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!Prefs.isActive()) return
        // A long text arrives as several PDUs. Grouping by sender and joining bodies in arrival
        // order rebuilds each text, dated by its first part.
        Telephony.Sms.Intents.getMessagesFromIntent(intent).groupBy { it.originatingAddress }.forEach { (number, parts) ->
            val message = Message(Person(number ?: "", number), parts.joinToString("") { it.messageBody ?: "" }, parts[0].timestampMillis)
            // NEW_TASK is required because a receiver's context is not an activity.
            context.startActivity(Intent(context, MainActivity::class.java).setAction("newSmsAction")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("message", message).putExtra("phoneNumber", number))
        }
    }
}
