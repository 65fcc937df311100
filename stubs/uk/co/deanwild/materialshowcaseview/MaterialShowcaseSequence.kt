// Replacement for a tutorial overlay library (not served), written from its callers: one masked
// step at a time, with its text and dismiss button; a finished sequence is recorded by its id.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MaterialShowcaseSequence(private val activity: Activity, sequenceId: String) {
    private val items = ArrayList<Triple<View, String, String>>()
    private var config = ShowcaseConfig()
    private var shownListener: (View, Int) -> Unit = { _, _ -> }
    private var dismissedListener: (View, Int) -> Unit = { _, _ -> }
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    private val doneKey = "showcase_$sequenceId"

    fun setConfig(config: ShowcaseConfig) { this.config = config }

    fun addSequenceItem(target: View, content: String, dismissText: String) { items.add(Triple(target, content, dismissText)) }

    fun setOnItemShownListener(listener: (View, Int) -> Unit) { shownListener = listener }

    fun setOnItemDismissedListener(listener: (View, Int) -> Unit) { dismissedListener = listener }

    fun start() {
        if (!prefs.getBoolean(doneKey, false)) show(0)
    }

    private fun show(position: Int) {
        if (position == items.size) return prefs.edit().putBoolean(doneKey, true).apply()
        val (target, content, dismissText) = items[position]
        val root = activity.window.decorView as ViewGroup
        // Covers the whole screen with no cut-out at the target, while the library draws a
        // highlight shape around it.
        val mask = LinearLayout(activity)
        mask.orientation = LinearLayout.VERTICAL
        mask.gravity = Gravity.CENTER
        mask.setBackgroundColor(config.mask)
        mask.isClickable = true
        mask.addView(TextView(activity).apply {
            text = content
            textSize = 20f
            setTextColor(config.contentColor)
            setBackgroundColor(Color.WHITE)
            setPadding(32, 32, 32, 32)
        })
        mask.addView(Button(activity).apply {
            text = dismissText
            setTextColor(config.dismissColor)
            setOnClickListener {
                root.removeView(mask)
                dismissedListener(target, position)
                show(position + 1)
            }
        })
        Handler().postDelayed({
            root.addView(mask, -1, -1)
            // Both listeners get the target view, whereas the library passes its showcase view.
            shownListener(target, position)
        }, config.delayMillis)
    }
}
