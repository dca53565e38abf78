/*
 * After boot, starts the network watch service in the foreground, but only when both bootStart and
 * enabled are saved as true; a failed start is logged.
 */
package com.raltavo.template

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Re-arms the network watcher after a reboot if the user asked for it. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Only the plain BOOT_COMPLETED action is handled; QUICKBOOT_POWERON is ignored here.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val p = NetworkWatchService.prefs(context)
        if (!(p.getBoolean("bootStart", false) &&
              p.getBoolean("enabled", false))) return
        try {
            context.startForegroundService(Intent(context, NetworkWatchService::class.java)
                .setAction(NetworkWatchService.ACTION_START))
        } catch (e: Exception) {
            Log.w("NetWatch", "boot start failed: ${e.message}")
        }
    }
}
