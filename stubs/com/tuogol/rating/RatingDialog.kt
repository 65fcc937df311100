// Replacement for the maker's rating library (not served), written from its callers: stars, then
// the feedback step or the thanks with the rate button (id 5). Stars mark the app rated (KEY_RATED).
package com.tuogol.rating

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

class RatingDialog : DialogFragment() {

    interface RatingDialogListener {
        fun onRatingDialogButton(buttonId: Int, dialog: RatingDialog?)
        fun onRatingFeedback(rating: Int, feedback: String)
        fun shouldShowRatingStep(rating: Int): Boolean
    }

    enum class RatingTheme(val background: Int) { LIGHT(Color.WHITE) }

    companion object {
        const val KEY_RATED = "rating_dialog_rated"
        const val BUTTON_RATE = 5

        fun show(fragmentManager: FragmentManager, theme: RatingTheme, title: String, message: String, thanks: String, cancelable: Boolean) {
            val dialog = RatingDialog()
            dialog.arguments = Bundle().apply {
                putSerializable("theme", theme)
                putStringArray("texts", arrayOf(title, message, thanks))
            }
            dialog.isCancelable = cancelable
            dialog.show(fragmentManager, "rating")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val (title, text, thanks) = arguments!!.getStringArray("texts")!!
        val context = activity!!
        val listener = context as RatingDialogListener
        val message = TextView(context).apply { this.text = text }
        val stars = RatingBar(context).apply { numStars = 5; stepSize = 1f }
        val feedback = EditText(context).apply { visibility = View.GONE }
        val button = Button(context).apply { visibility = View.GONE }
        stars.setOnRatingBarChangeListener { _, value, _ ->
            val rating = value.toInt()
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_RATED, true).apply()
            stars.isEnabled = false
            if (listener.shouldShowRatingStep(rating)) {
                feedback.visibility = View.VISIBLE
                button.text = "Send"
                button.setOnClickListener {
                    listener.onRatingFeedback(rating, feedback.text.toString())
                    dismiss()
                }
            } else {
                message.text = thanks
                button.text = "Rate"
                button.setOnClickListener { listener.onRatingDialogButton(BUTTON_RATE, this) }
            }
            button.visibility = View.VISIBLE
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 24)
            setBackgroundColor((arguments!!.getSerializable("theme") as RatingTheme).background)
            addView(message)
            addView(stars, LinearLayout.LayoutParams(-2, -2))
            addView(feedback)
            addView(button)
        }
        return AlertDialog.Builder(context).setTitle(title).setView(layout).create()
    }
}
