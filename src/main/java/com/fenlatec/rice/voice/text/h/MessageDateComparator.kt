/*
 * Orders messages by date, oldest first; equal dates compare as 0, so a stable sort keeps their
 * order.
 */
package com.fenlatec.rice.voice.text.h

import com.fenlatec.rice.voice.text.models.Message

/** Oldest first, so recent texts are read in the order they came. */
class MessageDateComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message) = a.date.compareTo(b.date)
}
