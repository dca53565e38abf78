package com.raltavo.template

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, not a test: launches MainActivity under Robolectric, the host, and prints the page
 * it loaded, the bridges registered on its WebView and each bridge's status() reply.
 * Run alone: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val shadow = shadowOf(web)
        println("page: " + shadow.lastLoadedUrl)
        for (name in listOf("BillingBridge", "CallRecorderBridge", "LauncherHelperBridge", "NetworkBridge")) {
            val bridge = shadow.getJavascriptInterface(name) ?: continue
            val status = bridge.javaClass.methods.firstOrNull { it.name == "status" && it.parameterCount == 0 }
            println("bridge $name" + if (status != null) ": " + status.invoke(bridge) else "")
        }
    }
}
