/*
 * Feeds hand-built IPv4 packets to TunStack as a TUN device would and checks each packet it writes
 * back after TunStack.valid. The stack opens outbound sockets through a connector lambda, which
 * here gives plain Sockets to loopback echo servers or always fails. A scripted server separately
 * checks how Socks5 parses replies. Fields of the stack's output are read at fixed offsets that
 * assume 20-byte IP and TCP headers: 24 is the sequence number, 28 the acknowledgement and 33 the
 * flags.
 */
package com.raltavo.template

import com.raltavo.template.TunStack.Companion.ACK
import com.raltavo.template.TunStack.Companion.FIN
import com.raltavo.template.TunStack.Companion.RST
import com.raltavo.template.TunStack.Companion.SYN
import com.raltavo.template.TunStack.Companion.i32
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

internal val LO: InetAddress = InetAddress.getLoopbackAddress()

/**
 * Version 4 with a 20-byte header. The total length goes in bytes 2–3, the fragment word in 6–7
 * and the protocol in 9; unset bytes stay zero.
 */
internal fun ip4(proto: Int, l4: ByteArray, frag: Int = 0) = ByteArray(20 + l4.size).also { b ->
    b[0] = 0x45; b[2] = (b.size shr 8).toByte(); b[3] = b.size.toByte()
    b[6] = (frag shr 8).toByte(); b[7] = frag.toByte(); b[9] = proto.toByte()
    byteArrayOf(10, 77, 77, 2).copyInto(b, 12); LO.address.copyInto(b, 16); l4.copyInto(b, 20)
}

/**
 * Source port 40000. 0x50 marks a 20-byte header, followed by the flags and a window of 0xFFFF.
 */
internal fun tcp(fl: Int, seq: Int, ack: Int, dport: Int, d: ByteArray = ByteArray(0), frag: Int = 0) =
    ip4(6, ByteBuffer.allocate(20 + d.size).putShort(40000.toShort()).putShort(dport.toShort()).putInt(seq)
        .putInt(ack).put(0x50).put(fl.toByte()).putShort(-1).putInt(0).put(d).array(), frag)

/**
 * The top four bits of byte 32 are the data offset. shr 2 and 60 turns it into bytes, e.g. 0x50 →
 * 20, so the payload starts at 40.
 */
internal fun pay(p: ByteArray) = String(p.copyOfRange(20 + (p[32].toInt() shr 2 and 60), p.size))

/** A server on loopback that hands each connection to [h] on its own thread. */
internal fun serve(h: (Socket) -> Unit) = ServerSocket(0, 50, LO).also { ss ->
    Thread { while (true) { val c = try { ss.accept() } catch (_: IOException) { break }
        Thread { try { c.use(h) } catch (_: IOException) {} }.start() } }.apply { isDaemon = true }.start()
}

internal fun echo() = serve { it.getInputStream().copyTo(it.getOutputStream()) }

/** The TUN side: packets TunStack writes, each checked with TunStack.valid. */
internal class Tun(conn: TunConnector) {
    val out = LinkedBlockingQueue<ByteArray>()
    val st = TunStack({ out.add(it) }, conn)
    fun put(p: ByteArray) = st.input(p, p.size)
    fun next(ms: Long = 10_000): ByteArray? = out.poll(ms, MILLISECONDS)?.also { assertTrue(TunStack.valid(it)) }
    fun open(port: Int): Int {
        // SYN at 1000 must get SYN|ACK acking 1001. The returned value, the stack's initial
        // sequence + 1, is the ack used in later packets.
        put(tcp(SYN, 1000, 0, port)); val sa = next()!!
        assertEquals(SYN or ACK, sa[33].toInt()); assertEquals(1001, i32(sa, 28))
        put(tcp(ACK, 1001, i32(sa, 24) + 1, port)); return i32(sa, 24) + 1
    }
}

@RunWith(RobolectricTestRunner::class)
class TunStackRulesTest {
    private fun socks(vararg replies: ByteArray, host: String = "127.0.0.1"): String {
        var req = ByteArray(0)
        val ss = serve { s ->
            val i = s.getInputStream(); Socks5.readN(i, 3); s.getOutputStream().write(replies[0])
            if (replies.size > 1) {
                val h = Socks5.readN(i, 5)
                // Type 1 (IPv4) has 3 address bytes left after h[4]; otherwise h[4] is the name
                // length. Two port bytes follow.
                req = h + Socks5.readN(i, (if (h[3].toInt() == 1) 3 else h[4].toInt()) + 2)
                s.getOutputStream().write(replies[1])
            }
        }
        return ss.use {
            // The callback must see a socket that is not yet connected. The result is the recorded
            // request plus the first byte after the reply, or the error message.
            try { Socks5.connect("127.0.0.1", it.localPort, host, 80) { s -> assertFalse(s.isConnected) }
                .use { s -> String(req, Charsets.ISO_8859_1) + s.getInputStream().read().toChar() }
            } catch (e: IOException) { e.message!! }
        }
    }

