// Stand-in for io.github.muntashirakon:libadb-android (not served here): a small ADB client with
// only the members VOLT calls. The phone sends CNXN, the device answers STLS, and everything
// after runs over TLS 1.3 with the phone's key and certificate; streams use OPEN/OKAY/WRTE/CLSE.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class AdbConnection private constructor(
    private val host: String,
    private val port: Int,
    private val privateKey: PrivateKey,
    private val certificate: Certificate,
    private val deviceName: String,
) : Closeable {
    class Builder(private val host: String, private val port: Int) {
        private var api = 0
        private var privateKey: PrivateKey? = null
        private var certificate: Certificate? = null
        private var deviceName = "adb"
        fun setApi(api: Int) = apply { this.api = api }
        fun setPrivateKey(privateKey: PrivateKey) = apply { this.privateKey = privateKey }
        fun setCertificate(certificate: Certificate) = apply { this.certificate = certificate }
        fun setDeviceName(deviceName: String) = apply { this.deviceName = deviceName }
        // Only ADB over TLS (Android 11, API 30, and later) is spoken.
        fun build(): AdbConnection {
            require(api >= 30)
            return AdbConnection(host, port, checkNotNull(privateKey), checkNotNull(certificate), deviceName)
        }
    }

    private val socket = Socket()
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    private val streams = HashMap<Int, AdbStream>()
    private var lastId = 0
    internal var maxData = MAX_DATA

    /**
     * A device that does not trust this certificate ends the link after the TLS handshake: then
     * this throws when [throwOnUnauthorised], else returns false.
     */
    fun connect(timeout: Long, unit: TimeUnit, throwOnUnauthorised: Boolean): Boolean {
        socket.connect(InetSocketAddress(host, port), unit.toMillis(timeout).toInt())
        socket.soTimeout = unit.toMillis(timeout).toInt()
        // Unbuffered until TLS starts, so no TLS byte is read as plain data.
        val plain = DataInputStream(socket.getInputStream())
        AdbMessage("CNXN", VERSION, MAX_DATA, "host::$deviceName\u0000".toByteArray()).write(socket.getOutputStream())
        if (AdbMessage.read(plain).command != "STLS") throw IOException("The device offered no TLS")
        AdbMessage("STLS", STLS_VERSION, 0).write(socket.getOutputStream())
        val tls = tlsContext(privateKey, certificate).socketFactory.createSocket(socket, host, port, true) as SSLSocket
        val banner = try {
            tls.startHandshake()
            input = DataInputStream(tls.inputStream); output = tls.outputStream
            AdbMessage.read(input)
        } catch (e: IOException) {
            if (throwOnUnauthorised) throw IOException("The device did not accept this certificate", e)
            return false
        }
        if (banner.command != "CNXN") throw IOException("Unexpected ${banner.command}")
        maxData = minOf(banner.arg1, MAX_DATA)
        socket.soTimeout = 0
        return true
    }

    /** Opens a stream to [destination] (`shell:…`, `exec:…`); throws when the device refuses it. */
    fun open(destination: String): AdbStream {
        val stream = AdbStream(this, ++lastId).also { streams[it.localId] = it }
        send(AdbMessage("OPEN", stream.localId, 0, "$destination\u0000".toByteArray()))
        while (stream.remoteId == 0 && !stream.closed) pump()
        if (stream.closed) throw IOException("The device refused $destination")
        return stream
    }

    internal fun send(message: AdbMessage) = message.write(output)

    /** Reads one message and applies it to the stream it names (arg1 is our id). */
    internal fun pump() {
        val message = AdbMessage.read(input)
        val stream = streams[message.arg1] ?: return
        when (message.command) {
            "OKAY" -> { stream.remoteId = message.arg0; stream.ready = true }
            "WRTE" -> { stream.queue.addLast(message.data); send(AdbMessage("OKAY", stream.localId, message.arg0)) }
            "CLSE" -> { stream.closed = true; streams.remove(stream.localId) }
        }
    }

    override fun close() = socket.close()
}

/** One ADB stream; the device allows one WRTE in flight, so each write waits for its OKAY. */
class AdbStream internal constructor(private val connection: AdbConnection, internal val localId: Int) : Closeable {
    internal var remoteId = 0
    internal var ready = false
    internal var closed = false
    internal val queue = ArrayDeque<ByteArray>()
    private var chunk = ByteArray(0)
    private var offset = 0

    fun openOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            while (at < off + len) {
                while (!ready && !closed) connection.pump()
                if (closed) throw IOException("Stream closed")
                val size = minOf(off + len - at, connection.maxData)
                ready = false
                connection.send(AdbMessage("WRTE", localId, remoteId, b.copyOfRange(at, at + size)))
                at += size
            }
        }
    }

    fun openInputStream(): InputStream = object : InputStream() {
        override fun read(): Int { val one = ByteArray(1); return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (offset == chunk.size) {
                val next = queue.removeFirstOrNull()
                if (next != null) { chunk = next; offset = 0 } else if (closed) return -1 else connection.pump()
            }
            val size = minOf(len, chunk.size - offset)
            chunk.copyInto(b, off, offset, offset + size); offset += size
            return size
        }
    }

    override fun close() {
        if (!closed) { closed = true; connection.send(AdbMessage("CLSE", localId, remoteId)) }
    }
}

/**
 * One ADB message: a 24-byte little-endian header (command, arg0, arg1, data length, byte sum of
 * the data, command xor 0xffffffff) followed by the data.
 */
internal class AdbMessage(val command: String, val arg0: Int, val arg1: Int, val data: ByteArray = ByteArray(0)) {
    fun write(output: OutputStream) {
        val code = ByteBuffer.wrap(command.toByteArray(Charsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).int
        output.write(ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(code).putInt(arg0).putInt(arg1).putInt(data.size).putInt(sum(data)).putInt(code.inv())
            .put(data).array())
        output.flush()
    }

    companion object {
        fun read(input: DataInputStream): AdbMessage {
            val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            val code = header.int; val arg0 = header.int; val arg1 = header.int; val size = header.int; val check = header.int
            if (header.int != code.inv() || size !in 0..MAX_DATA) throw IOException("Bad ADB header")
            val data = ByteArray(size).also { input.readFully(it) }
            if (sum(data) != check) throw IOException("Bad ADB checksum")
            return AdbMessage(String(header.array(), 0, 4, Charsets.US_ASCII), arg0, arg1, data)
        }

        private fun sum(data: ByteArray) = data.sumOf { it.toInt() and 0xff }
    }
}

internal const val VERSION = 0x01000001
internal const val STLS_VERSION = 0x01000000
internal const val MAX_DATA = 256 * 1024

/**
 * TLS 1.3 with [key] and [certificate] as this side's credentials. Peers are known by pairing, not
 * by a certificate authority, so any peer certificate passes the handshake.
 */
internal fun tlsContext(key: PrivateKey, certificate: Certificate): SSLContext {
    val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null); setKeyEntry("adb", key, CharArray(0), arrayOf(certificate))
    }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
    val anyPeer = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    return SSLContext.getInstance("TLSv1.3").apply { init(keys.keyManagers, arrayOf(anyPeer), null) }
}
