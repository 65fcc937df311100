/*
 * Drives the main screen end to end under Robolectric. Contacts and SMS live in a PhoneStore
 * provider, speech is fed in through the shadow recognizer, and spoken lines, sent texts, dialogs
 * and view state are read back through shadows. Time moves only when idle advances the main
 * looper, so every helper that acts also idles. ListeningController outlives each test, so setUp
 * resets it, and every started screen is closed afterwards.
 */
package com.fenlatec.rice.voice.text

import android.Manifest.permission
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony.Sms
import android.speech.SpeechRecognizer
import android.support.v7.app.AlertDialog
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.widget.*
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.fenlatec.rice.voice.text.activities.MainActivity
import com.fenlatec.rice.voice.text.activities.SettingsActivity
import com.fenlatec.rice.voice.text.h.ListeningController
import com.fenlatec.rice.voice.text.h.Prefs
import com.tuogol.voicetexting.R
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import phonestore.PhoneStore
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<MainActivity>>()
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Registers the provider under both authorities, so the app's contact and SMS queries and
        // the helpers' inserts work.
        for (authority in listOf("sms", "com.android.contacts")) Robolectric.setupContentProvider(PhoneStore::class.java, authority)
        // IO work then runs on the calling thread, so its results exist before the next assertion.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        // Clears the step, queue, history list and reply in progress left by an earlier test.
        ListeningController.onCancelled()
        ListeningController.onQueueCleared()
        // Purchases start unpaid; a test sets this to true to make the next purchase succeed.
        billing.BillingStandIn.paid = false
    }

    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    /**
     * setup takes the screen through create, start and resume; the default three seconds lets
     * delayed start-up work run.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN), seconds: Long = 3) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started.add(it); idle(seconds) }.get()

    /**
     * Pausing and resuming the first screen re-runs its resume work, such as recounting recent
     * texts.
     */
    private fun restart() = started[0].pause().resume().also { idle() }

    private fun str(id: Int) = app.getString(id)

    /**
     * Moves the main looper's clock forward, running posted and delayed tasks that fall due in
     * that span.
     */
    private fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun grant() = shadowOf(app).grantPermissions(permission.RECORD_AUDIO, permission.READ_CONTACTS, permission.SEND_SMS)

    private fun <T : View> MainActivity.view(id: Int) = findViewById<T>(id)

    private fun MainActivity.shown(id: Int) = view<View>(id).visibility

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Reads the colour of the tint filter set by DrawableTinter; the cast fails if the icon has no
     * PorterDuff filter.
     */
    private fun MainActivity.tint(id: Int) = (view<ImageView>(id).drawable.colorFilter as PorterDuffColorFilter).color

    private fun MainActivity.click(id: Int) = view<View>(id).performClick().also { idle() }

    /**
     * Searches depth first, children in order. When text is given, the type must be a TextView
     * kind, because the match casts to it.
     */
    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): T? =
            if (type.isInstance(view) && (text == null || (view as TextView).text == text)) type.cast(view)
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), type, text) }.firstOrNull() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Everything the most recent TTS engine was asked to speak, oldest first.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Delivers one heard phrase as the recognizer's result, then idles two seconds, longer than
     * the half-second wait before listening reopens.
     */
    private fun say(words: String) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        idle()
    }

    /**
     * Parameters of the last sendTextMessage call.
     */
    private fun sent() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    private fun contact(name: String, number: String) =
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })

    /**
     * Each row is dated hoursAgo before now, e.g. 0.5 gives now minus 1,800,000 ms.
     */
    private fun inbox(hoursAgo: Double, count: Int = 1) = repeat(count) {
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply { put(Sms.ADDRESS, "555"); put(Sms.BODY, "hi"); put(Sms.DATE, now - (hoursAgo * 3600000).toLong()) })
    }

    private fun MainActivity.menu(): ListView {
        click(R.id.overflowButton)
        // The overflow button opens a popup whose content is the menu list.
        return shadowOf(app).latestPopupWindow.contentView as ListView
    }

    private fun ListView.titles() = (0 until count).map { adapter.getItem(it).toString() }

    /**
     * A title missing from the menu gives index -1.
     */
    private fun ListView.choose(title: String) = performItemClick(null, titles().indexOf(title), 0).also { idle() }

    @Test
    fun startShowsTheMainScreen() {
        val activity = start()
        assertEquals("Voice Texting", activity.text(R.id.appNameFlash))
        // White means on and mid-gray means off: active starts on and car mode starts off.
        assertEquals(Color.WHITE, activity.tint(R.id.activeButton))
        assertEquals(app.getColor(R.color.midGray), activity.tint(R.id.carButton))
        assertEquals("Ad", activity.text(R.id.adView))
        // Two lines while ads show; the options test expects six once they are removed.
        assertEquals(2, activity.view<TextView>(R.id.spokenWordsTextView).maxLines)
    }

    @Test
    fun tutorialShowsOnceAndSetsUpHistoryAtItsEnd() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.shown(R.id.smsHistoryButton))
        // The tutorial's buttons are found by their text: three NEXT taps, then DONE.
        for (step in listOf("NEXT", "NEXT", "NEXT", "DONE")) find(activity.window.decorView, Button::class.java, step)!!.performClick().also { idle() }
        assertEquals(View.INVISIBLE, activity.shown(R.id.smsHistoryButton))
        // A second screen shows no tutorial, so having finished it is stored.
        assertNull(find(start().window.decorView, Button::class.java, "NEXT"))
    }

    @Test
    fun quickTogglesFlipPersistRetintAndToast() {
        val activity = start()
        activity.click(R.id.carButton)
        assertTrue(Prefs.isCar())
        assertEquals(Color.WHITE, activity.tint(R.id.carButton))
        // A long press explains the button in a toast.
        activity.view<View>(R.id.carButton).performLongClick()
        assertEquals(str(R.string.desc_car), ShadowToast.getTextOfLatestToast())
        Prefs.setPlay(app, false)
        // A flag changed outside the screen needs this broadcast before the icons are retinted.
        app.sendBroadcast(Intent("com.fenlatec.rice.voice.text.SETTINGS_CHANGE"))
        idle()
        assertEquals(app.getColor(R.color.midGray), activity.tint(R.id.playButton))
    }

    @Test
    fun voiceFlowAsksForPermissionsRetriesPicksChangesAndSends() {
        contact("Ann Smith", "5550001")
        contact("Ann Jones", "5550003")
        val activity = start()
        activity.click(R.id.voiceButton)
        val asked = shadowOf(activity).lastRequestedPermission
        // -1 is PERMISSION_DENIED, so onPermissionResult speaks the permissions line instead of
        // starting.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        idle()
        assertEquals(str(R.string.permissions_needed), spoken().last())
        grant()
        // IntArray(3) is three zeros, all PERMISSION_GRANTED, so the flow starts and asks who.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3))
        idle()
        assertEquals(str(R.string.ask_who), spoken().last())
        assertEquals(View.VISIBLE, activity.shown(R.id.listeningLayout))
        // No contact has this name, so the error button offers a retry, and tapping it listens
        // again.
        say("nobody")
        assertEquals(str(R.string.try_again_not_understand), activity.text(R.id.listeningErrorButton))
        activity.click(R.id.listeningErrorButton)
        // Both contacts begin with this first name followed by a space, so the picker opens; row 1
        // picks the contact whose number the send later uses.
        say("Ann")
        dialog().listView.performItemClick(null, 1, 0)
        idle()
        say("see you at noon")
        assertEquals("see you at noon", activity.text(R.id.spokenWordsTextView))
        // Change opens the edit dialog; its OK replaces the heard text, and the flow asks to
        // confirm again.
        say("change")
        find(dialog().window!!.decorView, EditText::class.java)!!.setText("typed text")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        say("send")
        assertEquals("5550003", sent().destinationAddress)
        assertEquals("typed text", sent().text)
        // A failed send result shows the failure toast and stores nothing.
        sent().sentIntent.send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        idle()
        assertEquals(str(R.string.message_sent_failed), ShadowToast.getTextOfLatestToast())
        activity.click(R.id.voiceButton)
        // A full name matches one contact, so no picker appears and the next phrase becomes the
        // text.
        say("Ann Smith")
        say("again")
        say("send")
        sent().sentIntent.send(activity, Activity.RESULT_OK, null)
        idle()
        // Only a successful result stores the text in the Sent box, under the picked number.
        assertEquals(1, app.contentResolver.query(Sms.Sent.CONTENT_URI, null, "address = ? and body = ?", arrayOf("5550001", "again"), null)!!.count)
    }

    @Test
    fun backOrATapOnTheOverlayCancelsAndStopsSpeechAndABusyRecognizerRetries() {
        grant()
        val activity = start()
        activity.click(R.id.voiceButton)
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Busy makes SpeechManager build a new recognizer, so the latest one changes.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Back cancels: the overlay hides and speech stops through STOP_TEXT_TO_SPEECH.
        activity.onBackPressed()
        idle()
        assertEquals(View.INVISIBLE, activity.shown(R.id.listeningLayout))
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
        activity.click(R.id.voiceButton)
        // A tap on the overlay cancels in the same way.
        activity.click(R.id.listeningLayout)
        assertEquals(View.INVISIBLE, activity.shown(R.id.listeningLayout))
    }

    @Test
    fun incomingTextOpensTheScreenIsReadAndAnswered() {
        grant()
        contact("Ann Smith", "+31641600986")
        // A fixed PDU written in hex and turned into bytes two digits at a time.
        val pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val received = Intent(Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
        app.sendBroadcast(received)
        idle()
        // SmsReceiver started the main screen; the test starts that same captured intent itself.
        val activity = start(shadowOf(app).nextStartedActivity)
        // The spoken line uses the stored contact's name, so the sender's number was matched to
        // that contact.
        assertTrue(spoken().contains("Message from Ann Smith. How are you?"))
        say("yes")
        say("fine thanks")
        say("send")
        assertEquals("+31641600986", sent().destinationAddress)
        sent().sentIntent.send(activity, Activity.RESULT_OK, null)
        idle()
        assertEquals(1, app.contentResolver.query(Sms.Sent.CONTENT_URI, null, "body = ?", arrayOf("fine thanks"), null)!!.count)
        // After the reply is sent with nothing else queued, onQueueDone posts EXIT and the screen
        // finishes.
        assertTrue(activity.isFinishing)
        Prefs.setActive(app, false)
        app.sendBroadcast(received)
        idle()
        // With the app switched off, the receiver returns at once and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun historyCountsRecentTextsAndItsClickHoldsOrClearsTheQueue() {
        // Texts 1, 2, 3 and 48 hours old.
        for (hours in listOf(1.0, 2.0, 3.0, 48.0)) inbox(hours)
        val activity = start()
        // Only three count, so the 48-hour text falls outside the recent span.
        assertEquals("3", activity.text(R.id.smsHistoryTextView))
        // Moves the queue start 5,400,000 ms, or 1.5 hours, back, so only the 1-hour text is newer
        // and the count drops to 1.
        Prefs.setQueueStartMillis(now - 5400000)
        restart()
        assertEquals("1", activity.text(R.id.smsHistoryTextView))
        inbox(0.5, 12)
        restart()
        // Twelve more make 13, more than nine, which is shown as a label instead of a number.
        assertEquals(str(R.string.messagingHasMoreThanNine), activity.text(R.id.smsHistoryTextView))
        activity.click(R.id.smsHistoryButton)
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        activity.click(R.id.smsHistoryButton)
        // After the dialog's positive button and a second tap, the queue start is at or after now.
        assertTrue(Prefs.getQueueStartMillis() >= now)
        restart()
        // Nothing is newer than the queue start, so after a restart the button hides.
        assertEquals(View.INVISIBLE, activity.shown(R.id.smsHistoryButton))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        // Once this app is the default SMS app, a long press starts MainActivity.
        activity.view<View>(R.id.smsHistoryButton).performLongClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun outsideActionsStartTheFlowOrOpenHistory() {
        grant()
        // Only one second of idling, so the overlay is still hidden; the question is spoken after
        // more time passes.
        val activity = start(Intent("beginNewText"), 1)
        assertEquals(View.INVISIBLE, activity.shown(R.id.listeningLayout))
        idle()
        assertEquals(str(R.string.ask_who), spoken().last())
        // The first screen is stopped before the next one starts.
        started[0].pause().stop()
        contact("Ann", "555")
        inbox(1.0)
        Prefs.setSmsHistoryEnabled(false)
        start(Intent("com.tuogol.voicetexting.UNREAD_MESSAGE_ACTION"))
        // This action turns SMS history back on and shows the queue dialog.
        assertTrue(Prefs.isSmsHistoryEnabled())
        assertEquals(str(R.string.messagingQueueDone), dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        ListeningController.onHistoryOpen()
        // History reading speaks the sender line, then the body, for each recent text.
        assertEquals(listOf("Message from Ann", "hi"), spoken().takeLast(2))
    }

    @Test
    fun optionsMenuFollowsAdsAndRating() {
        val activity = start()
        // The full menu while ads show and no rating has been given.
        assertEquals(listOf("More apps", "Remove ads", "Settings", "Rate"), activity.menu().titles())
        // Still unpaid, so the ad container stays visible.
        activity.menu().choose("Remove ads")
        assertEquals(View.VISIBLE, activity.shown(R.id.adContainer))
        billing.BillingStandIn.paid = true
        activity.menu().choose("Remove ads")
        assertEquals(View.GONE, activity.shown(R.id.adContainer))
        assertEquals(6, activity.view<TextView>(R.id.spokenWordsTextView).maxLines)
        activity.menu().choose("Rate")
        find(dialog().window!!.decorView, RatingBar::class.java)!!.rating = 4f
        // A rating of 4 shows the dialog's text field.
        assertEquals(View.VISIBLE, find(dialog().window!!.decorView, EditText::class.java)!!.visibility)
        // Bought ads and a given rating each remove their menu entry.
        assertEquals(listOf("More apps", "Settings"), activity.menu().titles())
        activity.onRatingDialogButton(5, null)
        // Five stars open the store details page for this package.
        assertEquals("market://details?id=com.tuogol.voicetexting", shadowOf(app).nextStartedActivity.dataString)
        activity.menu().choose("More apps")
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("market://search"))
    }

    @Test
    fun settingsScreenChangesWhatTheMainScreenShows() {
        val activity = start()
        activity.menu().choose("Settings")
        val request = shadowOf(app).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        // Each box saves at once and sets RESULT_OK.
        find(settings.window.decorView, CheckBox::class.java, "Dark theme")!!.performClick()
        find(settings.window.decorView, CheckBox::class.java, "Show recent texts")!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // Delivering the result runs BaseActivity's theme check, which recreates the screen
        // because dark theme changed.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // History off hides the button right away, before the rebuild.
        assertEquals(View.INVISIBLE, activity.shown(R.id.smsHistoryButton))
        idle()
        // recreate leaves one resumed MainActivity, found through the lifecycle monitor because
        // the controller still holds the old instance.
        val rebuilt = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance<MainActivity>().single()
        assertEquals(Color.WHITE, rebuilt.view<TextView>(R.id.appNameFlash).currentTextColor)
        assertEquals(R.drawable.dark_repeat_background, shadowOf(rebuilt.view<View>(R.id.mainRootView).background).createdFromResId)
    }

    @Test
    fun screenStaysOnWhileStartedAndEventsReachOnlyAStartedScreen() {
        val activity = start()
        val flags = { activity.window.attributes.flags }
        assertTrue(flags() and LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags() and LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        assertTrue(EventBus.getDefault().isRegistered(activity))
        // Keep-screen-on is cleared by the time 181 more seconds have passed.
        idle(181)
        assertEquals(0, flags() and LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Removing the controller from started keeps tearDown from closing it a second time.
        started.removeAt(0).pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(activity))
        // Once destroyed, the screen is unregistered from EventBus and its lock-screen flag is
        // cleared.
        assertEquals(0, flags() and LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}
