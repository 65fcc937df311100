/*
 * Finds contacts by number or by spoken name, reading the whole phone contact list on every call.
 */
package com.fenlatec.rice.voice.text.h

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import com.fenlatec.rice.voice.text.models.Person
import com.tuogol.kotlinutils.ContextKeeper

object PersonLookup {
    private fun all(): List<Person> {
        val people = ArrayList<Person>()
        // Phone rows are one per number, so a contact with two numbers appears twice; a null
        // cursor gives an empty list.
        ContextKeeper.get().contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { c ->
            while (c.moveToNext()) people.add(Person(c.getString(0) ?: "", c.getString(1)))
        }
        return people
    }

    /**
     * Falls back to a person named by the number itself; a null number gives an empty name.
     */
    fun find(number: String?): Person = all().firstOrNull { PhoneNumberUtils.compare(it.unPhone, number) } ?: Person(number ?: "", number)

    /** For the first heard phrase that names any, the contacts whose whole name or first names it is. */
    fun findByName(phrases: List<String>): List<Person> {
        val contacts = all()
        // "mo" matches "Mo" and "Mo Li" but not "Moe". Phrases are tried in order, and the lazy
        // sequence stops at the first one that finds anyone.
        return phrases.map { it.trim() }.asSequence()
                .map { words -> contacts.filter { it.name.equals(words, true) || it.name.startsWith("$words ", true) } }
                .firstOrNull { it.isNotEmpty() } ?: emptyList()
    }
}
