/*
 * Runs the app's main voice-texting screen: it routes incoming intents, shows the listening
 * overlay and reacts to flow and speech events posted on the EventBus. Intents from onCreate and
 * onNewIntent go through handleIntent, which queues an incoming message, starts the voice flow
 * after a delay, opens the message history or starts the tutorial. Flow events drive the UI
 * (listening overlay, dialogs, permission requests, sending), and speech events are forwarded to
 * SpeechManager or ListeningController. Start/stop pairs (EventBus registration, the settings
 * receiver, the keep-screen-on timer) must stay matched across onStart and onStop, and all
 * coroutine jobs are cancelled in onDestroy.
 */
package com.fenlatec.rice.voice.text.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.PopupMenu
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.fenlatec.rice.voice.text.e.FlowEvent
import com.fenlatec.rice.voice.text.e.FlowEvent.FlowEventKind.FlowAction
import com.fenlatec.rice.voice.text.e.SpeechEvent
import com.fenlatec.rice.voice.text.e.SpeechEvent.SpeechKind.SpeechAction
import com.fenlatec.rice.voice.text.f.EditMessageDialog
import com.fenlatec.rice.voice.text.f.PersonPickerDialog
import com.fenlatec.rice.voice.text.h.AppInitializer
import com.fenlatec.rice.voice.text.h.AppLinks
import com.fenlatec.rice.voice.text.h.DrawableTinter
import com.fenlatec.rice.voice.text.h.ListeningController
import com.fenlatec.rice.voice.text.h.MessageDateComparator
import com.fenlatec.rice.voice.text.h.PersonLookup
import com.fenlatec.rice.voice.text.h.Prefs
import com.fenlatec.rice.voice.text.h.SmsReader
import com.fenlatec.rice.voice.text.h.SmsSender
import com.fenlatec.rice.voice.text.h.SpeechManager
import com.fenlatec.rice.voice.text.h.StateLogger
import com.fenlatec.rice.voice.text.h.ViewAnimations
import com.fenlatec.rice.voice.text.h.WindowFlags
import com.fenlatec.rice.voice.text.models.Message
import com.fenlatec.rice.voice.text.views.AnimatedTextView
import com.fenlatec.rice.voice.text.views.CircleAnimator
import com.tuogol.rating.RatingDialog
import com.tuogol.kotlinutils.ContextKeeper
import com.tuogol.kotlinutils.Logger
import com.tuogol.kotlinutils.coroutines.launch
import com.tuogol.voicetexting.R

import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay

