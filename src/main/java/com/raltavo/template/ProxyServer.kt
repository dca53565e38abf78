package com.raltavo.template

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * A small local proxy server.
 *
 * Accepts HTTP-proxy (HTTPS via CONNECT) and SOCKS5 (CONNECT), optional
 * username/password and a clients allow-list, forwards every connection through
 * [upstream] and reports relayed bytes per link.
 * Clients simply point their device's proxy at  this-phone-IP : [port].
 */
class ProxyServer(
    private val port: Int,                       // 0 = pick any free
    /** opens a connection to host:port */
    private val upstream: UpstreamConnector,
    private val user: String = "",
    private val pass: String = "",
    private val lanOnly: Boolean = true,         // refuse non-private client IPs
    private val bind: InetAddress? = null,
    private val onBytes: (link: String, n: Long) -> Unit = { _, _ -> },
    private val onClient: (client: String) -> Unit = {},
    private val clientCheck: (client: String) -> Boolean = { true },
    private val serverName: String = "RaltaVo phone",
    private val onPair: (client: String, name: String) -> Unit = { _, _ -> },
    private val onError: (String) -> Unit = {},
    /** true if the client is on the approved device list (skips the password) */
    private val isListed: ((ip: String) -> Boolean)? = null,
) {
    @Volatile var running = false; private set
    private var server: ServerSocket? = null
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "share-proxy").apply { isDaemon = true }
    }
    /// hard cap on simultaneously-handled clients (each = a thread + sockets);
    /// a client beyond this is dropped right after accept
    private val slots = java.util.concurrent.Semaphore(300)
    val active = AtomicInteger(0)
    /// sockets of the clients being handled and of their relays' upstreams; stop() closes them
    private val live: MutableSet<Socket> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Start listening. Returns the bound port. */
    fun start(): Int {
        val ss = ServerSocket()
        ss.reuseAddress = true
        try { ss.bind(if (bind != null) InetSocketAddress(bind, port) else InetSocketAddress(port)) }
        catch (e: Exception) { ss.close(); throw e }
        server = ss; running = true
        pool.execute {
            while (running) {
                val c = try { ss.accept() } catch (_: IOException) { return@execute }
                // overload guard: past the cap, drop the connection outright
                if (!slots.tryAcquire()) { try { c.close() } catch (_: IOException) {}; continue }
                pool.execute {
                    live.add(c)
                    try { handle(c) } catch (_: Exception) {} finally {
                        slots.release(); live.remove(c)
                        try { c.close() } catch (_: IOException) {}
                    }
                }
            }
        }
        return ss.localPort
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: IOException) {}
        // blocking socket reads ignore the interrupt, so the open sockets are closed to end them
        for (s in live) try { s.close() } catch (_: IOException) {}
        pool.shutdownNow()
    }

    private fun handle(c: Socket) {
        val peer = c.inetAddress
        if (lanOnly && !isPrivate(peer)) return
        // an approved paired device skips the manual password
        val listed = isListed?.invoke(peer.hostAddress ?: "") ?: (pass.isEmpty() && clientCheck(peer.hostAddress ?: ""))
        // whether this peer may use the proxy at all
        val approved = clientCheck(peer.hostAddress ?: "")
        c.soTimeout = 15_000
        c.tcpNoDelay = true
        val cin = PushbackInputStream(c.getInputStream().buffered(8192), 1)
        val cout = c.getOutputStream()
        val first = try { cin.read() } catch (_: SocketTimeoutException) { return }
        if (first < 0) return
        onClient(peer.hostAddress ?: "")
        if (first == 0x05) {                                           // SOCKS5 version byte
            if (approved) socks5(c, cin, cout, listed)
        } else {
            cin.unread(first)
            http(c, cin, cout, approved, listed)
        }
    }

    private fun readFully(i: InputStream, n: Int): ByteArray {
        val b = ByteArray(n); var off = 0
        while (off < n) { val r = i.read(b, off, n - off); if (r < 0) throw IOException("eof"); off += r }
        return b
    }

    // ===== SOCKS5 =========================================================
    private fun socks5(c: Socket, cin: InputStream, cout: OutputStream, listed: Boolean = false) {
        val nm = cin.read(); if (nm < 0) return
        val methods = readFully(cin, nm)
        val needUser = pass.isNotEmpty() && !listed
        val method = if (needUser) 0x02 else 0x00
        if (methods.none { it.toInt() == method }) { cout.write(byteArrayOf(5, 0xFF.toByte())); cout.flush(); return }
        cout.write(byteArrayOf(5, method.toByte())); cout.flush()
        if (needUser) {
            readFully(cin, 1)                                            // ver
            val u = String(readFully(cin, cin.read()))
            val p = String(readFully(cin, cin.read()))
            val ok = u == user && p == pass
            cout.write(byteArrayOf(1, if (ok) 0 else 1)); cout.flush()
            if (!ok) return
        }
        val hdr = readFully(cin, 4)                                      // ver cmd rsv atyp
        if (hdr[0].toInt() != 5) return
        if (hdr[1].toInt() != 1) { reply5(cout, 0x07); return }          // only CONNECT
        val host: String = when (hdr[3].toInt() and 0xFF) {
            1 -> InetAddress.getByAddress(readFully(cin, 4)).hostAddress ?: ""
            3 -> { val ln = cin.read(); String(readFully(cin, ln)) }
            4 -> InetAddress.getByAddress(readFully(cin, 16)).hostAddress ?: ""
            else -> { reply5(cout, 0x08); return }
        }
        val target = readFully(cin, 2).let { ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF) }
        val (sock, link) = try { upstream.connect(host, target) }
            catch (e: Exception) { reply5(cout, 0x04); return }
        relay(c, cin, cout, sock, link) {
            reply5(cout, 0x00)
            c.soTimeout = 0
        }
    }
    private fun reply5(cout: OutputStream, rep: Int) {
        cout.write(byteArrayOf(5, rep.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)); cout.flush()
    }

    // ===== HTTP proxy =====================================================
    private fun readLine(i: InputStream, limit: Int): String? {
        val buf = java.io.ByteArrayOutputStream()
        while (buf.size() < limit) {
            val b = i.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            if (b == '\n'.code) break
            if (b == '\r'.code) continue
            buf.write(b)
        }
        return buf.toString("ISO-8859-1")
    }

    private fun http(c: Socket, cin: InputStream, cout: OutputStream, approved: Boolean, listed: Boolean = false) {
        val start = readLine(cin, 8192) ?: return
        val headers = mutableListOf<String>()
        var total = start.length
        while (true) {
            val h = readLine(cin, 8192) ?: return
            if (h.isEmpty()) break
            total += h.length; if (total > 32_768) { return }
            headers.add(h)
        }
        val parts = start.split(" ")
        if (parts.size < 3) return
        val method = parts[0].uppercase()
        val target = parts[1]

        // hello endpoint: works in this origin-form (browser) shape, no auth gate
        if (method == "GET" && target.startsWith("/raltavo/hello")) { hello(c, cout, target, listed); return }
        // proxy autoconfig: lets a browser load this directly.
        if (method == "GET" && target.startsWith("/raltavo/proxy.pac")) { pac(cout, headers); return }

        // deliberate access gate: nothing proxied until the operator approves this device
        if (!approved) return

        // user-visible root hint when something just visits the page
        if (method != "CONNECT" && !target.startsWith("http://", ignoreCase = true)) {
            val info = "RaltaVo share is running. Set this phone as the proxy on your device " +
                "(host = this address, port = ${server?.localPort}).\n"
            cout.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: ${info.length}\r\nConnection: close\r\n\r\n$info"
                .toByteArray()); cout.flush(); return
        }
        // the password is never asked of a listed device
        if (pass.isNotEmpty() && !listed) {
            val auth = headers.firstOrNull { it.startsWith("Proxy-Authorization:", true) }
                ?.substringAfter(":")?.trim() ?: ""
            val expect = "Basic " + java.util.Base64.getEncoder().encodeToString(("$user:$pass").toByteArray())
            if (!auth.equals(expect, false)) {
                cout.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"RaltaVo share\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                cout.flush(); return
            }
        }

        if (method == "CONNECT") {
            val hp = target.substringBeforeLast(":")
            val tp = target.substringAfterLast(":").toIntOrNull() ?: 443
            val host = hp.removePrefix("[").removeSuffix("]")
            val (sock, link) = try { upstream.connect(host, tp) } catch (e: Exception) {
                cout.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); cout.flush(); return
            }
            relay(c, cin, cout, sock, link) {
                cout.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()); cout.flush()
                c.soTimeout = 0
            }
        } else {
            // plain http://host/path — forward via upstream, rewriting to origin-form
            val rest = target.substring(7)
            val slash = rest.indexOf('/')
            val authority = if (slash < 0) rest else rest.substring(0, slash)
            val path = if (slash < 0) "/" else rest.substring(slash)
            val host = (if (authority.endsWith("]")) authority else authority.substringBeforeLast(":", authority)).removePrefix("[").removeSuffix("]")
            val port = if (authority.contains(":") && !authority.endsWith("]"))
                authority.substringAfterLast(":").toIntOrNull() ?: 80 else 80
            val (sock, link) = try { upstream.connect(host, port) } catch (e: Exception) {
                cout.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); cout.flush(); return
            }
            val head = StringBuilder()
            head.append(parts[0]).append(" ").append(path).append(" ").append(parts[2]).append("\r\n")
            for (h in headers) {
                val k = h.substringBefore(":").lowercase()
                if (k == "connection" || k == "proxy-connection" || k == "proxy-authorization") continue
                head.append(h).append("\r\n")
            }
            head.append("Connection: close\r\n\r\n")
            relay(c, cin, cout, sock, link) {
                val upOut = sock.getOutputStream()
                upOut.write(head.toString().toByteArray(Charsets.ISO_8859_1))
                upOut.flush()
                c.soTimeout = 0
            }
        }
    }

    /** serve a .pac script so a browser can use this directly as its proxy */
    private fun pac(cout: OutputStream, headers: List<String>) {
        // reflect the host the client used to reach us, so it works on any device IP
        val host = headers.firstOrNull { it.startsWith("Host:", true) }?.substringAfter(":")?.trim() ?: ""
        val hostPart = if (host.startsWith("[")) host.substringBefore("]") + "]" else host.substringBefore(":")
        val safe = hostPart.filter { it.isLetterOrDigit() || it == '.' || it == '-' || it == '[' || it == ']' || it == ':' }
        val body = """
            function FindProxyForURL(url, host) {
              if (isPlainHostName(host) || shExpMatch(host, "*.local") || /^(127\.|10\.|192\.168\.|172\.(1[6-9]|2[0-9]|3[01])\.)/.test(host)) return "DIRECT";
              return "PROXY $safe:${server?.localPort ?: 0}";
            }
        """.trimIndent()
        val b = body.toByteArray()
        cout.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\nContent-Length: ${b.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n$body").toByteArray())
        cout.flush()
    }

    /** GET /raltavo/hello?name=… — a browser-checkable probe. Reports the live state
     *  and records a pending pairing request when this device isn't listed yet.
     *  `listed` = this device is already approved. */
    private fun hello(c: Socket, cout: OutputStream, target: String, listed: Boolean) {
        val q = target.substringAfter("?", "")
        var raw = q.split("&").firstOrNull { it.startsWith("name=") }?.substring(5) ?: ""
        try { raw = java.net.URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) {}
        val clean = raw.replace(Regex("[^\\w\\s\\-.]"), "").trim().take(40)
        if (!listed) onPair(c.inetAddress.hostAddress ?: "", clean)
        val state = if (listed) "approved" else "pending"
        val name = serverName.replace("\"", "").replace("\\", "")
        val body = "{\"app\":\"raltavo-share\",\"state\":\"$state\",\"phone\":\"$name\",\"port\":${server?.localPort ?: 0}}"
        val b = body.toByteArray()
        cout.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${b.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n$body").toByteArray())
        cout.flush()
    }

    // ===== byte relay =====================================================
    /** Runs [before] (the reply to the client and the like), then pipes both ways; if anything
     *  throws, [remote] is still closed and [link] handed back. */
    private fun relay(client: Socket, cin: InputStream, cout: OutputStream, remote: Socket, link: String, before: () -> Unit) {
        active.incrementAndGet(); live.add(remote)
        try {
            before()
            remote.soTimeout = 120_000
            val rin = remote.getInputStream(); val rout = remote.getOutputStream()
            val up = Thread({ pipe(cin, rout, link, remote) }, "share-up"); up.isDaemon = true; up.start()
            pipe(rin, cout, link, client)
            up.join(2000)
        } finally {
            active.decrementAndGet(); live.remove(remote)
            try { remote.close() } catch (_: IOException) {}
            // hand the link back to the upstream connector
            upstream.release(link)
        }
    }
    private fun pipe(i: InputStream, o: OutputStream, link: String, outSock: Socket) {
        val b = ByteArray(32_768)
        try {
            while (true) {
                val r = i.read(b); if (r < 0) break
                o.write(b, 0, r); o.flush(); onBytes(link, r.toLong())
            }
        } catch (_: IOException) {}
        // signal end-of-stream to the other side of the connection
        try { outSock.shutdownOutput() } catch (_: IOException) {}
    }

    companion object {
        /** loopback / RFC1918 / link-local / ULA only — clients on "this network" */
        fun isPrivate(a: InetAddress): Boolean {
            if (a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress) return true
            val b = a.address
            if (b.size == 16 && (b[0].toInt() and 0xFE) == 0xFC) return true   // fc00::/7
            return false
        }
    }
}
