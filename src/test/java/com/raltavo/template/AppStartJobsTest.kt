/*
 * Robolectric tests that drive the app's start-up paths from outside: MainActivity's WebView page
 * and its four bridges, the billing bridge's toast, the boot receiver's relaunch, the overlay
 * service's speech count and the VPN consent activity. Each test builds real components through
 * Robolectric controllers, then reads what they left behind through shadows: started activities
 * and services, toasts, window views and text-to-speech records. TvVpnService.lastError is static,
 * so it outlives a test and is cleared after each one.
 */
package com.raltavo.template

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AppStartJobsTest {
    /**
     * Intents that the components start are queued on this application and read back with
     * shadowOf(app), one per call.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The consent activity's refusal path writes "not_permitted" here; without this reset, one
     * test's value would be seen by the next.
     */
    @After fun reset() { TvVpnService.lastError = "" }

    /**
     * The WebView must be the first child of the content view; the cast throws if MainActivity
     * adds anything before it.
     */
    private fun web(a: Activity) =
        a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun startShowsPageWithFourBridges() {
        val web = web(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val s = shadowOf(web)
        assertEquals("file:///android_asset/index.html", s.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(s.getJavascriptInterface("BillingBridge") is BillingBridge)
        assertTrue(s.getJavascriptInterface("CallRecorderBridge") is CallRecorderBridge)
        assertTrue(s.getJavascriptInterface("LauncherHelperBridge") is LauncherHelperBridge)
        assertTrue(s.getJavascriptInterface("NetworkBridge") is NetworkBridge)
        // The page is read straight from the assets, because the loaded URL alone does not show
        // that the page calls status() and the purchase method.
        val page = app.assets.open("index.html").bufferedReader().readText()
        assertTrue(page.contains("status()") && page.contains("BillingBridge.requestPurchase"))
    }

    @Test fun purchaseRequestSaysNotAvailable() {
        val web = web(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        (shadowOf(web).getJavascriptInterface("BillingBridge") as BillingBridge).requestPurchase("pro")
        // Runs pending main-looper work, so a toast that the bridge posts to the main thread is
        // shown before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals("In-app purchases are not available in this version.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sideChatRelaunchesAfterBootOnlyWhenEnabled() {
        ShadowSettings.setCanDrawOverlays(true)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The first delivery runs while the "lt_boot" preference is still unset, and it must
        // launch nothing.
        AutoStartReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)
        // commit() writes synchronously, so the next onReceive reads the flag as true.
        AutoStartReceiver.prefs(app).edit().putBoolean("lt_boot", true).commit()
        AutoStartReceiver().onReceive(app, boot)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertTrue(launch.getBooleanExtra("wrap_boot", false))
        // MainActivity is built from the relaunch intent itself, so it sees wrap_boot and must
        // then start LiveOverlayService.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertEquals(LiveOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun overlaySpeaksTextsAndCountsOnlyDone() {
        ShadowSettings.setCanDrawOverlays(true)
        val c = Robolectric.buildService(LiveOverlayService::class.java, Intent().putExtra("text", "hi"))
            .create().startCommand(0, 1)
        c.withIntent(Intent().putExtra("text", "bye")).startCommand(0, 2)
        val svc = c.get()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val st = shadowOf(tts)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
        val view = wm.views.single() as TextView
        // Text-to-speech has not initialised yet, so nothing is spoken: the label already shows
        // the latest text but counts 0 of the 2 queued.
        assertEquals("bye\n(0/2 spoken)", view.text.toString())
        // The SUCCESS init flushes both queued texts in order, and the count reaches 2 of 2.
        st.onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("hi", "bye"), st.spokenTextList)
        assertEquals(2, svc.nSpoken)
        assertEquals("bye\n(2/2 spoken)", view.text.toString())
        // An error reported for an utterance leaves the count at 2, so only completed utterances
        // raise it.
        @Suppress("DEPRECATION") st.utteranceProgressListener.onError("lt_2")
        ShadowLooper.idleMainLooper()
        assertEquals(2, svc.nSpoken)
        c.destroy()
        // Destroying the service must shut text-to-speech down and remove its overlay view from
        // the window manager.
        assertTrue(st.isShutdown && wm.views.isEmpty())
    }

    /**
     * The extras given here are the ones the activity must pass on unchanged in TvVpnService's
     * start intent.
     */
    private fun vpnActivity() = Robolectric.buildActivity(TvVpnPermissionActivity::class.java,
        Intent().putExtra("host", "127.0.0.1").putExtra("port", 1080).putExtra("full", true)).setup().get()

    @Test fun vpnConsentGivenStartsTunnel() {
        // With prepare returning null, onCreate takes the already-consented path: it starts the
        // service and finishes without showing a screen.
        ShadowVpnService.setPrepareResult(null)
        val a = vpnActivity()
        val svc = shadowOf(app).nextStartedService
        assertEquals(TvVpnService::class.java.name, svc.component?.className)
        assertEquals(TvVpnService.ACTION_START, svc.action)
        assertEquals("127.0.0.1", svc.getStringExtra("host"))
        assertEquals(1080, svc.getIntExtra("port", 0))
        assertTrue(svc.getBooleanExtra("full", false) && a.isFinishing)
    }

    /**
     * The activity must stay open while the consent screen is up, and feeding a result back for
     * that screen's intent must close it, whatever the result code.
     */
    private fun answer(code: Int) = vpnActivity().also {
        assertFalse(it.isFinishing)
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, code, null)
        assertTrue(it.isFinishing)
    }

    @Test fun vpnConsentScreenRefusedOrGranted() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        answer(Activity.RESULT_CANCELED)
        assertEquals("not_permitted", TvVpnService.lastError)
        // A refusal records "not_permitted" and starts no service.
        assertNull(shadowOf(app).nextStartedService)
        // A fresh activity, granted this time, must forward the start action and the port just as
        // the no-consent path does.
        answer(Activity.RESULT_OK)
        val svc = shadowOf(app).nextStartedService
        assertEquals(TvVpnService.ACTION_START, svc.action)
        assertEquals(1080, svc.getIntExtra("port", 0))
    }
}
