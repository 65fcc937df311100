/*
 * Event that carries one step of the voice flow to the screen over EventBus. Each action reads
 * only the fields it needs, such as permissions for PERMISSION_REQUEST, people for PICK_PERSON or
 * message for SEND_MESSAGE, and the rest keep their defaults.
 */
package com.fenlatec.rice.voice.text.e

import android.content.Intent
import com.fenlatec.rice.voice.text.models.Message
import com.fenlatec.rice.voice.text.models.Person

class FlowEvent(val action: FlowEventKind.FlowAction,
                val intent: Intent? = null,
                val restarting: Boolean = false,
                val text: String? = null,
                val message: Message? = null,
                val permissions: Array<String>? = null,
                val people: ArrayList<Person> = ArrayList()) {

    class FlowEventKind {
        enum class FlowAction {
            START_LISTENING, STOP_LISTENING, HELP_TEXT, EDIT_MESSAGE, PERMISSION_REQUEST,
            DISPLAY_MATCH_FOUND_TEXT, SEND_MESSAGE, PICK_PERSON, EXIT, ERROR_PROCESSING_WORDS
        }
    }
}
