/*
 * Home-screen page helper. onServiceConnected sets a static instance and onUnbind clears it, as in
 * the other accessibility services; the state the page shows lives in the companion so the bridge
 * can read it even while the service is off.
 */
package com.raltavo.template

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONObject
import kotlin.math.abs

/**
 * Moves the home screen to a chosen page, only when the user taps a page name or asks to count
 * pages. A move steps one page at a time: the launcher's scrollable node is scrolled forward or
 * back, and where that fails a horizontal swipe is dispatched across the middle of the screen.
 * Nothing from the screen is kept beyond the counters below.
 */
class LauncherHelperService : AccessibilityService() {

    companion object {
        @Volatile var instance: LauncherHelperService? = null
            private set

        private const val PREFS = "launcher_helper"
        private const val KEY_JSON = "config"
        private const val STEP_MS = 400L     // lets the launcher finish one page animation
        private const val HOME_MS = 800L     // lets the home screen come up after GLOBAL_ACTION_HOME
        private const val SWIPE_MS = 250L
        private const val MAX_SCAN = 30      // a launcher that wraps around never refuses a scroll

        @Volatile var atHome = false
        @Volatile var lastPkg = ""
        @Volatile var busy = false
        @Volatile var learning = false
        @Volatile var learnedPkg = ""
        @Volatile var pos = 0
        @Volatile var posFromEvents = false
        @Volatile var counted = 0
        @Volatile var scanning = false
        @Volatile var scanCount = 0
        @Volatile var scanError = ""
        // Only the main thread changes these, so ++ on a volatile is enough.
        @Volatile var sOk = 0
        @Volatile var sRefused = 0
        @Volatile var sNoRoot = 0
        @Volatile var sNoNode = 0
        @Volatile var gOk = 0
        @Volatile var gCancelled = 0
        @Volatile var gRefused = 0

        /** True only if our service is both listed AND currently connected. */
        fun isEnabled(ctx: Context): Boolean {
            // Listed but not connected answers false.
            return AccessibilityConsent.isListed(ctx, LauncherHelperService::class.java) && instance != null
        }

        /** The config {launcherPkg, pages}; an empty object until something is saved. */
        fun loadJson(ctx: Context): JSONObject =
            JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null) ?: "{}")

        fun saveJson(ctx: Context, json: String) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_JSON, json).apply()
        }
    }

    private val ui = Handler(Looper.getMainLooper())
    private var launcherPkg = ""
    private var pageNames = 0
    private var miss = ""          // why findNode found nothing: no_root or no_node

    override fun onServiceConnected() { instance = this; reload() }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        // Posted steps would act on a connection that is gone, and busy would never clear.
        ui.removeCallbacksAndMessages(null)
        busy = false; scanning = false
        return super.onUnbind(intent)
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val e = event ?: return
        val pkg = e.packageName?.toString() ?: return
        when (e.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                lastPkg = pkg
                if (learning && isHomeApp(pkg)) {
                    learnedPkg = pkg
                    try { saveJson(this, loadJson(this).put("launcherPkg", pkg).toString()) } catch (_: Exception) {}
                    learning = false
                    reload()
                }
                // The config is re-read only when learning changed it; reload() covers the rest.
                atHome = launcherPkg.isNotEmpty() && lastPkg == launcherPkg
            }
            AccessibilityEvent.TYPE_VIEW_SCROLLED ->
                // A paged launcher reports the page it settled on as fromIndex.
                if (pkg == launcherPkg && e.itemCount > 0) { pos = e.fromIndex; posFromEvents = true }
        }
    }

    /** Reads the config again; atHome follows, since launcherPkg may have changed. */
    fun reload() {
        val o = try { loadJson(this) } catch (_: Exception) { JSONObject() }
        launcherPkg = o.optString("launcherPkg", "")
        pageNames = o.optJSONArray("pages")?.length() ?: 0
        atHome = launcherPkg.isNotEmpty() && lastPkg == launcherPkg
    }

    fun maxPages(): Int = if (counted > 0) counted else pageNames

    /** 0 started · 1 busy · 2 no such page · 3 no way to move the home screen. */
    fun go(n: Int): Int {
        if (busy) return 1
        if (n !in 0 until maxPages()) return 2
        if (!canMove()) return 3
        val d = if (n >= pos) 1 else -1
        move(List(abs(n - pos)) { d })
        return 0
    }

    fun testSwipe(): Int {
        if (busy) return 1
        if (!canMove()) return 3
        move(listOf(1, -1))
        return 0
    }

    /**
     * Counting needs the node: a swipe gives no answer when there is no further page. 3 when the
     * home screen is up and holds no scrollable node.
     */
    fun startScan(): Int {
        if (busy) return 1
        if (atHome && findNode() == null) { scanError = miss; return 3 }
        busy = true; scanning = true; scanCount = 0; scanError = ""
        var back = true
        var tries = 0
        val next = object : Runnable {
            override fun run() {
                if (!scanning) return
                val node = findNode() ?: run { countMiss(); scanError = miss; return endScan(false) }
                tries++
                if (back) {
                    // Back to the first page, then that page is the first one counted.
                    val ok = node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                    if (ok) sOk++ else sRefused++
                    if (!ok || tries >= MAX_SCAN) { back = false; tries = 0; scanCount = 1 }
                } else {
                    if (node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) { sOk++; scanCount++ }
                    else { sRefused++; return endScan(true) }
                    if (tries >= MAX_SCAN) return endScan(true)
                }
                ui.postDelayed(this, STEP_MS)
            }
        }
        home(next)
        return 0
    }

    fun cancelScan() {
        if (!scanning) return
        ui.removeCallbacksAndMessages(null)
        scanning = false; busy = false
    }

    fun clearScan() { counted = 0; scanCount = 0; scanError = "" }

    private fun endScan(done: Boolean) {
        // The scan ends on the last page, so that is where pos is.
        if (done) { counted = scanCount; pos = scanCount - 1; posFromEvents = false }
        scanning = false; busy = false
    }

    /** Runs [dirs] (+1 forward, -1 back) one page at a time, STEP_MS apart; busy until done. */
    private fun move(dirs: List<Int>) {
        busy = true
        var i = 0
        val next = object : Runnable {
            override fun run() {
                // busy clears one STEP_MS after the last step, once its animation is over.
                if (i >= dirs.size || !step(dirs[i++])) { busy = false; return }
                ui.postDelayed(this, STEP_MS)
            }
        }
        home(next)
    }

    /** Runs [r] on the main thread, after going home first when the home screen is not up. */
    private fun home(r: Runnable) {
        ui.post {
            if (atHome) r.run()
            else { performGlobalAction(GLOBAL_ACTION_HOME); ui.postDelayed(r, HOME_MS) }
        }
    }

    /** One page: the scrollable node, else a swipe. False when neither went, which ends the move. */
    private fun step(dir: Int): Boolean {
        val node = findNode()
        var ok = false
        if (node == null) countMiss()
        else {
            ok = node.performAction(
                if (dir > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            if (ok) sOk++ else sRefused++
        }
        if (!ok) ok = swipe(dir)
        if (ok) { pos += dir; posFromEvents = false }
        return ok
    }

    /** Horizontal swipe across the middle of the screen; forward moves the finger right to left. */
    private fun swipe(dir: Int): Boolean {
        if (Build.VERSION.SDK_INT < 24) return false
        val ok = try {
            val m = resources.displayMetrics
            val y = m.heightPixels / 2f
            val a = m.widthPixels * 0.8f
            val b = m.widthPixels * 0.2f
            val path = Path().apply { moveTo(if (dir > 0) a else b, y); lineTo(if (dir > 0) b else a, y) }
            val g = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, SWIPE_MS)).build()
            dispatchGesture(g, gestureDone, null)
        } catch (_: Exception) { false }   // a gesture that cannot even be built counts as refused
        if (!ok) gRefused++
        return ok
    }

    // The result arrives later; steps do not wait for it, they are spaced by STEP_MS instead.
    private val gestureDone = object : GestureResultCallback() {
        override fun onCompleted(gestureDescription: GestureDescription?) { gOk++ }
        override fun onCancelled(gestureDescription: GestureDescription?) { gCancelled++ }
    }

    /** Gestures exist from API 24; before that only a scrollable node can move the page. */
    private fun canMove(): Boolean = Build.VERSION.SDK_INT >= 24 || findNode() != null

    /** First scrollable node of the active window, breadth first; when there is none, [miss] says why. */
    private fun findNode(): AccessibilityNodeInfo? {
        miss = "no_root"
        val root = rootInActiveWindow ?: return null
        miss = "no_node"
        val q = ArrayDeque<AccessibilityNodeInfo>()
        q.add(root); var seen = 0
        // Caps the search at 400 nodes so a huge window cannot stall the main thread.
        while (q.isNotEmpty() && seen < 400) {
            val n = q.removeFirst(); seen++
            if (n.isScrollable) return n
            for (i in 0 until n.childCount) n.getChild(i)?.let { q.add(it) }
        }
        return null
    }

    private fun countMiss() { if (miss == "no_root") sNoRoot++ else sNoNode++ }

    /** A home app resolves ACTION_MAIN with CATEGORY_HOME. */
    private fun isHomeApp(pkg: String): Boolean = try {
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .any { it.activityInfo?.packageName == pkg }
    } catch (_: Exception) { false }
}
