// Stand-in for the app store's billing service (not rebuilt here). It answers unpaid; only a
// test's own call may set paid.
package billing

import android.app.Activity

object BillingStandIn {
    var paid = false

    fun purchase(activity: Activity, sku: String, done: (Boolean) -> Unit) = done(paid)
}
