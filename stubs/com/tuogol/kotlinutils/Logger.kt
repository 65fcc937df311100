// Replacement for the maker's kotlinutils library (not served), written from its callers.
package com.tuogol.kotlinutils

import android.util.Log

object Logger {
    private const val TAG = "kotlinutils"

    fun d(message: String) = Log.d(TAG, message)

    fun e(message: String) = Log.e(TAG, message)
}
