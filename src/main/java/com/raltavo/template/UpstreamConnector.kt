package com.raltavo.template

import java.io.IOException
import java.net.Socket

/**
 * Strategy for opening an upstream connection towards the TV.
 */
interface UpstreamConnector {
  /** Open an upstream stream to host:port -> (socket, link). */
  @Throws(IOException::class)
  fun connect(host: String, port: Int): Pair<Socket, String>

  /** Best-effort cleanup when a stream over the given link ends. */
  fun release(link: String) {}
}
