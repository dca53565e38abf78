/*
 * Runs a local proxy so other devices can reach the internet through this phone's Wi-Fi, phone
 * data or VPN link. Its state lives in the companion, so proxy threads, the two background loops
 * and callers of json() all see the same values. onStartCommand handles stop and mode-change
 * intents, or else resets the counters and lists, goes foreground, starts LinkManager and builds a
 * ProxyServer that uses Upstream for outgoing sockets and callbacks for access checks and
 * statistics. It then takes wake and Wi-Fi locks, registers a DNS-SD record and starts an
 * exit-country loop and a latency probe loop. onDestroy clears running, which ends both loops, and
 * releases everything it took.
 */
package com.raltavo.template

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** Shares this phone's internet (Wi-Fi, phone data, a combined link or a VPN) to other devices through a local proxy. */
class ShareService : Service() {
    companion object {
        const val ACTION_START = "com.raltavo.template.SHARE_START"
        const val ACTION_STOP = "com.raltavo.template.SHARE_STOP"
        const val ACTION_MODE = "com.raltavo.template.SHARE_MODE"
        private const val CHANNEL = "share_internet"
        private const val NOTIF_ID = 7752

        @Volatile var running = false
        @Volatile var startedAt = 0L
        /**
         * Recognised values are "wifi", "cell", "vpn" and "auto"; any other value takes the
         * combined branch in Upstream.connect and in label().
         */
        @Volatile var mode = "combined"
        @Volatile var port = 8888
        @Volatile var user = "raltavo"
        /**
         * A non-empty password makes mayConnect admit every IP; when it is empty, each IP needs
         * approval.
         */
        @Volatile var pass = ""
        @Volatile var lastError = ""
        @Volatile var proxy: ProxyServer? = null
        val bytesByLink = ConcurrentHashMap<String, AtomicLong>()

        /**
         * Client IP to the time of its last activity, in epoch milliseconds.
         */
        val clients = ConcurrentHashMap<String, Long>()
        /**
         * Approved IP to its approval time; entries read back from preferences get 0 because only
         * the IPs are stored.
         */
        val allowed = ConcurrentHashMap<String, Long>()
        /**
         * IP to the time it was last refused or last announced a name without being approved.
         */
        val pending = ConcurrentHashMap<String, Long>()
        val names = ConcurrentHashMap<String, String>()
        /**
         * Upstream sockets currently open per link: connect increments the count and release
         * decrements it, and the combined mode balances on it.
         */
        private val activeByLink = ConcurrentHashMap<String, AtomicInteger>()
        private fun prefs(c: Context) = c.getSharedPreferences(NetworkWatchService.PREFS, Context.MODE_PRIVATE)
        /**
         * Replaces the in-memory set with the persisted one, so approvals survive restarts.
         */
        fun loadAllowed(c: Context) {
            allowed.clear()
            (prefs(c).getStringSet("shareAllowed", emptySet()) ?: emptySet()).forEach { allowed[it] = 0L }
        }
        /**
         * Writes the whole key set on every change; revoke below does the same.
         */
        fun allow(c: Context, ip: String) { allowed[ip] = System.currentTimeMillis(); pending.remove(ip); prefs(c).edit().putStringSet("shareAllowed", allowed.keys.toSet()).apply() }
        fun revoke(c: Context, ip: String) { allowed.remove(ip); pending.remove(ip); prefs(c).edit().putStringSet("shareAllowed", allowed.keys.toSet()).apply() }
        fun phoneName(): String = ("RaltaVo " + (Build.MODEL ?: "phone")).take(40)
        /**
         * Approval is checked only when no password is set; a refused IP is stamped into pending,
         * so it shows in json() for the next five minutes.
         */
        fun mayConnect(ip: String): Boolean {
            if (pass.isNotEmpty()) return true
            if (allowed.containsKey(ip)) return true
            pending[ip] = System.currentTimeMillis(); return false
        }
        /**
         * Sockets opened over the VPN are tracked so they can be closed together when the VPN
         * drops or the exit country stops matching.
         */
        private val vpnSockets: MutableSet<java.net.Socket> = ConcurrentHashMap.newKeySet()
        @Volatile var requiredCountry = ""
        @Volatile var exitCountry: String? = null
        /**
         * Time of the last successful exit lookup; 0 means none.
         */
        @Volatile var exitAt: Long = 0L

        @Volatile var exitIp = ""
        @Volatile var exitCity = ""
        @Volatile var exitOrg = ""
        /**
         * Closing these sockets ends every connection that is currently relayed over the VPN.
         */
        fun closeVpnSockets() { for (s in vpnSockets) try { s.close() } catch (_: Exception) {}; vpnSockets.clear() }
        /**
         * With no lookup yet, the age passed is Long.MAX_VALUE, so ExitRule sees an unknown exit
         * as infinitely old.
         */
        fun countryOk(): Boolean = ExitRule.allow(requiredCountry, exitCountry, if (exitAt == 0L) Long.MAX_VALUE else System.currentTimeMillis() - exitAt)
        /**
         * The request goes out through the given link's Network, so the answer describes that
         * link's public address. The result always carries link and at, plus either country, ip,
         * city and org or an error. Exceptions are caught, so a caller never has to handle one.
         */
        fun lookupExit(link: String): JSONObject {
            val j = JSONObject().put("link", link).put("at", System.currentTimeMillis())
            try {
                val net = LinkManager.network(link)
                if (net == null) return j.put("error", "${link}_down")
                val conn = net.openConnection(URL("https://ipinfo.io/json")) as HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 6000; conn.useCaches = false
                val body = try { conn.inputStream.reader().use { it.readText() } } finally { conn.disconnect() }
                val o = JSONObject(body)
                j.put("country", o.optString("country")).put("ip", o.optString("ip")).put("city", o.optString("city")).put("org", o.optString("org"))
            } catch (e: Exception) { j.put("error", e.message ?: "failed") }
            return j
        }

        val health = LinkHealth()
        val smart = SmartPicker(health)
        @Volatile var lastExit: JSONObject? = null
        /**
         * Set when a connection had to fall back to the VPN after EPERM; from then on, a VPN loss
         * or a country mismatch also closes VPN sockets outside vpn mode.
         */
        @Volatile var vpnForced = false

        /**
         * The VPN block state is derived here rather than stored; vpn_down is checked before
         * wrong_country.
         */
        fun json(): JSONObject {
            val j = JSONObject().put("running", running).put("mode", mode).put("port", port)
                .put("user", user).put("pass", pass).put("error", lastError).put("startedAt", startedAt)
                .put("connections", proxy?.active?.get() ?: 0).put("current", if (mode == "auto") smart.current.orEmpty() else mode).put("vpnUp", LinkManager.vpn != null)
                .put("vpnForced", vpnForced)
                .put("blocked", mode == "vpn" && (LinkManager.vpn == null || !countryOk()))
                .put("blockedReason", if (mode == "vpn") when { LinkManager.vpn == null -> "vpn_down"; !countryOk() -> "wrong_country"; else -> "" } else "")
                .put("required", requiredCountry).put("exitCountry", exitCountry.orEmpty()).put("exitIp", exitIp).put("exitCity", exitCity).put("exitOrg", exitOrg)
            lastExit?.let { j.put("exit", it) }
            j.put("bytes", JSONObject().also { o -> bytesByLink.forEach { (k, v) -> o.put(k, v.get()) } })
            val list = org.json.JSONArray()
            val now = System.currentTimeMillis()
            // Only clients active in the last ten minutes are listed; a client last seen 90500 ms
            // ago shows secondsAgo 90.
            clients.forEach { (ip, last) ->
                val ago = now - last
                if (ago < 600000) list.put(JSONObject().put("ip", ip).put("secondsAgo", ago / 1000))
            }
            j.put("clients", list)
            val pend = org.json.JSONArray()
            // Pending entries older than five minutes stay in the map but are hidden here.
            pending.forEach { (ip, t) -> if (now - t < 300000) pend.put(JSONObject().put("ip", ip).put("name", names[ip] ?: "")) }
            j.put("pending", pend)
            val al = org.json.JSONArray(); allowed.keys.forEach { al.put(JSONObject().put("ip", it).put("name", names[it] ?: "")) }
            j.put("allowed", al)
            j.put("phoneName", phoneName())
            return j
        }

        // Local IPv4 addresses, labelled by the kind of interface they sit on.
        fun localIps(): org.json.JSONArray {
            val out = org.json.JSONArray()
            try {
                for (nic in NetworkInterface.getNetworkInterfaces()) {
                    if (!nic.isUp || nic.isLoopback) continue
                    val n = nic.name.lowercase()
                    val kind = when {
                        // Order matters: wlan0 and any wlan except wlan1 count as Wi-Fi, wlan1
                        // counts as hotspot, and swlan reaches the hotspot branch because it does
                        // not start with "wlan".
                        n.startsWith("wlan0") || (n.startsWith("wlan") && !n.startsWith("wlan1")) -> "Wi-Fi"
                        n.startsWith("ap") || n.startsWith("swlan") || n.startsWith("softap") || n.startsWith("wlan1") -> "Hotspot"
                        n.startsWith("rndis") || n.startsWith("usb") || n.startsWith("ncm") -> "USB"
                        n.startsWith("bt-pan") || n.startsWith("bnep") -> "Bluetooth"
                        else -> ""
                    }
                    // Interfaces matching no pattern, such as cellular ones, are skipped.
                    if (kind.isEmpty()) continue
                    for (a in nic.inetAddresses) {
                        if (a is Inet4Address && !a.isLoopbackAddress)
                            out.put(JSONObject().put("kind", kind).put("ip", a.hostAddress).put("name", nic.name))
                    }
                }
            } catch (_: Exception) {}
            return out
        }
    }

