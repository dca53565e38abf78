package com.raltavo.template

import android.content.Context
import android.net.Network
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import org.json.JSONObject

/**
 * Speed test against Cloudflare's public speed endpoint, with fallback
 * download sources.
 *
 * When several connections are active (Wi-Fi / VPN / mobile) it can measure
 * each one separately and also the combined total, so you can see which link
 * is actually carrying traffic instead of one misleading total.
 */
object SpeedTester {

    // Cloudflare's public speed endpoints (same bytes as speed.cloudflare.com).
    private const val DOWN = "https://speed.cloudflare.com/__down?bytes=60000000"
    private const val UP = "https://speed.cloudflare.com/__up"
    private const val HOST = "speed.cloudflare.com"
    // Download sources tried in order. Cloudflare first; if it is unreachable
    // or blocked, fall through to other well-known large test files so the
    // test still produces a real number instead of an error.
    private val DOWN_STEPS = listOf(
        DOWN,
        "https://speed.cloudflare.com/__down?bytes=25000000",
        "https://speed.cloudflare.com/__down?bytes=10000000",
        "https://proof.ovh.net/files/100Mb.dat",
        "https://speed.hetzner.de/100MB.bin"
    )

    @Volatile var running = false
        private set
    @Volatile var step = ""
        private set
    @Volatile var error = ""
        private set
    val results = ConcurrentHashMap<String, JSONObject>()
    @Volatile var cancelled = false

    /** One active link to measure. net == null = default route. */
    private class Lane(val name: String, val net: Network?)

    private fun laneLabel(n: String) = when (n) {
        "vpn" -> "the VPN"
        "cell" -> "phone data"
        "wifi" -> "Wi-Fi"
        else -> n
    }

    fun cancel() { cancelled = true }

    /** Start a test of the given modes ("combined", "wifi", "cell", "vpn"). */
    fun start(context: Context, modes: List<String>) {
        if (running) return
        LinkManager.start(context)

        // State is reset before the thread starts, so a json() poll right after start already sees
        // running and empty results.
        running = true
        cancelled = false
        error = ""
        step = "starting"
        results.clear()

        Thread {
            try {
                for (mode in modes) {
                    // Modes not reached after a cancel get no entry in results.
                    if (cancelled) break
                    // One failing mode must never abort the rest.
                    val res = try {
                        runMode(mode)
                    } catch (e: Exception) {
                        val msg = e.message ?: e.javaClass.simpleName
                        JSONObject().put("error", friendly(msg)).put("detail", msg)
                    }
                    results[mode] = res
                }
            } catch (e: Exception) {
                error = e.message ?: "failed"
            }
            // step is set before running goes false, so a poller that sees running == false also
            // sees the final step.
            step = if (cancelled) "cancelled" else "done"
            running = false
        }.apply { isDaemon = true; name = "speed-test" }.start()
    }

    /**
     * Best-effort warm-up: run a short download over the default route.
     * Errors are swallowed; a busy tester counts as awake.
     * Returns whether the active route moved any measurable bytes.
     */
    fun wake(context: Context): Boolean {
        if (running) return true
        return try {
            // measure stops as soon as cancelled is true, so a leftover cancel would end the
            // warm-up at once.
            cancelled = false
            val m = measure(listOf(Lane("active", null)), upload = false,
                seconds = 4, capBytes = 12_000_000L)
            m.perLane.values.sum() > 0L
        } catch (e: Exception) { false }
    }
    val sustained = ConcurrentHashMap<String, Double>()

    // Why a one-shot background measurement failed, for the caller.
    @Volatile var lastQuickError = ""
        private set

