/*
 * Lets the user choose one of several contacts that matched a spoken name. The choice goes to
 * ListeningController.onPersonPicked, which moves the flow on to asking for the text.
 */
package com.fenlatec.rice.voice.text.f

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import com.fenlatec.rice.voice.text.h.ListeningController
import com.fenlatec.rice.voice.text.models.Person
import com.tuogol.voicetexting.R

class PersonPickerDialog : DialogFragment() {
    companion object {
        fun show(fragmentManager: FragmentManager, people: ArrayList<Person>) {
            val dialog = PersonPickerDialog()
            dialog.arguments = Bundle().apply { putParcelableArrayList("people", people) }
            dialog.show(fragmentManager, "pickPerson")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val people = arguments!!.getParcelableArrayList<Person>("people")!!
        return AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.pick_person_title)
                .setItems(people.map { "${it.name} ${it.unPhone}" }.toTypedArray()) { _, which -> ListeningController.onPersonPicked(people[which]) }
                .create()
    }
}
