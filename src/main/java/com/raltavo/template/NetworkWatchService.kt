/*
 * Watches the device's internet connection in the background and tries to repair it when it stays
 * down or the Wi-Fi stays slow. onStartCommand goes foreground, starts a dedicated handler thread
 * with a wake lock, and posts a repeating runnable that calls cycle() and reschedules itself using
 * the interval from preferences. cycle() probes the active network, tracks consecutive failures
 * and the outage start, and asks WatchPolicy whether runFix() should walk the ladder of repair
 * methods. Status lives in volatile companion fields that other code can read while the process
 * lives, and every event is appended to a JSON-lines file through appendLog.
 */
package com.raltavo.template

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * The watcher. A foreground service holding a wake lock that checks the connection on an
 * interval. When the policy (com.raltavo.template.WatchPolicy) says the connection has been
 * down long enough, it tries the fixes of the policy's ladder in order.
 */
class NetworkWatchService : Service() {

    /**
     * Created together on the first start and cleared in onDestroy; while the handler is null, the
     * ?. calls below post nothing.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var wake: PowerManager.WakeLock? = null

    /**
     * Start times of fixes in epoch ms. Entries older than one hour are pruned before each
     * decision, so the list size is the hourly count that WatchPolicy checks against maxPerHour.
     */
    private val fixTimes = ArrayList<Long>()
    /**
     * Cause of the last unmeasurable speed check that was logged, so the same cause is not logged
     * again on every check; it is cleared after a good measurement.
     */
    private var slowErrLogged = ""
    // Time of the last throughput check; checks run at most every slowEveryMin minutes.
    private var lastSlowCheckMs = 0L
    // Set after a speed fix so the next measurement logs the speed after the fix.
    private var checkAfterSlowFix = false

