/*
 * Runs the spoken texting flow as a step machine held in one process-wide object. Screens pass
 * recognizer results to handleMatch and dialog choices to the on-methods. Each question goes
 * through ask, which posts the help text and a SPEAK event. When SpeechManager reports that the
 * question's last utterance ended, onSpeechDone opens the recognizer again through onRetry.
 * Incoming texts wait in queue and are read one at a time by onQueueDone, and answering marks the
 * text being replied to. No locking is used.
 */
package com.fenlatec.rice.voice.text.h

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.support.v4.content.ContextCompat
import com.fenlatec.rice.voice.text.e.FlowEvent
import com.fenlatec.rice.voice.text.e.FlowEvent.FlowEventKind.FlowAction
import com.fenlatec.rice.voice.text.e.SpeechEvent
import com.fenlatec.rice.voice.text.e.SpeechEvent.SpeechKind.SpeechAction
import com.fenlatec.rice.voice.text.models.Message
import com.fenlatec.rice.voice.text.models.Person
import com.tuogol.kotlinutils.ContextKeeper
import com.tuogol.kotlinutils.coroutines.launch
import com.tuogol.voicetexting.R
import kotlinx.coroutines.experimental.delay
import org.greenrobot.eventbus.EventBus

/** The voice flow: who, what, then send, change or cancel; queued texts are read and may be answered. */
object ListeningController {
    /**
     * IDLE hears nothing. WHO waits for a name, WHAT for the text, CONFIRM for send, change or
     * cancel, and ANSWER for yes or no after a queued text is read.
     */
    private enum class Step { IDLE, WHO, WHAT, CONFIRM, ANSWER }

