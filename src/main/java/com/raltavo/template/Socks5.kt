/*
 * The client side of the SOCKS5 that the phone's ProxyServer speaks: no authentication (an
 * approved TV is on the phone's device list), CONNECT only. The socket is handed to protectFn
 * before it connects, so the VPN can keep it off its own tunnel.
 */
package com.raltavo.template

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

object Socks5 {

    /** Opens a stream to dstHost:dstPort through the SOCKS5 proxy at proxyHost:proxyPort. */
    @Throws(IOException::class)
    fun connect(proxyHost: String, proxyPort: Int, dstHost: String, dstPort: Int,
                protectFn: (Socket) -> Unit): Socket {
        val s = Socket()
        try {
            protectFn(s)
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(proxyHost, proxyPort), 8000)
            val out = s.getOutputStream(); val inp = s.getInputStream()
            // Greeting: version 5, one method, "no authentication".
            out.write(byteArrayOf(5, 1, 0)); out.flush()
            val m = readN(inp, 2)
            if (m[0].toInt() != 5 || m[1].toInt() != 0) throw IOException("socks_auth_refused")
            val ip = ipv4(dstHost)
            val addr = if (ip != null) byteArrayOf(1) + ip else {
                val name = dstHost.toByteArray(Charsets.US_ASCII)
                if (name.isEmpty() || name.size > 255) throw IOException("socks_bad_host")
                byteArrayOf(3, name.size.toByte()) + name
            }
            out.write(byteArrayOf(5, 1, 0) + addr + byteArrayOf((dstPort shr 8).toByte(), dstPort.toByte()))
            out.flush()
            // Reply: ver rep rsv atyp, then the bound address as its ATYP says, then the port.
            val r = readN(inp, 4)
            if (r[0].toInt() != 5) throw IOException("socks_bad_reply")
            val rep = r[1].toInt() and 0xFF
            when (r[3].toInt() and 0xFF) {
                1 -> readN(inp, 4)
                3 -> readN(inp, inp.read().also { if (it < 0) throw IOException("eof") })
                4 -> readN(inp, 16)
                else -> throw IOException("socks_bad_reply")
            }
            readN(inp, 2)
            if (rep != 0) throw IOException("socks_error_$rep")
            return s
        } catch (e: IOException) {
            try { s.close() } catch (_: IOException) {}
            throw e
        }
    }

    /** Exactly [n] bytes from [input]; an IOException if the stream ends first. */
    @Throws(IOException::class)
    fun readN(input: InputStream, n: Int): ByteArray {
        val b = ByteArray(n); var off = 0
        while (off < n) { val r = input.read(b, off, n - off); if (r < 0) throw IOException("eof"); off += r }
        return b
    }

    /** The four bytes of a dotted IPv4 literal, or null for anything else (a name). */
    private fun ipv4(host: String): ByteArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        val b = ByteArray(4)
        for (i in 0 until 4) {
            val v = parts[i].toIntOrNull() ?: return null
            if (v !in 0..255 || parts[i].isEmpty() || parts[i].length > 3) return null
            b[i] = v.toByte()
        }
        return b
    }
}