    /**
     * Quick background download measurement over the Wi-Fi link.
     * Returns Mbps (one decimal), or -1 if nothing was measured
     * (see [lastQuickError] for why).
     */
    fun quickWifiMbps(context: Context): Double {
        lastQuickError = ""
        // measure shares the cancelled flag, so running alongside a full test would undo a user's
        // cancel.
        if (running) { lastQuickError = "A speed test is already running"; return -1.0 }
        return try {
            LinkManager.start(context)
            val wifi = LinkManager.wifi
            if (wifi == null) { lastQuickError = "Wi-Fi is not connected"; return -1.0 }
            // Reset only when no test is running; see the check above.
            cancelled = false
            val m = measure(
                listOf(Lane("wifi", wifi)), upload = false,
                seconds = 3, capBytes = 15_000_000L
            )
            val mbps = SpeedMath.average(m.bins)
            if (mbps <= 0.0) {
                // Captures why nothing came through, e.g. Android's
                // EPERM on a private (unrouted) path. Surface it instead
                // of swallowing it.
                lastQuickError = friendly(if (m.error.isNotEmpty()) m.error else "no data came back")
                -1.0
            } else round1(mbps)
        } catch (e: Exception) {
            // friendly(null) gives "failed".
            lastQuickError = friendly(e.message); -1.0
        }
    }

    /** The current state and results as JSON. */
    fun json(): JSONObject {
        val out = JSONObject().put("running", running).put("step", step).put("error", error)
        val res = JSONObject()
        for ((k, v) in results) res.put(k, v)
        out.put("results", res)
        // Recommendation: best measured option (see SpeedMath).
        val lanes = HashMap<String, Double>()
        for ((k, v) in results) {
            val s = v.optDouble("sustained", 0.0)
            // Only the four known modes compete; a result without "sustained", such as an error,
            // counts as 0.0.
            if (k == "combined" || k == "vpn" || k == "cell" || k == "wifi") lanes[k] = s
        }
        // The VPN blocks measuring while connected on some networks. Say so
        // plainly instead of leaving an empty, confusing results screen.
        val vpnBlocked = !running && LinkManager.vpn != null &&
            results.values.any { it.optString("error") == "VPN_BLOCKS" }
        // While a VPN blocks measuring, no "best" recommendation is given.
        if (vpnBlocked) {
            out.put("unfair", true)
            return out
        }
        SpeedMath.best(lanes)?.let { out.put("best", it) }
        return out
    }

    /** The lanes to measure for a given mode, or an error if unavailable. */
    private fun lanesFor(mode: String): List<Lane> = when (mode) {
        "combined" -> {
            val w = LinkManager.wifi; val c = LinkManager.cell
            if (w == null || c == null)
                throw IllegalStateException("Combined needs Wi-Fi and mobile data both on")
            listOf(Lane("wifi", w), Lane("cell", c))
        }
        "wifi" -> {
            val w = LinkManager.wifi
                ?: throw IllegalStateException("Wi-Fi is not connected")
            listOf(Lane("wifi", w))
        }
        "cell" -> {
            val c = LinkManager.cell
                ?: throw IllegalStateException("Mobile data is not available (is it switched on?)")
            listOf(Lane("cell", c))
        }
        "vpn" -> {
            // The VPN lane measures over the VPN's own network.
            val v = LinkManager.vpn
                ?: throw IllegalStateException("No VPN is connected")
            listOf(Lane("vpn", v))
        }
        else -> throw IllegalArgumentException("unknown mode")
    }

    /** Turn Android's cryptic errors into something a person can act on. */
    private fun friendly(raw: String?): String {
        // ping prefixes "VPN_BLOCKS: " to its message; this maps it back to the bare code.
        if (raw != null && raw.startsWith("VPN_BLOCKS")) return "VPN_BLOCKS"
        if (raw != null && (raw.contains("EPERM") || raw.contains("Operation not permitted"))) {
            // With a VPN connected, this refusal is reported as the VPN blocking the test.
            if (LinkManager.vpn != null) return "VPN_BLOCKS"
            return "Android refused to use this connection ($raw)"
        }
        return raw ?: "failed"
    }

