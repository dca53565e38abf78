/*
 * Exposes requestPurchase to page JavaScript; it ignores the sku and only shows a long toast on
 * the UI thread saying purchases are unavailable.
 */
package com.raltavo.template

import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * JavaScript bridge for purchase requests. In-app purchases are not
 * present in this build, so the bridge tells the user so.
 */
class BillingBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun requestPurchase(sku: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, "In-app purchases are not available in this version.",
                Toast.LENGTH_LONG).show()
        }
    }
}