    /**
     * Per-instance resources, released in onDestroy.
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var probe: Thread? = null
    private var exitThread: Thread? = null
    private var nsd: android.net.nsd.NsdManager? = null
    private var nsdListener: android.net.nsd.NsdManager.RegistrationListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /** Opens upstream sockets over the link chosen for the current mode, falling back to the other usable links. */
    object Upstream : UpstreamConnector {
        /**
         * Links with no sustained speed measured yet are given 1.0 before weighting.
         */
        private fun weight(name: String): Double = SpeedMath.weights(
            mapOf("wifi" to (SpeedTester.sustained["wifi"] ?: 1.0), "cell" to (SpeedTester.sustained["cell"] ?: 1.0))
        )[name] ?: 1.0
        /**
         * EPERM is recognised only from the exception message text.
         */
        private fun isEperm(e: Exception): Boolean { val m = e.message.orEmpty(); return m.contains("EPERM") || m.contains("Operation not permitted") }
        /**
         * Name lookup and connect both go through the link's Network, so DNS also uses that link.
         * Up to three addresses are tried, with 8 s each, and the first connect that succeeds
         * reports its latency to health.
         */
        private fun open(link: String, host: String, port: Int): java.net.Socket {
            val net = LinkManager.network(link) ?: throw IOException("${link}_down")
            // The country gate runs before any DNS or connect, so a blocked VPN opens nothing.
            if (link == "vpn" && !countryOk()) throw IOException("country_blocked")
            // A DNS failure counts against the link's health and is rethrown.
            val addrs = try { net.getAllByName(host).take(3) } catch (e: IOException) { health.report(link, false, 0); throw e }
            var last: IOException? = null
            for (a in addrs) {
                // If the socket cannot be created, the remaining addresses are not tried.
                val s = try { net.socketFactory.createSocket() } catch (e: IOException) { last = e; break }
                val t0 = System.nanoTime()
                try {
                    s.tcpNoDelay = true
                    s.connect(InetSocketAddress(a, port), 8000)
                    health.report(link, true, (System.nanoTime() - t0) / 1_000_000)
                    // Closed VPN sockets are pruned first so the set does not keep growing.
                    if (link == "vpn") { vpnSockets.removeAll { it.isClosed }; vpnSockets.add(s) }
                    return s
                } catch (e: IOException) { last = e; try { s.close() } catch (_: IOException) {} }
            }
            // Reached only when every address failed, or none was returned.
            health.report(link, false, 0)
            throw last ?: IOException("no_address")
        }
        /**
         * The link name is returned so the caller can pass it to release when the socket is done.
         */
        override fun connect(host: String, port: Int): Pair<java.net.Socket, String> {
            val links = when (mode) {
                "wifi" -> listOf("wifi")
                "cell" -> listOf("cell")
                "vpn" -> listOf("vpn")
                "auto" -> {
                    val candidates = listOf("wifi", "cell").filter { LinkManager.has(it) }
                    val picked = smart.choose(System.currentTimeMillis(), candidates, SpeedTester.sustained)
                    if (picked == null) emptyList() else listOf(picked) + candidates.filter { it != picked }
                }
                else -> {
                    val candidates = listOf("wifi", "cell").filter { LinkManager.has(it) }
                    val stats = candidates.map { LinkPicker.Stat(it, weight(it), activeByLink[it]?.get() ?: 0) }
                    val picked = LinkPicker.pick(stats)
                    if (picked == null) emptyList() else listOf(picked) + candidates.filter { it != picked }
                }
            }
            var err: Exception? = null
            // Links are tried in order, and the active count is incremented only for the link that
            // succeeded.
            for (link in links) {
                try {
                    val s = open(link, host, port)
                    activeByLink.computeIfAbsent(link) { AtomicInteger() }.incrementAndGet()
                    return Pair(s, link)
                } catch (e: Exception) {
                    // If a non-VPN link fails with EPERM while a VPN is up, the same target is
                    // retried over the VPN. If that also fails, its error is kept and the loop
                    // moves to the next link.
                    if (link != "vpn" && isEperm(e) && LinkManager.vpn != null) {
                        try {
                            val s = open("vpn", host, port)
                            vpnForced = true
                            activeByLink.computeIfAbsent("vpn") { AtomicInteger() }.incrementAndGet()
                            return Pair(s, "vpn")
                        } catch (e2: Exception) { err = e2 }
                    } else err = e
                }
            }
            // The message is that of the last failure.
            throw IOException(err?.message ?: "no_link")
        }
        override fun release(link: String) { activeByLink[link]?.decrementAndGet() }
    }

