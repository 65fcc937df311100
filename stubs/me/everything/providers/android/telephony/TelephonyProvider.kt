// Replacement for the telephony part of an Android providers library (not served), written from
// its callers: reads the phone's SMS store through the content resolver.
package me.everything.providers.android.telephony

import android.content.Context
import android.net.Uri
import android.provider.Telephony

class TelephonyProvider(private val context: Context) {

    enum class Filter(val uri: Uri) { INBOX(Telephony.Sms.Inbox.CONTENT_URI) }

    fun getSms(filter: Filter): Data<Sms> {
        val list = ArrayList<Sms>()
        context.contentResolver.query(filter.uri, null, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Reads only address, body and date; the library's Sms also fills the row's other
                // columns.
                list.add(Sms(c.getString(c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)),
                        c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY)),
                        c.getLong(c.getColumnIndexOrThrow(Telephony.Sms.DATE))))
            }
        }
        return Data(list)
    }
}

class Sms(val address: String?, val body: String?, val receivedDate: Long)

class Data<T>(val list: List<T>)
