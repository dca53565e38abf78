/*
 * Drives LauncherHelperBridge, taken from the JavaScript interfaces of MainActivity's WebView,
 * against a LauncherHelperService that each test builds and connects by hand through on(). home()
 * configures three pages and sends a window event from "com.home" so the service counts as at
 * home, window() installs a scrollable node whose action results the test chooses, and st() reads
 * fields from the bridge's status JSON. Bridge calls that move pages post their work to the main
 * looper, so idle() must run before performed actions or counters are checked. The counters and
 * flags live on the LauncherHelperService companion and outlive any one service, which is why
 * reset() zeroes them after every test.
 */
package com.raltavo.template

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SCROLLED as SCROLLED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED as WINDOW
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD as BACK
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD as FWD
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class LauncherHelperJobsTest {
    /**
     * setup() runs the activity through its full start, so the WebView and its JavaScript
     * interfaces exist before the bridge is looked up.
     */
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The WebView is the first child of the content view; the bridge is the object registered on
     * it under the name "LauncherHelperBridge".
     */
    private val b = shadowOf(act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        .getJavascriptInterface("LauncherHelperBridge") as LauncherHelperBridge
    private val ok = """{"ok":true}"""
    /**
     * Held so that reset() can unbind and destroy the service that on() created.
     */
    private var ctl: ServiceController<LauncherHelperService>? = null

    /** The system binds the service and calls its protected onServiceConnected. */
    private fun on(): LauncherHelperService {
        val c = Robolectric.buildService(LauncherHelperService::class.java).create().also { ctl = it }
        // getDeclaredMethod finds only a method declared on LauncherHelperService itself, so this
        // calls the service's own override rather than the inherited one.
        LauncherHelperService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(c.get())
        return c.get()
    }
    private fun LauncherHelperService.ev(t: Int, p: String, from: Int = 0, n: Int = 0) =
        onAccessibilityEvent(AccessibilityEvent(t).apply { packageName = p; fromIndex = from; itemCount = n })
    private fun LauncherHelperService.home() {
        b.setConfig("""{"launcherPkg":"com.home","pages":["A","B","C"]}"""); ev(WINDOW, "com.home")
    }
    /** A window whose child is the launcher's scrollable node; [acts] answers each action. */
    private fun LauncherHelperService.window(acts: (Int) -> Boolean = { true }) =
        AccessibilityNodeInfo.obtain().also { n ->
            n.isScrollable = true
            // performAction on this node returns whatever acts gives for that action, and the
            // shadow records every action in performedActions whether it succeeds or not.
            shadowOf(n).setOnPerformActionListener { a, _ -> acts(a) }
            // The root itself is not scrollable; the scrollable node sits one level down as its
            // only child.
            shadowOf(this).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(n) })
        }
    /**
     * Values come back as raw JSON types, so Int fields compare equal to Int and Boolean fields to
     * Boolean inside the expected lists.
     */
    private fun st(vararg k: String) = JSONObject(b.status()).let { s -> k.map { s[it] } }
    private fun err(a: String) = JSONObject(a)["error"]
    /**
     * Runs main-looper tasks, including delayed ones, for up to five seconds of looper time.
     */
    private fun idle() = ShadowLooper.idleMainLooper(5, SECONDS)

    @After fun reset() {
        ctl?.run { get().onUnbind(null); destroy() }
        // These are static fields that persist across tests in the same JVM, so any state one test
        // leaves behind would leak into the next.
        with(LauncherHelperService) {
            atHome = false; busy = false; learning = false; posFromEvents = false; scanning = false
            lastPkg = ""; learnedPkg = ""; scanError = ""; pos = 0; counted = 0; scanCount = 0
            sOk = 0; sRefused = 0; sNoRoot = 0; sNoNode = 0; gOk = 0; gCancelled = 0; gRefused = 0
        }
    }

    @Test fun statusEvenWhileOff() {
        b.setConfig("""{"launcherPkg":"com.home"}""")
        Settings.Secure.putString(act.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(act, LauncherHelperService::class.java).flattenToString())
        // Status answers before any service exists: "a11y" stays false even though the secure
        // setting lists the service, and it turns true only once on() connects it.
        assertEquals(listOf(false, "com.home", false, 0, 0, 0, 0), st("a11y", "launcherPkg", "atHome", "pos", "launcherPages", "sOk", "gOk"))
        on()
        assertEquals(listOf(true), st("a11y"))
    }

    @Test fun configKeepsLauncherPkgAndRejectsBadJson() {
        val s = on()
        b.setConfig("""{"launcherPkg":"com.home"}""")
        // A config without launcherPkg keeps the earlier one, while "pages" alone sets maxPages to
        // the list size, 2.
        assertEquals(ok, b.setConfig("""{"pages":["A","B"]}"""))
        assertEquals(listOf("com.home", 2), listOf(st("launcherPkg")[0], s.maxPages()))
        // An empty launcherPkg is stored as given and clears the launcher.
        b.setConfig("""{"launcherPkg":""}""")
        assertEquals(listOf(""), st("launcherPkg"))
        assertEquals(false, JSONObject(b.setConfig("{bad")).getBoolean("ok"))
    }

    @Test fun goToPage() {
        assertEquals("helper_off", err(b.goToPage(0)))
        val s = on().apply { home() }
        val n = s.window()
        // With three pages, index 3 is out of range; the error reports the page count 3.
        val e = JSONObject(b.goToPage(3))
        assertEquals(listOf("no_such_page", 3), listOf(e["error"], e["pages"]))
        // Moving from page 0 to 2 queues two forward scrolls and returns at once; a second request
        // before idle() is refused with "busy".
        assertEquals(ok, b.goToPage(2))
        assertEquals("busy", err(b.goToPage(1)))
        idle()
        assertEquals(listOf(FWD, FWD), shadowOf(n).performedActions)
        assertEquals(listOf(2, 2, false), st("pos", "sOk", "busy"))
        // With no root window, movement falls back to a gesture: going from page 2 to 1 dispatches
        // one gesture, sNoRoot counts the missing root, and completing its callback counts gOk and
        // sets pos to 1.
        shadowOf(s).setRootInActiveWindow(null)
        assertEquals(ok, b.goToPage(1)); idle()
        val g = shadowOf(s).gesturesDispatched
        g[0].callback().onCompleted(null)
        assertEquals(listOf(1, 1, 1, 1), listOf(g.size) + st("pos", "sNoRoot", "gOk"))
    }

    @Test fun testSwipeGoesHomeThenForwardAndBack() {
        val s = on()
        val n = s.window()
        assertEquals(ok, b.testSwipe()); idle()
        // testSwipe first performs the home global action, then one forward and one backward
        // scroll, ending on page 0 with two successful scrolls.
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
        assertEquals(listOf(FWD, BACK), shadowOf(n).performedActions)
        assertEquals(listOf(0, 2, false), st("pos", "sOk", "busy"))
    }

    @Test fun scanCountsPagesAndCancelClearAnswerOkWhileOff() {
        // cancelScan and clearScan answer ok even with no service, while scanPages reports
        // "helper_off".
        assertEquals(listOf(ok, ok, "helper_off"), listOf(b.cancelScan(), b.clearScan(), err(b.scanPages())))
        val s = on().apply { home() }
        var left = 3
        // left is decremented only for FWD, so the first three forward scrolls succeed and the
        // fourth is refused; every other action, BACK included, is refused.
        val n = s.window { it == FWD && left-- > 0 }
        assertEquals(ok, b.scanPages()); idle()
        // The scan first tries one backward scroll, then scrolls forward until refused: three
        // successes plus the start page give 4 pages, and pos ends at 3.
        assertEquals(listOf(BACK, FWD, FWD, FWD, FWD), shadowOf(n).performedActions)
        assertEquals(listOf(4, 3, false, ""), st("launcherPages", "pos", "scanning", "scanError"))
        // The scanned count of 4 overrides the 3 pages set by home().
        assertEquals(4, s.maxPages())
        b.clearScan()
        assertEquals(listOf(0, 0), st("launcherPages", "scanCount"))
        b.scanPages()
        // scanning is already true when scanPages returns, before the looper runs; cancelling and
        // then idling leaves no pages counted and clears busy.
        assertEquals(listOf(true), st("scanning"))
        b.cancelScan(); idle()
        assertEquals(listOf(false, false, 0), st("scanning", "busy", "launcherPages"))
    }

    @Test fun learnAndForgetHome() {
        // Makes the home-intent query resolve to package "com.home", which learnHome then waits to
        // see in a window event.
        shadowOf(act.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.home"; name = "Home" } })
        val s = on()
        assertEquals(ok, b.learnHome())
        // A window event from another package leaves learning on and the launcher unset; only the
        // event from "com.home" ends learning and sets atHome.
        s.ev(WINDOW, "com.other")
        assertEquals(listOf(true, ""), st("learning", "launcherPkg"))
        s.ev(WINDOW, "com.home")
        assertEquals(listOf(false, "com.home", true), st("learning", "launcherPkg", "atHome"))
        assertEquals(ok, b.forgetHome())
        assertEquals(listOf("", false), st("launcherPkg", "atHome"))
    }

    /**
     * openAccessibilitySettings shows a consent dialog first and starts no activity until its
     * positive button is clicked.
     */
    @Test fun launchersShowConsentFirst() {
        val sa = shadowOf(act)
        b.openAccessibilitySettings()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf(true, true, null), listOf(d.isShowing,
            shadowOf(d).message.contains("swipe your home screen"), sa.nextStartedActivity))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, sa.nextStartedActivity.action)
        b.openBatterySettings()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, sa.nextStartedActivity.action)
        b.openAppSettings()
        val i = sa.nextStartedActivity
        // App settings are opened for this app's own package through a "package:" URI.
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.raltavo.template"), listOf(i.action, i.dataString))
    }

    @Test fun launcherScrollEventsSetPosAndRefusedScrollSwipes() {
        val s = on().apply { home() }
        val n = s.window { false }
        // An event from another package and one from "com.home" with itemCount 0 both leave pos
        // unchanged; only the third event, index 2 of 3, sets it.
        s.ev(SCROLLED, "com.other", 2, 3); s.ev(SCROLLED, "com.home", 2, 0)
        assertEquals(listOf(0, false), st("pos", "posFromEvents"))
        s.ev(SCROLLED, "com.home", 2, 3)
        assertEquals(listOf(2, true), st("pos", "posFromEvents"))
        // The backward scroll is refused, so one gesture is dispatched instead; pos becomes 1,
        // posFromEvents is cleared and sRefused counts the refusal.
        b.goToPage(1); idle()
        assertEquals(listOf(BACK), shadowOf(n).performedActions)
        assertEquals(listOf(1, false, 1, 1), st("pos", "posFromEvents", "sRefused") + shadowOf(s).gesturesDispatched.size)
    }

    @Test fun scanThatCannotRunSaysWhy() {
        val s = on()
        // A root with no scrollable child makes scanPages answer "unsupported" at once, with
        // scanError "no_node".
        shadowOf(s).setRootInActiveWindow(AccessibilityNodeInfo.obtain())
        s.home()
        assertEquals(listOf("unsupported", "no_node"), listOf(err(b.scanPages())) + st("scanError"))
        // With no root and a different package in front, scanPages still answers ok, and the
        // failure shows up only after idle() as scanError "no_root", with no pages counted.
        shadowOf(s).setRootInActiveWindow(null); s.ev(WINDOW, "com.other")
        assertEquals(ok, b.scanPages()); idle()
        assertEquals(listOf("no_root", 1, false, 0), st("scanError", "sNoRoot", "busy", "launcherPages"))
    }
}
