/*
 * Dialog with the current message text in an editable field. OK hands the edited text to
 * ListeningController.onMessageEdited, which displays it and asks for confirmation again. Cancel
 * ends the flow through onCancelled.
 */
package com.fenlatec.rice.voice.text.f

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.fenlatec.rice.voice.text.h.ListeningController
import com.fenlatec.rice.voice.text.models.Message
import com.tuogol.voicetexting.R

class EditMessageDialog : DialogFragment() {
    companion object {
        fun show(fragmentManager: FragmentManager, message: Message) {
            val dialog = EditMessageDialog()
            // The message travels in the arguments bundle, so the fragment still has it when it is
            // rebuilt after a configuration change.
            dialog.arguments = Bundle().apply { putParcelable("message", message) }
            dialog.show(fragmentManager, "editMessage")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only the text is edited; the controller builds the recipient and date itself when the
        // message is confirmed.
        val edit = EditText(activity).apply { setText(arguments!!.getParcelable<Message>("message")!!.text) }
        return AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.edit_message_title)
                .setView(edit)
                .setPositiveButton(R.string.common_ok) { _, _ -> ListeningController.onMessageEdited(edit.text.toString()) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> ListeningController.onCancelled() }
                .create()
    }
}
