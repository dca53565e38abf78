package com.raltavo.template

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * The host's part: on the JVM, Network.getAllByName dies (InetAddress.getAllByNameOnNet is
 * Android's own), so it resolves through java.net.InetAddress here. Tests use loopback only.
 */
@Implements(Network::class)
class LoopbackNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
