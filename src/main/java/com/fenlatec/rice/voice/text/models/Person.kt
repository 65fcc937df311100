/*
 * Parcelable contact: a display name and the number kept in unPhone.
 */
package com.fenlatec.rice.voice.text.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Person(val name: String, val unPhone: String?) : Parcelable
