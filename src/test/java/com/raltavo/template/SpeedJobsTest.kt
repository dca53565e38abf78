/*
 * Runs the speed test through NetworkBridge with host DNS stalled. Each lookup through an Android
 * Network waits on a shared latch and then fails, so a run can be held at its ping step. The test
 * checks the errors for unknown modes and missing links, then cancels a run mid-step. Once opened,
 * the latch stays open, so later lookups fail at once.
 */
package com.raltavo.template

import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import com.raltavo.template.ShareJobsTest.Companion.bridge
import com.raltavo.template.ShareJobsTest.Companion.up
import com.raltavo.template.ShareJobsTest.Companion.waitFor
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** The host's part: a phone whose DNS stalls until [gate] opens, then finds nothing (no internet). */
@Implements(Network::class)
class StallingDnsShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> { gate.await(5, TimeUnit.SECONDS); throw UnknownHostException(host) }
    companion object { val gate = CountDownLatch(1) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StallingDnsShadow::class])
class SpeedJobsTest {
    /**
     * Opens the gate so a stalled lookup returns, waits for the tester to finish, then stops the
     * links.
     */
    @After fun tearDown() { StallingDnsShadow.gate.countDown(); waitFor { !SpeedTester.running }; LinkManager.stop() }

    @Test fun speedStartErrorsCancelAndStatus() {
        val (act, nb) = bridge()
        // Neither fast nor all is a mode.
        assertEquals("no_modes", JSONObject(nb.speedStart("fast, all")).getString("error"))
        // No network is up, so each mode fails with its own message.
        assertEquals("{\"ok\":true}", nb.speedStart("wifi, cell,vpn,combined"))
        waitFor { !SpeedTester.running }
        var j = JSONObject(nb.speedStatus()); val r = j.getJSONObject("results")
        assertEquals(listOf("done", "Wi-Fi is not connected", "Mobile data is not available (is it switched on?)",
            "No VPN is connected", "Combined needs Wi-Fi and mobile data both on"),
            listOf(j.getString("step")) + listOf("wifi", "cell", "vpn", "combined").map { r.getJSONObject(it).getString("error") })
        assertFalse(j.has("best"))

        up(act, 1, TRANSPORT_WIFI)
        nb.speedStart("wifi,cell")
        // Wi-Fi is up, so the run sits in the stalled lookup with no results yet.
        waitFor { SpeedTester.step == "wifi:ping" }
        j = JSONObject(nb.speedStatus())
        assertEquals(listOf(true, "wifi:ping", 0), listOf(j.getBoolean("running"), j.getString("step"), j.getJSONObject("results").length()))
        // Cancels first, then lets the lookup fail. Only wifi gets a result, marked cancelled, and
        // cell never starts.
        assertTrue(nb.speedCancel()); StallingDnsShadow.gate.countDown()
        waitFor { !SpeedTester.running }
        j = JSONObject(nb.speedStatus())
        assertEquals("cancelled", j.getString("step"))
        assertEquals(listOf("wifi"), j.getJSONObject("results").keys().asSequence().toList())
        assertEquals("cancelled", j.getJSONObject("results").getJSONObject("wifi").getString("error"))
    }
}
