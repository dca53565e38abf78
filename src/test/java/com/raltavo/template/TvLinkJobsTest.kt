/*
 * Covers TV-side pairing with both ends in one process. The phone is this app's ShareService on a
 * loopback port; the TV is TvLink and TvVpnService, and both are reached through the same
 * NetworkBridge. The TV's hello stays pending on the phone until shareAllow. Tests cover NSD
 * discovery, connect intents and saved preferences, the full-tunnel path through TunStack and the
 * phone's SOCKS5 proxy, and auto start at boot. Fake phones from serve() hold or vary the hello
 * reply, and services are built by hand from the intents the code queued.
 */
package com.raltavo.template

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as NC
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import com.raltavo.template.TunStack.Companion.ACK
import com.raltavo.template.TunStack.Companion.FIN
import com.raltavo.template.TunStack.Companion.PSH
import com.raltavo.template.TunStack.Companion.RST
import com.raltavo.template.TunStack.Companion.SYN
import com.raltavo.template.TunStack.Companion.i32
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetworkShadow::class])
class TvLinkJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nb = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        .getJavascriptInterface("NetworkBridge") as NetworkBridge
    private var share: ServiceController<ShareService>? = null

    @After fun clean() {
        // Resets the TvLink and ShareService singletons and the share, so no pairing, approval or
        // mode leaks into the next test.
        TvLink.stopDiscovery(); TvLink.reset(); TvLink.found.clear()
        share?.destroy(); LinkManager.stop(); ShareService.mode = "combined"
        ShareService.allowed.clear(); ShareService.pending.clear(); ShareService.names.clear()
    }

    /**
     * Free at this moment with nothing listening; used to start a share or as a port that refuses
     * connections.
     */
    private fun free() = ServerSocket(0).use { it.localPort }
    private fun tv() = JSONObject(nb.tvStatus())
    /**
     * Polls every 50 ms and fails as soon as s seconds have passed.
     */
    private fun until(s: Int = 10, c: () -> Boolean) {
        val end = System.currentTimeMillis() + s * 1000
        while (!c()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }
    }
    /**
     * Missing extras read as null, 0 and false.
     */
    private fun ex(i: Intent) = "${i.action} ${i.getStringExtra("host")} ${i.getIntExtra("port", 0)} ${i.getBooleanExtra("full", false)}"
    /**
     * Each nextStartedService call consumes an intent, so this drains the queue and drops intents
     * for other classes.
     */
    private fun started(c: Class<*>) = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == c.name }.toList()

    /** The phone: this app's share on loopback, uplink "wifi" on the Wi-Fi network the host reports. */
    private fun phone(): Int {
        val port = free()
        nb.shareStart("wifi", port, "", "")
        // Built from the only ShareService intent queued.
        share = Robolectric.buildService(ShareService::class.java, started(ShareService::class.java).single())
            .create().startCommand(0, 1)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the host's Wi-Fi network internet capability; the idle lets LinkManager register
        // it.
        val w = cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(NC.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(w, NC.Builder(cm.getNetworkCapabilities(w)!!)
            .addCapability(NC.NET_CAPABILITY_INTERNET).addCapability(NC.NET_CAPABILITY_NOT_VCN_MANAGED).build())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShareService.running && LinkManager.has("wifi"))
        return port
    }

    @Test fun discover() {
        nb.tvDiscover()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "RaltaVo Pixel"; serviceType = TvLink.SERVICE_TYPE }
        // Found triggers a resolve. The resolved info carries the address, the port and a
        // comma-separated ips attribute.
        nsd.getDiscoveryListeners(TvLink.SERVICE_TYPE)!!.single().onServiceFound(info)
        info.host = LO; info.port = 8888; info.setAttribute("ips", "127.0.0.1,10.0.0.5")
        nsd.getResolveListeners(info)!!.single().onServiceResolved(info)
        val t = tv()
        assertEquals("{\"name\":\"RaltaVo Pixel\",\"host\":\"127.0.0.1\",\"port\":8888}", t.getJSONArray("phones")[0].toString())
        assertEquals(listOf("127.0.0.1", "10.0.0.5"), TvLink.found["RaltaVo Pixel"]!!.alts)
        assertTrue(t.getBoolean("discovering"))
        nb.tvStopDiscover()
        // Stopping clears the flag and unregisters the listener.
        assertFalse(tv().getBoolean("discovering") || nsd.getDiscoveryListeners(TvLink.SERVICE_TYPE)?.any() == true)
    }

    @Test fun pair() {
        // Returns the build model until device_name is set in global settings.
        assertEquals(android.os.Build.MODEL, nb.tvName())
        Settings.Global.putString(app.contentResolver, "device_name", "Living room TV")
        val name = nb.tvName(); assertEquals("Living room TV", name)
        val port = phone()
        // An empty host or port 0 is refused outright.
        assertFalse(nb.tvPair("", port, "P", name) || nb.tvPair("127.0.0.1", 0, "P", name))
        assertTrue(nb.tvPair("127.0.0.1", port, "RaltaVo phone", name))
        // The phone lists the TV as pending by address and name while the TV waits.
        until { nb.shareStatus().contains("\"pending\":[{\"ip\":\"127.0.0.1\",\"name\":\"Living room TV\"}]") }
        assertEquals("waiting", tv().getString("state"))
        nb.shareAllow("127.0.0.1")
        until { tv().getString("state") == "approved" }
        // Pairing with a closed port reports phone_not_reachable only after at least 14 000 ms,
        // hence the 40 s wait.
        val t0 = System.currentTimeMillis(); nb.tvPair("127.0.0.1", free(), "P", name)
        until(40) { tv().getString("state") == "error" }
        assertEquals("phone_not_reachable", tv().getString("error"))
        assertTrue(System.currentTimeMillis() - t0 >= 7 * 2000)
    }

    /**
     * Joins each live thread of that name, waiting up to 10 s for each.
     */
    private fun join(name: String) = Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join(10_000) }

    @Test fun resetWhileHelloIsHeldKeepsIdle() {
        val asked = CountDownLatch(1); val reply = CountDownLatch(1)
        // Fake phone: reads the hello, signals, then holds an approved reply until released.
        serve { s -> s.getInputStream().read(ByteArray(999)); asked.countDown(); reply.await()
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n{\"state\":\"approved\"}".toByteArray()) }.use { ph ->
            nb.tvPair("127.0.0.1", ph.localPort, "P", "TV"); assertTrue(asked.await(10, SECONDS))
            // A reset during the held reply must win: the late approval leaves the state idle and
            // no phone set.
            TvLink.reset(); reply.countDown(); join("tv-pair")
            assertEquals("idle", TvLink.state); assertNull(TvLink.phone)
        }
    }

    @Test fun connect() {
        val port = phone()
        assertEquals("not_approved", JSONObject(nb.tvConnect()).getString("error"))
        // The address is allowed before pairing, so the first hello is already approved.
        nb.shareAllow("127.0.0.1"); nb.tvPair("127.0.0.1", port, "RaltaVo phone", "TV")
        until { tv().getString("state") == "approved" }
        assertTrue(JSONObject(nb.tvConnectFull()).getBoolean("ok"))
        // Full connect opens TvVpnPermissionActivity with no action and saves host, port, full and
        // the TV name in the auto-start prefs.
        val i = shadowOf(app).nextStartedActivity; val p = AutoStartReceiver.prefs(app)
        assertEquals(TvVpnPermissionActivity::class.java.name, i.component!!.className)
        assertEquals("null 127.0.0.1 $port true", ex(i))
        assertEquals("127.0.0.1 $port true TV", "${p.getString("tv_host", "")} ${p.getInt("tv_port", 0)} ${p.getBoolean("tv_full", false)} ${p.getString("tv_name", "")}")
        // A null prepare result means VPN permission is already held, so the activity starts
        // TvVpnService directly.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(TvVpnPermissionActivity::class.java, i).setup()
        assertEquals("${TvVpnService.ACTION_START} 127.0.0.1 $port true", ex(started(TvVpnService::class.java).single()))
    }

    @Test fun fullTunnelDataPath() {
        val port = phone(); nb.shareAllow("127.0.0.1")
        echo().use { e ->
            val ep = e.localPort
            // As TvVpnService's connector, through the phone's SOCKS5; DNS's port 53 is the local echo here.
            val t = Tun { h, p -> Socks5.connect("127.0.0.1", port, h, if (p == 53) ep else p) {} }
            val iss = t.open(ep)
            t.put(tcp(ACK or PSH, 1001, iss, ep, "hello".toByteArray()))
            t.put(tcp(ACK or FIN, 1006, iss, ep))
            val seen = mutableListOf<ByteArray>()
            fun has(f: (ByteArray) -> Boolean) = seen.any(f)
            // Hello at 1001, FIN at 1006. Reads until both the stack's FIN and an ack of 1007 have
            // arrived.
            while (!(has { it[33].toInt() and FIN != 0 } && has { i32(it, 28) == 1007 })) seen += t.next()!!
            // At least 10 bytes on wifi: five in each direction.
            assertTrue(has { pay(it) == "hello" } && has { i32(it, 28) == 1006 } && ShareService.bytesByLink["wifi"]!!.get() >= 10)
            // iss already counts the SYN; adding 5 data bytes and the FIN gives iss + 6.
            t.put(tcp(ACK, 1007, iss + 6, ep))
            until { t.st.flowCount() == 0 }
            val q = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1)
            // UDP from 40001 to 53. Port 53 maps to the echo server, so the reply returns the
            // query with the ports swapped.
            t.put(ip4(17, ByteBuffer.allocate(8 + q.size).putInt(40001 shl 16 or 53).putInt(8 + q.size shl 16).put(q).array()))
            val r = t.next()!!
            assertEquals((53 shl 16) + 40001, i32(r, 20)); assertArrayEquals(q, r.copyOfRange(28, r.size))
            t.put(tcp(SYN, 5000, 0, free()))
            // No listener, so the reply is RST|ACK acking 5000 + 1.
            t.next()!!.let { assertEquals(RST or ACK, it[33].toInt()); assertEquals(5001, i32(it, 28)) }
            t.st.close()
        }
    }

    @Test fun autoStartAtBoot() {
        fun boot(): List<Intent> {
            // The idle lets the boot receiver run.
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle()
            return started(TvVpnService::class.java)
        }
        assertEquals("{\"on\":true,\"known\":false}", nb.tvAutoStartState())
        // Auto start is on by default, but with no saved phone nothing starts.
        assertTrue(boot().isEmpty())
        val port = phone(); nb.shareAllow("127.0.0.1")
        AutoStartReceiver.prefs(app).edit().putString("tv_host", "127.0.0.1").putInt("tv_port", port).putBoolean("tv_full", true).apply()
        nb.tvAutoStart(false)
        assertEquals("{\"on\":false,\"known\":true}", nb.tvAutoStartState())
        // A saved phone with auto start off still starts nothing.
        assertTrue(boot().isEmpty())
        nb.tvAutoStart(true)
        // With auto start on and a known phone, boot queues ACTION_AUTO; running it must then
        // queue ACTION_START for the saved phone.
        val auto = boot().single(); assertEquals(TvVpnService.ACTION_AUTO, auto.action)
        ShadowVpnService.setPrepareResult(null)
        val svc = Robolectric.buildService(TvVpnService::class.java, auto).create().startCommand(0, 1)
        var go: Intent? = null
        // go holds the first started-service intent once one is queued.
        until { go = shadowOf(app).nextStartedService; go != null }
        svc.destroy(); assertEquals("${TvVpnService.ACTION_START} 127.0.0.1 $port true", ex(go!!))
    }

    @Test fun manualStartEndsAutoWait() {
        val hellos = AtomicInteger()
        serve { s -> s.getInputStream().read(ByteArray(999)); val n = hellos.incrementAndGet()
            // The first hello answers pending, later ones approved.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n{\"state\":\"${if (n == 1) "pending" else "approved"}\"}".toByteArray()) }.use { ph ->
            AutoStartReceiver.prefs(app).edit().putString("tv_host", "127.0.0.1").putInt("tv_port", ph.localPort).apply()
            ShadowVpnService.setPrepareResult(null)
            val svc = Robolectric.buildService(TvVpnService::class.java, Intent(TvVpnService.ACTION_AUTO)).create().startCommand(0, 1)
            until { hellos.get() == 1 }
            // The host's VpnService.Builder dies on Android's InetAddress.parseNumericAddress, after the start has begun.
            runCatching { svc.withIntent(Intent(TvVpnService.ACTION_START).putExtra("host", "127.0.0.1").putExtra("port", ph.localPort)).startCommand(0, 2) }
            // After the manual start, the auto thread ends with no second hello and no start of
            // its own.
            join("tv-auto"); assertTrue(started(TvVpnService::class.java).isEmpty() && hellos.get() == 1); svc.destroy()
        }
    }

    @Test fun disconnect() {
        // With nothing listening, the TV still reads waiting right after tvPair.
        nb.tvPair("127.0.0.1", free(), "P", "TV"); assertEquals("waiting", tv().getString("state"))
        assertTrue(JSONObject(nb.tvDisconnect()).getBoolean("ok"))
        val i = started(TvVpnService::class.java).single()
        assertEquals(TvVpnService.ACTION_STOP, i.action)
        val s = Robolectric.buildService(TvVpnService::class.java, i).create().startCommand(0, 1)
        // The stop intent makes the service stop itself and clear running; the TV then goes idle
        // and drops the phone.
        assertTrue(shadowOf(s.get()).isStoppedBySelf && !TvVpnService.running)
        val t = tv(); assertEquals("idle", t["state"]); assertFalse(t.has("phone"))
    }
}
