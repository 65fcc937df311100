/*
 * Event for speech work in both directions. Recognizer results and errors travel one way, and
 * speak, pause, rate and listening commands travel the other. Each action reads only its own
 * fields: SPEAK uses text1 and text2, PAUSE uses pauseMillis and SHOW_ERROR uses messageId.
 */
package com.fenlatec.rice.voice.text.e

import android.content.Intent
import org.greenrobot.eventbus.EventBus

class SpeechEvent(val action: SpeechKind.SpeechAction,
                  val matches: ArrayList<String>? = null,
                  val flag: Boolean = false,
                  val rate: Float = 1f,
                  val text1: String? = null,
                  val text2: String? = null,
                  val pauseMillis: Long = 0,
                  val showError: Boolean = false,
                  val messageId: Int = 0,
                  val intent: Intent? = null) {

    class SpeechKind {
        enum class SpeechAction {
            ON_RESULTS_FOUND, SHOW_RIPPLE, STOP_TEXT_TO_SPEECH, SET_TEXT_TO_SPEECH_RATE, SPEAK, PAUSE, SHOW_ERROR,
            INITIALIZE_AND_START_LISTENING, START_LISTENING, STOP_LISTENING, CANCEL_LISTENING, RECOGNIZER_BUSY
        }
    }

    companion object {
        /**
         * Builds an event with only the action and an optional intent, then posts it on the
         * default EventBus; nothing happens unless a subscriber is registered.
         */
        private fun post(action: SpeechKind.SpeechAction, intent: Intent? = null) = EventBus.getDefault().post(SpeechEvent(action, intent = intent))

        fun startListening(intent: Intent) = post(SpeechKind.SpeechAction.START_LISTENING, intent)

        fun stopListening() = post(SpeechKind.SpeechAction.STOP_LISTENING)

        fun cancelListening() = post(SpeechKind.SpeechAction.CANCEL_LISTENING)
    }
}