    @Test fun socks5ErrorRepliesAndReplyShapes() {
        val ok = byteArrayOf(5, 0)
        assertEquals("socks_auth_refused", socks(byteArrayOf(5, -1)))
        assertEquals("socks_error_5", socks(ok, byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)))
        assertEquals("socks_bad_reply", socks(ok, byteArrayOf(4, 0, 0, 1, 0, 0, 0, 0, 0, 0)))
        assertEquals("eof", socks(ok, byteArrayOf(5, 0, 0, 1, 0)))
        assertEquals("\u0005\u0001\u0000\u0001\u007f\u0000\u0000\u0001\u0000PX",
            socks(ok, byteArrayOf(5, 0, 0, 3, 2, 104, 111, 0, 80, 88)))
        // An IPv6 reply skips 18 bytes before Y. A host name is sent as type 3 with length 7.
        assertEquals("\u0005\u0001\u0000\u0003\u0007tv.test\u0000PY",
            socks(ok, byteArrayOf(5, 0, 0, 4) + ByteArray(18) + byteArrayOf(89), host = "tv.test"))
    }

    @Test fun outOfOrderAndRepeatedDataIsReackedNotDelivered() {
        echo().use { e ->
            val t = Tun { h, p -> Socket(h, p) }
            val iss = t.open(e.localPort)
            // Data at 1004 is ahead of the expected 1001, so it is only re-acked at 1001 and
            // dropped.
            t.put(tcp(ACK or FIN, 1004, iss, e.localPort, "def".toByteArray()))
            assertEquals(1001, i32(t.next()!!, 28))
            t.put(tcp(ACK, 1001, iss, e.localPort, "abc".toByteArray()))
            t.put(tcp(ACK, 1001, iss, e.localPort, "abc".toByteArray()))
            val got = StringBuilder()
            // Waits up to 10 s while fewer than three bytes have arrived, then 500 ms to show
            // nothing more comes. Every packet acks 1004, the repeat included.
            generateSequence { t.next(if (got.length < 3) 10_000 else 500) }
                .forEach { assertEquals(1004, i32(it, 28)); got.append(pay(it)) }
            assertEquals("abc", got.toString()); t.st.close()
        }
    }

    @Test fun serverClosesFirstThenAppSendsDataWithFin() {
        val got = LinkedBlockingQueue<String>()
        serve { s -> s.shutdownOutput(); got.add(String(s.getInputStream().readBytes())) }.use { e ->
            val t = Tun { h, p -> Socket(h, p) }
            val iss = t.open(e.localPort)
            assertEquals(FIN or ACK, t.next()!![33].toInt())
            t.put(tcp(ACK, 1001, iss + 1, e.localPort))
            t.put(tcp(ACK or FIN, 1001, iss + 1, e.localPort, "bye".toByteArray()))
            assertEquals("bye", got.poll(10, SECONDS))
            val seen = generateSequence { t.next(1000) }.toList()
            // 1005 = 1001 + 3 bytes + the FIN. The close needs no reset and leaves no flow.
            assertTrue(seen.any { i32(it, 28) == 1005 } && seen.none { it[33].toInt() and RST != 0 })
            assertEquals(0, t.st.flowCount()); t.st.close()
        }
    }

    @Test fun fragmentsAreDroppedAndDfPasses() {
        var calls = 0
        echo().use { e ->
            val t = Tun { h, p -> calls++; Socket(h, p) }
            // More-fragments, offset 1, and don't-fragment with more-fragments: none of these
            // reaches the connector or gets a reply.
            for (f in listOf(0x2000, 0x0001, 0x6000)) t.put(tcp(SYN, 1000, 0, e.localPort, frag = f))
            assertEquals(0, t.st.flowCount()); assertNull(t.out.poll(300, MILLISECONDS))
            t.put(tcp(SYN, 1000, 0, e.localPort, frag = 0x4000))
            assertEquals(SYN or ACK, t.next()!![33].toInt()); assertEquals(1, calls); t.st.close()
        }
    }

    @Test fun unknownFlowsAreResetAndOtherUdpDropped() {
        val t = Tun { _, _ -> throw IOException("none") }
        t.put(tcp(ACK, 1000, 777, 9, "xy".toByteArray()))
        // An ACK to an unknown flow gets a bare RST, sequenced at the ack it carried.
        t.next()!!.let { assertEquals(RST, it[33].toInt()); assertEquals(777, i32(it, 24)) }
        t.put(tcp(FIN, 1000, 0, 9, "abc".toByteArray()))
        // FIN without ACK gets RST|ACK acking 1000 + 3 + 1 = 1004.
        t.next()!!.let { assertEquals(RST or ACK, it[33].toInt()); assertEquals(1004, i32(it, 28)) }
        // A reset is not answered, and UDP to port 9 is dropped.
        t.put(tcp(RST, 1000, 0, 9)); t.put(ip4(17, byteArrayOf(0, 1, 0, 9, 0, 9, 0, 0, 7)))
        assertNull(t.out.poll(300, MILLISECONDS)); assertEquals(0, t.st.flowCount()); t.st.close()
    }
}
