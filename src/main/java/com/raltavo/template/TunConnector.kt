package com.raltavo.template

import java.io.IOException
import java.net.Socket

/**
 * Opens the stream that one TunStack flow (a TCP connection or a DNS query)
 * travels over. TvVpnService hands in a lambda that goes through the phone's SOCKS5.
 */
fun interface TunConnector {
    @Throws(IOException::class)
    fun connect(host: String, port: Int): Socket
}
