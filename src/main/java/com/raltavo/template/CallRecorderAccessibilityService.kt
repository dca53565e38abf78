/*
 * Tracks whether this accessibility service is currently bound: onServiceConnected sets a static
 * instance and onUnbind clears it. isEnabled combines that live reference with the system's list
 * of enabled services.
 */
package com.raltavo.template

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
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
            // A service that is listed but not yet connected, or has just unbound, returns false.
            return AccessibilityConsent.isListed(ctx, CallRecorderAccessibilityService::class.java) && instance != null
        }
    }
}
