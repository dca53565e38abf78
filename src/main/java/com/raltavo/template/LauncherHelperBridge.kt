/*
 * Exposes calls to JavaScript in a WebView that read and steer LauncherHelperService through its
 * companion state and its running instance. Each call that returns text returns a JSON string with
 * "ok" true, or "ok" false plus an "error" text, so the page can branch on one shape. Reads of
 * state and stored config go through companion functions, so they answer even when no instance
 * runs. Actions that need the live service answer "helper_off" when instance is null. Config
 * changes are saved first, and then the running instance, if any, is asked to reload.
 */
package com.raltavo.template

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import org.json.JSONObject

class LauncherHelperBridge(private val activity: MainActivity) {

    /**
     * Resolved on each access, so it always yields the application context rather than the
     * activity itself.
     */
    private val ctx: Context get() = activity.applicationContext

    private fun ok()                = JSONObject().put("ok", true).toString()
    /**
     * A null message becomes "error", so the field is never missing.
     */
    private fun err(m: String?)     = JSONObject().put("ok", false).put("error", m ?: "error").toString()

    /**
     * Lets the page check that the bridge is attached; if it can be called at all, the answer is
     * true.
     */
    @JavascriptInterface fun isAvailable(): Boolean = true

    // ---- state ----
    @JavascriptInterface fun status(): String = try {
        // Snapshots the service's companion fields into one object; any exception while building
        // it, such as from loadJson, is returned through err instead of reaching JavaScript.
        JSONObject().apply {
            put("a11y",           LauncherHelperService.isEnabled(ctx))
            put("atHome",         LauncherHelperService.atHome)
            put("busy",           LauncherHelperService.busy)
            put("learning",       LauncherHelperService.learning)
            // Read from the stored JSON, not from live state, so it is an empty string when none
            // has been saved.
            put("launcherPkg",    LauncherHelperService.loadJson(ctx).optString("launcherPkg", ""))
            put("lastPkg",        LauncherHelperService.lastPkg)
            put("pos",            LauncherHelperService.pos)
            put("posFromEvents",  LauncherHelperService.posFromEvents)
            put("launcherPages",  LauncherHelperService.counted)
            put("scanning",       LauncherHelperService.scanning)
            put("scanCount",      LauncherHelperService.scanCount)
            put("scanError",      LauncherHelperService.scanError)
            put("sOk",    LauncherHelperService.sOk)
            put("sRefused",   LauncherHelperService.sRefused)
            put("sNoRoot",    LauncherHelperService.sNoRoot)
            put("sNoNode",    LauncherHelperService.sNoNode)
            put("gOk",        LauncherHelperService.gOk)
            put("gCancelled", LauncherHelperService.gCancelled)
            put("gRefused",   LauncherHelperService.gRefused)
            put("sdk", Build.VERSION.SDK_INT)
        }.toString()
    } catch (e: Exception) { err(e.message) }

    // ---- config (keeps the stored launcherPkg unless the new config sets one) ----
    @JavascriptInterface fun setConfig(json: String): String = try {
        val o = JSONObject(json)
        // For example, with "p" stored, setConfig of {"x":1} saves {"x":1,"launcherPkg":"p"},
        // while an explicit "" clears it. Invalid JSON throws here and comes back through err.
        if (!o.has("launcherPkg")) o.put("launcherPkg", LauncherHelperService.loadJson(ctx).optString("launcherPkg", ""))
        LauncherHelperService.saveJson(ctx, o.toString())
        // When no instance runs, only the saved copy changes.
        LauncherHelperService.instance?.reload()
        ok()
    } catch (e: Exception) { err(e.message) }

    // ---- go to page ----
    @JavascriptInterface fun goToPage(n: Int): String {
        val svc = LauncherHelperService.instance ?: return err("helper_off")
        // Result codes from go: 0 means done, 1 means busy, and 2 means out of range, which also
        // reports maxPages. Any other code is reported as unsupported.
        return when (svc.go(n)) {
            0 -> ok()
            1 -> err("busy")
            2 -> JSONObject().put("ok", false).put("error", "no_such_page").put("pages", svc.maxPages()).toString()
            else -> err("unsupported")
        }
    }

    @JavascriptInterface fun testSwipe(): String {
        val svc = LauncherHelperService.instance ?: return err("helper_off")
        return when (svc.testSwipe()) { 0 -> ok(); 1 -> err("busy"); else -> err("unsupported") }
    }

    @JavascriptInterface fun scanPages(): String {
        val svc = LauncherHelperService.instance ?: return err("helper_off")
        return when (svc.startScan()) { 0 -> ok(); 1 -> err("busy"); else -> err("unsupported") }
    }
    /**
     * Both of these report ok even when the service is off, since the call is simply skipped.
     */
    @JavascriptInterface fun cancelScan(): String { LauncherHelperService.instance?.cancelScan(); return ok() }
    @JavascriptInterface fun clearScan(): String { LauncherHelperService.instance?.clearScan(); return ok() }

    // ---- home learning ----
    @JavascriptInterface fun learnHome(): String {
        // Only companion fields are set and no instance is required, so this always returns ok.
        LauncherHelperService.learnedPkg = ""
        LauncherHelperService.learning = true
        return ok()
    }
    @JavascriptInterface fun forgetHome(): String = try {
        val o = LauncherHelperService.loadJson(ctx)
        // Blanks the key rather than removing it, and keeps every other saved setting.
        o.put("launcherPkg", "")
        LauncherHelperService.saveJson(ctx, o.toString())
        LauncherHelperService.instance?.reload()
        ok()
    } catch (e: Exception) { err(e.message) }

    // ---- settings ----
    private fun open(i: Intent) { try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(i) } catch (e: Exception) {} }

    @JavascriptInterface fun openAccessibilitySettings() {
        // Unlike the other settings calls, this does not go through open and returns nothing to
        // JavaScript.
        AccessibilityConsent.ask(
            activity,
            "swipe your home screen for you, but only when you tap a page name or the count-pages button, so you can jump straight to that page.",
            "It does not keep a picture of your screen. It keeps a few simple numbers on your phone. Nothing it sees is saved or sent anywhere."
        )
    }
    @JavascriptInterface fun openBatterySettings() {
        // open adds FLAG_ACTIVITY_NEW_TASK and discards any exception from startActivity, so the
        // page gets no error if the screen cannot open.
        open(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }
    @JavascriptInterface fun openAppSettings() {
        // The package URI targets this app's own details screen.
        open(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }
}
