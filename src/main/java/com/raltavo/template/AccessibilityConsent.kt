/*
 * Shows a fixed disclosure dialog before the user is sent to the Accessibility settings screen.
 * Only the positive button runs onAgree, which by default opens those settings.
 */
package com.raltavo.template

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * One standard disclosure for every Accessibility-permission
 * feature. Ask BEFORE sending the user to Settings so the user knows
 * what they are granting.
 */
object AccessibilityConsent {

    fun ask(activity: Activity, what: String, data: String,
            onAgree: () -> Unit = { openSettings(activity) }) {
        // Built on the UI thread so the method may be called from any thread; any exception while
        // building or showing the dialog is swallowed.
        activity.runOnUiThread {
            try {
                val msg =
                    "This app uses Android's Accessibility service so that it can $what\n\n" +
                    "$data\n\n" +
                    "It is not used for advertising or profiling. You choose to switch it on in " +
                    "the next screen, and you can switch it off at any time in Android Settings > " +
                    "Accessibility."
                AlertDialog.Builder(activity)
                    .setTitle("Accessibility permission")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Agree and continue") { d, _ -> d.dismiss(); onAgree() }
                    .setNegativeButton("No thanks") { d, _ -> d.dismiss() }
                    .show()
            } catch (_: Exception) { }
        }
    }

    /**
     * Whether the system lists the service [cls] as enabled. The setting is a colon-separated list
     * of flattened component names, in full or short (".Class") form; each entry is expanded and
     * compared with ours, ignoring case, and an unreadable setting counts as an empty list.
     */
    fun isListed(ctx: Context, cls: Class<*>): Boolean {
        val component = ComponentName(ctx, cls).flattenToString()
        val enabled = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        } catch (e: Exception) { "" }
        return enabled.split(':').any { (ComponentName.unflattenFromString(it)?.flattenToString() ?: it).equals(component, true) }
    }

    fun openSettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // Falls back to the general Settings screen if the Accessibility screen cannot be
            // opened; if that also fails, nothing happens.
            try { activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
    }
}