    /**
     * Display text for the notification title.
     */
    private fun label(m: String) = when (m) {
        "wifi" -> "Wi-Fi"; "cell" -> "Phone data"; "vpn" -> "VPN only (blocks if the VPN drops)"; "auto" -> "Smart"; else -> "Combined (Wi-Fi + phone data)"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Stopping goes through stopSelf, and cleanup happens in onDestroy.
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            // Changes mode on a running proxy without restarting it; the notification is refreshed
            // only while running.
            ACTION_MODE -> { mode = intent?.getStringExtra("mode") ?: mode; if (running) (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification()); return START_NOT_STICKY }
        }
        // A second start while running is ignored even when it carries another port or password.
        if (running) return START_NOT_STICKY
        mode = intent?.getStringExtra("mode") ?: "auto"
        // Link health, the smart choice and all counters start fresh for each session.
        health.reset(); smart.reset(); vpnForced = false
        bytesByLink.clear()
        clients.clear(); activeByLink.clear(); pending.clear(); exitCountry = null; exitAt = 0L; exitIp = ""; exitCity = ""; exitOrg = ""
        // Out-of-range ports are clamped, so 80 becomes 1024 and 70000 becomes 65535.
        port = (intent?.getIntExtra("port", 8888) ?: 8888).coerceIn(1024, 65535)
        ShareService.user = intent?.getStringExtra("user") ?: "raltavo"
        pass = intent?.getStringExtra("pass") ?: ""
        lastError = ""