    /**
     * All three must be granted before the flow starts; any that are missing are requested
     * together.
     */
    private val PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)

    private var step = Step.IDLE
    private var to: Person? = null
    private var text = ""
    /**
     * Set by ask and used up by onSpeechDone, so only speech that ends a question reopens
     * listening; say and history reading do not set it.
     */
    private var listenAfterSpeech = false
    /**
     * The queued text being replied to. While it is non-null, a finished send moves on through the
     * queue, and an empty queue closes the screen.
     */
    private var answering: Message? = null
    private val queue = ArrayList<Message>()
    private var recent: List<Message> = emptyList()

    private fun str(id: Int, vararg args: Any) = ContextKeeper.get().getString(id, *args)

    private fun post(event: Any) = EventBus.getDefault().post(event)

    /**
     * For logs only, e.g. "WHAT, 2 queued".
     */
    fun state() = "$step, ${queue.size} queued"

    fun isDarkTheme() = Prefs.isDarkTheme()

    fun startVoiceFlow() {
        // Checked on every start, so a permission revoked between runs is caught.
        val missing = PERMISSIONS.filter { ContextCompat.checkSelfPermission(ContextKeeper.get(), it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            post(FlowEvent(FlowAction.PERMISSION_REQUEST, permissions = missing.toTypedArray()))
            return
        }
        post(SpeechEvent(SpeechAction.SET_TEXT_TO_SPEECH_RATE, rate = 1f))
        ask(Step.WHO, R.string.ask_who, R.string.help_who)
    }

    fun onPermissionResult(grantResults: IntArray) {
        // An empty array counts as refused. For example, [-1] speaks the permissions line, while
        // [0, 0, 0] restarts the flow, which checks every permission again.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            startVoiceFlow()
        else
            say(str(R.string.permissions_needed))
    }

    private fun ask(next: Step, question: Int, help: Int, first: String? = null) {
        step = next
        // Set before SPEAK is posted, so the end of this very speech is what reopens the
        // recognizer.
        listenAfterSpeech = true
        post(FlowEvent(FlowAction.HELP_TEXT, text = str(help)))
        // first, when given, is spoken before the question, e.g. the heard text before the confirm
        // prompt; the question is always last, so its end reaches onSpeechDone.
        post(SpeechEvent(SpeechAction.SPEAK, text1 = first, text2 = str(question)))
    }

    private fun say(text: String) = post(SpeechEvent(SpeechAction.SPEAK, text1 = text))

    /** Listening opens half a second after the speech, so the recognizer does not hear its tail. */
    fun onSpeechDone() {
        if (!listenAfterSpeech) return
        // Cleared before the wait, so a second end report for the same question cannot start two
        // listens.
        listenAfterSpeech = false
        launch {
            delay(500)
            // If the flow was cancelled during the wait, step is IDLE and no listening starts.
            if (step != Step.IDLE) onRetry()
        }
    }

    private fun recognizerIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)

    /**
     * Whole-phrase match that ignores case and outer spaces: " Send " counts, but "send it" does
     * not.
     */
    private fun said(matches: List<String>, word: Int) = matches.any { it.trim().equals(str(word), true) }

    /**
     * Returns false when the words fit nothing in the current step, leaving the caller to handle
     * it, and true when the flow moved on.
     */
    fun handleMatch(matches: ArrayList<String>?): Boolean {
        if (matches == null || matches.isEmpty()) return false
        when (step) {
            Step.WHO -> {
                // No matching contact returns false and keeps step at WHO, so the next attempt is
                // another name.
                val people = PersonLookup.findByName(matches).takeIf { it.isNotEmpty() } ?: return false
                // Two or more matches go to a picker, whose choice returns through onPersonPicked,
                // just as a single match does directly.
                if (people.size > 1) post(FlowEvent(FlowAction.PICK_PERSON, people = ArrayList(people))) else onPersonPicked(people[0])
            }
            // Only the top result is used as the text.
            Step.WHAT -> onMessageEdited(matches[0])
            Step.CONFIRM -> {
                // Rebuilt on every CONFIRM result, dated with the current time.
                val message = Message(to!!, text, System.currentTimeMillis())
                when {
                    // Step becomes IDLE on send, so later results in this run are ignored.
                    said(matches, R.string.word_send) -> post(FlowEvent(FlowAction.SEND_MESSAGE, message = message)).also { step = Step.IDLE }
                    // Step stays CONFIRM; the edit dialog's OK comes back through onMessageEdited,
                    // which asks to confirm again.
                    said(matches, R.string.word_change) -> post(FlowEvent(FlowAction.EDIT_MESSAGE, message = message))
                    said(matches, R.string.word_cancel) -> onCancelled()
                    else -> return false
                }
            }
            Step.ANSWER -> when {
                // Yes keeps the recipient that onQueueDone took from the queued text and asks for
                // the reply; no moves on to the next queued text.
                said(matches, R.string.word_yes) -> ask(Step.WHAT, R.string.ask_what, R.string.help_what)
                said(matches, R.string.word_no) -> onQueueDone()
                else -> return false
            }
            Step.IDLE -> return false
        }
        return true
    }

    fun onPersonPicked(person: Person) {
        to = person
        ask(Step.WHAT, R.string.ask_what, R.string.help_what)
    }

    fun onMessageEdited(message: String) {
        text = message
        post(FlowEvent(FlowAction.DISPLAY_MATCH_FOUND_TEXT, text = message))
        ask(Step.CONFIRM, R.string.ask_confirm, R.string.help_confirm, message)
    }

    /**
     * Every listen uses a fresh intent asking for up to five free-form results.
     */
    fun onRetry() = post(FlowEvent(FlowAction.START_LISTENING, intent = recognizerIntent(), restarting = true))

    fun onCancelled() {
        step = Step.IDLE
        listenAfterSpeech = false
        answering = null
        post(SpeechEvent(SpeechAction.STOP_TEXT_TO_SPEECH))
    }

    fun onSent() {
        say(str(R.string.message_sent))
        // Only a reply to a queued text moves on through the queue; a new text ends after the
        // spoken confirmation.
        if (answering != null) onQueueDone()
    }

    /** With play on and no hold, reading starts once the screen that queued the text has started. */
    fun addToQueue(message: Message) {
        queue.add(message)
        // Also requires the flow to be idle with no reply under way; otherwise the text waits for
        // the next onQueueDone, e.g. after onSent or a no.
        if (Prefs.isPlay() && !Prefs.isMessageQueueOn() && step == Step.IDLE && answering == null) launch { onQueueDone() }
    }

    /** The next queued text; when none is left after answering, the screen closes. */
    fun onQueueDone() {
        // With two texts queued, the first call reads the earlier-added one and leaves one
        // waiting. After that reply the second call reads the other. A third call finds none and,
        // with answering set, posts EXIT.
        step = Step.IDLE
        val next = queue.firstOrNull()
        if (next == null) {
            // An empty queue with no reply under way just returns to idle and leaves the screen
            // open.
            if (answering != null) post(FlowEvent(FlowAction.EXIT))
            answering = null
            return
        }
        queue.removeAt(0)
        answering = next
        to = next.person
        // Spoken as the sender line, a full stop and the body, followed by the yes/no question.
        ask(Step.ANSWER, R.string.ask_answer, R.string.help_answer, str(R.string.message_from, next.person.name) + ". " + next.text)
    }

    /**
     * Drops waiting texts and the history list; step is left as it is.
     */
    fun onQueueCleared() {
        queue.clear()
        recent = emptyList()
        answering = null
    }

    /**
     * True mid-flow or while texts are waiting.
     */
    fun canStartNow() = step != Step.IDLE || queue.isNotEmpty()

    fun setRecent(messages: List<Message>) {
        recent = messages
    }

    fun onHistoryOpen() {
        for (message in recent) {
            // Each text becomes a sender line and body, then a 700 ms silence, all queued;
            // listenAfterSpeech is not set here, so this reading does not reopen listening by
            // itself.
            post(SpeechEvent(SpeechAction.SPEAK, text1 = str(R.string.message_from, message.person.name), text2 = message.text))
            post(SpeechEvent(SpeechAction.PAUSE, pauseMillis = 700))
        }
    }
}
