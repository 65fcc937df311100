package com.fenlatec.rice.voice.text.h

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import com.fenlatec.rice.voice.text.models.Person
import com.tuogol.kotlinutils.ContextKeeper

object PersonLookup {
    private fun all(): List<Person> {
        val people = ArrayList<Person>()
        ContextKeeper.get().contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { c ->
            while (c.moveToNext()) people.add(Person(c.getString(0) ?: "", c.getString(1)))
        }
        return people
    }

    fun find(number: String?): Person = all().firstOrNull { PhoneNumberUtils.compare(it.unPhone, number) } ?: Person(number ?: "", number)

    /** Contacts whose whole name, or first names, are the spoken words. */
    fun findByName(words: String): List<Person> = all().filter { it.name.equals(words, true) || it.name.startsWith("$words ", true) }
}
