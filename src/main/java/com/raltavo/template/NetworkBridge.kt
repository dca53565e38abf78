/*
 * Exposes methods to a web page's JavaScript that read and change the background network watcher,
 * the link-sharing proxy, the speed tester and the TV link, and that open system settings screens
 * for manual recovery. Most calls return a JSON string with an "ok" flag and, on failure, an
 * "error" text, so exceptions are turned into answers instead of reaching the page. Watcher
 * settings and the root result are written to the watch service's preferences, and TV details to
 * the auto-start receiver's preferences. Live state is read from static fields on the service
 * objects and returned as JSON for the page to render.
 */
package com.raltavo.template

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * The JavaScript bridge for the network watcher (checks the connection and
 * fixes Wi-Fi, with a log of every fix), link sharing through the built-in
 * proxy, speed tests and the TV link.
 *
 * Methods that start background work first check that CHANGE_WIFI_STATE is
 * declared in the manifest.
 */
class NetworkBridge(private val activity: Activity) {

    /**
     * Reads the permissions this package requests in its own manifest, which is what is declared,
     * not what the user has granted. A failed lookup or a null permission list yields false.
     */
    private fun declared(): Boolean = try {
        val info = activity.packageManager.getPackageInfo(
            activity.packageName, PackageManager.GET_PERMISSIONS
        )
        info.requestedPermissions?.contains(Manifest.permission.CHANGE_WIFI_STATE) == true
    } catch (_: Exception) {
        false
    }

    /**
     * Settings written here go into the preferences object that the watch service hands out, under
     * the keys in the companion object.
     */
    private fun p(): SharedPreferences = NetworkWatchService.prefs(activity)

    /** Cheap, side-effect-free: lets the page decide whether to show the panel. */
    @JavascriptInterface
    fun isAvailable(): Boolean = declared()

    /** Everything the panel renders, in one call. */
    @JavascriptInterface
    fun status(): String {
        // Fields are put one by one; if any step throws, the fields already put stay, "available"
        // is overwritten with false and an "error" entry is added, so the page still gets
        // parseable JSON.
        val out = JSONObject()
        try {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val now = System.currentTimeMillis()
            out.put("available", declared())
            out.put("sdk", Build.VERSION.SDK_INT)
            out.put("maker", Build.MANUFACTURER ?: "")
            // Values from here through slowStrikes come from static fields on the watch service,
            // not from saved preferences.
            out.put("running", NetworkWatchService.running)
            out.put("lastCheckAt", NetworkWatchService.lastCheckAt)
            out.put("lastOk", NetworkWatchService.lastOk)
            out.put("detail", NetworkWatchService.lastDetail)
            out.put("failures", NetworkWatchService.failures)
            out.put("outageSince", NetworkWatchService.outageSince)
            out.put("fixesLastHour", NetworkWatchService.fixesLastHour)
            out.put("busy", NetworkWatchService.busy)
            out.put("lastSpeedMbps", NetworkWatchService.lastSpeedMbps)
            out.put("lastSpeedAt", NetworkWatchService.lastSpeedAt)
            out.put("slowStrikes", NetworkWatchService.slowStrikes)
            // Apps can toggle Wi-Fi directly only up to Android 9.
            out.put("directToggle", Build.VERSION.SDK_INT <= 28)
            out.put(
                "accessibilityOn",
                WifiFixAccessibilityService.isEnabled(activity)
            )
            // contains() tells "never tested" apart from "tested and failed": before testRoot has
            // stored a result, rootChecked is false and rootOk falls back to false.
            out.put("rootChecked", p().contains(KEY_ROOT_OK))
            out.put("rootOk", p().getBoolean(KEY_ROOT_OK, false))
            out.put("batteryExempt", pm.isIgnoringBatteryOptimizations(activity.packageName))
            // Below Android 13 notifications need no runtime grant, so the short-circuit reports
            // true there without checking.
            out.put(
                "notificationPermission",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
            )
            // now was read before the other fields and is sent with them as the device's current
            // time in milliseconds.
            out.put("now", now)
        } catch (e: Exception) {
            out.put("available", false).put("error", "status_failed: ${e.message}")
        }
        return out.toString()
    }

