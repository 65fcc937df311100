// Replacement for the maker's kotlinutils library (not served), written from its callers.
package com.tuogol.kotlinutils

import android.content.Context

object ContextKeeper {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun get(): Context = context
}
