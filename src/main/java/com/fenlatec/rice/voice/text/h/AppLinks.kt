/*
 * Opens store pages by firing a VIEW intent on a market: URI, either the publisher search or this
 * package's details page.
 */
package com.fenlatec.rice.voice.text.h

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tuogol.voicetexting.R

object AppLinks {
    fun openMore(context: Context) = open(context, "market://search?q=pub:" + context.getString(R.string.store_publisher))

    fun openRatingPage(context: Context) = open(context, "market://details?id=" + context.packageName)

    private fun open(context: Context, uri: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}