    private fun runMode(mode: String): JSONObject {
        val lanes = lanesFor(mode)

        step = "$mode:ping"
        // A lane whose test server can't be reached still runs the download, whose fallback
        // sources may answer; its reason is kept in case nothing arrives.
        var pingError = ""
        val pings = lanes.mapNotNull { try { ping(it) } catch (e: Exception) { pingError = e.message ?: "failed"; null } }
        // Across several lanes, the best ping and the worst jitter are reported; -1 when none
        // answered.
        val pingMs = pings.minOfOrNull { it.first } ?: -1
        val jitter = pings.maxOfOrNull { it.second } ?: -1

        // A cancel between steps still stores a result for this mode.
        if (cancelled) return JSONObject().put("error", "cancelled")

        step = "$mode:down"
        // Combined mode gets a higher byte cap because two links share it.
        val down = measure(lanes, false, seconds = 5, capBytes = if (lanes.size > 1) 150_000_000L else 80_000_000L)

        if (cancelled) return JSONObject().put("error", "cancelled")

        step = "$mode:up"
        // Upload runs even when download got nothing, so each direction reports on its own.
        val up = measure(lanes, true, seconds = 3, capBytes = 40_000_000L)

        val avg = SpeedMath.average(down.bins)
        val stable = SpeedMath.sustained(down.bins)
        // Combined is left out because it sums two links rather than describing one.
        if (mode != "combined") sustained[mode] = stable
        val out = JSONObject()
            .put("down", round1(avg))
            .put("up", round1(SpeedMath.average(up.bins)))
            .put("ping", pingMs)
            .put("jitter", jitter)
            .put("steady", SpeedMath.steadiness(down.bins))
            .put("sustained", round1(stable))
            .put("rating", SpeedMath.rating(stable))
        // A download error is reported only when no bytes arrived at all; partial failures are
        // ignored.
        if (down.error.isNotEmpty() && avg <= 0.0) {
            // Nothing arrived at all; an unreachable test server is the clearer reason.
            val reason = pingError.ifEmpty { down.error }
            out.put("error", friendly(reason)).put("detail", reason)
        }
        // Named only when a non-Cloudflare source actually delivered data.
        if (down.server.isNotEmpty() && down.server != HOST && avg > 0.0) {
            // Download was served by a fallback source, say which.
            out.put("server", down.server)
        }
        if (SpeedMath.average(up.bins) <= 0.0) {
            // Upload gets its own note: a blocked upload must never hide
            // the download number that did work.
            out.put("upNote", if (up.error.isNotEmpty()) up.error
                else "no upload was accepted")
        }
        if (lanes.size > 1) {
            val per = JSONObject()
            for ((name, bytes) in down.perLane)
                // Per-link Mbps over the same elapsed time. For example, 50,000,000 bytes over 5.0
                // s is 80.0 Mbps.
                per.put(name, round1(bytes * 8.0 / 1e6 / down.seconds))
            out.put("perLink", per)
        }
        return out
    }

    /**
     * Rounds to one decimal, for example 47.26 to 47.3.
     */
    private fun round1(x: Double) = Math.round(x * 10.0) / 10.0

    private fun ping(l: Lane): Pair<Int, Int> {
        val addrs = try {
            // Resolving through the lane's Network makes DNS use the same link that is being
            // measured.
            l.net?.getAllByName(HOST) ?: InetAddress.getAllByName(HOST)
        } catch (e: Exception) {
            throw IllegalStateException("Cannot reach the test server (${e.message})")
        }
        // Only the first resolved address is timed.
        val addr = addrs.first()
        val rtts = ArrayList<Long>()
        var lastErr: String? = null
        repeat(5) {
            // A socket from the lane's factory is bound to that network; null falls back to the
            // default route.
            val s = l.net?.socketFactory?.createSocket() ?: Socket()
            try {
                val t = System.nanoTime()
                // Time to finish a TCP connect on port 443, with no TLS. This counts as one round
                // trip, with a 5 s limit per attempt.
                s.connect(InetSocketAddress(addr, 443), 5000)
                rtts.add(((System.nanoTime() - t) / 1_000_000))
            } catch (e: Exception) {
                lastErr = e.message
            } finally { try { s.close() } catch (_: Exception) {} }
        }
        if (rtts.isEmpty()) {
            val raw = lastErr
            val msg = if (friendly(raw) == "VPN_BLOCKS") "VPN_BLOCKS: $raw"
                else "Cannot reach the test server ($raw)"
            throw IllegalStateException(msg)
        }
        rtts.sort()
        // Median of the sorted samples. With 5 samples this is index 2; with an even count it
        // takes the upper middle value.
        val ping = rtts[rtts.size / 2].toInt()
        var jit = 0L
        // Samples are already sorted, so this measures spread rather than order over time. For
        // example, 20, 22, 25, 30, 31 gives diffs 2+3+5+1 = 11, and 11 / 4 = 2 after integer
        // division.
        for (i in 1 until rtts.size) jit += Math.abs(rtts[i] - rtts[i - 1])
        val jitter = if (rtts.size > 1) (jit / (rtts.size - 1)).toInt() else 0
        return Pair(ping, jitter)
    }

