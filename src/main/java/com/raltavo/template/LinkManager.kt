package com.raltavo.template

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import org.json.JSONObject

/**
 * Tracks the wifi, cellular and VPN networks through NetworkCallback
 * registrations so each link can be addressed independently of what the OS
 * default routes over.
 */
object LinkManager {
    @Volatile var wifi: Network? = null
        private set
    @Volatile var cell: Network? = null
        private set
    @Volatile var cellError: String = ""  // last callback registration / requestNetwork failure
        private set
    // Invoked from the VPN callback whenever a VPN-transport network is lost.
    @Volatile var onVpnLost: (() -> Unit)? = null
    // Last network reported by the VPN-transport callback; read through `vpn`.
    @Volatile private var vpnCb: Network? = null

    // Makes start() a no-op until stop() runs.
    private var started = false

    private var cm: ConnectivityManager? = null
    private var cbWifi: ConnectivityManager.NetworkCallback? = null
    private var cbCell: ConnectivityManager.NetworkCallback? = null
    private var cbVpn: ConnectivityManager.NetworkCallback? = null

    /**
     * onLost clears the slot only when the lost network is still the stored one, so a late loss of
     * an older network cannot wipe a newer one set by onAvailable.
     */
    private fun callback(set: (Network?) -> Unit, get: () -> Network?) =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { set(network) }
            override fun onLost(network: Network) {
                if (get() == network) set(null)
            }
        }

    /** Registers the wifi and VPN callbacks and requests a cellular network; repeated calls do nothing until stop(). */
    @Synchronized
    fun start(context: Context) {
        if (started) return
        val mgr = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm = mgr
        // One try covers both wifi and VPN registration: if the wifi registration throws, the VPN
        // callback is never registered, and the message is stored in cellError.
        try {
            cbWifi = callback({ wifi = it }, { wifi })
            mgr.registerNetworkCallback(NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cbWifi!!)
            // VPN slot: register by TRANSPORT_VPN (no NOT_VPN) so any VPN-
            // transport network we can see lands here.
            cbVpn = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { vpnCb = network }
                override fun onLost(network: Network) {
                    if (vpnCb == network) vpnCb = null
                    // Guarded: this runs on ConnectivityManager's callback
                    // thread, and a throwing hook must not break that dispatch.
                    try { onVpnLost?.invoke() } catch (_: Exception) {}
                }
            }
            mgr.registerNetworkCallback(NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), cbVpn!!)
        } catch (e: Exception) { cellError = "register_failed: ${e.message}" }
        try {
            cbCell = callback({ cell = it }, { cell })
            // requestNetwork asks the system to keep a cellular network up even while another
            // network is the default; registerNetworkCallback only observes networks.
            mgr.requestNetwork(NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cbCell!!)
        } catch (e: SecurityException) {
            cellError = "no_permission"
        } catch (e: Exception) {
            cellError = "request_failed: ${e.message}"
        }
        // Set even when a registration failed, so later start() calls do not retry until stop()
        // resets it.
        started = true
    }

    @Synchronized
    fun stop() {
        val mgr = cm ?: return   // never started → nothing to unregister
        for (cb in listOf(cbWifi, cbCell, cbVpn)) cb?.let {
            // A callback whose registration failed can throw here; the exception is ignored so the
            // remaining callbacks are still unregistered.
            try { mgr.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        cbWifi = null; cbCell = null; cbVpn = null
        wifi = null; cell = null; vpnCb = null; started = false
    }

    /** Availability and network of a link by name ("wifi", "cell" or "vpn"). */
    fun has(link: String) = when (link) {
        "wifi" -> wifi != null; "cell" -> cell != null; "vpn" -> vpn != null; else -> false
    }
    fun network(link: String): Network? = when (link) {
        "wifi" -> wifi; "cell" -> cell; "vpn" -> vpn; else -> null
    }

    // Current VPN-transport network: the callback-cached one while it still
    // reports TRANSPORT_VPN, otherwise the first VPN-transport network found
    // among all networks.
    val vpn: Network?
        get() {
            vpnCb?.let {
                // If the capability lookup throws, the cached network is kept; if it is gone or no
                // longer VPN, the cache is dropped and all networks are scanned.
                try {
                    if (cm?.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
                        return it
                } catch (e: Exception) { return it }
                vpnCb = null
            }
            return try {
                val mgr = cm ?: return null
                mgr.allNetworks.firstOrNull {
                    mgr.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
            } catch (e: Exception) { null }
        }

    fun describe(context: Context) = JSONObject().apply {
        // Registers the callbacks on first use; networks arrive asynchronously, so the first
        // report can show links as down.
        start(context)
        val mgr = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        put("wifi", JSONObject().apply {
            put("up", wifi != null)
            try {
                wifi?.let { w ->
                    val nc = mgr.getNetworkCapabilities(w)
                    put("validated", nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
                    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION") val info = wm.connectionInfo
                    info?.let {
                        put("rssi", it.rssi)
                        put("linkMbps", it.linkSpeed)
                    }
                }
            } catch (_: Exception) {}
        })
        put("cell", JSONObject().apply {
            put("up", cell != null)
            try {
                cell?.let { c ->
                    val nc = mgr.getNetworkCapabilities(c)
                    put("validated", nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
                    // Kbps to whole Mbps by integer division: 12500 gives 12; missing capabilities
                    // give 0.
                    put("estimateMbps", (nc?.linkDownstreamBandwidthKbps ?: 0) / 1000)
                }
            } catch (_: Exception) {}
            // The error is reported only while no cellular network is held.
            if (cell == null && cellError.isNotEmpty()) put("error", cellError)
        })
        put("vpn", JSONObject().apply {
            put("up", vpn != null)
            // Interface and owning app of the VPN; "owner" is "label (package)",
            // the bare package, or "uid <n>" when no package resolves.
            try {
                val v = vpn
                if (v != null) {
                    mgr.getLinkProperties(v)?.interfaceName?.let { put("iface", it) }
                    val nc = mgr.getNetworkCapabilities(v)
                    // getOwnerUid is looked up reflectively; -1 when unavailable
                    val uid = try {
                        (nc?.javaClass?.getMethod("getOwnerUid")?.invoke(nc) as? Int) ?: -1
                    } catch (_: Throwable) { -1 }
                    // Skips the -1 fallback and uid 0.
                    if (uid > 0) {
                        val pm = context.applicationContext.packageManager
                        val pkg = try { pm.getPackagesForUid(uid)?.firstOrNull() } catch (_: Exception) { null }
                        if (pkg != null) {
                            val label = try {
                                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                            } catch (_: Exception) { null }
                            // A label identical to the package name is not repeated.
                            put("owner", if (label != null && label != pkg) "$label ($pkg)" else pkg)
                        } else {
                            put("owner", "uid $uid")
                        }
                    }
                }
            } catch (_: Exception) {}
        })
        // Transport of the current default network.
        put("default", try {
            val nc = mgr.getNetworkCapabilities(mgr.activeNetwork)
            when {
                nc == null -> "none"
                // VPN is tested first, so a VPN that also reports its underlying wifi or cellular
                // transport is still labelled vpn.
                nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                else -> "other"
            }
        } catch (_: Exception) { "unknown" })
    }
}
