/*
 * Builds the settings screen in code as a vertical column of check boxes. Each box shows one
 * stored flag and writes it back on change, with no save button.
 */
package com.fenlatec.rice.voice.text.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.CheckBox
import android.widget.LinearLayout
import com.fenlatec.rice.voice.text.h.Prefs
import com.tuogol.voicetexting.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        addSetting(layout, R.string.settings_dark_theme, Prefs.isDarkTheme(), Prefs::setDarkTheme)
        addSetting(layout, R.string.settings_history, Prefs.isSmsHistoryEnabled(), Prefs::setSmsHistoryEnabled)
        addSetting(layout, R.string.settings_queue_mode, Prefs.isQueueMode(), Prefs::setQueueMode)
        // This box reads isMessageQueueOn and writes through setQueueHold, both on the same
        // queue-hold key.
        addSetting(layout, R.string.settings_message_queue, Prefs.isMessageQueueOn(), Prefs::setQueueHold)
        setContentView(layout)
    }

    private fun addSetting(layout: LinearLayout, label: Int, checked: Boolean, set: (Boolean) -> Unit) {
        layout.addView(CheckBox(this).apply {
            setText(label)
            isChecked = checked
            // Each change is saved at once. It also sets RESULT_OK, so the caller's
            // onActivityResult runs its theme check, and broadcasts SETTINGS_CHANGE, so a running
            // main screen can update its icons.
            setOnCheckedChangeListener { _, on ->
                set(on)
                setResult(RESULT_OK)
                sendBroadcast(Intent("com.fenlatec.rice.voice.text.SETTINGS_CHANGE"))
            }
        })
    }
}
