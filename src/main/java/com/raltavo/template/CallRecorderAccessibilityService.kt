/*
 * Tracks whether this accessibility service is currently bound: onServiceConnected sets a static
 * instance and onUnbind clears it. isEnabled combines that live reference with the system's list
 * of enabled services.
 */
package com.raltavo.template

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * Marker Accessibility service: it implements nothing and reads no
 * screen content; it only records whether it is currently connected.
 */
class CallRecorderAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() { instance = this }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) { /* intentionally unused */ }

    override fun onInterrupt() { /* no-op */ }

    override fun onUnbind(intent: Intent?): Boolean { instance = null; return super.onUnbind(intent) }

    companion object {
        /**
         * Volatile so that a check made on another thread sees the latest connect or unbind.
         */
        @Volatile private var instance: CallRecorderAccessibilityService? = null

        /** True only if our service is both listed AND currently connected. */
        fun isEnabled(ctx: Context): Boolean {
            val component = ComponentName(ctx, CallRecorderAccessibilityService::class.java).flattenToString()
            val enabled = try {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            } catch (e: Exception) { "" }
            // The setting is a colon-separated list of flattened component names, in full or short
            // (".Class") form; each entry is expanded and compared with ours, ignoring case, and an
            // unreadable setting counts as an empty list.
            val inList = enabled.split(':').any { (ComponentName.unflattenFromString(it)?.flattenToString() ?: it).equals(component, true) }
            // A service that is listed but not yet connected, or has just unbound, returns false.
            return inList && instance != null
        }
    }
}
