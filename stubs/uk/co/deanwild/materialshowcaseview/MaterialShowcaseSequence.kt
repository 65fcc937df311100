// Replacement for a showcase (tutorial overlay) library that no registry serves, written from its
// callers: shows one masked step at a time over the activity, each with its text and a dismiss
// button, and records a finished sequence by its id so it shows once.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class MaterialShowcaseSequence(private val activity: Activity, private val sequenceId: String) {
    private class Item(val target: View, val content: String, val dismissText: String)

    private val items = ArrayList<Item>()
    private var config = ShowcaseConfig()
    private var shownListener: (View, Int) -> Unit = { _, _ -> }
    private var dismissedListener: (View, Int) -> Unit = { _, _ -> }
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    private val doneKey = "showcase_$sequenceId"

    fun setConfig(config: ShowcaseConfig) { this.config = config }

    fun addSequenceItem(target: View, content: String, dismissText: String) { items.add(Item(target, content, dismissText)) }

    fun setOnItemShownListener(listener: (View, Int) -> Unit) { shownListener = listener }

    fun setOnItemDismissedListener(listener: (View, Int) -> Unit) { dismissedListener = listener }

    fun start() {
        if (!prefs.getBoolean(doneKey, false)) show(0)
    }

    private fun show(position: Int) {
        if (position == items.size) {
            prefs.edit().putBoolean(doneKey, true).apply()
            return
        }
        val item = items[position]
        Handler(Looper.getMainLooper()).postDelayed({
            val root = activity.window.decorView as ViewGroup
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(config.mask)
                isClickable = true
            }
            box.addView(TextView(activity).apply {
                text = item.content
                textSize = 20f
                setTextColor(config.contentColor)
                setBackgroundColor(Color.WHITE)
                setPadding(32, 32, 32, 32)
            })
            box.addView(Button(activity).apply {
                text = item.dismissText
                setTextColor(config.dismissColor)
                setOnClickListener {
                    root.removeView(box)
                    dismissedListener(item.target, position)
                    show(position + 1)
                }
            })
            root.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            shownListener(item.target, position)
        }, config.delayMillis)
    }
}
