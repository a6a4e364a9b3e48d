// Stand-in for io.github.muntashirakon:libadb-android's wireless-debugging pairing (not served
// here), an own design: over TLS 1.3 the phone proves the six-digit code with an HMAC bound to both
// certificates, then sends its name; the device answers with its own proof and trusts the phone's
// certificate from then on.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.Certificate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket

class PairingConnectionCtx(
    private val host: String,
    private val port: Int,
    private val code: ByteArray,
    privateKey: PrivateKey,
    private val certificate: Certificate,
    private val deviceName: String,
) : Closeable {
    private val socket = tlsContext(privateKey, certificate).socketFactory.createSocket() as SSLSocket

    /** Throws when the device ends the exchange (a wrong code) or answers with a wrong proof. */
    fun start() {
        socket.connect(InetSocketAddress(host, port), 15_000); socket.soTimeout = 15_000
        socket.startHandshake()
        val device = socket.session.peerCertificates[0]
        DataOutputStream(socket.outputStream).apply {
            write(pairingProof(code, "client", certificate, device)); writeUTF(deviceName); flush()
        }
        val proof = ByteArray(32).also { DataInputStream(socket.inputStream).readFully(it) }
        if (!MessageDigest.isEqual(proof, pairingProof(code, "device", certificate, device)))
            throw IOException("The device did not prove the pairing code")
    }

    override fun close() = socket.close()
}

/** HMAC-SHA256 keyed by the code over the role and both certificates. */
internal fun pairingProof(code: ByteArray, role: String, client: Certificate, device: Certificate): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(code, "HmacSHA256")); update(role.toByteArray()); update(client.encoded); doFinal(device.encoded)
    }
