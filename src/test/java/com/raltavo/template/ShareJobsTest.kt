/*
 * Drives the phone-side share end to end under Robolectric. Tests call MainActivity's
 * NetworkBridge as the page would, then build ShareService by hand from the intent it queued,
 * since Robolectric does not run started services. Networks are faked through ShadowNetwork
 * capabilities. Real loopback sockets carry SOCKS5, HTTP CONNECT and GET traffic to the proxy and
 * on to a local echo server. ShareService, LinkManager and SpeedTester keep state in singletons,
 * so tearDown resets their state.
 */
package com.raltavo.template

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR as CELL
import android.net.NetworkCapabilities.TRANSPORT_VPN as VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI as WIFI
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetworkShadow::class])
class ShareJobsTest {
    private lateinit var act: Activity
    private lateinit var nb: NetworkBridge
    private var svc: ServiceController<ShareService>? = null
    /**
     * Loopback echo server on a system-chosen port. Every tunnel from via() ends here, so each
     * tunnel's bytes are counted once in each direction.
     */
    private val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private var port = 0

    @Before fun setUp() {
        bridge().let { act = it.first; nb = it.second }
        // The accept loop ends when tearDown closes echo. Each connection copies its input to its
        // output on its own daemon thread.
        thread(isDaemon = true) {
            while (true) {
                val c = try { echo.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { c.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    @After fun tearDown() {
        // Restores the singleton state that tests change, so approvals, counters or mode cannot
        // leak into the next test.
        svc?.destroy(); echo.close(); LinkManager.stop(); SpeedTester.sustained.clear()
        ShareService.run { allowed.clear(); pending.clear(); names.clear(); clients.clear(); bytesByLink.clear(); smart.reset(); health.reset(); mode = "combined"; requiredCountry = ""; lastExit = null }
    }

    companion object {
        /**
         * Polls every 20 ms for up to 5 s, then asserts once more, so a timeout fails the test.
         */
        fun waitFor(cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(cond())
        }

        fun bridge(): Pair<Activity, NetworkBridge> {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val web = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            return a to shadowOf(web).getJavascriptInterface("NetworkBridge") as NetworkBridge
        }

        /** The phone reports network [id] with [transport] and internet to the registered callbacks. */
        fun up(a: Activity, id: Int, transport: Int) {
            val n = ShadowNetwork.newInstance(id)
            shadowOf(a.getSystemService(ConnectivityManager::class.java)).setNetworkCapabilities(n,
                NetworkCapabilities().addTransportType(transport).addCapability(NET_CAPABILITY_INTERNET).addCapability(NET_CAPABILITY_NOT_VCN_MANAGED))
            // Idling the main looper delivers the change to callbacks before up returns.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun share(mode: String, pass: String): JSONObject {
        // A port found free by binding it and releasing it at once; the share then binds it.
        port = ServerSocket(0).use { it.localPort }
        assertEquals("{\"ok\":true}", nb.shareStart(mode, port, "u", pass))
        // Runs the queued start intent through onCreate and onStartCommand as startId 1.
        svc = Robolectric.buildService(ShareService::class.java, shadowOf(act).nextStartedService).create().startCommand(0, 1)
        return JSONObject(nb.shareStatus())
    }

    /**
     * The mode change arrives as a second start intent, with startId 2.
     */
    private fun setMode(m: String) { nb.shareSetMode(m); svc!!.withIntent(shadowOf(act).nextStartedService).startCommand(0, 2) }

    /** Tunnels to the echo server by SOCKS5 or HTTP CONNECT; gives the echo of "ping", or the refusal. [after] gets the open tunnel. */
    private fun via(socks: Boolean, pass: String? = "secret", after: (Socket) -> Unit = {}): String = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 5000
        val o = DataOutputStream(s.getOutputStream()); val i = DataInputStream(s.getInputStream())
        if (socks) {
            // The greeting offers only method 2, username/password; the server's choice is read
            // but not checked.
            o.write(byteArrayOf(5, 1, 2)); i.readFully(ByteArray(2))
            o.write(byteArrayOf(1, 1, 'u'.code.toByte(), pass!!.length.toByte()) + pass.toByteArray()); i.readFully(ByteArray(2))
            o.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1)); o.writeShort(echo.localPort); i.readFully(ByteArray(10))
        } else {
            val auth = pass?.let { "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("u:$it".toByteArray()) + "\r\n" }
            o.write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n${auth ?: ""}\r\n".toByteArray())
            val h = StringBuilder()
            // Reads byte by byte up to the blank line, so no tunnel data is consumed. A close with
            // no reply yields an empty string, which is returned as the refusal.
            while (!h.endsWith("\r\n\r\n")) { val b = i.read(); if (b < 0) break; h.append(b.toChar()) }
            if (!h.contains(" 200 ")) return h.toString()
        }
        // after runs while the tunnel is still open, before use closes the socket.
        o.write("ping".toByteArray()); ByteArray(4).also { i.readFully(it) }.decodeToString().also { after(s) }
    }

    private fun get(path: String) = Socket("127.0.0.1", port).use {
        it.soTimeout = 5000
        it.getOutputStream().write("GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
        // readBytes needs the server to close the connection after replying.
        it.getInputStream().readBytes().decodeToString()
    }

    private fun bytes() = ShareService.bytesByLink.mapValues { it.value.get() }

    @Test fun linksReport() {
        assertFalse(JSONObject(nb.links()).getJSONObject("wifi").getBoolean("up"))
        // No VPN is reported. A connected Wi-Fi active network info is set, and default must read
        // wifi.
        up(act, 1, WIFI); up(act, 0, CELL)
        shadowOf(act.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val j = JSONObject(nb.links())
        assertEquals(listOf(true, true, false, "wifi"), listOf(j.getJSONObject("wifi").getBoolean("up"),
            j.getJSONObject("cell").getBoolean("up"), j.getJSONObject("vpn").getBoolean("up"), j.getString("default")))
    }

    @Test fun shareProxiesOverWifiAndStops() {
        assertEquals("bad_mode", JSONObject(nb.shareStart("lan", 9000, "", "")).getString("error"))
        // Three characters are too short, and the error comes before any service starts.
        assertEquals("password_too_short", JSONObject(nb.shareStart("wifi", 9000, "", "abc")).getString("error"))
        val st = share("wifi", "secret"); up(act, 1, WIFI)
        assertEquals(listOf(true, "wifi", port), listOf(st.getBoolean("running"), st.getString("mode"), st.getInt("port")))
        assertTrue(via(false, null).startsWith("HTTP/1.1 407"))
        assertEquals("ping", via(false)); assertEquals("ping", via(true))
        // Two tunnels each send 4 bytes and get 4 back, so wifi counts 16.
        waitFor { bytes() == mapOf("wifi" to 16L) }
        assertEquals("{\"ok\":true}", nb.shareStop())
        // shareStop only queues a stop; the test destroys the service itself.
        assertEquals(ShareService::class.java.name, shadowOf(act).nextStoppedService.component!!.className)
        svc!!.destroy(); svc = null
        assertFalse(JSONObject(nb.shareStatus()).getBoolean("running")); assertNull(ShareService.proxy)
    }

    @Test fun stopClosesOpenTunnels() {
        share("wifi", "secret"); up(act, 1, WIFI)
        // Destroying the service ends the open tunnel, so the next read sees end of stream.
        assertEquals("ping", via(false) { svc!!.destroy(); svc = null; assertEquals(-1, it.getInputStream().read()) })
    }

    @Test fun deviceApprovalHelloAndPac() {
        // An empty password means per-device approval. An unknown address is closed without a
        // reply.
        share("wifi", ""); up(act, 1, WIFI)
        assertEquals("", via(false, null))
        // A hello lists the caller as pending under its decoded name and answers with the phone
        // name and port.
        assertTrue(get("/raltavo/hello?name=Den%20TV").contains("\"state\":\"pending\",\"phone\":\"${ShareService.phoneName()}\",\"port\":$port"))
        assertEquals("{\"ip\":\"127.0.0.1\",\"name\":\"Den TV\"}", JSONObject(nb.shareStatus()).getJSONArray("pending").getString(0))
        nb.shareAllow("127.0.0.1")
        assertTrue(get("/raltavo/hello").contains("\"state\":\"approved\""))
        assertEquals("ping", via(false, null))
        nb.shareRevoke("127.0.0.1")
        assertEquals("", via(false, null))
        // The PAC script sends traffic to this proxy's address and port.
        assertTrue(get("/raltavo/proxy.pac").contains("return \"PROXY 127.0.0.1:$port\";"))
    }

    @Test fun uplinkModes() {
        share("wifi", "secret"); up(act, 1, WIFI); up(act, 0, CELL)
        SpeedTester.sustained.putAll(mapOf("wifi" to 10.0, "cell" to 40.0))
        assertEquals("ping", via(true))
        // With cell measured at 40 against Wi-Fi's 10, auto reports cell as current.
        setMode("auto"); assertEquals("ping", via(true))
        assertEquals("cell", JSONObject(nb.shareStatus()).getString("current"))
        setMode("combined"); assertEquals("ping", via(false))
        // 8 bytes on wifi come from the first tunnel; cell gets 8 each from the auto and combined
        // ones.
        waitFor { bytes() == mapOf("wifi" to 8L, "cell" to 16L) }
    }

    @Test fun exitCountry() {
        // " de-x" is stored as DE.
        nb.shareSetCountry(" de-x"); assertEquals("DE", ShareService.requiredCountry)
        nb.links(); up(act, 7, VPN); nb.shareSetMode("vpn")
        val j = JSONObject(nb.shareStatus())
        assertEquals(listOf(true, true, "wrong_country"), listOf(j.getBoolean("vpnUp"), j.getBoolean("blocked"), j.getString("blockedReason")))
        // eth0 is refused outright. The wifi check runs in the background and, with no Wi-Fi up,
        // records wifi_down.
        assertFalse(nb.exitCheck("eth0"))
        assertTrue(nb.exitCheck("wifi"))
        waitFor { ShareService.lastExit != null }
        assertEquals("wifi_down", ShareService.lastExit!!.getString("error"))
    }

    @Test fun localIpsAndDnsSd() {
        val ips = JSONArray(nb.localIps())
        for (k in 0 until ips.length()) assertTrue(ips.getJSONObject(k).getString("kind") in setOf("Wi-Fi", "Hotspot", "USB", "Bluetooth"))
        share("wifi", "secret")
        val nsd = shadowOf(act.getSystemService(NsdManager::class.java))
        // The registration is looked up by phone name and service type and must carry the share
        // port.
        val key = NsdServiceInfo().apply { serviceName = ShareService.phoneName(); serviceType = "_wrapappshare._tcp." }
        assertEquals(port, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!.port)
    }
}
