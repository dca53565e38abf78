package com.raltavo.template

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Wi-Fi automator built on an Accessibility Service.
 *
 * When [toggleWifi] is called, the service opens the Wi-Fi panel (or the Wi-Fi settings
 * on older Android), finds the Wi-Fi switch with [AccessibilityNodeInfo], and toggles it
 * via ACTION_CLICK. If Wi-Fi was on, it is switched off and then back on to reconnect.
 *
 * The user enables it once in Android → Accessibility.
 */
class WifiFixAccessibilityService : AccessibilityService() {

    companion object {
        @Volatile private var instance: WifiFixAccessibilityService? = null
        /**
         * Entries are lowercase because they are matched against a lowercased label.
         */
        private val LABELS = listOf("wi-fi", "wifi", "wlan")

        /** Is our service enabled AND connected right now? */
        fun isEnabled(ctx: Context): Boolean {
            // Being listed is not enough: it also needs onServiceConnected to have run and set
            // instance.
            return AccessibilityConsent.isListed(ctx, WifiFixAccessibilityService::class.java) && instance != null
        }

        /** Run the Wi-Fi automation. Reports via [done] (true = it toggled Wi-Fi). */
        fun toggleWifi(done: (Boolean) -> Unit): Boolean {
            // False tells the caller the service is not connected; done is then never called.
            val s = instance ?: return false
            // Posted to the main thread so phase, tries and callback are only touched there.
            Handler(Looper.getMainLooper()).post { s.begin(done) }
            return true
        }
    }

    private var callback: ((Boolean) -> Unit)? = null
    private var phase = 0          // 0 idle · 1 first toggle · 2 switching back on
    private var tries = 0
    private var wasOn = false
    private val ui = Handler(Looper.getMainLooper())

    override fun onServiceConnected() { instance = this }
    override fun onUnbind(intent: Intent?): Boolean { instance = null; return super.onUnbind(intent) }

    // Events are ignored; the automation only runs through toggleWifi().
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    private fun begin(done: (Boolean) -> Unit) {
        // A run is already in progress, so the second caller gets false at once and the first run
        // continues.
        if (phase != 0) { done(false); return }
        callback = done; phase = 1; tries = 0
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (_: Exception) { finish(false); return }
        // Wait for the panel to open before searching its window.
        ui.postDelayed({ step() }, 1500)
    }

    private fun step() {
        if (phase != 1) return
        val sw = findWifiSwitch(rootInActiveWindow)
        if (sw == null) {
            // Retries every 700 ms after the first 1500 ms, giving up after 13 misses, about 9.9 s
            // in.
            if (++tries > 12) { finish(false); return }
            ui.postDelayed({ step() }, 700); return
        }
        wasOn = sw.isChecked
        if (!click(sw)) { finish(false); return }
        if (wasOn) {
            phase = 2
            // Gives the switch time to settle off before it is clicked back on.
            ui.postDelayed({ switchBackOn() }, 3500)   // off → hold → on (reconnect)
        } else {
            ui.postDelayed({ finish(true) }, 1200)
        }
    }

    private fun switchBackOn() {
        val sw = findWifiSwitch(rootInActiveWindow)
        if (sw == null || !click(sw)) { finish(false); return }
        ui.postDelayed({ finish(true) }, 1200)
    }

    private fun finish(success: Boolean) {
        phase = 0
        try { performGlobalAction(GLOBAL_ACTION_BACK) } catch (_: Exception) {}   // close the panel
        // Cleared before invoking so each run reports exactly once, and phase is already 0 if the
        // callback starts another run.
        val cb = callback; callback = null
        cb?.invoke(success)
    }

    /** Click the node or its nearest clickable ancestor (touch the switch's row/cell). */
    private fun click(n: AccessibilityNodeInfo): Boolean {
        var cur: AccessibilityNodeInfo? = n
        var hops = 0
        // Tries the node and at most four ancestors.
        while (cur != null && hops < 5) {
            if (cur.isClickable && cur.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
            cur = cur.parent; hops++
        }
        return false
    }

    /** BFS for the Wi-Fi on/off switch: a node whose label mentions Wi-Fi AND is checkable,
     *  or a checkable node found near a Wi-Fi-labelled node. */
    private fun findWifiSwitch(root: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (root == null) return null
        val q = ArrayDeque<AccessibilityNodeInfo>()
        q.add(root); var seen = 0
        // Caps the scan at 800 nodes so a huge window cannot stall the main thread.
        while (q.isNotEmpty() && seen < 800) {
            val n = q.removeFirst(); seen++
            val text = n.text ?: ""
            val desc = n.contentDescription ?: ""
            val label = "$text $desc".lowercase()
            // Long labels are likely sentences that merely mention Wi-Fi, not the switch's own
            // title.
            val labelled = LABELS.any { label.contains(it) } && label.length < 40
            if (labelled) {
                if (n.isCheckable) return n
                // the switch may be a checkable widget sharing a parent row
                var p = n.parent; var up = 0
                while (p != null && up < 4) {
                    // Looks up to four ancestors, each checked up to three levels down.
                    firstCheckable(p, 3)?.let { return it }
                    p = p.parent; up++
                }
            }
            for (i in 0 until n.childCount) n.getChild(i)?.let { q.add(it) }
        }
        return null
    }

    private fun firstCheckable(n: AccessibilityNodeInfo, depth: Int): AccessibilityNodeInfo? {
        if (n.isCheckable) return n
        if (depth == 0) return null
        for (i in 0 until n.childCount) {
            n.getChild(i)?.let { c -> firstCheckable(c, depth - 1)?.let { return it } }
        }
        return null
    }
}