    /** Save the watcher settings that are present, clamped to their allowed ranges. */
    @JavascriptInterface
    fun configure(json: String): String = try {
        // Malformed JSON throws here and nothing is saved. A field of the wrong type throws before
        // apply(), so the edits already queued are dropped too and the call reports ok false.
        val src = JSONObject(json)
        val ed = p().edit()
        // Out-of-range numbers are clamped, not rejected: an intervalSec of 5 is stored as 15 and
        // one of 900 as 600. Keys absent from the input keep their saved values.
        if (src.has("intervalSec")) ed.putInt(KEY_INTERVAL, src.getInt("intervalSec").coerceIn(15, 600))
        if (src.has("failures")) ed.putInt(KEY_FAILURES, src.getInt("failures").coerceIn(1, 10))
        if (src.has("cooldownSec")) ed.putInt(KEY_COOLDOWN, src.getInt("cooldownSec").coerceIn(30, 3600))
        if (src.has("maxPerHour")) ed.putInt(KEY_MAXHOUR, src.getInt("maxPerHour").coerceIn(1, 30))
        if (src.has("autoFix")) ed.putBoolean(KEY_AUTOFIX, src.getBoolean("autoFix"))
        if (src.has("pro")) ed.putBoolean(KEY_PRO, src.getBoolean("pro"))
        if (src.has("bootStart")) ed.putBoolean(KEY_BOOT, src.getBoolean("bootStart"))
        if (src.has("wakeTest")) ed.putBoolean(KEY_WAKETEST, src.getBoolean("wakeTest"))
        // Slow-network checks.
        if (src.has("slowCheck")) ed.putBoolean(KEY_SLOWCHECK, src.getBoolean("slowCheck"))
        // The slow-check limits use WatchPolicy's clamps instead of ranges written inline.
        if (src.has("minMbps")) ed.putInt(KEY_MIN_MBPS, WatchPolicy.clampMinMbps(src.getInt("minMbps")))
        if (src.has("slowEveryMin"))
            ed.putInt(KEY_SLOW_EVERY, WatchPolicy.clampSlowMinutes(src.getInt("slowEveryMin")))
        if (src.has("testUrl"))
            // Strings are trimmed and then cut, so a 350-character URL is stored as its first 300
            // characters; no format check is made.
            ed.putString(KEY_TEST_URL, src.getString("testUrl").trim().take(300))
        if (src.has("sipHost"))
            ed.putString(KEY_SIP_HOST, src.getString("sipHost").trim().take(200))
        if (src.has("sipPort"))
            // The clamp admits 0: -1 is stored as 0 and 70000 as 65535.
            ed.putInt(KEY_SIP_PORT, src.getInt("sipPort").coerceIn(0, 65535))
        if (src.has("webhookUrl"))
            ed.putString(KEY_WEBHOOK, src.getString("webhookUrl").trim().take(500))
        // apply() commits every accepted key together and writes to disk asynchronously.
        ed.apply()
        JSONObject().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "bad_config").toString()
    }

    @JavascriptInterface
    fun start(): String = try {
        // Sends ACTION_START to the watch service through a foreground-service start; only the
        // intent dispatch is checked, not whether watching actually began.
        if (!declared()) JSONObject().put("ok", false).put("error", "not_available").toString()
        else {
            val intent = Intent(activity, NetworkWatchService::class.java)
                .setAction(NetworkWatchService.ACTION_START)
            activity.startForegroundService(intent)
            JSONObject().put("ok", true).toString()
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", "start_failed: ${e.message}").toString()
    }

    @JavascriptInterface
    fun stop(): String = try {
        // Clear the enabled flag, then stop the background service.
        p().edit().putBoolean(KEY_ENABLED, false).apply()
        activity.stopService(Intent(activity, NetworkWatchService::class.java))
        // The log entry is written by the bridge itself, so it is added even when the service was
        // not running.
        NetworkWatchService.appendLog(activity, "info", "Watching stopped")
        JSONObject().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "stop_failed").toString()
    }

    /**
     * Forwards a one-shot action to the watch service with a plain startService. When the
     * service's running flag is false, it refuses with not_running instead of starting the
     * service.
     */
    private fun poke(action: String): String = try {
        if (!NetworkWatchService.running) {
            JSONObject().put("ok", false).put("error", "not_running").toString()
        } else {
            activity.startService(Intent(activity, NetworkWatchService::class.java).setAction(action))
            JSONObject().put("ok", true).toString()
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "failed").toString()
    }

    @JavascriptInterface
    fun checkNow(): String = poke(NetworkWatchService.ACTION_CHECK)

    /** Runs the Wi-Fi fix once, on demand. */
    @JavascriptInterface
    fun testFix(): String = poke(NetworkWatchService.ACTION_FIX)

    @JavascriptInterface
    fun log(limit: Int): String =
        NetworkWatchService.readLog(activity, limit.coerceIn(1, 500)).toString()

    @JavascriptInterface
    fun clearLog(): Boolean = try {
        // The boolean from delete() is not used, so a missing log file still returns true; only a
        // thrown exception returns false.
        File(activity.filesDir, NetworkWatchService.LOG_FILE).delete()
        true
    } catch (_: Exception) {
        false
    }

    /** Runs `su -c id` on a background thread and stores whether root works. */
    @JavascriptInterface
    fun testRoot() {
        // The call returns at once; the result reaches the page only through status(), as
        // rootChecked and rootOk, after the thread stores it.
        Thread {
            val ok = try {
                // Error output is merged into standard output; neither is read, and only the exit
                // code decides the result.
                val p = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
                // Waits at most 20 seconds, so a su prompt left unanswered counts as a failure. A
                // process still running at the timeout, or one that exited non-zero, is destroyed.
                val done = p.waitFor(20, TimeUnit.SECONDS)
                val pass = done && p.exitValue() == 0
                if (!pass) p.destroy()
                pass
            } catch (_: Exception) {
                false
            }
            p().edit().putBoolean(KEY_ROOT_OK, ok).apply()
        }.start()
    }

    // ----- manual-recovery launchers -----
    // Each launcher returns the action it opened, or "" when none could be opened.

    private fun open(vararg actions: String): String {
        // Tries each action in order and returns the first one whose startActivity does not throw.
        // For example, when the internet panel cannot be started, the Wi-Fi settings action is
        // tried next.
        for (a in actions) {
            try {
                activity.startActivity(Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return a
            } catch (_: Exception) {
            }
        }
        return ""
    }

    /** Open the system internet panel on Android 10+; otherwise open Wi-Fi settings. */
    @JavascriptInterface
    fun openInternetPanel(): String {
        // Before Android 10 the first and second choices are both Wi-Fi settings, so the general
        // settings screen is the only other fallback.
        val first = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Panel.ACTION_INTERNET_CONNECTIVITY
        } else {
            Settings.ACTION_WIFI_SETTINGS
        }
        return open(first, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_SETTINGS)
    }

    @JavascriptInterface
    fun openAccessibilitySettings(): String {
        // Only shows the consent request. The returned "asked" says nothing about whether the user
        // agreed or whether accessibility is now on; status() reports that later as
        // accessibilityOn.
        AccessibilityConsent.ask(
            activity,
            "open your Wi-Fi panel and tap the Wi-Fi switch when your connection has failed.",
            "It does not read or collect anything else, and nothing it sees leaves your phone."
        )
        return "asked"
    }

    @JavascriptInterface
    fun requestBatteryExemption(): String = try {
        // Asks directly for this package's exemption. If that screen cannot be started, it falls
        // back to the exemption list and then to general settings, returning that action or an
        // empty string.
        activity.startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${activity.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        "ok"
    } catch (_: Exception) {
        open(
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            Settings.ACTION_SETTINGS
        )
    }

    @JavascriptInterface
    fun requestPermissions() {
        // WebView calls JavaScript interface methods on a background thread, so the request is
        // posted to the UI thread. The user's answer arrives in the activity's permission
        // callback, not here, and nothing is requested when the permission is already granted.
        activity.runOnUiThread {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            RC_NOTIFICATIONS
                        )
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("RaltaVoNet", "requestPermissions: ${e.message}")
            }
        }
    }

    // ===== LINK SHARE: per-link status, speed tests and the built-in proxy ====

    /** The device's network links, with their status. */
    @JavascriptInterface
    fun links(): String = try {
        // Errors come back as an object with only an error field, not the ok/error shape used by
        // the start calls.
        LinkManager.describe(activity).toString()
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "failed").toString()
    }

    /** The on-device speed test (Wi-Fi / Cellular / VPN / All at once). */
    @JavascriptInterface
    fun speedStart(modes: String): String = try {
        if (!declared()) JSONObject().put("ok", false).put("error", "not_available").toString()
        else {
            // Unknown names are dropped rather than rejected: "wifi, foo ,cell" becomes [wifi,
            // cell]. Duplicates are passed on as given, and the call fails with no_modes only when
            // nothing valid is left.
            val list = modes.split(",").map { it.trim() }
                .filter { it in setOf("wifi", "cell", "vpn", "combined") }
            if (list.isEmpty()) JSONObject().put("ok", false).put("error", "no_modes").toString()
            else {
                SpeedTester.start(activity, list)
                JSONObject().put("ok", true).toString()
            }
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "failed").toString()
    }

    @JavascriptInterface
    fun speedStatus(): String = try {
        SpeedTester.json().toString()
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "failed").toString()
    }

    @JavascriptInterface
    fun speedCancel(): Boolean { SpeedTester.cancel(); return true }

    /** Start the built-in proxy on a chosen uplink. */
    @JavascriptInterface
    fun shareStart(mode: String, port: Int, user: String, pass: String): String = try {
        // Checks run in order: a missing permission declaration is reported before a bad mode, and
        // a bad mode before a short password.
        when {
            !declared() -> JSONObject().put("ok", false).put("error", "not_available").toString()
            mode !in setOf("auto", "wifi", "cell", "vpn", "combined") ->
                JSONObject().put("ok", false).put("error", "bad_mode").toString()
            // An empty password is allowed, but one of 1 to 3 characters is refused; longer ones
            // are cut to 80 characters. The port is passed on without a range check.
            pass.isNotEmpty() && pass.length < 4 ->
                JSONObject().put("ok", false).put("error", "password_too_short").toString()
            else -> {
                // LinkManager is started before the proxy service is asked to start.
                LinkManager.start(activity)
                activity.startForegroundService(
                    Intent(activity, ShareService::class.java)
                        .setAction(ShareService.ACTION_START)
                        .putExtra("mode", mode)
                        .putExtra("port", port)
                        .putExtra("user", user.take(40).ifEmpty { "raltavo" })
                        .putExtra("pass", pass.take(80))
                )
                JSONObject().put("ok", true).toString()
            }
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", "start_failed: ${e.message}").toString()
    }

    /** Switch the uplink while the proxy runs. */
    @JavascriptInterface
    fun shareSetMode(mode: String): String = try {
        if (mode !in setOf("auto", "wifi", "cell", "vpn", "combined"))
            JSONObject().put("ok", false).put("error", "bad_mode").toString()
        else {
            activity.startService(
                Intent(activity, ShareService::class.java)
                    .setAction(ShareService.ACTION_MODE)
                    .putExtra("mode", mode)
            )
            // The static mode field is set only after startService returns, so if the intent
            // fails, the field keeps its old value.
            ShareService.mode = mode
            JSONObject().put("ok", true).toString()
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "failed").toString()
    }

    @JavascriptInterface
    fun shareStop(): String = try {
        // Returns ok even when the proxy was not running, because the result of stopService is not
        // checked.
        activity.stopService(Intent(activity, ShareService::class.java))
        JSONObject().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "failed").toString()
    }

    @JavascriptInterface
    fun shareStatus(): String = try {
        ShareService.json().toString()
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "failed").toString()
    }

    /** The phone's local IP addresses. */
    @JavascriptInterface
    fun localIps(): String = ShareService.localIps().toString()

    /** Set the required exit country: up to two letters A-Z, upper-cased. */
    @JavascriptInterface
    fun shareSetCountry(code: String): Boolean {
        // Letters are upper-cased, then everything outside A-Z is removed, and at most two letters
        // are kept. For example, " usa " becomes "US" and "d-e" becomes "DE".
        ShareService.requiredCountry = code.trim().uppercase().filter { it in 'A'..'Z' }.take(2)
        return true
    }

    /** Look up a link's public exit on a background thread and store it as the
     *  last exit. Only "wifi", "cell" and "vpn" are accepted. */
    @JavascriptInterface
    fun exitCheck(link: String): Boolean {
        // Rejects any link name outside the three listed before doing any work.
        if (link !in setOf("wifi", "cell", "vpn")) return false
        LinkManager.start(activity)
        // The lookup runs on a daemon thread, so true is returned before it finishes. The exit
        // becomes visible only once the thread has stored it in the static field.
        Thread {
            ShareService.lastExit = ShareService.lookupExit(link)
        }.apply { isDaemon = true }.start()
        return true
    }

    /** Allow a client by IP. */
    @JavascriptInterface
    fun shareAllow(ip: String): Boolean { ShareService.allow(activity, ip.take(64)); return true }

    /** Revoke a client by IP. */
    @JavascriptInterface
    fun shareRevoke(ip: String): Boolean { ShareService.revoke(activity, ip.take(64)); return true }

    /** Open the hotspot settings. */
    @JavascriptInterface
    fun openHotspotSettings(): String = open(
        "android.settings.TETHER_SETTINGS", Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS
    )

    /** Open the VPN settings. */
    @JavascriptInterface
    fun openVpnSettings(): String = open(
        Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS
    )

    // ===== TV LINK: discover, pair and connect an Android TV ==================

    @JavascriptInterface
    fun tvDiscover(): Boolean { TvLink.startDiscovery(activity); return true }

    /**
     * Starting and stopping discovery both return true without reporting whether TvLink succeeded.
     */
    @JavascriptInterface
    fun tvStopDiscover(): Boolean { TvLink.stopDiscovery(); return true }

    /** Pair with the chosen TV. */
    @JavascriptInterface
    fun tvPair(host: String, port: Int, phoneName: String, tvName: String): Boolean {
        // Rejects an empty host or a port outside 1..65535 before pairing. The host is cut to 64
        // characters and the names to 60, and true means only that pairing was handed to TvLink.
        if (host.isEmpty() || port !in 1..65535) return false
        TvLink.pair(host.take(64), port, phoneName.take(60), phoneName.take(60), tvName)
        return true
    }

    @JavascriptInterface
    fun tvStatus(): String = try {
        TvLink.json().toString()
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "failed").toString()
    }

    /** This device's name from Settings.Global.device_name, falling back to the
     *  model and then to "TV". */
    @JavascriptInterface
    fun tvName(): String = try {
        // Settings.Global.getString returns null for an unset key, and orEmpty turns that into an
        // empty string so that the model fallback applies. "TV" is used only when the model is
        // null.
        var name = Settings.Global.getString(
            activity.contentResolver, "device_name"
        ).orEmpty()
        if (name.isEmpty()) name = Build.MODEL ?: "TV"
        name
    } catch (_: Exception) {
        Build.MODEL ?: "TV"
    }

    /** Connect to the approved TV: tvConnect in lite mode, tvConnectFull in full mode. */
    @JavascriptInterface
    fun tvConnect(): String = tvConnectMode(false)

    @JavascriptInterface
    fun tvConnectFull(): String = tvConnectMode(true)

    /**
     * Shared by both public connect calls. The full flag is saved with the TV details and also
     * passed to the permission activity.
     */
    private fun tvConnectMode(full: Boolean): String = try {
        val ep = TvLink.phone
        // Connecting needs both a stored phone endpoint and the "approved" state; if either is
        // missing, the call returns not_approved.
        if (ep == null || TvLink.state != "approved") {
            JSONObject().put("ok", false).put("error", "not_approved").toString()
        } else {
            // Remember the TV for later auto-start.
            try {
                // Saving the TV for auto-start is best effort: a failure here is ignored and the
                // connect still goes ahead.
                AutoStartReceiver.prefs(activity).edit()
                    .putString("tv_host", ep.host)
                    .putInt("tv_port", ep.port)
                    .putBoolean("tv_full", full)
                    .putString("tv_name", TvLink.tvName)
                    .apply()
            } catch (_: Exception) {}
            // TvVpnPermissionActivity asks for the VPN consent and connects.
            activity.startActivity(
                Intent(activity, TvVpnPermissionActivity::class.java)
                    .putExtra("host", ep.host)
                    .putExtra("port", ep.port)
                    .putExtra("full", full)
            )
            // ok only means the permission activity was started; VPN consent and the connection
            // itself happen there.
            JSONObject().put("ok", true).toString()
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "failed").toString()
    }

    /** Store whether the TV connection starts automatically. */
    @JavascriptInterface
    fun tvAutoStart(on: Boolean): String = try {
        // Only the flag is stored; the TV host and port saved by tvConnectMode are left unchanged.
        AutoStartReceiver.prefs(activity).edit().putBoolean("tv_auto", on).apply()
        JSONObject().put("ok", true).toString()
    } catch (_: Exception) {
        JSONObject().put("ok", false).toString()
    }

    @JavascriptInterface
    fun tvAutoStartState(): String = try {
        val p = AutoStartReceiver.prefs(activity)
        // tv_auto defaults to true when it was never set, so auto-start reads as on until it is
        // turned off, while a read failure reports off. "known" becomes true once a connect has
        // saved a TV host.
        JSONObject()
            .put("on", p.getBoolean("tv_auto", true))
            .put("known", (p.getString("tv_host", "") ?: "").isNotEmpty())
            .toString()
    } catch (_: Exception) {
        JSONObject().put("on", false).toString()
    }

    /** Stop the TV VPN service and reset the TV link. */
    @JavascriptInterface
    fun tvDisconnect(): String = try {
        // The stop request is sent as an ACTION_STOP intent to the VPN service, and TvLink is
        // reset right after, without waiting for the service to handle the intent.
        activity.startService(
            Intent(activity, TvVpnService::class.java).setAction(TvVpnService.ACTION_STOP)
        )
        TvLink.reset()
        JSONObject().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "failed").toString()
    }

    /**
     * Preference keys used by configure, status, stop and testRoot. Each configure key equals its
     * JSON field name; KEY_ENABLED is written only by stop, and KEY_ROOT_OK only by testRoot.
     */
    companion object {
        private const val KEY_ROOT_OK = "rootOk"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_INTERVAL = "intervalSec"
        private const val KEY_FAILURES = "failures"
        private const val KEY_COOLDOWN = "cooldownSec"
        private const val KEY_MAXHOUR = "maxPerHour"
        private const val KEY_AUTOFIX = "autoFix"
        private const val KEY_PRO = "pro"
        private const val KEY_BOOT = "bootStart"
        private const val KEY_WAKETEST = "wakeTest"
        private const val KEY_SLOWCHECK = "slowCheck"
        private const val KEY_MIN_MBPS = "minMbps"
        private const val KEY_SLOW_EVERY = "slowEveryMin"
        private const val KEY_TEST_URL = "testUrl"
        private const val KEY_SIP_HOST = "sipHost"
        private const val KEY_SIP_PORT = "sipPort"
        private const val KEY_WEBHOOK = "webhookUrl"
        /**
         * Request code sent with the notification permission request, so the activity's result
         * callback can match the answer to it.
         */
        private const val RC_NOTIFICATIONS = 7741
    }
}
