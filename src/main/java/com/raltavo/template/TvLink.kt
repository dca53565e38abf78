/*
 * Lets a TV find phones that advertise a DNS-SD service on the local network, then ask one of them
 * for approval with a small HTTP request. startDiscovery registers an NSD listener whose services
 * are queued and resolved one at a time by next(), which fills found with host, port and the
 * addresses from the "ips" TXT entry. pair() orders candidate addresses and runs a daemon thread
 * that calls hello() every round until a verdict ends the loop. All status lives in volatile
 * fields of this object, and json() reports them. startDiscovery must run first, because bindLan
 * does nothing until the application context is stored.
 */
package com.raltavo.template

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pörun TV við síma: finnur símana á netinu gegnum _wrapappshare._tcp (NSD)
 * og spyr þá um samþykki gegnum /raltavo/hello.
 */
object TvLink {
    /**
     * alts is filled only for entries in found; the Phone objects built by pair() leave it empty.
     */
    class Phone(val name: String, val host: String, val port: Int, val alts: List<String> = emptyList())

    const val SERVICE_TYPE = "_wrapappshare._tcp."

    /**
     * Keyed by NSD service name, so re-resolving a service replaces its entry, and onServiceLost
     * removes it by the same key.
     */
    val found = ConcurrentHashMap<String, Phone>()
    @Volatile var discovering = false; private set
    @Volatile var error: String = ""; private set
    /**
     * pair() sets "waiting", the pairing thread moves it to "approved" or "error", and reset()
     * returns it to "idle".
     */
    @Volatile var state: String = "idle"; private set     // idle | waiting | approved | error
    @Volatile var phone: Phone? = null; private set

    @Volatile var tvName: String = "TV"; private set
    /**
     * Holds one round's attempts as "host:port verdict", followed by " | candidate verdict" for
     * each fallback address tried.
     */
    @Volatile var tried: String = ""; private set
    @Volatile var ownText: String = ""; private set
    @Volatile private var pairThread: Thread? = null

    private var nsd: NsdManager? = null
    @Volatile private var appCtx: Context? = null
    private var listener: NsdManager.DiscoveryListener? = null
    private val resolveQueue = ConcurrentLinkedQueue<NsdServiceInfo>()
    /**
     * Set by next() and cleared by the resolve callbacks, so at most one resolveService call is
     * outstanding at a time.
     */
    @Volatile private var resolving = false