    private fun conn(net: Network?, url: String): HttpURLConnection {
        // Opening through the Network routes the request over that link instead of the default
        // route.
        val c = (net?.openConnection(URL(url)) ?: URL(url).openConnection()) as HttpURLConnection
        c.connectTimeout = 6000
        c.readTimeout = 6000
        c.useCaches = false
        return c
    }

    private class Measure(
        val bins: List<Double>,          // per-0.5s throughput (Mbps)
        val perLane: Map<String, Long>,
        val error: String,
        val seconds: Double,
        val server: String = ""          // host that actually served the download
    )

    private class HttpRefused(val code: Int, val host: String) :
        IOException("HTTP $code from $host")

    private fun measure(lanes: List<Lane>, upload: Boolean, seconds: Int, capBytes: Long): Measure {
        val perLane = lanes.associate { it.name to AtomicLong(0) }
        val total = AtomicLong(0)
        val stop = AtomicBoolean(false)
        // Shared by the workers, so the first failure is kept with one atomic step.
        val error = java.util.concurrent.atomic.AtomicReference("")
        val served = java.util.concurrent.atomic.AtomicReference("")

        // Several warm connections per link: one TCP stream is limited by
        // round-trips, so high-latency links (mobile) need parallel streams
        // to reach their real capacity.
        val workers = ArrayList<Thread>()
        // Download only: index of the source currently being used. Starts
        // at 0 (Cloudflare). If Cloudflare refuses/errors, it advances to
        // the next URL so every worker falls through to that one.
        val dlStep = AtomicInteger(0)
        for (lane in lanes) {
            // 3 streams per link when two links run together, 4 when one link runs alone.
            repeat(if (lanes.size > 1) 3 else 4) {
                val t = Thread {
                    val chunk = ByteArray(65536)
                    // Varied bytes for the upload payload.
                    java.util.Random().nextBytes(chunk)
                    while (!stop.get() && !cancelled) {
                        var c: HttpURLConnection? = null
                        var atStep = 0   // download source attempted (for fallback)
                        try {
                            val url: String
                            if (upload) {
                                url = UP
                            } else {
                                // Clamped so a worker never indexes past the last source, even if
                                // dlStep has already moved on.
                                atStep = dlStep.get().coerceAtMost(DOWN_STEPS.size - 1)
                                url = DOWN_STEPS[atStep]
                            }
                            val host = URL(url).host
                            c = conn(lane.net, url)
                            if (!upload) {
                                val code = c.responseCode
                                // Any non-2xx status becomes HttpRefused, which makes this
                                // download source count as failed.
                                if (code !in 200..299) throw HttpRefused(code, host)
                                val ins = c.inputStream
                                val buf = ByteArray(65536)
                                while (!stop.get() && !cancelled) {
                                    val n = ins.read(buf)
                                    if (n < 0) break
                                    // Records the host of the first source that delivered any
                                    // bytes. A later fall-through to another source does not
                                    // change it.
                                    if (n > 0 && served.get().isEmpty()) served.set(host)
                                    // perLane holds a key for every lane name, so this lookup is
                                    // always present.
                                    perLane[lane.name]!!.addAndGet(n.toLong())
                                    total.addAndGet(n.toLong())
                                }
                            } else {
                                c.requestMethod = "POST"
                                c.doOutput = true
                                // Chunked streaming sends the body as it is written instead of
                                // buffering the whole endless POST.
                                c.setChunkedStreamingMode(65536)
                                val out = c.outputStream
                                while (!stop.get() && !cancelled) {
                                    out.write(chunk)
                                    out.flush()
                                    // Upload counts bytes handed to the stream, not bytes the
                                    // server confirmed.
                                    perLane[lane.name]!!.addAndGet(chunk.size.toLong())
                                    total.addAndGet(chunk.size.toLong())
                                }
                            }
                        } catch (e: Exception) {
                            // Only fall back to the next download source when
                            // this one actually failed (refused, or an HTTP
                            // error status); other errors retry the same source.
                            val failed = e is HttpRefused ||
                                e is java.io.FileNotFoundException ||
                                (e.message ?: "").contains("HTTP response code")
                            if (failed && !upload && atStep < DOWN_STEPS.size - 1) {
                                // compareAndSet advances only from the source this worker actually
                                // tried. When many workers fail on the same source at once, the
                                // index moves one step, not one step per worker.
                                dlStep.compareAndSet(atStep, atStep + 1)
                            }
                            // Keep the first failure as a readable reason,
                            // naming the server and the status it answered with.
                            val msg = when (e) {
                                is HttpRefused -> "The speed server (${e.host}) answered HTTP ${e.code} over ${laneLabel(lane.name)}. A router filter, VPN or ad blocker may be blocking it."
                                is java.io.FileNotFoundException -> "The speed server refused the download (an HTTP error). A router filter, VPN or ad blocker may be blocking it."
                                else -> e.message ?: e.javaClass.simpleName
                            }
                            // Only the first failure before stop is kept. Errors caused by
                            // stopping, such as a disconnect mid-read, never replace the real
                            // reason.
                            if (!stop.get()) error.compareAndSet("", msg)
                            // Short pause so a refusing server is not hammered in a tight
                            // reconnect loop.
                            try { Thread.sleep(150) } catch (_: InterruptedException) {}
                        } finally { try { c?.disconnect() } catch (_: Exception) {} }
                    }
                }.apply { isDaemon = true; start() }
                workers.add(t)
            }
        }
        // Sample every 500 ms for the time window or the byte cap.
        val bins = ArrayList<Double>()
        var lastBytes = 0L
        // At most seconds * 2 bins of 0.5 s each. For example, 6,250,000 bytes in one bin is
        // 6.25e6 * 8 / 1e6 / 0.5 = 100 Mbps.
        for (i in 0 until seconds * 2) {
            try { Thread.sleep(500) } catch (_: InterruptedException) {}
            val now = total.get()
            bins.add((now - lastBytes) * 8.0 / 1e6 / 0.5)  // Mbps over this 0.5 s bin
            lastBytes = now
            // The cap applies to bytes summed over all lanes and is checked only after a bin is
            // recorded, so the last bin is always kept.
            if (now >= capBytes || cancelled) break
        }
        // Set only after sampling ends, so workers keep streaming for the whole window.
        stop.set(true)
        // Upload streams can sit blocked in a socket write for seconds.
        for (t in workers) { try { t.join(1500) } catch (_: InterruptedException) {} }
        // Zero bytes with no explained error: always return a reason instead.
        if (total.get() == 0L && error.get().isEmpty()) {
            // Guarantees a non-empty reason whenever total bytes are zero.
            error.set("No data came back from the speed server in $seconds seconds. The connection may be blocked or stalled (a VPN or ad blocker can do this).")
        }
        return Measure(
            bins,
            perLane.mapValues { it.value.get() },
            error.get(),
            max(0.5, bins.size * 0.5),
            served.get()
        )
    }
}
