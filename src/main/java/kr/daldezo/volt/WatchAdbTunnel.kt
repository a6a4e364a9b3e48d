/*
 * Relays one local loopback connection to a remote endpoint: the constructor binds a listener on
 * an OS-chosen loopback port, and start connects out, then accepts a single local client on a
 * background thread. Two daemon threads copy bytes in each direction, and any end of stream or
 * error on either side closes all three sockets. Optionally the first remote bytes must form an
 * STLS message before relaying begins.
 */
package kr.daldezo.volt

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class WatchAdbTunnel(private val requireAdbTls: Boolean = false) : Closeable {
    /**
     * Backlog 1 and a single accept mean only one local client is ever served.
     */
    private val remote = Socket(); private val listener = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); private val closed = AtomicBoolean()
    /**
     * Volatile because it is set on the relay thread but read by close from any thread.
     */
    @Volatile private var local: Socket? = null
    val port: Int get() = listener.localPort

    fun start(endpoint: WatchInstallPolicy.Endpoint) {
        // The connect blocks the caller for up to 15 seconds; the 120-second read timeout tears
        // the tunnel down after two idle minutes.
        remote.connect(InetSocketAddress(endpoint.host, endpoint.port), 15_000); remote.soTimeout = 120_000; remote.tcpNoDelay = true
        thread(name = "volt-watch-relay", isDaemon = true) {
            try {
                // If close already ran, local was still null then, so this check fails and the
                // finally block closes the new socket.
                val socket = listener.accept(); local = socket; check(!closed.get()); socket.soTimeout = 120_000; socket.tcpNoDelay = true
                thread(name = "volt-watch-send", isDaemon = true) { try { socket.getInputStream().copyTo(remote.getOutputStream()) } catch (_: Exception) {} finally { close() } }
                val input = remote.getInputStream(); if (requireAdbTls) {
                    // The remote side must open with a 24-byte STLS message, forwarded as is
                    val message = ByteArray(24); DataInputStream(input).readFully(message)
                    // Any other prefix throws, closing the tunnel before anything reaches the
                    // local side.
                    check(String(message, 0, 4, Charsets.US_ASCII) == "STLS")
                    socket.getOutputStream().write(message)
                }
                input.copyTo(socket.getOutputStream())
            } catch (_: Exception) {} finally { close() }
        }
    }

    /**
     * Each close is wrapped separately so one failure does not skip the rest; both copy threads
     * may call this.
     */
    override fun close() { closed.set(true); runCatching { listener.close() }; runCatching { remote.close() }; runCatching { local?.close() } }
}
