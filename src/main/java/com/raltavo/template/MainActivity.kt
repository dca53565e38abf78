/*
 * The app's start: one WebView showing the bundled page, with the four JavaScript bridges the
 * page drives the phone through. Relaunched at boot with wrap_boot, it also brings up the side
 * chat overlay.
 */
package com.raltavo.template

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(BillingBridge(this), "BillingBridge")
        web.addJavascriptInterface(CallRecorderBridge(this), "CallRecorderBridge")
        web.addJavascriptInterface(LauncherHelperBridge(this), "LauncherHelperBridge")
        web.addJavascriptInterface(NetworkBridge(this), "NetworkBridge")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
        // AutoStartReceiver already checked the overlay permission before this relaunch.
        if (intent?.getBooleanExtra("wrap_boot", false) == true) {
            try { startService(Intent(this, LiveOverlayService::class.java)) } catch (_: Exception) {}
        }
    }
}
