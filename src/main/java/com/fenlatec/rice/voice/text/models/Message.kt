/*
 * Parcelable text holding sender, body and time, so it can travel in intents and dialog arguments.
 */
package com.fenlatec.rice.voice.text.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import me.everything.providers.android.telephony.Sms

@Parcelize
class Message(var person: Person, val text: String, val date: Long) : Parcelable {
    /**
     * A null SMS body becomes empty text.
     */
    constructor(sms: Sms, person: Person) : this(person, sms.body ?: "", sms.receivedDate)
}
