/*
 * Drives NetworkBridge, taken from MainActivity's WebView, together with NetworkWatchService,
 * using LoopbackNetworkShadow so that host lookups work on the JVM. start() configures and starts
 * through the bridge, then builds the service from the intent the bridge sent and idles the
 * "net-watch" looper on which the checks run; deliver() hands the next such intent to the same
 * service as a second start command. Every check targets deadUrl, a local port with nothing
 * listening, so each probe fails. The counters on the NetworkWatchService companion are static and
 * get reset after every test, and LinkManager is stopped.
 */
package com.raltavo.template

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetworkShadow::class])
class NetworkWatcherJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = NetworkWatchService.prefs(app)
    private val main get() = shadowOf(Looper.getMainLooper())
    private lateinit var act: MainActivity
    private lateinit var nb: NetworkBridge
    private var svc: ServiceController<NetworkWatchService>? = null
    /**
     * ServerSocket(0) takes a free port and closes it again, so nothing listens there and
     * connections are refused.
     */
    private val deadUrl = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    @Before fun up() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        nb = shadowOf(web).getJavascriptInterface("NetworkBridge") as NetworkBridge
    }

    @After fun down() {
        svc?.destroy(); LinkManager.stop()
        NetworkWatchService.apply {
            failures = 0; outageSince = 0; lastFixAt = 0; fixesLastHour = 0; busy = false; running = false
            lastOk = true; lastCheckAt = 0; lastDetail = ""
        }
    }

    private fun ok(s: String) = assertTrue(s, JSONObject(s).getBoolean("ok"))
    private fun start(cfg: String) {
        ok(nb.configure(cfg)); ok(nb.start())
        // The bridge only sends the start intent; the test builds the service from that intent
        // itself and runs the first start command.
        svc = Robolectric.buildService(NetworkWatchService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idleWatch()
    }
    private fun deliver() { svc!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2); idleWatch() }
    /**
     * Checks run on the looper of a thread named "net-watch"; only a live such thread is picked.
     */
    private fun idleWatch() = shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "net-watch" && it.thread.isAlive }).idle()
    /**
     * log(n) returns a JSON array of entries, newest first.
     */
    private fun logs(n: Int = 500) = JSONArray(nb.log(n)).let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun count(type: String) = logs().count { it.getString("type") == type }
    private fun until(c: () -> Boolean) {
        // Polls up to 1000 times, each advancing the main looper by 100 ms and sleeping 50 ms of
        // real time so that other threads can progress.
        repeat(1000) { if (c()) return; main.idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test fun status() {
        var s = JSONObject(nb.status())
        assertTrue(s.getBoolean("available"))
        // Everything is off by default; granting the notification permission and the battery
        // exemption flips only those two flags, and "failures" reads the static counter directly.
        for (k in listOf("running", "accessibilityOn", "rootChecked", "batteryExempt", "notificationPermission"))
            assertFalse(k, s.getBoolean(k))
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        NetworkWatchService.failures = 3
        s = JSONObject(nb.status())
        assertTrue(s.getBoolean("batteryExempt") && s.getBoolean("notificationPermission"))
        assertEquals(3, s.getInt("failures"))
    }

    @Test fun configureClampsAndKeepsAbsentKeys() {
        ok(nb.configure("""{"intervalSec":5,"failures":99,"cooldownSec":1,"maxPerHour":0,"minMbps":-3,
            "slowEveryMin":999,"sipPort":70000,"sipHost":"  h ","testUrl":"${"x".repeat(400)}","autoFix":true}"""))
        ok(nb.configure("""{"intervalSec":700,"webhookUrl":" ${"y".repeat(600)}"}"""))
        val p = prefs
        // The clamping works like this: intervalSec 700 becomes 600, failures 99 becomes 10,
        // cooldownSec 1 becomes 30, maxPerHour 0 becomes 1, minMbps -3 becomes 0, slowEveryMin 999
        // becomes 120 and sipPort 70000 becomes 65535. Keys missing from the second configure keep
        // the values from the first.
        assertEquals(listOf(600, 10, 30, 1, 0, 120, 65535),
            listOf("intervalSec", "failures", "cooldownSec", "maxPerHour", "minMbps", "slowEveryMin", "sipPort").map { p.getInt(it, -1) })
        // sipHost is trimmed, testUrl is cut to 300 characters and webhookUrl to 500.
        assertEquals(listOf("h", 300, 500), listOf(p.getString("sipHost", ""), p.getString("testUrl", "")!!.length,
            p.getString("webhookUrl", "")!!.length))
        assertTrue(p.getBoolean("autoFix", false))
        assertFalse(JSONObject(nb.configure("{bad")).getBoolean("ok"))
    }

    @Test fun startAndStop() {
        start("""{"testUrl":"$deadUrl","failures":10}""")
        val n = shadowOf(svc!!.get()).lastForegroundNotification
        assertEquals("Watching your connection", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(NetworkWatchService.running && prefs.getBoolean("enabled", false))
        ok(nb.stop())
        // stop() sends a stopService for the watcher; only after destroy are running and the
        // "enabled" preference cleared.
        assertEquals(NetworkWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc!!.destroy(); svc = null
        assertFalse(NetworkWatchService.running || prefs.getBoolean("enabled", true))
        val d = logs().map { it.getString("detail") }
        // With the newest entry first, "Watching stopped" leads the log.
        assertEquals("Watching stopped", d.first()); assertTrue("Watching started" in d)
    }

    @Test fun outageAlertsWithinCooldownAndHourlyCap() {
        start("""{"testUrl":"$deadUrl","failures":2,"cooldownSec":30,"maxPerHour":2,"intervalSec":60}""")
        val outage = logs().single { it.getString("type") == "outage" }.getString("detail")
        assertTrue(outage, outage.startsWith("Internet check failed: ConnectException. Using "))
        val alerts = mutableListOf(count("alert"))
        // Each round moves lastFixAt back by age ms and advances 60 s to run one more check.
        // Alerts go 0 to 1 once failures reach 2, stay at 1 inside the 30 s cooldown, rise to 2
        // after a 31 s backdate, and then stay at 2 because of the limit of two per hour.
        for (age in listOf(0, 0, 31_000, 31_000)) {
            NetworkWatchService.lastFixAt -= age
            main.idleFor(Duration.ofSeconds(60)); idleWatch(); alerts += count("alert")
        }
        assertEquals(listOf(0, 1, 1, 2, 2), alerts)
        // One check from start plus four rounds gives 5 failures; with autoFix off, nothing is
        // logged as type "fix".
        assertEquals(5, NetworkWatchService.failures); assertEquals(0, count("fix"))
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Internet is down" })
    }

    @Test fun checkNowAndTestFix() {
        // Both calls need a running service and report "not_running" before start.
        for (r in listOf(nb.checkNow(), nb.testFix())) assertEquals("not_running", JSONObject(r).getString("error"))
        start("""{"testUrl":"$deadUrl","failures":10,"autoFix":true,"webhookUrl":"$deadUrl"}""")
        ok(nb.checkNow()); deliver()
        // The forced check adds a second failure, which is still below the threshold of 10, so no
        // alert is logged.
        assertEquals(2, NetworkWatchService.failures); assertEquals(0, count("alert"))
        ok(nb.testFix()); deliver()
        // testFix logs an alert, a "fix" entry and an error, newest first; the "fix" entry reports
        // that the webhook to the dead URL was not possible.
        assertEquals(listOf("alert", "fix", "error"), logs().take(3).map { it.getString("type") })
        assertEquals("webhook: not possible", logs()[1].getString("detail"))
    }

    @Test fun accessibilityFix() {
        val cn = ComponentName(app, WifiFixAccessibilityService::class.java)
        // Listing the service in the secure setting makes status report accessibilityOn once the
        // service is connected.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, cn.flattenToString())
        val ac = Robolectric.buildService(WifiFixAccessibilityService::class.java).create().bind()
        try {
            // Here the protected method is looked up on the AccessibilityService base class, then
            // called on the bound service.
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(ac.get())
            // The root window is a single checked, checkable Wi-Fi switch, which the accessibility
            // path clicks twice.
            val sw = AccessibilityNodeInfo.obtain().apply { text = "Wi-Fi"; isCheckable = true; isChecked = true; isClickable = true }
            shadowOf(ac.get()).setRootInActiveWindow(sw)
            start("""{"testUrl":"$deadUrl","failures":10,"autoFix":true}""")
            assertTrue(JSONObject(nb.status()).getBoolean("accessibilityOn"))
            ok(nb.testFix()); svc!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            // Polls instead of idling the watch looper, waiting for the alert to be logged.
            until { count("alert") == 1 }
            assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_CLICK), shadowOf(sw).performedActions)
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(ac.get()).globalActionsPerformed)
            assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(app).nextStartedActivity.action)
            assertEquals("accessibility: tried", logs()[1].getString("detail"))
        } finally { ac.unbind().destroy() }
    }

    @Test fun logNewestFirstBoundedAndCleared() {
        repeat(610) { NetworkWatchService.appendLog(app, "info", "e$it") }
        assertEquals(500, logs(9999).size)
        // After 610 entries only the newest 500 remain, so the oldest kept is e110 (609 minus
        // 499).
        assertEquals(listOf("e609", "e608", "e110"), logs().let { l -> listOf(0, 1, 499).map { l[it].getString("detail") } })
        // A count of 0 or below is treated as 1.
        for (n in listOf(0, -5, 1)) assertEquals(listOf("e609"), logs(n).map { it.getString("detail") })
        assertTrue(nb.clearLog()); assertEquals("[]", nb.log(10))
    }

    @Test fun testRootStoresTheResult() {
        nb.testRoot()
        until { prefs.contains("rootOk") }
        // The expected value comes from running "su -c id" on the host; if su cannot run, false is
        // expected.
        val su = try { ProcessBuilder("su", "-c", "id").start().waitFor() == 0 } catch (_: Exception) { false }
        val s = JSONObject(nb.status())
        assertTrue(s.getBoolean("rootChecked")); assertEquals(su, s.getBoolean("rootOk"))
    }

    @Test fun launchersAndFallbacks() {
        val sa = shadowOf(app)
        fun consent(): String? {
            // openAccessibilitySettings answers "asked" and shows a consent dialog; clicking the
            // positive button starts the settings screen, whose action is returned.
            sa.clearNextStartedActivities(); assertEquals("asked", nb.openAccessibilitySettings()); main.idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); main.idle()
            return sa.nextStartedActivity?.action
        }
        fun all() = listOf(nb.openInternetPanel(), nb.openHotspotSettings(), nb.openVpnSettings(), nb.requestBatteryExemption(), consent())
        // When every screen resolves, each launcher opens its own screen, and
        // requestBatteryExemption answers "ok".
        assertEquals(listOf(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, "android.settings.TETHER_SETTINGS",
            Settings.ACTION_VPN_SETTINGS, "ok", Settings.ACTION_ACCESSIBILITY_SETTINGS), all())
        nb.requestPermissions(); main.idle()
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        // checkActivities(true) makes starts fail for intents that nothing resolves, so each
        // launcher falls back to the general Settings screen; once that is removed too, the four
        // launchers return "" and the consent path starts nothing.
        sa.clearNextStartedActivities(); sa.checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "s.S" } })
        assertEquals(List(5) { Settings.ACTION_SETTINGS }, all())
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Settings.ACTION_SETTINGS), "s")
        assertEquals(listOf("", "", "", "", null), all())
    }

    @Test fun bootReArmsOnlyWithBootStartAndEnabled() {
        // The three cases cover bootStart without enabled, enabled without bootStart, and both;
        // only the last restarts the service on boot.
        for ((boot, en) in listOf(true to false, false to true, true to true)) {
            ok(nb.configure("""{"bootStart":$boot}""")); prefs.edit().putBoolean("enabled", en).commit()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); main.idle()
            assertEquals(boot && en, shadowOf(app).nextStartedService?.component?.className == NetworkWatchService::class.java.name)
        }
    }

    @Test fun slowWifiCheckStopsWithoutWifiLink() {
        // With no Wi-Fi link, the quick test returns -1 and records why in lastQuickError.
        assertEquals(-1.0, SpeedTester.quickWifiMbps(app), 0.0)
        assertEquals("Wi-Fi is not connected", SpeedTester.lastQuickError)
    }
}
