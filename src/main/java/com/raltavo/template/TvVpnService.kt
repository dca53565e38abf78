package com.raltavo.template

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileOutputStream

/**
 * VPN mode for the TV Link. In full mode it reads raw IP packets from the
 * TUN interface, hands them to TunStack and relays the flows through the
 * TV's SOCKS5; in split mode it only routes a small subnet and sets the TV
 * as HTTP proxy.
 *
 * ACTION_AUTO keeps announcing to the saved TV until it approves, then
 * starts the tunnel.
 */
class TvVpnService : VpnService() {

    private var pfd: ParcelFileDescriptor? = null
    private var stack: TunStack? = null
    private var reader: Thread? = null
    @Volatile private var stopping = false
    @Volatile private var waiting = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_AUTO) { autoWait(); return START_NOT_STICKY }
        // Clearing waiting first makes a pending auto-wait loop drop its start request, and
        // running is cleared before the tunnel is torn down.
        if (intent?.action == ACTION_STOP) { waiting = false; running = false; stopTunnel(); try { stopForeground(true) } catch (_: Exception) {}; stopSelf(); return START_NOT_STICKY }
        val host = intent?.getStringExtra("host") ?: return START_NOT_STICKY
        val port = intent.getIntExtra("port", 0)
        val full = intent.getBooleanExtra("full", false)
        // A missing "port" extra reads as 0, so an intent without a usable port is ignored.
        if (port <= 0) return START_NOT_STICKY
        // A valid start request ends a running auto-wait loop, so its later approval or timeout
        // leaves this tunnel alone.
        waiting = false
        // Resets any error from an earlier attempt, so a stale error isn't reported for this one.
        lastError = ""
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "TV Link", NotificationManager.IMPORTANCE_LOW))
            val open = PendingIntent.getActivity(this, 0,
                packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("TV is using your phone's internet")
                .setContentText("$host:$port")
                .setOngoing(true)
                .setContentIntent(open)
                .build()
            // From API 34 the special-use foreground type is passed. Notification failures are
            // swallowed so the tunnel is still attempted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else
                @Suppress("DEPRECATION") startForeground(NOTIF_ID, n)
        } catch (_: Exception) {}
        try {
            stopTunnel()          // tear down any previous tunnel first
            // stopTunnel leaves stopping true, and a new reader started with it still set would
            // exit at once.
            stopping = false
            val b = Builder().setSession("RaltaVo TV Link")
                .addAddress("10.77.77.2", 32)
                .setMtu(1500)
            if (full) {
                // Full VPN mode: route everything through the TUN.
                b.addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1").addDnsServer("8.8.8.8")
                // IPv6 is optional. If the builder rejects it, the tunnel stays IPv4-only.
                try { b.addAddress("fd77:7777::2", 128).addRoute("::", 0) } catch (_: Exception) {}
                // Keep this app's own sockets (the SOCKS5 relay) out of the tunnel.
                try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}
            } else {
                // Only this /24 goes through the TUN, and the tunnel's own /32 address lies inside
                // it.
                b.addRoute("10.77.77.0", 24)
                // setHttpProxy exists only from API 29, so split mode stops here with an error
                // code on older devices.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    lastError = "needs_android_10"; stopSelf(); return START_NOT_STICKY
                }
                b.setHttpProxy(ProxyInfo.buildDirectProxy(host, port))
            }
            // Returns null when the app lacks VPN consent.
            val tun = b.establish()
            if (tun == null) { lastError = "not_permitted"; stopSelf(); return START_NOT_STICKY }
            // Stored before the reader starts, so stopTunnel can close it.
            pfd = tun
            if (full) {
                startTunnel(tun, host, port)
            }
            // Split mode needs no reader: apps reach the TV through the HTTP proxy.
            running = true
        } catch (e: Exception) {
            // running stays false on any failure, and lastError carries the cause.
            lastError = "vpn_failed: ${e.message}"
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** Announce-until-approved loop for the saved TV (up to 10 minutes).
     *  On approval, the tunnel is started by delivering START back to this
     *  service. */
    private fun autoWait() {
        val sp = AutoStartReceiver.prefs(this)
        val host = sp.getString("tv_host", "") ?: ""
        val port = sp.getInt("tv_port", 0)
        val full = sp.getBoolean("tv_full", false)
        val name = sp.getString("tv_name", "TV") ?: "TV"
        // Without a standing VPN consent the tunnel can't be started silently.
        val consentNeeded = try { prepare(this) != null } catch (_: Exception) { true }
        // Auto-start is on unless tv_auto was explicitly saved as false.
        if (!sp.getBoolean("tv_auto", true) || host.isEmpty() || port <= 0 || consentNeeded) {
            stopSelf(); return
        }
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "TV Link", NotificationManager.IMPORTANCE_LOW))
            val n = Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("TV Link: waiting for your phone")
                .setContentText("$host:$port").setOngoing(true).build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else @Suppress("DEPRECATION") startForeground(NOTIF_ID, n)
        } catch (_: Exception) {}
        // Set before the thread starts, so the loop's first check passes.
        waiting = true
        Thread({
            // 10 * 60,000 = 600,000 ms. With a 4 s sleep that allows roughly 150 announces if
            // hello returns quickly.
            val deadline = System.currentTimeMillis() + 10 * 60_000L
            while (waiting && System.currentTimeMillis() < deadline) {
                if (TvLink.hello(host, port, name) == "approved") {
                    // Checked again because STOP, a start request or onDestroy may have cleared
                    // waiting while hello was blocking.
                    if (waiting) startService(Intent(this, TvVpnService::class.java)
                        .setAction(ACTION_START)
                        .putExtra("host", host).putExtra("port", port).putExtra("full", full))
                    return@Thread
                }
                try { Thread.sleep(4_000) } catch (_: InterruptedException) { return@Thread }
            }
            // Only the timeout path lands here with waiting still set. STOP and onDestroy do their
            // own teardown.
            if (waiting) { waiting = false; try { stopForeground(true) } catch (_: Exception) {}; stopSelf() }
        }, "tv-auto").apply { isDaemon = true }.start()
    }

    private fun stopTunnel() {
        // Set first, so the reader leaves its loop within one 500 ms poll.
        stopping = true
        // stack is cleared before close, so the reader's stack === s check treats this as a
        // deliberate stop.
        val s = stack; stack = null
        try { s?.close() } catch (_: Exception) {}
        val r = reader; reader = null
        // The join is bounded at 1.5 s and is skipped on the reader's own thread, which would
        // otherwise wait on itself.
        try { if (r != null && r != Thread.currentThread()) r.join(1500) } catch (_: Exception) {}
        // The descriptor is closed only after the reader has had its chance to exit.
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
    }

    private fun startTunnel(tun: ParcelFileDescriptor, host: String, port: Int) {
        // Flows write to one shared stream, and the lock keeps whole packets from interleaving.
        val output = FileOutputStream(tun.fileDescriptor)
        val s = TunStack(
            write = { pkt -> synchronized(output) { output.write(pkt) } },
            // Connect through the TV's SOCKS5, bound to the LAN; if that
            // fails, retry with the socket only protected from the VPN.
            connector = { dstHost, dstPort ->
                try {
                    Socks5.connect(host, port, dstHost, dstPort,
                        protectFn = { sock -> protect(sock); TvLink.bindLan(sock, host) })
                } catch (_: Exception) {
                    // On the fallback the socket is only protected from the VPN and is not bound
                    // to the LAN.
                    Socks5.connect(host, port, dstHost, dstPort,
                        protectFn = { sock -> protect(sock) })
                }
            },
        )
        stack = s
        // Poll with a 500 ms timeout instead of a plain blocking read, so the
        // reader notices a stop promptly.
        reader = Thread({
            val input = java.io.FileInputStream(tun.fileDescriptor)
            // 32 KiB comfortably holds one packet at the 1500-byte MTU.
            val buf = ByteArray(32768)
            val pollFd = android.system.StructPollfd()
            pollFd.fd = tun.fileDescriptor
            pollFd.events = android.system.OsConstants.POLLIN.toShort()
            val fds = arrayOf(pollFd)
            try {
                while (!stopping) {
                    fds[0].revents = 0
                    val ready = try {
                        android.system.Os.poll(fds, 500)
                    } catch (e: android.system.ErrnoException) {
                        // EINTR counts as an empty poll. Any other errno ends the reader.
                        if (e.errno == android.system.OsConstants.EINTR) 0 else throw e
                    }
                    if (ready > 0) {
                        val n = input.read(buf)
                        // End of stream means the TUN is gone.
                        if (n < 0) break
                        if (n > 0) s.input(buf, n)
                    }
                }
            } catch (_: Exception) {}
            // Reader ended while the tunnel is still nominally up = the TUN
            // went dead. Clear "running" and bring the service down.
            if (stack === s && !stopping) { lastError = "tunnel_stopped"; running = false; stopSelf() }
        }, "tv-tun").apply { isDaemon = true; start() }
    }

    /**
     * stopSelf leads to onDestroy, which does the teardown.
     */
    override fun onRevoke() { stopSelf() }

    override fun onDestroy() {
        waiting = false
        running = false
        stopTunnel()
        super.onDestroy()
    }

    companion object {
        /**
         * Static, so they can be read without a handle to the service.
         */
        @Volatile var running = false
        @Volatile var lastError = ""
        const val ACTION_START = "com.raltavo.template.TV_VPN_START"
        const val ACTION_STOP = "com.raltavo.template.TV_VPN_STOP"
        const val ACTION_AUTO = "com.raltavo.template.TV_VPN_AUTO"
        private const val CHANNEL = "tv_link"
        private const val NOTIF_ID = 7753
    }
}
