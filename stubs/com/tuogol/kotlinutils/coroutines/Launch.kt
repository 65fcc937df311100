// Replacement for the maker's kotlinutils library (not served), written from its callers:
// runs the block on the main thread, where its delays are posted to the main looper.
package com.tuogol.kotlinutils.coroutines

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI

fun launch(block: suspend CoroutineScope.() -> Unit): Job = kotlinx.coroutines.experimental.launch(UI, block = block)