    fun bindLan(s: Socket, host: String) {
        try {
            // Without a stored context the socket stays unbound, and helloOnce connects over the
            // default route.
            val cm = appCtx?.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return
            var best: Network? = null
            // fyrst: net sem er á sama /24 og síminn; annars: hvaða LAN-net sem er
            outer@ for (pass in 0..1) for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
                val lp = cm.getLinkProperties(net)
                val ok = lp?.linkAddresses?.any {
                    it.address is Inet4Address && (it.address.hostAddress ?: "")
                        .substringBeforeLast('.') == host.substringBeforeLast('.')
                } ?: false
                // Pass 0 accepts only a matching network, and pass 1 takes the first qualifying
                // one. If neither finds one, the socket is left unbound.
                if (pass == 0 && !ok) continue
                best = net
                break@outer
            }
            best?.bindSocket(s)
        } catch (_: Exception) {}
    }

    @Synchronized
    fun startDiscovery(ctx: Context) {
        // Repeated calls do nothing while discovery runs. After a failure discovering stays false,
        // so a later call starts again.
        if (discovering) return
        appCtx = ctx.applicationContext
        val mgr = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsd = mgr
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Services are queued instead of resolved here, so resolutions run one after
                // another through next().
                resolveQueue.add(info)
                next()
            }
            override fun onServiceLost(info: NsdServiceInfo) { found.remove(info.serviceName) }
            override fun onDiscoveryStopped(t: String) {}
            // This arrives asynchronously after discoverServices has returned, so it undoes the
            // discovering = true set below.
            override fun onStartDiscoveryFailed(t: String, e: Int) { discovering = false; error = "discovery_failed_$e" }
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }
        listener = l
        try {
            mgr.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
            discovering = true; error = ""
        } catch (e: Exception) { error = "discovery_failed: ${e.message}" }
    }

    @Synchronized
    private fun next() {
        // A finished resolution calls next() again and drains the queue. If resolveService throws,
        // the queue waits until the next onServiceFound.
        if (resolving) return
        val info = resolveQueue.poll() ?: return
        resolving = true
        try {
            nsd?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, code: Int) { resolving = false; next() }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    val host = info.host?.hostAddress
                    // allir símans staðbundnu IP (comma-separated, í TXT-dálkinum „ips“)
                    val alts = try {
                        val b = info.attributes?.get("ips") ?: byteArrayOf()
                        String(b).split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    } catch (_: Exception) { emptyList() }
                    // Entries without a host or with a non-positive port are skipped, but the
                    // queue still moves on.
                    if (host != null && info.port > 0)
                        found[info.serviceName] = Phone(info.serviceName, host, info.port, alts)
                    resolving = false
                    next()
                }
            })
        } catch (_: Exception) { resolving = false }
    }

    @Synchronized
    fun stopDiscovery() {
        // Errors from stopping are ignored, so the listener is always cleared and discovering
        // becomes false.
        try { listener?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        listener = null; discovering = false
    }

    fun reset() {
        stopPairing()
        // The interrupt ends the loop. One that lands during socket I/O stays set, and the loop
        // then returns right after that hello, before it writes any shared field.
        state = "idle"; error = ""; phone = null
    }

    /**
     * Pörunarlykkjan: bakgrunnsþráður spyr símann (hello) á 2 s fresti þar til
     * hann samþykkir, krefst lykilorðs eða svarar ekki 8 sinnum í röð.
     */
    @Synchronized
    fun pair(host0: String, port: Int, name: String, phoneName: String, tv: String) {
        // Interrupting the previous thread first means a new pairing never runs alongside an older
        // loop.
        stopPairing()
        // krækjur: host0 og öll IP sem síminn auglýsti í NSD; þau á sama
        // undirneti og TV fyrst
        var host = host0
        val own = ownIps()
        // Extra addresses come only from a found entry with the same host and port. Otherwise the
        // only candidate is host0.
        val alts = found.values.firstOrNull { it.host == host0 && it.port == port }?.alts
            ?: emptyList()
        val cands = (listOf(host0) + alts).distinct().sortedBy { c ->
            if (own.any { it.substringBeforeLast('.') == c.substringBeforeLast('.') }) 0 else 1
        }
        host = cands.firstOrNull() ?: host0
        ownText = own.joinToString(", ")
        tried = ""
        phone = Phone(phoneName, host, port)
        // The name is cut to 40 characters, and an empty name falls back to "TV".
        tvName = tv.take(40).ifEmpty { "TV" }
        state = "waiting"; error = ""
        pairThread = Thread {
            var missedConnNum = 0
            while (!Thread.currentThread().isInterrupted && state == "waiting") {
                var verdict = hello(host, port, tvName)
                // Checking for an interrupt after each blocking hello stops a cancelled thread
                // from writing tried, phone or state.
                if (Thread.currentThread().isInterrupted) return@Thread
                tried = "$host:$port ${verdict ?: "no answer"}"
                // Other candidates are tried only when the current host is silent. The first one
                // that answers becomes host for later rounds.
                if (verdict == null && cands.size > 1) {
                    for (c in cands) {
                        if (c == host) continue
                        val v2 = hello(c, port, tvName)
                        if (Thread.currentThread().isInterrupted) return@Thread
                        tried += " | $c ${v2 ?: "no answer"}"
                        if (v2 != null) { host = c; verdict = v2; phone = Phone(phoneName, host, port); break }
                    }
                }
                when (verdict) {
                    "password" -> { state = "error"; error = "phone_uses_password"; return@Thread }
                    "approved" -> { state = "approved"; return@Thread }
                    null -> {
                        // Eight silent rounds in a row end pairing. The seven 2 s sleeps between
                        // them alone give at least 14 s, plus the connect timeouts. Any other
                        // verdict resets the count.
                        if (++missedConnNum >= 8) { state = "error"; error = "phone_not_reachable"; return@Thread }
                    }
                    else -> missedConnNum = 0
                }
                // An interrupt during the sleep ends the thread at once.
                try { Thread.sleep(2000) } catch (_: InterruptedException) { return@Thread }
            }
        }.apply { isDaemon = true; this.name = "tv-pair"; start() }
    }

    /**
     * Returns without waiting, so the thread can still be inside hello when this returns.
     */
    fun stopPairing() {
        try { pairThread?.interrupt() } catch (_: Exception) {}
        pairThread = null
    }

    /**
     * Takes the IPv4 addresses of interfaces that are up and not loopback. Any failure gives an
     * empty list, which leaves the candidate order unchanged.
     */
    private fun ownIps(): List<String> = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
    } catch (_: Exception) { emptyList() }

    /**
     * Hello til símans: fyrst með socket bundið við LAN-netið (framhjá VPN),
     * síðan án bindingar ef ekkert svar fékkst.
     */
    fun hello(host: String, port: Int, name: String): String? {
        // The unbound retry covers the case where no LAN network was found or the bound socket
        // failed. If both connects time out, the miss costs about 5 s.
        return helloOnce(host, port, name, true) ?: helloOnce(host, port, name, false)
    }

    private fun helloOnce(host: String, port: Int, name: String, bind: Boolean): String? =
        try {
            val s = Socket()
            try {
                if (bind) bindLan(s, host)
                // 2,5 s til að tengjast, 4 s til að lesa svar
                s.connect(InetSocketAddress(host, port), 2500)
                s.soTimeout = 4000
                // Connection: close makes the phone end the stream, so readBytes can return at end
                // of stream.
                s.getOutputStream().write(
                    ("GET /raltavo/hello?name=${URLEncoder.encode(name, "UTF-8")} HTTP/1.1\r\n" +
                    "Host: $host\r\nConnection: close\r\n\r\n").toByteArray())
                s.getOutputStream().flush()
                val body = s.getInputStream().readBytes().toString(Charsets.UTF_8)
                // The first "state":"word" anywhere in the response is the verdict, for example
                // approved. No match returns null, which counts as no answer.
                Regex("\"state\":\"(\\w+)\"").find(body)?.groupValues?.get(1)
            } finally { s.close() }
        } catch (_: Exception) { null }

    fun json(): JSONObject {
        // Each volatile field is read separately. Entries in phones leave out alts, and vpnError
        // is added only when it is non-empty.
        val o = JSONObject().put("discovering", discovering).put("state", state)
            .put("error", error).put("vpn", TvVpnService.running)
        val arr = JSONArray()
        for (p in found.values) arr.put(JSONObject().put("name", p.name).put("host", p.host).put("port", p.port))
        o.put("phones", arr)
        phone?.let { o.put("phone", JSONObject().put("name", it.name).put("host", it.host).put("port", it.port)) }
        o.put("tvName", tvName).put("tried", tried).put("own", ownText)
        if (TvVpnService.lastError.isNotEmpty()) o.put("vpnError", TvVpnService.lastError)
        return o
    }
}
