/*
 * Owns the text-to-speech engine and the speech recognizer. It turns recognizer callbacks into
 * SpeechEvents on EventBus and tells ListeningController when a question has been spoken. init
 * must run first: every call goes through nullable fields and does nothing while they are unset.
 * init calls onDestroy before building, so calling it again swaps in fresh objects. A busy
 * recognizer is replaced rather than retried.
 */
package com.fenlatec.rice.voice.text.h

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.fenlatec.rice.voice.text.e.SpeechEvent
import com.fenlatec.rice.voice.text.e.SpeechEvent.SpeechKind.SpeechAction
import com.tuogol.voicetexting.R
import org.greenrobot.eventbus.EventBus

object SpeechManager : RecognitionListener {
    /**
     * The utterance id given only to the final part of a speak call; other parts and pauses use
     * different ids.
     */
    private const val LAST = "last"
    private var context: Context? = null
    private var tts: TextToSpeech? = null
    private var recognizer: SpeechRecognizer? = null

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}
        override fun onError(utteranceId: String) {}
        // Starts, errors and non-final parts are ignored, so an utterance that fails never moves
        // the flow on.
        override fun onDone(utteranceId: String) {
            if (utteranceId == LAST) ListeningController.onSpeechDone()
        }
    }

    fun init(context: Context) {
        onDestroy()
        this.context = context
        // Built on the application context so the engine does not hold the screen; the readiness
        // status is ignored.
        tts = TextToSpeech(context.applicationContext) {}.apply { setOnUtteranceProgressListener(progress) }
        newRecognizer()
    }

    private fun newRecognizer() {
        // The old recognizer is destroyed first, so only one is ever attached to this listener.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply { setRecognitionListener(this@SpeechManager) }
    }

    /** Speaks text1, then text2; the end of the last one moves the flow on. */
    fun speak(text1: String?, text2: String?) {
        val texts = listOfNotNull(text1, text2)
        // QUEUE_ADD places the texts after anything already queued. ("hi", "who?") gives the ids
        // part and last, while (null, "who?") gives only last.
        texts.forEachIndexed { i, text -> tts?.speak(text, TextToSpeech.QUEUE_ADD, null, if (i == texts.size - 1) LAST else "part") }
    }

    /**
     * A silent gap queued behind speech; its id is not LAST, so it never ends a question.
     */
    fun pause(millis: Long) = tts?.playSilentUtterance(millis, TextToSpeech.QUEUE_ADD, "pause")

    fun setRate(rate: Float) = tts?.setSpeechRate(rate)

    fun stopSpeech() = tts?.stop()

    fun startListening(intent: Intent) = recognizer?.startListening(intent)

    fun stopListening() = recognizer?.stopListening()

    fun cancelListening() = recognizer?.cancel()

    fun recognizerBusy() = newRecognizer()

    /**
     * Stops both without releasing them, so the same objects keep working when the screen starts
     * again.
     */
    fun onStop() {
        stopSpeech()
        cancelListening()
    }

    fun onDestroy() {
        tts?.shutdown()
        recognizer?.destroy()
        tts = null
        recognizer = null
    }

    private fun post(event: SpeechEvent) = EventBus.getDefault().post(event)

    /**
     * flag is false while waiting for speech and true once speech has ended.
     */
    override fun onReadyForSpeech(params: Bundle?) = post(SpeechEvent(SpeechAction.SHOW_RIPPLE, flag = false))

    override fun onEndOfSpeech() = post(SpeechEvent(SpeechAction.SHOW_RIPPLE, flag = true))

    override fun onResults(results: Bundle?) =
            post(SpeechEvent(SpeechAction.ON_RESULTS_FOUND, matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)))

    /**
     * Busy asks for a new recognizer, and no-match or timeout asks the user to try again. Any
     * other error shows the general message; a client error also posts
     * INITIALIZE_AND_START_LISTENING first.
     */
    override fun onError(error: Int) = when (error) {
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> post(SpeechEvent(SpeechAction.RECOGNIZER_BUSY))
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            post(SpeechEvent(SpeechAction.SHOW_ERROR, showError = true, messageId = R.string.try_again_not_understand))
        else -> {
            if (error == SpeechRecognizer.ERROR_CLIENT) post(SpeechEvent(SpeechAction.INITIALIZE_AND_START_LISTENING))
            post(SpeechEvent(SpeechAction.SHOW_ERROR, showError = true, messageId = R.string.speech_error))
        }
    }

    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