    /**
     * Exceptions from cycle() are caught so that the reschedule below still runs; otherwise one
     * failing check would end the loop.
     */
    private val loop = object : Runnable {
        override fun run() {
            try { cycle() } catch (e: Exception) { Log.w("NetWatch", "cycle: ${e.message}") }
            // The interval is read fresh on each pass, so a changed setting takes effect from the
            // next cycle; iv is in seconds, so 60 becomes a 60_000 ms delay.
            val iv = WatchPolicy.clampInterval(prefs(this@NetworkWatchService).getInt("intervalSec", 60),
                prefs(this@NetworkWatchService).getBoolean("pro", false))
            handler?.postDelayed(this, iv * 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // These two actions only queue work on the watch thread, so a manual check or fix runs in
        // order with cycle(), and they return before the setup below.
        when (intent?.action) {
            ACTION_CHECK -> { handler?.post { try { cycle() } catch (e: Exception) {} }; return START_STICKY }
            ACTION_FIX -> { handler?.post { try { runFix(manual = true) } catch (e: Exception) {} }; return START_STICKY }
        }

        // Go foreground first, even when the thread is already up. If that throws, log it
        // and stop the service.
        try {
            val notification = watchNotification("Starting…")
            // From SDK 34 the three-argument form is used to pass the special-use foreground
            // service type.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(ID_WATCH, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                @Suppress("DEPRECATION")
                startForeground(ID_WATCH, notification)
            }
        } catch (e: Exception) {
            // If going foreground throws, the service stops and returns START_NOT_STICKY so the
            // system does not restart it.
            appendLog(this, "error", "Could not start in the foreground: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start commands reuse the existing thread and wake lock, so only one of each is
        // created per service instance.
        if (thread == null) {
            val t = HandlerThread("net-watch").also { it.start() }
            thread = t
            handler = Handler(t.looper)
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Partial wake lock without a timeout: the CPU stays on while the screen may be off.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raltavo:netwatch").also { it.acquire() }
        }
        // Any intent other than CHECK or FIX reaches this point, including ACTION_START and a null
        // intent when the system restarts a sticky service.
        running = true
        prefs(this).edit().putBoolean("enabled", true).apply()
        appendLog(this, "info", "Watching started")
        // Removing before posting restarts the loop at once, without leaving a second copy of it
        // queued.
        handler?.removeCallbacks(loop)
        handler?.post(loop)
        return START_STICKY
    }

    override fun onDestroy() {
        // Teardown runs in reverse: stop the loop, end the thread, then drop the wake lock.
        running = false
        handler?.removeCallbacks(loop)
        // quitSafely runs messages that are already due and drops delayed ones, so the pending
        // loop post does not run again.
        thread?.quitSafely()
        thread = null
        handler = null
        // Release only when held, because releasing a lock that is not held throws; any other
        // failure is ignored.
        try { if (wake?.isHeld == true) wake?.release() } catch (e: Exception) {}
        wake = null
        super.onDestroy()
    }

    // ── one cycle ─────────────────────────────────────────────────

    private fun cycle() {
        // While a fix is marked in progress, the cycle does nothing, and this includes the
        // notification refresh at the end.
        if (busy) return
        val p = prefs(this)
        val (ok, detail) = checkInternet(p)
        lastCheckAt = System.currentTimeMillis(); lastOk = ok; lastDetail = detail
        if (ok) {
            // Recovery is logged only if an outage was recorded, with its duration: down at
            // 10:00:00 and back at 10:02:30 logs 150000 ms.
            if (failures > 0 && outageSince > 0) {
                appendLog(this, "recovered", "Connection is back",
                    System.currentTimeMillis() - outageSince)
                cancelAlert()
            }
            failures = 0; outageSince = 0L
            slowCheck(p)
        } else {
            // failures counts consecutive failed checks; outageSince is set and the location is
            // logged only on the first failure of an outage.
            failures++
            if (outageSince == 0L) {
                outageSince = System.currentTimeMillis()
                appendLog(this, "outage", "$detail. ${whereWasIt(p)}")
            }

            val now = System.currentTimeMillis()
            // Example: a fix made 3,700,000 ms ago is dropped and one made 3,500,000 ms ago still
            // counts.
            fixTimes.removeAll { now - it > 3_600_000 }
            fixesLastHour = fixTimes.size
            // Defaults are 2 failures, a 180 s cooldown and 6 fixes per hour when the preferences
            // are unset.
            val cfg = WatchPolicy.Config(
                failuresBeforeFix = p.getInt("failures", 2),
                cooldownSeconds = p.getInt("cooldownSec", 180),
                maxFixesPerHour = p.getInt("maxPerHour", 6))
            val decision = WatchPolicy.decide(failures, now, lastFixAt, fixesLastHour, cfg)
            if (decision == WatchPolicy.Decision.FIX) runFix(manual = false)
        }
        updateWatchNotification()
    }

    /**
     * Throughput check. Runs only when enabled and a Mb/s minimum is set, at most once per
     * slowEveryMin minutes. Slow readings are counted in a row, and a fix goes through the
     * same kind of decision and the shared hourly fix budget as an outage.
     */
    private fun slowCheck(p: SharedPreferences) {
        val minMbps = WatchPolicy.clampMinMbps(p.getInt("minMbps", 0))
        // When the check is off or no minimum is set, the strikes are reset so that old slow
        // readings do not carry over once it is turned back on.
        if (!p.getBoolean("slowCheck", false) || minMbps <= 0) { slowStrikes = 0; return }
        // Example: slowEveryMin 10 gives 600_000 ms between measurements if the clamp leaves it
        // unchanged.
        val every = WatchPolicy.clampSlowMinutes(p.getInt("slowEveryMin", 10)) * 60_000L
        val now = System.currentTimeMillis()
        // lastSlowCheckMs starts at 0, so the first eligible cycle measures at once.
        if (now - lastSlowCheckMs < every) return
        // The time is stamped before measuring, so a measurement that fails also waits a full
        // period before the next try.
        lastSlowCheckMs = now

        val mbps = SpeedTester.quickWifiMbps(this)
        lastSpeedAt = System.currentTimeMillis(); lastSpeedMbps = mbps
        // A negative reading means no measurement was possible.
        if (mbps < 0) {
            // Could not measure: say so once per distinct cause and leave the strike count untouched.
            val err = SpeedTester.lastQuickError
            if (err != slowErrLogged) {
                slowErrLogged = err
                appendLog(this, "info", "Wi-Fi speed check skipped: $err")
            }
            return
        }
        slowErrLogged = ""
        val slow = WatchPolicy.isSlow(mbps, minMbps)
        // WatchPolicy turns this reading and the previous count into the new count of slow
        // readings in a row.
        slowStrikes = WatchPolicy.nextSlowStrikes(slowStrikes, slow)
        if (checkAfterSlowFix) {
            checkAfterSlowFix = false
            appendLog(this, "info",
                "Wi-Fi speed after the fix: $mbps Mbps (${if (slow) "still below" else "above"} your $minMbps Mbps)")
        }
        if (!slow) return
        appendLog(this, "slow", "Wi-Fi speed $mbps Mbps, below your minimum of $minMbps Mbps (${slowStrikes} in a row)")

        // The same pruning as in cycle(): outage fixes and speed fixes share one hourly budget and
        // one cooldown through lastFixAt.
        fixTimes.removeAll { now - it > 3_600_000 }
        fixesLastHour = fixTimes.size
        val cfg = WatchPolicy.Config(
            failuresBeforeFix = p.getInt("failures", 2),
            cooldownSeconds = p.getInt("cooldownSec", 180),
            maxFixesPerHour = p.getInt("maxPerHour", 6))
        if (WatchPolicy.decideSlow(slowStrikes, now, lastFixAt, fixesLastHour, cfg) == WatchPolicy.Decision.FIX) {
            runFix(manual = false, slowMinMbps = minMbps)
            slowStrikes = 0
            // Measure again a minute later to see whether the fix helped.
            checkAfterSlowFix = true
            // This backdates the last check so the next one is due in one minute: with every =
            // 600_000, now − lastSlowCheckMs reaches 600_000 sixty seconds after this line.
            lastSlowCheckMs = System.currentTimeMillis() - every + 60_000L
        }
    }

    /**
     * Which network the outage was on, probing Wi-Fi and mobile data separately. A probe is
     * null when that link has no network at all.
     */
    private fun whereWasIt(p: SharedPreferences): String = try {
        LinkManager.start(this)
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A failure while reading capabilities is treated like no network.
        val caps = try { cm.getNetworkCapabilities(cm.activeNetwork) } catch (e: Exception) { null }
        // The order matters: a network that reports a VPN transport is named as a VPN even if it
        // also reports Wi-Fi or cellular.
        val genericNet = when {
            caps == null -> "no network"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "a VPN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
            else -> "another network"
        }
        // Only an https test URL is accepted; anything else, or an unset value, falls back to
        // DEFAULT_URL.
        val probe = p.getString("testUrl", DEFAULT_URL)?.takeIf { it.startsWith("https://") } ?: DEFAULT_URL
        // Each probe is true, false, or null when that link has no network, and WatchPolicy builds
        // the sentence from the three values.
        WatchPolicy.outageWhere(genericNet,
            probeLink(LinkManager.wifi, probe),
            probeLink(LinkManager.cell, probe))
    } catch (e: Exception) {
        "Could not tell which network failed (${e.javaClass.simpleName})."
    }

    /** GET probe on one specific network. Null = that link does not exist. */
    private fun probeLink(net: Network?, urlText: String): Boolean? {
        // Each probe allows up to 3 s to connect and 3 s to read, bound to the given network.
        if (net == null) return null
        return try {
            val c = net.openConnection(URL(urlText)) as HttpURLConnection
            c.connectTimeout = 3_000; c.readTimeout = 3_000
            c.instanceFollowRedirects = false; c.requestMethod = "GET"; c.useCaches = false
            val code = c.responseCode; c.disconnect()
            // The default URL passes only on exact 204, so a 200 sign-in page counts as down.
            // Other URLs pass on any 2xx, and because redirects are not followed, a 3xx fails.
            if (urlText == DEFAULT_URL) code == 204 else code in 200..299
        } catch (e: Exception) {
            // Any exception, such as a timeout or DNS failure, counts as that link being down.
            false
        }
    }

    /**
     * Returns the pair (ok, detail). The detail becomes lastDetail and the outage log text. With
     * no active network, it returns false at once.
     */
    private fun checkInternet(p: SharedPreferences): Pair<Boolean, String> {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Probes go through the active network itself.
        val net = cm.activeNetwork ?: return false to "No network connection"

        // 1) HTTPS reachability.
        val url = p.getString("testUrl", DEFAULT_URL)?.takeIf { it.startsWith("https://") } ?: DEFAULT_URL
        try {
            // The same success rule as probeLink, with longer 5 s timeouts, bound to the active
            // network.
            val c = net.openConnection(URL(url)) as HttpURLConnection
            c.connectTimeout = 5_000; c.readTimeout = 5_000
            c.instanceFollowRedirects = false; c.requestMethod = "GET"; c.useCaches = false
            val code = c.responseCode; c.disconnect()
            val ok = if (url == DEFAULT_URL) code == 204 else code in 200..299
            if (!ok) return false to "Internet check answered $code (a sign-in page or a blocked link)"
        } catch (e: Exception) {
            return false to "Internet check failed: ${e.javaClass.simpleName}"
        }

        // 2) Optional TCP reachability of the SIP host and port, when both are set.
        val sipHost = p.getString("sipHost", "").orEmpty()
        // A port of 0 by default, or a blank host, skips the SIP step.
        val sipPort = p.getInt("sipPort", 0)
        if (sipHost.isNotBlank() && sipPort in 1..65535) {
            try {
                // The socket comes from the active network's factory, so the TCP connect uses the
                // same link; use closes it whether or not the 4 s connect succeeds.
                net.socketFactory.createSocket().use { s ->
                    s.connect(InetSocketAddress(sipHost.trim(), sipPort), 4_000)
                }
            } catch (e: Exception) {
                return false to "Cannot reach $sipHost:$sipPort (${e.javaClass.simpleName})"
            }
            // Reaching this line means both the HTTPS probe and the SIP connect passed.
            return true to "Internet OK, $sipHost:$sipPort reachable"
        }
        return true to "Internet OK"
    }

    /** Poll until connectivity returns or the window expires. Used to judge a fix. */
    private fun waitForInternet(seconds: Int): Boolean {
        // Example: seconds = 30 allows at most about ten probes, each after a 3 s sleep, and fewer
        // when probes are slow. It returns on the first success.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            // An interrupt ends the wait and counts as not recovered.
            try { Thread.sleep(3_000) } catch (e: InterruptedException) { return false }
            val (ok, _) = checkInternet(prefs(this))
            if (ok) return true
        }
        return false
    }

    /**
     * A slowMinMbps above 0 switches the success test from reachability to Wi-Fi speed.
     */
    private fun runFix(manual: Boolean, slowMinMbps: Int = 0) {
        // Marking busy makes cycle() skip, and a second fix returns here; the finally block clears
        // the flag even if the ladder throws.
        if (busy) return
        busy = true
        try {
            val p = prefs(this)
            // The ladder depends on the SDK level and on which methods the settings and the
            // accessibility service make available.
            val ladder = WatchPolicy.ladder(
                sdk = Build.VERSION.SDK_INT,
                rootOk = p.getBoolean("rootOk", false),
                accessibilityOn = WifiFixAccessibilityService.isEnabled(this),
                webhookSet = (p.getString("webhookUrl", "") ?: "").startsWith("https://"),
                autoFix = p.getBoolean("autoFix", false),
                wakeTest = p.getBoolean("wakeTest", false))
            // The whole ladder counts as one fix against the hourly budget and the cooldown, and
            // this includes manual fixes.
            lastFixAt = System.currentTimeMillis(); fixTimes.add(lastFixAt); fixesLastHour = fixTimes.size

            for (m in ladder) {
                // ALERT ends the run, so no method after it is tried. If the ladder has no ALERT,
                // the run ends silently after the last method.
                if (m == WatchPolicy.Method.ALERT) {
                    if (slowMinMbps > 0) {
                        appendLog(this, "alert",
                            "Automatic fixes did not bring the Wi-Fi speed back above $slowMinMbps Mbps; you were alerted")
                        showAlert("Wi-Fi is slow",
                            "Below your $slowMinMbps Mbps minimum. Tap to open the Wi-Fi switch and turn it off and on")
                    } else {
                        appendLog(this, "alert", "Automatic fixes did not bring the internet back; you were alerted")
                        showAlert()
                    }
                    return
                }
                // attempted only says the method ran, not whether it fixed anything.
                val attempted = tryMethod(m)
                appendLog(this, "fix", "${methodLabel(m)}: ${if (attempted) "tried" else "not possible"}")
                // For a speed rule the question is not "is the internet back" but "is the
                // Wi-Fi fast again".
                if (attempted) {
                    if (slowMinMbps > 0) {
                        val mbps = waitForSpeed(WatchPolicy.waitSeconds(m), slowMinMbps)
                        // Example: with a 20 Mbps minimum, a reading of 12 or the -1.0 for no
                        // connection fails this test, so the next method is tried.
                        if (mbps >= slowMinMbps) {
                            lastSpeedMbps = mbps; lastSpeedAt = System.currentTimeMillis()
                            slowStrikes = 0
                            appendLog(this, "fixed", "${methodLabel(m)} brought the Wi-Fi speed back ($mbps Mbps)")
                            return
                        }
                    } else if (waitForInternet(WatchPolicy.waitSeconds(m))) {
                        appendLog(this, "fixed", "${methodLabel(m)} brought the internet back")
                        return
                    }
                }
            }
        } finally {
            busy = false
        }
    }

    /**
     * WAKE gets a readable label; other methods use the lowercased enum name, such as "root".
     */
    private fun methodLabel(m: WatchPolicy.Method) =
        if (m == WatchPolicy.Method.WAKE) "wake-up speed test" else m.name.lowercase()

    /** After a fix has had its wait: is there a connection, and how fast is the Wi-Fi. */
    private fun waitForSpeed(seconds: Int, minMbps: Int): Double {
        // It returns -1.0 if the connection does not come back within the window, which is below
        // any positive minimum.
        if (!waitForInternet(seconds)) return -1.0
        return SpeedTester.quickWifiMbps(this)
    }

    /** Run one method. Returns whether it was possible and executed (not whether it worked). */
    private fun tryMethod(m: WatchPolicy.Method): Boolean {
        // An exception from any method is logged and treated as not possible, so the ladder moves
        // on.
        return try {
            when (m) {
                // Not reached from runFix, which handles ALERT before calling this.
                WatchPolicy.Method.ALERT -> true
                WatchPolicy.Method.WAKE -> SpeedTester.wake(this)
                WatchPolicy.Method.DIRECT -> {
                    // setWifiEnabled is deprecated, and from Android 10 it returns false for
                    // ordinary apps, which makes this branch report not possible there.
                    val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION")
                    val off = wm.setWifiEnabled(false)
                    // Wi-Fi stays off for 4 s, and the result is whether re-enabling was accepted.
                    if (!off) false else { Thread.sleep(4_000); @Suppress("DEPRECATION") wm.setWifiEnabled(true) }
                }
                WatchPolicy.Method.ROOT -> {
                    // This runs a root shell that toggles Wi-Fi. Stderr is merged into stdout, and
                    // the process is killed if it takes more than 20 s.
                    val pb = ProcessBuilder("su", "-c", "svc wifi disable; sleep 4; svc wifi enable")
                        .redirectErrorStream(true).start()
                    if (!pb.waitFor(20, TimeUnit.SECONDS)) { pb.destroy(); false } else pb.exitValue() == 0
                }
                WatchPolicy.Method.ACCESSIBILITY -> {
                    // The latch waits for the accessibility callback. If 30 s pass first, ok keeps
                    // its initial false.
                    val done = CountDownLatch(1)
                    var ok = false
                    val started = WifiFixAccessibilityService.toggleWifi { ok = it; done.countDown() }
                    if (!started) false else { done.await(30, TimeUnit.SECONDS); ok }
                }
                WatchPolicy.Method.WEBHOOK -> {
                    // The webhook is called through the default network, not bound to a specific
                    // one; any 2xx or 3xx status counts as executed.
                    val url = prefs(this).getString("webhookUrl", "").orEmpty()
                    val c = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 8_000; readTimeout = 8_000; requestMethod = "GET"
                    }
                    val code = try { c.responseCode } finally { c.disconnect() }
                    code in 200..399
                }
            }
        } catch (e: Exception) {
            appendLog(this, "error", "${m.name.lowercase()} failed: ${e.javaClass.simpleName} ${e.message ?: ""}")
            false
        }
    }

    // ── notifications ─────────────────────────────────────────────

    private fun channels() {
        // Called before each notification is built, so both channels exist; creating an existing
        // channel again does not change its importance.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CH_WATCH, "Watching your connection",
            NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CH_ALERT, "Internet is down",
            NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
    }

    /**
     * Request code 0. If the package has no launch intent, an empty Intent is used.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(this, 0,
        packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun builder(channel: String) = Notification.Builder(this, channel)

    private fun watchNotification(text: String): Notification {
        channels()
        return builder(CH_WATCH)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Watching your connection")
            .setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(openAppIntent())
            .build()
    }

    private fun updateWatchNotification() {
        // Shows the wall-clock time of the last check in the device's locale.
        val ago = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            .format(Date(lastCheckAt))
        val text = if (lastOk) "Online ✓  last check $ago" else "NO INTERNET  last check $ago"
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID_WATCH, watchNotification(text))
        } catch (e: Exception) {}
    }

    private fun showAlert(
        title: String = "Internet is down",
        text: String = "Tap to open the Wi-Fi switch and turn it off and on"
    ) {
        channels()
        // From Android Q the alert opens the internet connectivity panel; older versions open the
        // Wi-Fi settings screen.
        val open = Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Settings.Panel.ACTION_INTERNET_CONNECTIVITY else Settings.ACTION_WIFI_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 2 keeps this PendingIntent separate from the one for opening the app.
        val pi = PendingIntent.getActivity(this, 2, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Auto-cancel removes the alert when it is tapped, and cancelAlert removes it when the
        // connection comes back.
        val n = builder(CH_ALERT).setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title).setContentText(text)
            .setPriority(Notification.PRIORITY_HIGH).setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true).setContentIntent(pi).build()
        try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID_ALERT, n) } catch (e: Exception) {}
    }

    private fun cancelAlert() {
        try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(ID_ALERT) } catch (e: Exception) {}
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val PREFS = "netwatch"
        const val LOG_FILE = "netwatch-log.jsonl"
        private const val CH_WATCH = "net_watch"
        private const val CH_ALERT = "net_alert"
        /**
         * Separate IDs let the ongoing watch notification and the alert exist side by side without
         * replacing each other.
         */
        private const val ID_WATCH = 7741
        private const val ID_ALERT = 7742
        // Expected to answer with a bare 204.
        private const val DEFAULT_URL = "https://www.gstatic.com/generate_204"
        const val ACTION_START = "com.raltavo.template.NET_START"
        const val ACTION_CHECK = "com.raltavo.template.NET_CHECK"
        const val ACTION_FIX = "com.raltavo.template.NET_FIX"

        // In-memory status (readable while the process lives).
        @Volatile var lastCheckAt = 0L
        /**
         * It starts true, so before the first check, status readers see online.
         */
        @Volatile var lastOk = true
        @Volatile var lastDetail = ""
        /**
         * failures and outageSince are reset together when a check succeeds.
         */
        @Volatile var failures = 0
        @Volatile var outageSince = 0L
        @Volatile var lastFixAt = 0L
        @Volatile var fixesLastHour = 0
        @Volatile var running = false
        // Guards against re-entry: cycles skip while a fix runs, and a second fix does not start.
        @Volatile var busy = false
        // Throughput check state.
        @Volatile var lastSpeedMbps = -1.0
        /**
         * lastSpeedMbps stays at -1.0 until a measurement is stored, and a failed measurement also
         * stores its negative value.
         */
        @Volatile var lastSpeedAt = 0L
        @Volatile var slowStrikes = 0

        /**
         * One private preferences file, named PREFS, holds every setting read in this class.
         */
        fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Each entry is one JSON object per line with keys t, type, detail and ms. The file is
         * read back after every append; once it passes 600 lines, it is rewritten to the newest
         * 500, so it stays between 500 and 600 lines.
         */
        fun appendLog(c: Context, type: String, detail: String, durationMs: Long = 0) {
            try {
                val f = File(c.filesDir, LOG_FILE)
                val line = JSONObject()
                    .put("t", System.currentTimeMillis()).put("type", type)
                    .put("detail", detail).put("ms", durationMs).toString() + "\n"
                f.appendText(line)
                // Keep the newest ~500 lines so the file never grows without bound.
                val lines = f.readLines()
                if (lines.size > 600) f.writeText(lines.takeLast(500).joinToString("\n") + "\n")
            } catch (e: Exception) { Log.w("NetWatch", "log: ${e.message}") }
        }

        /**
         * Returns up to limit entries, newest first. It returns an empty array if the file is
         * missing, and lines that fail to parse are skipped. A negative limit makes takeLast
         * throw, which the outer catch turns into an empty array.
         */
        fun readLog(c: Context, limit: Int): JSONArray {
            val out = JSONArray()
            try {
                val f = File(c.filesDir, LOG_FILE)
                if (!f.exists()) return out
                for (line in f.readLines().takeLast(limit).reversed()) {
                    try { out.put(JSONObject(line)) } catch (e: Exception) {}
                }
            } catch (e: Exception) {}
            return out
        }
    }
}
