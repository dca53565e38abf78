/*
 * Packets reach input, which checks the IPv4 header and passes TCP to tcp and UDP to udp; replies
 * are built by buildTcp or buildUdp and leave through emit, which serialises every write under
 * writeLock. tcp creates a Flow on a bare SYN and passes later segments of that 4-tuple to
 * onSegment. open runs on the shared cached pool, sends the SYN-ACK once the connector socket
 * exists, then starts writerLoop and readerLoop on the same pool. All three and onSegment
 * coordinate through the flow's lock and its wq queue. A sweeper thread closes idle flows until
 * close stops it.
 */
package com.raltavo.template

import java.net.Socket
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

// Userspace TCP/IP stack: parses IPv4 packets handed to [input], terminates TCP as
// byte streams exchanged over a fresh [connector] stream per connection, and relays
// UDP DNS as DNS-over-TCP. Other UDP is dropped. One [Flow] per 4-tuple.
class TunStack(
    private val write: (ByteArray) -> Unit,
    private val connector: TunConnector,
    private val mss: Int = 1360,
) {
    /**
     * Carries either in-order app bytes or, when data is null, the point where the app's FIN was
     * accepted; ack is what writerLoop acknowledges once the chunk is handled.
     */
    private class Chunk(val data: ByteArray?, val ack: Int) // null = FIN marker
    /**
     * Sequence fields are compared as Int differences, such as ack - sndUna >= 0, so the
     * comparisons stay right when the 32-bit numbers wrap.
     */
    private inner class Flow(
        private val key: String,
        private val appIp: ByteArray, private val appPort: Int,
        private val dstIp: ByteArray, private val dstPort: Int,
        private val irs: Int, private val mssEff: Int,
    ) {
        /**
         * onSegment, both loops and the close paths synchronise on this monitor; readerLoop waits
         * on it for window space, and notifyAll wakes it.
         */
        private val lock = Object()
        @Volatile private var state = 0 // 0=SYN_RCVD 1=OPEN 2=CLOSED
        /**
         * sndUna and sndNxt stay 0 until open succeeds and bases them on this value.
         */
        private val iss = rnd.nextInt()
        private var sndUna = 0; private var sndNxt = 0
        /**
         * The app's SYN takes one sequence number, so the first data byte expected is irs + 1.
         */
        private var rcvNxt = irs + 1
        /**
         * Raw window from the app's last ACK, with no scaling applied; until then 65535 is
         * assumed.
         */
        private var appWnd = 65535
        /**
         * appFin: app FIN accepted and queued; appFinWritten: writer has half-closed the socket
         * for it; finSent and finAcked: our FIN to the app and the app's ACK of it.
         */
        private var appFin = false; private var appFinWritten = false; private var finSent = false; private var finAcked = false
        /**
         * Read by the sweeper thread without the lock; only onSegment updates it, so it measures
         * silence from the app.
         */
        @Volatile var lastActive = System.currentTimeMillis()
        /**
         * Lets onSegment hand payload to writerLoop without holding lock during a blocking socket
         * write.
         */
        private val wq = LinkedBlockingQueue<Chunk>()
        private var sock: Socket? = null

        /**
         * Addresses are swapped relative to the app's packets, so every segment appears to come
         * from the destination.
         */
        fun rawSegment(flags: Int, seq: Int, ack: Int, data: ByteArray? = null, off: Int = 0, len: Int = 0, withMss: Int = 0) =
            emit(buildTcp(dstIp, dstPort, appIp, appPort, flags, seq, ack, data, off, len, withMss))

        /** Runs on [pool]: connects to the destination through [connector], then bridges app <-> socket. */
        fun open() {
            // If the connect fails, no SYN-ACK was ever sent, so the app's SYN is refused with
            // RST|ACK acking irs + 1.
            val s = try { connector.connect(ipText(dstIp), dstPort) } catch (e: Exception) {
                rawSegment(RST or ACK, 0, irs + 1); flows.remove(key); state = 2; return
            }
            synchronized(lock) {
                // A RST from the app or the sweeper may have closed the flow while connect
                // blocked; the new socket is then closed unused.
                if (state == 2) { runCatching { s.close() }; return }
                // sndNxt is iss + 1 because the SYN-ACK uses one sequence number; the state
                // becomes OPEN before the app's handshake ACK arrives.
                sock = s; sndUna = iss; sndNxt = iss + 1; state = 1
                rawSegment(SYN or ACK, iss, rcvNxt, withMss = mssEff)
            }
            // Both loops start only after sock and OPEN are set, so neither sees SYN_RCVD.
            pool.execute { writerLoop(s) }   // app -> server
            pool.execute { readerLoop(s) }   // server -> app
        }

        /**
         * Only payload starting exactly at rcvNxt is accepted; anything else triggers a duplicate
         * ACK and relies on the app retransmitting.
         */
        fun onSegment(seq: Int, ack: Int, flags: Int, wnd: Int, p: ByteArray, payOff: Int, payLen: Int) {
            synchronized(lock) {
                lastActive = System.currentTimeMillis()
                if (state == 2) return
                // An app RST closes the flow and socket without any reply.
                if (flags and RST != 0) { closeLocked(); return }
                if (state == 0) return // expect the handshake ACK; ignore stray
                if (flags and ACK != 0) {
                    // Example: sndUna=100, sndNxt=300; ack=250 moves sndUna to 250, while ack=350
                    // or 50 leaves it. The window is taken even when the ack is out of range.
                    if (ack - sndUna >= 0 && sndNxt - ack >= 0) sndUna = ack
                    appWnd = wnd
                    (lock as Object).notifyAll() // wake window waiter
                    // Our FIN is acknowledged only when ack covers every sequence number sent, the
                    // FIN's included.
                    if (finSent && ack == sndNxt) finAcked = true
                }
                if (payLen > 0) {
                    // Both duplicates and early segments get the current rcvNxt, so an already
                    // accepted retransmission is never queued twice.
                    if (seq != rcvNxt) { rawSegment(ACK, sndNxt, rcvNxt); return } // out of order: re-ack
                    // Example: rcvNxt=1000 and payLen=500 give a chunk whose ack is 1500.
                    rcvNxt += payLen
                    // Copied because the chunk outlives this call while p belongs to the caller.
                    wq.add(Chunk(p.copyOfRange(payOff, payOff + payLen), rcvNxt))
                }
                // The FIN is accepted once, and only directly after all accepted data; it uses one
                // sequence number.
                if (flags and FIN != 0 && seq + payLen == rcvNxt && !appFin) {
                    appFin = true; rcvNxt += 1
                    wq.add(Chunk(null, rcvNxt))
                }
                // finAcked may have just become true, completing the close.
                maybeFinish()
            }
        }

        /**
         * The one-second poll timeout lets the loop notice state 2 even when no chunk arrives; any
         * socket error resets the flow.
         */
        fun writerLoop(s: Socket) {
            try {
                val os = s.getOutputStream()
                while (state != 2) {
                    val c = wq.poll(1, TimeUnit.SECONDS) ?: continue
                    if (c.data != null) { os.write(c.data); os.flush() }
                    else runCatching { s.shutdownOutput() } // app FIN -> server half-close
                    // The ACK is sent only after the bytes reach the socket, so the app keeps
                    // retransmitting anything not yet written. c.ack is rcvNxt as it was when this
                    // chunk was queued. Once the FIN marker is handled, the flow may end.
                    synchronized(lock) { if (state != 2) rawSegment(ACK, sndNxt, c.ack); if (c.data == null) { appFinWritten = true; maybeFinish() } }
                }
            } catch (e: Exception) { reset() }
        }

        fun readerLoop(s: Socket) {
            // Each read is at most mssEff bytes, so one read fits in one segment.
            val buf = ByteArray(mssEff)
            try {
                val ins = s.getInputStream()
                while (state != 2) {
                    val n = ins.read(buf)
                    if (n < 0) { // server half-closed: FIN the app
                        synchronized(lock) {
                            // The FIN uses one sequence number, so finAcked later requires ack ==
                            // sndNxt.
                            if (state != 2 && !finSent) { rawSegment(FIN or ACK, sndNxt, rcvNxt); sndNxt += 1; finSent = true }
                            maybeFinish()
                        }
                        return
                    }
                    synchronized(lock) {
                        // wait for app window space; hard 30s deadline to detect a dead app
                        val deadline = System.currentTimeMillis() + 30_000
                        // Waits only while data is in flight and this read would overflow the
                        // window; with nothing outstanding it sends even into a zero window.
                        // Example: 64800 bytes in flight plus n=1360 gives 66160 > 65535, so it
                        // waits.
                        while (state != 2 && (sndNxt - sndUna) > 0 && (sndNxt - sndUna) + n > appWnd) {
                            val left = deadline - System.currentTimeMillis()
                            if (left <= 0) { resetLocked(); return }
                            (lock as Object).wait(left)
                        }
                        // The flow may have closed during the wait.
                        if (state == 2) return
                        rawSegment(ACK or PSH, sndNxt, rcvNxt, buf, 0, n)
                        sndNxt += n
                    }
                }
            } catch (e: Exception) { reset() }
        }

        /**
         * The flow ends only when both directions are done: the app's FIN is passed on to the server
         * behind all its data and acked to the app, and our FIN is sent and acknowledged.
         */
        fun maybeFinish() { if (appFinWritten && finSent && finAcked) closeLocked() }
        /**
         * reset tells the app with RST|ACK, while closeFlow closes silently; resetLocked does
         * nothing once state is 2.
         */
        fun reset() = synchronized(lock) { resetLocked() }
        private fun resetLocked() { if (state != 2) { rawSegment(RST or ACK, sndNxt, rcvNxt); closeLocked() } }
        fun closeFlow() = synchronized(lock) { closeLocked() }
        /**
         * notifyAll wakes a readerLoop waiting for window so it sees state 2 and exits.
         */
        fun closeLocked() { state = 2; flows.remove(key); runCatching { sock?.close() }; (lock as Object).notifyAll() }
    }

    @Volatile private var closed = false
    private val flows = ConcurrentHashMap<String, Flow>()
    /**
     * Each open flow holds two pool threads for its lifetime, and each DNS query holds one; daemon
     * threads don't keep the JVM alive.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "tun").apply { isDaemon = true } }
    private val writeLock = Any()
    /**
     * IP identification for outbound packets, masked to 16 bits when written.
     */
    private val ipId = AtomicInteger(1)
    private val rnd = Random()
    private val sweeper = Thread {
        while (!closed) {
            try { Thread.sleep(30_000) } catch (e: InterruptedException) { return@Thread }
            val now = System.currentTimeMillis()
            // Idle flows are closed without an RST after 180 s, checked every 30 s.
            for (f in flows.values) if (now - f.lastActive > 180_000) f.closeFlow()
        }
    }.apply { isDaemon = true; name = "tun-sweep" }

    init { sweeper.start() }
    fun flowCount() = flows.size

    /**
     * Setting closed first stops input from accepting packets; shutdownNow then interrupts pool
     * threads still blocked in the loops.
     */
    fun close() { closed = true; runCatching { sweeper.interrupt() }; flows.values.forEach { it.closeFlow() }; pool.shutdownNow() }

    private fun emit(p: ByteArray) {
        // Write failures are swallowed, so a broken output path never throws into a flow thread.
        synchronized(writeLock) { try { write(p) } catch (e: Exception) { /* tun gone */ } }
    }

    /** Entry point: one inbound L3 IP packet (bytes[0..len)). */
    fun input(p: ByteArray, len: Int) {
        // Shorter than the minimal 20-byte IPv4 header.
        if (closed || len < 20) return
        val ver = (p[0].toInt() and 0xF0) shr 4
        if (ver != 4) return
        val ihl = (p[0].toInt() and 0xF) * 4
        if (ihl < 20 || len < ihl) return
        // Clipped to the bytes actually supplied, so a header claiming more never reads past len.
        val total = minOf(u16(p, 2), len)
        // 0x3FFF covers the MF flag and the 13-bit offset; a packet with only DF set passes.
        if (u16(p, 6) and 0x3FFF != 0) return // drop fragments
        val proto = p[9].toInt() and 0xFF
        val src = p.copyOfRange(12, 16); val dst = p.copyOfRange(16, 20)
        when (proto) {
            6 -> tcp(p, ihl, total, src, dst)
            17 -> udp(p, ihl, total, src, dst)
        }
    }

    private fun tcp(p: ByteArray, ihl: Int, total: Int, src: ByteArray, dst: ByteArray) {
        if (total - ihl < 20) return
        val sport = u16(p, ihl); val dport = u16(p, ihl + 2)
        val seq = i32(p, ihl + 4); val ack = i32(p, ihl + 8)
        val dataOff = ((p[ihl + 12].toInt() and 0xF0) shr 4) * 4
        // The low six bits hold URG, ACK, PSH, RST, SYN and FIN.
        val flags = p[ihl + 13].toInt() and 0x3F
        val wnd = u16(p, ihl + 14)
        // The TCP header and options must fit inside total.
        if (dataOff < 20 || ihl + dataOff > total) return
        val payLen = total - ihl - dataOff
        val key = ipText(src) + ":" + sport + ">" + ipText(dst) + ":" + dport
        val f = flows[key]

        // A retransmitted SYN for a flow that already exists is ignored.
        if (flags and SYN != 0 && flags and ACK == 0) { // new connection
            if (f != null) return
            // 536 is the standard default when the SYN carries no MSS option. Options are walked
            // as kind and length; kind 0 ends, kind 1 is one byte, and a length under 2 stops the
            // walk.
            var mssOpt = 536
            var i = ihl + 20
            while (i < ihl + dataOff) {
                val k = p[i].toInt() and 0xFF
                if (k == 0) break
                if (k == 1) { i++; continue }
                if (i + 1 >= ihl + dataOff) break
                val l = p[i + 1].toInt() and 0xFF
                if (l < 2) break
                if (k == 2 && l == 4) mssOpt = u16(p, i + 2)
                i += l
            }
            // The peer's MSS is capped at mss; the flow is registered before open runs, so later
            // segments find it.
            val nf = Flow(key, src, sport, dst, dport, seq, minOf(mssOpt, mss))
            flows[key] = nf
            pool.execute { nf.open() }
            return
        }

        if (f == null) { // data/FIN for unknown flow -> reset
            if (flags and RST == 0) {
                val nf = Flow(key, src, sport, dst, dport, 0, mss)
                // The temporary Flow only serves to build the RST and is never stored. With ACK
                // set the RST takes seq = ack; otherwise it acks seq + payLen, plus one for FIN:
                // seq 5000, 100 bytes, FIN gives 5101.
                if (flags and ACK != 0) nf.rawSegment(RST, ack, 0) else nf.rawSegment(RST or ACK, 0, seq + payLen + (if (flags and FIN != 0) 1 else 0))
            }
            return
        }
        f.onSegment(seq, ack, flags, wnd, p, ihl + dataOff, payLen)
    }

    private fun udp(p: ByteArray, ihl: Int, total: Int, src: ByteArray, dst: ByteArray) {
        val avail = total - ihl
        if (avail < 8) return
        val sport = u16(p, ihl)
        val dport = u16(p, ihl + 2)
        if (dport != 53) return // only DNS is relayed; other UDP is dropped
        // The UDP length is clipped to the bytes present.
        val ulen = minOf(u16(p, ihl + 4), avail)
        val dnsLen = ulen - 8
        if (dnsLen <= 0) return
        val dns = p.copyOfRange(ihl + 8, ihl + 8 + dnsLen)
        // Every query runs on its own pool thread over a fresh connection.
        pool.execute {
            var s: Socket? = null
            try {
                s = connector.connect(ipText(dst), 53)
                s.soTimeout = 6000
                val os = s.getOutputStream(); val ins = s.getInputStream()
                // DNS over TCP prefixes the message with its two-byte big-endian length.
                os.write(byteArrayOf((dns.size shr 8).toByte(), dns.size.toByte()) + dns); os.flush()
                val lb = Socks5.readN(ins, 2)
                val rlen = ((lb[0].toInt() and 0xFF) shl 8) or (lb[1].toInt() and 0xFF)
                val resp = Socks5.readN(ins, rlen)
                // The reply appears to come from the queried address on port 53; any failure drops
                // the query.
                emit(buildUdp(dst, 53, src, sport, resp))
            } catch (e: Exception) { /* query dropped */ }
            finally { runCatching { s?.close() } }
        }
    }

    // --- packet construction ---
    private fun ipHeader(b: ByteArray, total: Int, proto: Int, src: ByteArray, dst: ByteArray) {
        b[0] = 0x45; b[1] = 0
        put16(b, 2, total); put16(b, 4, ipId.getAndIncrement() and 0xFFFF)
        // Sets DF and a TTL of 64.
        put16(b, 6, 0x4000); b[8] = 64; b[9] = proto.toByte()
        // Zeroed first because the header checksum covers its own field.
        put16(b, 10, 0)
        System.arraycopy(src, 0, b, 12, 4); System.arraycopy(dst, 0, b, 16, 4)
        put16(b, 10, csum(b, 0, 20))
    }

    private fun buildUdp(src: ByteArray, sport: Int, dst: ByteArray, dport: Int, data: ByteArray): ByteArray {
        val udpLen = 8 + data.size
        val total = 20 + udpLen
        val b = ByteArray(total)
        ipHeader(b, total, 17, src, dst)
        put16(b, 20, sport); put16(b, 22, dport); put16(b, 24, udpLen); put16(b, 26, 0)
        System.arraycopy(data, 0, b, 28, data.size)
        var c = csum(b, 20, udpLen, pseudo(src, dst, 17, udpLen))
        // A UDP checksum of 0 means none was computed, so a computed zero is sent as 0xFFFF.
        if (c == 0) c = 0xFFFF
        put16(b, 26, c)
        return b
    }

    private fun buildTcp(src: ByteArray, sport: Int, dst: ByteArray, dport: Int, flags: Int, seq: Int, ack: Int,
                         data: ByteArray?, off: Int, len: Int, withMss: Int): ByteArray {
        // Four extra bytes only for the MSS option, giving a data offset of 5 or 6 words.
        val tcpHdr = if (withMss > 0) 24 else 20
        val total = 20 + tcpHdr + len
        val b = ByteArray(total)
        ipHeader(b, total, 6, src, dst)
        val t = 20
        put16(b, t, sport); put16(b, t + 2, dport); put32(b, t + 4, seq); put32(b, t + 8, ack)
        b[t + 12] = ((tcpHdr / 4) shl 4).toByte(); b[t + 13] = flags.toByte()
        // Always advertises a 65535 window; checksum and urgent pointer start at zero before
        // summing.
        put16(b, t + 14, 65535); put16(b, t + 16, 0); put16(b, t + 18, 0)
        if (withMss > 0) { b[t + 20] = 2; b[t + 21] = 4; put16(b, t + 22, withMss) }
        if (len > 0 && data != null) System.arraycopy(data, off, b, t + tcpHdr, len)
        val tcpLen = tcpHdr + len
        put16(b, t + 16, csum(b, t, tcpLen, pseudo(src, dst, 6, tcpLen)))
        return b
    }

    companion object {
        const val FIN = 0x01; const val SYN = 0x02; const val RST = 0x04; const val PSH = 0x08; const val ACK = 0x10
        fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
        /**
         * Returns a signed Int, matching the wrapping sequence arithmetic in Flow.
         */
        fun i32(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)
        private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = (v shr 8).toByte(); b[o + 1] = v.toByte() }
        private fun put32(b: ByteArray, o: Int, v: Int) { b[o] = (v shr 24).toByte(); b[o + 1] = (v shr 16).toByte(); b[o + 2] = (v shr 8).toByte(); b[o + 3] = v.toByte() }
        private fun ipText(a: ByteArray) = "${a[0].toInt() and 0xFF}.${a[1].toInt() and 0xFF}.${a[2].toInt() and 0xFF}.${a[3].toInt() and 0xFF}"

        /** One's-complement checksum over b[off, off+len), seeded with [init] (pseudo-header sum). */
        fun csum(b: ByteArray, off: Int, len: Int, init: Long = 0): Int {
            var sum = init
            var i = off
            val end = off + len
            while (i + 1 < end) { sum += (((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)); i += 2 }
            // An odd trailing byte counts as the high byte of a zero-padded word.
            if (len % 2 == 1) sum += ((b[end - 1].toInt() and 0xFF) shl 8)
            // Folds carries back in; example: 0x12345 becomes 0x2346, which inverts to 0xDCB9.
            while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
            return (sum.inv() and 0xFFFF).toInt()
        }

        /**
         * Adds both addresses as 16-bit words plus protocol and L4 length, left unfolded for csum
         * to fold.
         */
        fun pseudo(src: ByteArray, dst: ByteArray, proto: Int, len: Int): Long {
            var s = 0L
            var i = 0
            while (i < 4) { s += (((src[i].toInt() and 0xFF) shl 8) or (src[i + 1].toInt() and 0xFF)); s += (((dst[i].toInt() and 0xFF) shl 8) or (dst[i + 1].toInt() and 0xFF)); i += 2 }
            return s + proto + len
        }

        /** True if ip-header and L4 checksums verify. */
        fun valid(p: ByteArray): Boolean {
            val ihl = (p[0].toInt() and 0xF) * 4
            // Summing a region that includes its own correct checksum yields 0 after inversion.
            if (csum(p, 0, ihl) != 0) return false
            val proto = p[9].toInt() and 0xFF
            val total = u16(p, 2)
            val src = p.copyOfRange(12, 16); val dst = p.copyOfRange(16, 20)
            val l4Len = total - ihl
            return csum(p, ihl, l4Len, pseudo(src, dst, proto, l4Len)) == 0
        }
    }
}
