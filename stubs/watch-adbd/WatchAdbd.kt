// Stand-in for a Wear OS watch's wireless debugging (adbd, a device): on 127.0.0.1 a pairing port
// with a printed six-digit code and a connect port that answers CNXN with STLS, then speaks the
// device side of stubs/adb over TLS to paired certificates only. It answers the three commands
// WatchInstaller sends, as a watch that may or may not hold kr.daldezo.volt.
package stubs.watchadbd

import io.github.muntashirakon.adb.AdbMessage
import io.github.muntashirakon.adb.MAX_DATA
import io.github.muntashirakon.adb.STLS_VERSION
import io.github.muntashirakon.adb.VERSION
import io.github.muntashirakon.adb.pairingProof
import io.github.muntashirakon.adb.tlsContext
import kr.daldezo.volt.WatchInstallIdentity
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Listens on two free loopback ports. The pairing port makes a phone's certificate trusted once
 * the phone proves the printed code. The connect port upgrades to TLS and then serves only
 * certificates that have been paired. Unlike a watch's adbd, it answers just the getprop, pm path
 * and install services and closes every other stream.
 */
class WatchAdbd {
    val code = "%06d".format(SecureRandom().nextInt(1_000_000))
    @Volatile var installed = false
    private val identity = WatchInstallIdentity.generate("watch-adbd")
    private val tls = tlsContext(identity.privateKey, identity.certificate)
    private val pairing = tls.serverSocketFactory.createServerSocket(0, 8, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
    private val connect = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    private val trusted = ConcurrentHashMap.newKeySet<Certificate>()
    val pairingPort get() = pairing.localPort
    val connectPort get() = connect.localPort

    fun start() {
        pairing.needClientAuth = true
        serve(pairing) { pair(it as SSLSocket) }
        serve(connect, ::session)
        println("watch-adbd: pairing 127.0.0.1:$pairingPort code $code, connect 127.0.0.1:$connectPort")
    }

    fun stop() { pairing.close(); connect.close() }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { socket.use { runCatching { handle(it) } } }
        }
    }

    /** A wrong code ends the exchange; a right one makes the phone's certificate trusted. */
    private fun pair(socket: SSLSocket) {
        val input = DataInputStream(socket.inputStream)
        val phone = socket.session.peerCertificates[0]
        val proof = ByteArray(32).also { input.readFully(it) }; val name = input.readUTF()
        if (!MessageDigest.isEqual(proof, pairingProof(code.toByteArray(), "client", phone, identity.certificate)))
            return println("watch-adbd: wrong pairing code from $name")
        trusted += phone
        socket.outputStream.write(pairingProof(code.toByteArray(), "device", phone, identity.certificate))
        println("watch-adbd: paired $name")
    }

    private fun session(plain: Socket) {
        val hello = DataInputStream(plain.inputStream)
        check(AdbMessage.read(hello).command == "CNXN")
        AdbMessage("STLS", STLS_VERSION, 0).write(plain.outputStream)
        check(AdbMessage.read(hello).command == "STLS")
        val socket = tls.socketFactory.createSocket(plain, null, plain.port, false) as SSLSocket
        socket.useClientMode = false; socket.needClientAuth = true; socket.startHandshake()
        // An unpaired certificate is cut off, which the phone reads as unauthorised.
        if (socket.session.peerCertificates[0] !in trusted) return println("watch-adbd: refused an unpaired phone")
        val input = DataInputStream(socket.inputStream); val output = socket.outputStream
        AdbMessage("CNXN", VERSION, MAX_DATA, "device::ro.product.name=watch;features=cmd,shell_v2\u0000".toByteArray()).write(output)
        var lastId = 0
        while (true) {
            val open = AdbMessage.read(input)
            if (open.command != "OPEN") continue
            val destination = String(open.data).trimEnd('\u0000')
            val install = Regex("exec:cmd package install -r -S (\\d+)").matchEntire(destination)
            val stream by lazy { Stream(++lastId, open.arg0, input, output) }
            when {
                destination == "shell:getprop ro.build.characteristics" -> stream.reply("nosdcard,watch\n")
                destination == "shell:pm path kr.daldezo.volt" ->
                    stream.reply(if (installed) "package:/data/app/~~watch/kr.daldezo.volt-1/base.apk\n" else "")
                install != null -> {
                    val apk = stream.receive(install.groupValues[1].toInt())
                    // Any zip that holds a manifest counts as installed here, whereas a watch's
                    // package manager also checks the APK's signature before installing. The flag
                    // is not tied to which package was sent.
                    if (apk != null && isApk(apk)) { installed = true; stream.reply("Success\n") }
                    else stream.reply("Failure [INSTALL_FAILED_INVALID_APK]\n")
                }
                else -> AdbMessage("CLSE", 0, open.arg0).write(output)
            }
        }
    }

    private class Stream(val id: Int, val remote: Int, val input: DataInputStream, val output: OutputStream) {
        init { AdbMessage("OKAY", id, remote).write(output) }

        /** Reads [size] bytes of WRTE data, acknowledging each; null if the phone stops early. */
        fun receive(size: Int): ByteArray? {
            val data = ByteArrayOutputStream()
            while (data.size() < size) {
                val message = AdbMessage.read(input)
                if (message.command != "WRTE") return null
                data.write(message.data); AdbMessage("OKAY", id, remote).write(output)
            }
            return data.toByteArray()
        }

        /** Writes [text], waits for its OKAY and closes the stream. */
        fun reply(text: String) {
            if (text.isNotEmpty()) { AdbMessage("WRTE", id, remote, text.toByteArray()).write(output); AdbMessage.read(input) }
            AdbMessage("CLSE", id, remote).write(output)
        }
    }

    // An APK is a zip holding AndroidManifest.xml.
    private fun isApk(bytes: ByteArray) = runCatching {
        ZipInputStream(bytes.inputStream()).use { zip -> generateSequence { zip.nextEntry }.any { it.name == "AndroidManifest.xml" } }
    }.getOrDefault(false)
}

fun main() {
    WatchAdbd().start()
    Thread.currentThread().join()
}