        // Loaded before the proxy starts, so devices approved earlier are admitted at once.
        loadAllowed(this)
        try {
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(NOTIF_ID, notification())
        } catch (e: Exception) { lastError = "foreground_failed: ${e.message}"; stopSelf(); return START_NOT_STICKY }

        LinkManager.start(this)
        // Only VPN-carried connections are cut, and only when vpn mode or an EPERM fallback put
        // them on the VPN.
        LinkManager.onVpnLost = { if (mode == "vpn" || vpnForced) closeVpnSockets() }
        try {
            // The callbacks count bytes per link, stamp each client's last activity, gate access
            // through mayConnect, store a device's reported name and queue it as pending unless it
            // is already allowed, and report whether an IP is allowed.
            proxy = ProxyServer(port, Upstream, ShareService.user, pass, true, null,
                { link, n -> bytesByLink.computeIfAbsent(link) { AtomicLong() }.addAndGet(n) },
                { ip -> clients[ip] = System.currentTimeMillis() },
                { ip -> mayConnect(ip) },
                phoneName(),
                { ip, n -> names[ip] = n; if (!allowed.containsKey(ip)) pending[ip] = System.currentTimeMillis() },
                { _ -> },
                { ip -> allowed.containsKey(ip) }).also { it.start() }
        } catch (e: Exception) {
            // A BindException means the port is already taken.
            lastError = if (e is java.net.BindException) "port_busy" else "start_failed: ${e.message}"
            stopSelf(); return START_NOT_STICKY
        }

        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The timeout is 43,200,000 ms; after that the lock releases itself even if sharing
            // continues.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raltavo:share").apply { acquire(12 * 60 * 60 * 1000L) }
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF, "raltavo:share").apply { acquire() }
        } catch (_: Exception) {}

        // Set before the loops start, because both loops run only while it is true.
        running = true; startedAt = System.currentTimeMillis()
        // Announce the proxy on the local network via DNS-SD.
        try {
            val info = android.net.nsd.NsdServiceInfo().apply {
                // Inside apply, a bare port would be the record's own field, so the companion
                // value is named in full.
                serviceName = phoneName(); serviceType = TvLink.SERVICE_TYPE; port = ShareService.port
                // The local IPv4 addresses are added to the record as the "ips" attribute.
                try { val ips = localIps(); val list = (0 until ips.length()).map { ips.getJSONObject(it).getString("ip") }
                    if (list.isNotEmpty()) setAttribute("ips", list.joinToString(",")) } catch (_: Exception) {}
            }
            // The listener does nothing, but it is kept because unregistering needs the same
            // instance.
            val nr = object : android.net.nsd.NsdManager.RegistrationListener {
                override fun onRegistrationFailed(serviceInfo: android.net.nsd.NsdServiceInfo, errorCode: Int) {}
                override fun onUnregistrationFailed(serviceInfo: android.net.nsd.NsdServiceInfo, errorCode: Int) {}
                override fun onServiceRegistered(serviceInfo: android.net.nsd.NsdServiceInfo) {}
                override fun onServiceUnregistered(serviceInfo: android.net.nsd.NsdServiceInfo) {}
            }
            val nsdm = getSystemService(NSD_SERVICE) as android.net.nsd.NsdManager
            nsdm.registerService(info, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, nr)
            nsd = nsdm; nsdListener = nr
        } catch (_: Exception) {}
        // Runs only while a country is required or mode is vpn. It polls every 20 s, or every 4 s
        // while a required country is set and not matched.
        exitThread = Thread { while (running && !Thread.currentThread().isInterrupted) {
            if (requiredCountry.isNotBlank() || mode == "vpn") {
                if (LinkManager.vpn != null) {
                    val o = lookupExit("vpn")
                    if (!o.has("error")) {
                        val c = o.optString("country")
                        // A failed lookup or empty country leaves the previous values in place, so
                        // their age keeps growing.
                        if (c.isNotEmpty()) { exitCountry = o.optString("country"); exitIp = o.optString("ip"); exitCity = o.optString("city"); exitOrg = o.optString("org"); exitAt = System.currentTimeMillis() }
                    }
                } else { exitCountry = null; exitAt = 0L }
                // Cuts VPN connections as soon as the exit no longer passes countryOk.
                if (!countryOk() && (mode == "vpn" || vpnForced)) closeVpnSockets()
            }
            try { Thread.sleep(if (requiredCountry.isNotBlank() && !countryOk()) 4000 else 20000) } catch (_: InterruptedException) { break }
        } }.apply { isDaemon = true; name = "share-exit"; start() }
        // In auto mode, every 4 s each available link is timed with a TCP connect to port 443 with
        // a 3 s timeout. t0 is taken before the name lookup, so the reported latency includes DNS.
        probe = Thread { while (running && !Thread.currentThread().isInterrupted) {
            if (mode == "auto") for (name in listOf("wifi", "cell")) {
                val net = LinkManager.network(name) ?: continue
                val t0 = System.nanoTime()
                try {
                    val s = net.socketFactory.createSocket()
                    try {
                        s.connect(InetSocketAddress(net.getAllByName("speed.cloudflare.com").first(), 443), 3000)
                        health.report(name, true, (System.nanoTime() - t0) / 1_000_000)
                    } finally {
                        try { s.close() } catch (_: IOException) {}
                    }
                } catch (_: Exception) { health.report(name, false, 0) }
                // The returned choice is not used here; json() reports smart.current.
                smart.choose(System.currentTimeMillis(), listOf("wifi", "cell").filter { LinkManager.has(it) }, SpeedTester.sustained)
            }
            try { Thread.sleep(4000) } catch (_: InterruptedException) { break }
        } }.apply { isDaemon = true; name = "share-probe"; start() }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Sharing internet", NotificationManager.IMPORTANCE_LOW))
        // PendingIntents must be immutable on recent Android, and FLAG_UPDATE_CURRENT keeps the
        // existing ones in step.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // If the package has no launch intent, tapping opens an empty Intent.
        val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName) ?: Intent(), flags)
        val stop = PendingIntent.getService(this, 1, Intent(this, ShareService::class.java).setAction(ACTION_STOP), flags)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Sharing internet: ${label(mode)}")
            .setContentText("Port $port. Tap to open, or Stop.")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()
    }

    override fun onDestroy() {
        // Clearing running ends both loops, and the interrupts below wake them from sleep.
        running = false
        LinkManager.onVpnLost = null
        try { probe?.interrupt() } catch (_: Exception) {}
        try { exitThread?.interrupt() } catch (_: Exception) {}
        try { nsdListener?.let { nsd?.unregisterService(it) } } catch (_: Exception) {}
        // The proxy is cleared so json() reports zero connections.
        try { proxy?.stop() } catch (_: Exception) {}; proxy = null
        try { wake?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        try { wifiLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        super.onDestroy()
    }
}
