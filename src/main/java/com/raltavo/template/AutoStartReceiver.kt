/*
 * Handles boot broadcasts by reading saved preferences, then may start the VPN service in the
 * foreground and relaunch the app's main activity with a wrap_boot extra. Each start sits in its
 * own try, so a failure in one does not stop the other.
 */
package com.raltavo.template

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * Starts local services after a device reboot
 * (BOOT_COMPLETED / QUICKBOOT_POWERON), based on the saved settings.
 */
class AutoStartReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON") return
        val p = prefs(ctx)

        // Traffic tunnel (VPN): only if "auto" is on (default) and a host
        // is saved; start via the TvVpnService explicit flow.
        try {
            // An empty or missing host leaves nothing to connect to, so the service is not started
            // even when tv_auto is true.
            if (p.getBoolean("tv_auto", true) && (p.getString("tv_host", "") ?: "").isNotEmpty()) {
                val svc = Intent(ctx, TvVpnService::class.java)
                    .setAction(TvVpnService.ACTION_AUTO)
                ctx.startForegroundService(svc)
            }
        } catch (_: Exception) {}

        // Side chat: only if the user explicitly enabled it before.
        try {
            // Defaults to false, and overlay permission is also required before the launch
            // activity is started.
            if (p.getBoolean("lt_boot", false) && LiveOverlayService.canOverlay(ctx)) {
                val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                if (launch != null) ctx.startActivity(launch
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("wrap_boot", true))
            }
        } catch (_: Exception) {}
    }

    companion object {
        const val PREFS = "raltavo_boot"
        fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
