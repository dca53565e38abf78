/*
 * Asks for the VPN consent on behalf of TvVpnService, which cannot show it itself, then starts
 * the service with the host, port and mode it was given. It shows nothing of its own.
 */
package com.raltavo.template

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

class TvVpnPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consent = try { VpnService.prepare(this) } catch (_: Exception) { null }
        // null means the consent was already given.
        if (consent == null) { connect(); finish(); return }
        try { startActivityForResult(consent, RC_VPN) } catch (_: Exception) { refused() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RC_VPN) return
        if (resultCode == RESULT_OK) { connect(); finish() } else refused()
    }

    private fun refused() { TvVpnService.lastError = "not_permitted"; finish() }

    private fun connect() {
        try {
            startService(Intent(this, TvVpnService::class.java)
                .setAction(TvVpnService.ACTION_START)
                .putExtra("host", intent.getStringExtra("host"))
                .putExtra("port", intent.getIntExtra("port", 0))
                .putExtra("full", intent.getBooleanExtra("full", false)))
        } catch (e: Exception) { TvVpnService.lastError = "vpn_failed: ${e.message}" }
    }

    companion object { private const val RC_VPN = 7301 }
}