import me.everything.providers.android.telephony.TelephonyProvider

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class MainActivity : BaseActivity(), RatingDialog.RatingDialogListener {

    /**
     * Each delayed coroutine is kept in its own field so lifecycle callbacks can cancel it; a
     * later launch into the same field replaces the reference without cancelling the earlier job.
     */
    private var intentJob: Job? = null
    private var voiceJob: Job? = null
    private var tutorialJob: Job? = null
    private var extraJob: Job? = null
    private var listenerJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // SpeechManager is initialised before handleIntent runs, because every intent branch can
        // lead to speaking or listening.
        SpeechManager.init(this)

        (findViewById<AnimatedTextView>(R.id.appNameFlash)).setTextColor(if (ListeningController.isDarkTheme()) Color.WHITE else Color.DKGRAY)
        (findViewById<AnimatedTextView>(R.id.appNameFlash)).text = getString(R.string.app_name)
        // On first launch getIntent() and the passed intent are the same object, so the
        // getIntent() checks inside handleIntent see this intent.
        handleIntent(intent)
        AppInitializer.init(this)
    }

    /**
     * Chooses exactly one branch per intent, in this order: incoming SMS, start-a-text or pending
     * auto-start, unread-message action, and otherwise the tutorial. Incoming SMS needs the
     * "newSmsAction" action, a "message" extra that unparcels to a Message, and a "phoneNumber"
     * extra used to look up the sender; if either check fails, nothing else runs, not even the
     * showcase.
     */
    private fun handleIntent(intent: Intent) {

        if ("newSmsAction" == intent.action) {

            val extras = intent.extras

            if (extras != null && extras.containsKey("message")) {

                val message: Message? = extras.getParcelable("message")

                if (message != null) {

                    val number: String? = extras.getString("phoneNumber")

                    // PersonLookup.find receives a nullable number, so a missing "phoneNumber"
                    // extra is passed straight through to the lookup.
                    message.person = PersonLookup.find(number)

                    ListeningController.addToQueue(message)

                }
            }

        } else if ("beginNewText" == intent.action || hasPendingAction() || isNewMessageAction(getIntent().action)) {

            // The 2000 ms delay runs off the main thread, and the voice flow is then started
            // through runOnMain so that it touches views from the UI thread.
            intentJob = launch {
                delay(2000)
                runOnMain {
                    ListeningController.startVoiceFlow()
                }
            }

        } else if (isUnreadMessageAction(getIntent().action)) {

            // Opening from an unread-message action turns on SMS history if it was off, so the
            // history button can be filled in before the delayed click below.
            if (!Prefs.isSmsHistoryEnabled()){
                Prefs.setSmsHistoryEnabled(true)
                setupSmsHistory()
            }

            intentJob = launch {
                delay(2000)
                runOnMain {

                    // After 2 s the history button is clicked only if loadRecentMessages found
                    // messages and made it visible; otherwise the controller is told the history
                    // was opened without the button.
                    if (smsHistoryButton?.visibility == View.VISIBLE) {
                        smsHistoryButton?.performClick()
                    } else {
                        ListeningController.onHistoryOpen()
                    }
                }
            }

        } else {
            startShowcase()
        }

    }

    override fun getAdView(): AdView {
        return this.findViewById(R.id.adView) as AdView
    }

    /**
     * With an ad showing, the spoken-words text is limited to 2 lines so it fits next to the ad
     * container; without one it may take 6.
     */
    override fun setAdVisible(visible: Boolean) {

        if (visible) {
            adContainer.visibility = View.VISIBLE
            spokenWordsTextView.maxLines = 2
            loadAd()
        } else {
            adContainer.visibility = View.GONE
            spokenWordsTextView.maxLines = 6
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        WindowFlags.apply(applicationContext, window, false)
    }

    private fun isNewMessageAction(action: String?): Boolean {
        return "com.tuogol.voicetexting.NEW_MESSAGE_ACTION" == action
    }

    /**
     * Re-applies the toolbar buttons' listeners and tints whenever another screen broadcasts a
     * settings change. It is registered in onStart and unregistered in onStop, so it only hears
     * broadcasts while the activity is started.
     */
    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setupButtons()
        }
    }

    private fun isUnreadMessageAction(action: String?): Boolean {
        return "com.tuogol.voicetexting.UNREAD_MESSAGE_ACTION" == action
    }

    /**
     * && binds tighter than ||, so this is autoStart OR (autoStartPending AND car). For example,
     * autoStart off, pending on and car on gives true; pending on with car off gives false.
     */
    private fun hasPendingAction(): Boolean {
        return Prefs.isAutoStart() || Prefs.isAutoStartPending() && Prefs.isCar()
    }

    /**
     * While the listening overlay is visible, back closes it and cancels the flow instead of
     * leaving the screen.
     */
    override fun onBackPressed() {

        val listeningLayout = listeningLayout

        if (listeningLayout != null && listeningLayout.visibility == View.VISIBLE) {
            animateHideListening()
            ListeningController.onCancelled()
            return
        }

        // An IllegalStateException thrown by the default back handling is logged and swallowed, so
        // back then does nothing.
        try {
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            Logger.e("Stupid bug..")
        }
    }

    override fun onStart() {
        super.onStart()

        // Registration here is matched by unregister in onStop, so flow and speech events are only
        // delivered while the activity is started.
        EventBus.getDefault().register(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The screen is kept on for at most 3 minutes after each start; onStop cancels this timer
        // and clears the flag itself.
        listenerJob = launch {
            delay(3, TimeUnit.MINUTES)
            runOnMain { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }

        try{
            registerReceiver(settingsReceiver, IntentFilter("com.fenlatec.rice.voice.text.SETTINGS_CHANGE"))
        }
        catch (e: Exception){
            Logger.e("Could not register volume receiver")
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        SpeechManager.onStop()

        // Unregistering throws if the receiver was never registered, for example when registration
        // in onStart failed; that case is only logged.
        try{
            unregisterReceiver(settingsReceiver)
        }
        catch (e: Exception){
            Logger.e("Could not unregister volume receiver")
        }

        super.onStop()

        listenerJob?.cancel()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()

        // The whole UI, including the SMS history query, is rebuilt on every resume, so preference
        // changes made elsewhere show up on return.
        updateUi()

        StateLogger.onResume(this)
        // Hardware volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onDestroy() {
        WindowFlags.setFlags(window, 0)
        SpeechManager.onDestroy()
        super.onDestroy()
        listenerJob?.cancel()
        intentJob?.cancel()
        voiceJob?.cancel()
        tutorialJob?.cancel()
        extraJob?.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must run before handleIntent, because handleIntent reads getIntent().action
        // for the auto-start and unread checks.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * MAIN thread mode delivers these events on the UI thread, so the handlers below can touch
     * views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFlowEvents(action: FlowEvent) {

        when (action.action) {
            FlowAction.STOP_LISTENING -> {
                animateHideListening()
                SpeechEvent.stopListening()
            }
            FlowAction.START_LISTENING -> {

                Logger.d("MainActivity:startListening()")

                try {
                    // Any running recognition is cancelled before the overlay is shown, so a new
                    // session can start after the reveal animation. action.intent must be non-null
                    // here or the !! throws.
                    SpeechEvent.cancelListening()
                    showListeningView(action.intent!!, action.restarting)
                } catch(se: SecurityException) {
                    // A SecurityException while starting recognition leads to a dialog whose OK
                    // button opens the system input-method settings.
                    val b = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    b.setTitle(R.string.securityExceptionHTC_title)
                    b.setMessage(R.string.securityExceptionHTC)
                    b.setPositiveButton(R.string.common_ok, { _, _ -> val intent = Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)
                        startActivity(intent)
                    })
                    b.show()
                }

            }
            FlowAction.HELP_TEXT -> {
                // Visibility switches from the error button to the help text only for non-empty
                // text; empty or null text still clears the help text but leaves the visibility as
                // it was.
                if(!TextUtils.isEmpty(action.text)){
                    listeningErrorButton.visibility = View.INVISIBLE
                    listeningHelpText.visibility = View.VISIBLE
                }
                listeningHelpText.text = action.text
            }
            FlowAction.EDIT_MESSAGE -> EditMessageDialog.show(supportFragmentManager, action.message!!)
            FlowAction.PERMISSION_REQUEST -> {
                // Request code 90 is matched in onRequestPermissionsResult. Below API 23 nothing
                // is requested here, and no result reaches the controller.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(action.permissions ?: arrayOf(), 90)
            }
            FlowAction.DISPLAY_MATCH_FOUND_TEXT -> (findViewById<AnimatedTextView>(R.id.spokenWordsTextView)).text = action.text
            FlowAction.SEND_MESSAGE -> sendSms(action.message!!)
            FlowAction.PICK_PERSON -> PersonPickerDialog.show(supportFragmentManager, action.people)
            FlowAction.EXIT -> finish()
            FlowAction.ERROR_PROCESSING_WORDS -> StateLogger.error("STATE OF FAILURE: ${action.text}")
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSpeechEvents(action: SpeechEvent) {
        when (action.action) {
            // handleMatch returning true means the words were consumed and the overlay closes.
            // Otherwise queue mode moves on to the next queued message, and normal mode shows a
            // try-again error.
            SpeechAction.ON_RESULTS_FOUND -> {

                progressBar.visibility = View.INVISIBLE

                if (ListeningController.handleMatch(action.matches)) {
                    runOnUiThread { animateHideListening() }
                } else {
                    if (Prefs.isQueueMode()) {
                        ListeningController.onQueueDone()
                    } else {
                        showErrorMessage(true, getString(R.string.try_again_not_understand))
                    }
                }
            }
            SpeechAction.SHOW_RIPPLE -> {

                val listeningLayout = listeningLayout

                // Ripple changes only apply while the overlay is visible. flag true stops the
                // ripple, disables the voice button and clears any error; false starts the ripple,
                // re-enables the button and shows the progress bar.
                if (listeningLayout != null && listeningLayout.visibility == View.VISIBLE) {
                    if (action.flag) {
                        showErrorMessage(false, "")
                        (findViewById<CircleAnimator>(R.id.listeningRippleView)).stop()
                        listeningVoiceButton.isClickable = false
                    } else {
                        (findViewById<CircleAnimator>(R.id.listeningRippleView)).start()
                        listeningVoiceButton.isClickable = true
                        progressBar.visibility = View.VISIBLE
                    }
                }
            }
            SpeechAction.STOP_TEXT_TO_SPEECH -> SpeechManager.stopSpeech()
            SpeechAction.SET_TEXT_TO_SPEECH_RATE -> SpeechManager.setRate(action.rate)
            SpeechAction.SPEAK -> SpeechManager.speak(action.text1, action.text2)
            SpeechAction.PAUSE -> SpeechManager.pause(action.pauseMillis)
            SpeechAction.SHOW_ERROR -> {
                progressBar.visibility = View.INVISIBLE
                showErrorMessage(action.showError, getString(action.messageId))
            }
            SpeechAction.INITIALIZE_AND_START_LISTENING -> {
                SpeechManager.init(this)
            }
            SpeechAction.START_LISTENING -> {
                SpeechManager.startListening(action.intent!!)
            }
            SpeechAction.STOP_LISTENING -> {
                SpeechManager.stopListening()
            }
            SpeechAction.CANCEL_LISTENING -> {
                SpeechManager.cancelListening()
            }
            // When the recognizer reports it is busy, SpeechManager handles it first and then the
            // controller retries the current step.
            SpeechAction.RECOGNIZER_BUSY -> {
                SpeechManager.recognizerBusy()
                ListeningController.onRetry()
            }

            else -> {
            }
        }
    }

    /**
     * Fills in the message-history button only on API 19+ with history enabled; otherwise the
     * button is hidden. The message count is loaded on an IO thread and applied on the main
     * thread.
     */
    private fun setupSmsHistory() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Prefs.isSmsHistoryEnabled()) {
            smsHistoryImageView.setImageDrawable(DrawableTinter.tint(ContextCompat.getColor(this, R.color.colorPrimary), smsHistoryImageView.drawable))
            smsHistoryButton?.setOnClickListener {
                // With the queue already on, a click stops listening, clears the queue and records
                // now as the queue start. loadRecentMessages then only counts messages received
                // after this moment.
                if (Prefs.isMessageQueueOn()) {
                    ListeningController.onCancelled()
                    SpeechEvent.stopListening()
                    ListeningController.onQueueCleared()
                    val gc = Calendar.getInstance()
                    Prefs.setQueueStartMillis(gc.timeInMillis)
                } else {

                    // With the queue off, a dialog that can't be dismissed by back or outside taps
                    // explains it. Both buttons set the queue hold; the start-now button is only
                    // offered when canStartNow is true and also cancels listening and clears the
                    // queue.
                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)

                    builder.setTitle(R.string.messagingQueueTitle)
                    builder.setMessage(getString(R.string.messagingQueueMessage))
                    builder.setPositiveButton(R.string.messagingQueueDone) { _,_-> Prefs.setQueueHold(true) }

                    if(ListeningController.canStartNow()){
                        builder.setNegativeButton(R.string.messagingQueueStartNow) { _,_ ->
                            Prefs.setQueueHold(true)
                            ListeningController.onCancelled()
                            SpeechEvent.stopListening()
                            ListeningController.onQueueCleared()
                        }
                    }

                    val alert = builder.create()
                    alert.setCanceledOnTouchOutside(false)
                    alert.setCancelable(false)
                    alert.show()

                }
            }

            // A long press opens the default SMS app. The return value tells Android whether the
            // long press was consumed, so it is false when no activity is found.
            smsHistoryButton?.setOnLongClickListener {

                var hasApp = true

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this)
                        val launchIntent = packageManager.getLaunchIntentForPackage(defaultSmsPackageName)
                        startActivity(launchIntent)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("sms:")
                    }
                } catch (ae: ActivityNotFoundException) {
                    hasApp = false
                }
                hasApp
            }

            loadRecentMessages()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(object : Subscriber<List<Message>>() {
                        override fun onCompleted() {
                        }

                        override fun onError(e: Throwable) {
                            Logger.e("Error getting messages: $e")
                            smsHistoryButton?.visibility = View.INVISIBLE
                        }

                        // The badge shows the exact count up to 9 and a fixed string above that.
                        // For example, 12 messages shows the "more than nine" text and 3 shows
                        // "3"; an empty list hides the button.
                        override fun onNext(messageItems: List<Message>) {

                            if (messageItems.isNotEmpty()) {

                                if (messageItems.size > 9)
                                    smsHistoryTextView?.text = resources.getString(R.string.messagingHasMoreThanNine)
                                else
                                    smsHistoryTextView?.text = messageItems.size.toString()

                                ListeningController.setRecent(messageItems)

                                smsHistoryButton?.visibility = View.VISIBLE
                            } else {
                                smsHistoryButton?.visibility = View.INVISIBLE
                            }
                        }
                    })
        } else {
            smsHistoryButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * Emits one list of inbox messages received after a cutoff, sorted by MessageDateComparator,
     * and never calls onCompleted. The cutoff is the later of exactly one day ago and the stored
     * queue start, where 0 means no queue start. For example, now at 12:00 gives a cutoff of 12:00
     * the day before; a queue start at 08:00 today moves the cutoff to 08:00 today, so an SMS from
     * 07:00 is left out.
     */
    private fun loadRecentMessages(): Observable<List<Message>> {

        return Observable.create<List<Message>> { subscriber ->

            val smsReader = SmsReader(this)
            val data = smsReader.read(TelephonyProvider.Filter.INBOX)
            val list = data.list
            val ret = ArrayList<Message>(list.size)

            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)

            val queueStart = GregorianCalendar()

            val queueStartMillis = Prefs.getQueueStartMillis()

            if (queueStartMillis == 0L) {
                //no date set
                queueStart.timeInMillis = yesterday.timeInMillis
            } else {
                //set the date
                queueStart.timeInMillis = queueStartMillis
            }

            //use the later of yesterday or queue start

            if (queueStart.after(yesterday)) {
                yesterday.timeInMillis = queueStart.timeInMillis
            }

            for (sms in list) {

                val date = GregorianCalendar()
                date.timeInMillis = sms.receivedDate

                //if sms is newer than the above-calc'd - add message.
                if (date.after(yesterday)) {
                    // The sender is looked up by the SMS address so every listed Message carries
                    // its person.
                    val person = PersonLookup.find(sms.address)
                    ret.add(Message(sms, person))
                }
            }

            Collections.sort(ret, MessageDateComparator())
            subscriber.onNext(ret)

        }
    }

    /**
     * Order matters only in that every step reads current preferences; each step can be run again
     * on its own, as setupButtons is from settingsReceiver.
     */
    private fun updateUi() {

        setupSmsHistory()
        setupButtons()
        setupVoiceButton()
        setupListeningViews()
        applyBackground()

    }

    /**
     * All five toolbar buttons share one click and one long-press listener, which tell them apart
     * by view id; the tints are reset from the stored preferences each time.
     */
    private fun setupButtons() {
        activeButton.setOnClickListener(buttonListener)
        playButton.setOnClickListener(buttonListener)
        carButton.setOnClickListener(buttonListener)
        autoStartButton.setOnClickListener(buttonListener)
        overflowButton.setOnClickListener(buttonListener)

        activeButton.setOnLongClickListener(longPressListener)
        playButton.setOnLongClickListener(longPressListener)
        carButton.setOnLongClickListener(longPressListener)
        autoStartButton.setOnLongClickListener(longPressListener)
        overflowButton.setOnLongClickListener(longPressListener)

        tintActiveButton(Prefs.isActive())
        tintPlayButton(Prefs.isPlay())
        tintCarButton(Prefs.isCar())
        tintAutoStartButton(Prefs.isAutoStart())
    }

    private fun setupVoiceButton() {

        // Once a voice job has completed, the listener is not set again; the listener attached
        // earlier stays on the button.
        if (voiceJob?.isCompleted == true) {
            return
        }

        voiceButton.setOnClickListener {
            // Each click launches a coroutine that starts the voice flow and then waits 300 ms
            // before the job completes.
            voiceJob = launch {
                ListeningController.startVoiceFlow()

                delay(300)
            }
        }
    }

    /**
     * true tints the icon white (on), false tints it mid-gray (off); the three tint methods below
     * follow the same rule for their own buttons.
     */
    private fun tintActiveButton(tint: Boolean) {
        val SECOND_COLOR = ContextCompat.getColor(this, R.color.midGray)
        val FIRST_COLOR = Color.WHITE

        val color = if (tint) FIRST_COLOR else SECOND_COLOR

        this.activeButton.setImageDrawable(DrawableTinter.tint(color, this.activeButton.drawable))
    }

    private fun tintPlayButton(tint: Boolean) {
        val SECOND_COLOR = ContextCompat.getColor(this, R.color.midGray)
        val FIRST_COLOR = Color.WHITE

        val color = if (tint) FIRST_COLOR else SECOND_COLOR

        this.playButton.setImageDrawable(DrawableTinter.tint(color, this.playButton.drawable))
    }

    private fun tintCarButton(tint: Boolean) {
        val SECOND_COLOR = ContextCompat.getColor(this, R.color.midGray)
        val FIRST_COLOR = Color.WHITE

        val color = if (tint) FIRST_COLOR else SECOND_COLOR

        this.carButton.setImageDrawable(DrawableTinter.tint(color, this.carButton.drawable))
    }

    private fun tintAutoStartButton(tint: Boolean) {
        val SECOND_COLOR = ContextCompat.getColor(this, R.color.midGray)
        val FIRST_COLOR = Color.WHITE

        val color = if (tint) FIRST_COLOR else SECOND_COLOR

        this.autoStartButton.setImageDrawable(DrawableTinter.tint(color, this.autoStartButton.drawable))
    }

    private fun applyBackground() {
        if(ListeningController.isDarkTheme()){
            this.mainRootView.background = ContextCompat.getDrawable(this, R.drawable.dark_repeat_background)
        } else {
            this.mainRootView.background = ContextCompat.getDrawable(this, R.drawable.light_repeat_background)
        }
    }

    /**
     * Picks one of four menus from two preferences: ads removed and rated gives no_ads_no_rating,
     * ads removed only gives no_ads, rated only gives no_rating, and neither gives the full menu.
     */
    private fun showOptionsMenu() {

        val menuRes = if (Prefs.isAdsRemoved()) {
            if (Prefs.isRated()) {
                R.menu.menu_options_no_ads_no_rating
            } else {
                R.menu.menu_options_no_ads
            }

        } else {
            if (Prefs.isRated()) {
                R.menu.menu_options_no_rating
            } else {
                R.menu.menu_options
            }
        }

        val popup = PopupMenu(this, popupViewPostion)

        popup.menuInflater.inflate(menuRes, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_more -> AppLinks.openMore(this)
                R.id.menu_remove_ads -> removeAds()
                R.id.menu_settings -> {
                    // The overlay is hidden and the flow cancelled before settings opens. Request
                    // code 4444 is matched in onActivityResult, which rebuilds the UI when
                    // settings return RESULT_OK.
                    hideListeningView()
                    ListeningController.onCancelled()
                    val intent = Intent(this, SettingsActivity::class.java)

                    startActivityForResult(intent, 4444)
                }
                R.id.menu_rate -> RatingDialog.show(supportFragmentManager, RatingDialog.RatingTheme.LIGHT, getString(R.string.apprater_title),
                        getString(R.string.apprater_message1), getString(R.string.apprater_thanks), false)
            }
            true
        }

        popup.show()
    }

    /**
     * Each toggle reads the stored value, writes its negation and tints with the new value. For
     * example, car mode false becomes true and the car icon turns white.
     */
    private val buttonListener = View.OnClickListener { view ->

        when (view.id) {
            R.id.overflowButton -> showOptionsMenu()
            R.id.activeButton -> {
                val active = Prefs.isActive()
                Prefs.setActive(this, !active)
                tintActiveButton(!active)
            }
            R.id.autoStartButton -> {
                val autoStart = Prefs.isAutoStart()
                Prefs.setAutoStart(this, !autoStart)
                tintAutoStartButton(!autoStart)
            }
            R.id.playButton -> {
                val isPlay = Prefs.isPlay()
                Prefs.setPlay(this, !isPlay )
                tintPlayButton(!isPlay)
            }
            R.id.carButton -> {
                val isCar = Prefs.isCar()
                Prefs.setCar(this, !isCar )
                tintCarButton(!isCar)
            }
        }
    }

    /**
     * Shows the button's content description as a toast; returning true keeps the long press from
     * also counting as a click.
     */
    private val longPressListener = View.OnLongClickListener { view: View ->
        val context = ContextKeeper.get()
        Toast.makeText(context, view.contentDescription, Toast.LENGTH_SHORT).show()
        true
    }

    /**
     * The dark theme uses a gray listener background with off-white text, and the light theme uses
     * off-white with dark-gray text.
     */
    private fun updateListeningColors() {

        val listenerColor = if (ListeningController.isDarkTheme()) {
            ContextCompat.getColor(this, R.color.listening_gray)
        } else {
            ContextCompat.getColor(this, R.color.off_white)
        }

        val listeningColor = if (ListeningController.isDarkTheme()) {
            ContextCompat.getColor(this, R.color.off_white)
        } else {
            ContextCompat.getColor(this, R.color.ic_dark_gray)
        }

        listenerView?.setBackgroundColor(listenerColor)
        listeningHelpText.setTextColor(listeningColor)
    }

    private fun setupListeningViews(){

        updateListeningColors()

        // Tapping anywhere on the overlay closes it and cancels the flow, the same as back.
        listeningLayout.setOnClickListener { _ ->
            animateHideListening()
            ListeningController.onCancelled()
        }

        listeningErrorButton.setOnClickListener {
            ListeningController.onRetry()

            showErrorMessage(false, "")
        }
    }

    /**
     * If the overlay is already up, listening only restarts when restarting is true. Otherwise the
     * overlay fades in, then the listener view is revealed, and listening starts only when the
     * reveal ends. When showReveal returns null, nothing on this path starts listening.
     */
    private fun showListeningView(intent: Intent, restarting: Boolean){

        Logger.d("MainActivity:showListeningView() restarting? $restarting")

        try {

            val listeningLayout = listeningLayout

            if (listeningLayout != null && listeningLayout.visibility == View.VISIBLE) {
                if (restarting)
                    SpeechEvent.startListening(intent)
            } else {

                updateListeningColors()

                listeningLayout?.visibility = View.VISIBLE

                val animator = ViewAnimations.showFadeIn(listeningLayout)

                listeningErrorButton.visibility = View.INVISIBLE
                listeningHelpText.visibility = View.VISIBLE

                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {

                        Logger.d("MainActivity:showListeningView - Fade onAnimationEnd")

                        val listenerView = listenerView

                        // post defers the reveal until the listener view's message queue runs,
                        // after the fade has finished.
                        listenerView?.post {
                            val revealAnimator = ViewAnimations.showReveal(listenerView)

                            revealAnimator?.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationStart(animation: Animator) {
                                    // The listener view becomes visible at the start of the
                                    // reveal, not before, so it doesn't show ahead of the
                                    // animation.
                                    listenerView.visibility = View.VISIBLE
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    Logger.d("MainActivity:showListeningView - Reveal onAnimationEnd")
                                    SpeechEvent.startListening(intent)
                                }
                            })

                            revealAnimator?.start()
                        }
                    }
                })

                animator.start()


            }

        } catch (e: IllegalStateException) {
            Logger.e("View not attached: $e")
        }
    }

    /**
     * Unlike the other views here, listenerView is accessed without a null check, so calling this
     * without that view in the layout throws.
     */
    private fun hideListeningView() {
        runOnUiThread {
            listeningLayout?.visibility = View.INVISIBLE
            listenerView.visibility = View.INVISIBLE
        }
    }

    /**
     * The error button and the help text are never visible together; the error text is only
     * replaced when showing, so hiding keeps the last message.
     */
    private fun showErrorMessage(show: Boolean, text: String) {
        runOnUiThread {
            listeningErrorButton.visibility = if (show) View.VISIBLE else View.INVISIBLE
            listeningHelpText.visibility = if (!show) View.VISIBLE else View.INVISIBLE

            if (show)
                listeningErrorButton.text = text
        }
    }

    /**
     * Runs only while the overlay is visible. Recognition is stopped right away, then a 230 ms
     * hide animation runs, and the views are made invisible when it ends.
     */
    private fun animateHideListening() {
        runOnUiThread {

            val listeningLayout = listeningLayout

            if (listeningLayout != null && listeningLayout.visibility == View.VISIBLE) {

                listeningLayout.post {
                    SpeechEvent.stopListening()

                    val anim = ViewAnimations.showHide(listeningLayout, 230L)
                    anim.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            try {
                                hideListeningView()
                            } catch (e: IllegalStateException) {
                                Logger.e("View not attached: $e")
                            }
                        }
                    })
                    anim.start()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // Only code 90, the code used for PERMISSION_REQUEST, is passed on to the controller.
        if (requestCode == 90) {
            ListeningController.onPermissionResult(grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 4444 && resultCode == RESULT_OK) {
            updateUi()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Handles the result broadcast from the SMS PendingIntent. resultCode is the result the sender
     * attached, and RESULT_OK marks a sent message and copies it to the sent box using the "phone"
     * and "message" extras. The receiver unregisters itself after one result, so sendSms registers
     * it again for each send.
     */
    private val smsSentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (resultCode) {
                Activity.RESULT_OK -> {

                    ListeningController.onSent()

                    val extras = intent.extras
                    if (extras != null) {
                        SmsSender.addToSentBox(applicationContext, extras.getString("phone"), extras.getString("message"))
                    }
                }
                else -> {
                    Logger.e("COULD NOT SEND TO ADDRESS $resultCode")
                    Toast.makeText(this@MainActivity, R.string.message_sent_failed, Toast.LENGTH_SHORT).show()
                }
            }

            unregisterReceiver(this)
        }
    }

    private fun sendSms(message: Message) {

        // FLAG_UPDATE_CURRENT with request code 0 means each send replaces the extras of the
        // shared PendingIntent. The receiver is registered before sending so the result broadcast
        // is not missed, and a missing number falls back to an empty string.
        val intent = Intent("SMS_SENT_ACTION")

        intent.putExtra("name", message.person.name)
        intent.putExtra("phone", message.person.unPhone ?: "")
        intent.putExtra("message", message.text)

        val pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val filter = IntentFilter()
        filter.addAction("SMS_SENT_ACTION")

        this.registerReceiver(smsSentReceiver, filter)

        SmsSender.send(this, message.person.unPhone ?: "", message.text, pendingIntent)

    }

    /**
     * Starts the tutorial 200 ms after being called, on the main thread. "TUTORIAL" is the
     * sequence id the library uses to record that the sequence was shown.
     */
    private fun startShowcase() {
        tutorialJob = launch {

            delay(200)

            runOnMain {

                val config = ShowcaseConfig()
                config.setDelay(200)

                config.setContentTextColor(Color.BLACK)
                config.setDismissTextColor(ContextCompat.getColor(ContextKeeper.get(), R.color.colorPrimary))
                config.setMaskColor(ContextCompat.getColor(ContextKeeper.get(), R.color.colorPrimaryTutorial))

                val sequence = MaterialShowcaseSequence(this@MainActivity, "TUTORIAL")
                sequence.setConfig(config)

                // The history item exists only on API 19+, matching setupSmsHistory's API check;
                // older versions get three items.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    sequence.addSequenceItem(voiceButton,
                            resources.getString(R.string.showCase_voiceButton),
                            resources.getString(R.string.showCase_next))

                    sequence.addSequenceItem(overflowButton,
                            resources.getString(R.string.showCase_overflow),
                            resources.getString(R.string.showCase_next))

                    sequence.addSequenceItem(carButton,
                            resources.getString(R.string.showCase_buttonBar),
                            resources.getString(R.string.showCase_next))

                    sequence.addSequenceItem(smsHistoryButton,
                            resources.getString(R.string.showCase_messageQueue),
                            resources.getString(R.string.showCase_done))

                    // The history button is forced visible when the first item appears, so the
                    // fourth item has a visible target even with no messages.
                    sequence.setOnItemShownListener { _, position ->
                        if (position == 0) {
                            smsHistoryButton?.visibility = View.VISIBLE
                        }
                    }

                    // Dismissing the fourth item (position 3) reruns setupSmsHistory, which sets
                    // the button's visibility back from the real message list.
                    sequence.setOnItemDismissedListener { _, position ->
                        if (position == 3)
                            setupSmsHistory()
                    }
                }
                else {

                    sequence.addSequenceItem(voiceButton,
                            resources.getString(R.string.showCase_voiceButton),
                            resources.getString(R.string.showCase_next))

                    sequence.addSequenceItem(overflowButton,
                            resources.getString(R.string.showCase_overflow),
                            resources.getString(R.string.showCase_next))

                    sequence.addSequenceItem(carButton,
                            resources.getString(R.string.showCase_buttonBar),
                            resources.getString(R.string.showCase_next))
                }

                sequence.start()
            }
        }
    }

    //Rating dialog
    override fun onRatingDialogButton(buttonId: Int, dialog: RatingDialog?)
    {
        when(buttonId)
        {
            // Only the rate button opens the rating page and dismisses the dialog; other ids are
            // ignored.
            RatingDialog.BUTTON_RATE -> {

                AppLinks.openRatingPage(this)
                dialog?.dismiss()
            }

        }
    }

    override fun onRatingFeedback(rating: Int, feedback: String) {
    }

    /**
     * A rating of 1 to 4 returns true and 5 returns false, so the next step is only shown for
     * ratings below five.
     */
    override fun shouldShowRatingStep(rating: Int): Boolean {
        return rating < 5
    }
}
