/*
 * Recolours a drawable; mutate keeps the filter from spreading to drawables that share its state.
 */
package com.fenlatec.rice.voice.text.h

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

object DrawableTinter {
    fun tint(color: Int, drawable: Drawable): Drawable = drawable.mutate().apply { setColorFilter(color, PorterDuff.Mode.SRC_IN) }
}
