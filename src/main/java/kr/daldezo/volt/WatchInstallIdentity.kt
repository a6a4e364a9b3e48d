package kr.daldezo.volt

import android.content.Context
import android.util.Base64
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * The phone's ADB identity: an RSA key with a self-signed certificate, kept like TeslaBleKeyStore's
 * vehicle keys (AES-GCM under the AndroidKeyStore wrapping key, in app-private preferences).
 */
internal class WatchInstallIdentity(context: Context) {
    class Keys(val privateKey: PrivateKey, val certificate: X509Certificate)

    private val preferences = context.getSharedPreferences("watch-install-identity", Context.MODE_PRIVATE)

    @Synchronized
    fun load(): Keys {
        preferences.getString(KEY, null)?.let { encoded ->
            // Stored layout: 12-byte IV, then the GCM ciphertext of the private key length, the
            // PKCS#8 private key and the DER certificate
            val packed = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, TeslaBleKeyStore.wrappingKey(), GCMParameterSpec(128, packed, 0, 12))
            cipher.updateAAD(KEY.toByteArray())
            val plain = ByteBuffer.wrap(cipher.doFinal(packed, 12, packed.size - 12))
            val privateEncoded = ByteArray(plain.int).also { plain.get(it) }
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(plain.array().inputStream(plain.position(), plain.remaining()))
            return Keys(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privateEncoded)), certificate as X509Certificate)
        }
        val keys = generate("VOLT Watch Installer")
        val plain = ByteBuffer.allocate(4 + keys.privateKey.encoded.size + keys.certificate.encoded.size)
            .putInt(keys.privateKey.encoded.size).put(keys.privateKey.encoded).put(keys.certificate.encoded).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, TeslaBleKeyStore.wrappingKey())
        cipher.updateAAD(KEY.toByteArray())
        check(preferences.edit().putString(KEY, Base64.encodeToString(cipher.iv + cipher.doFinal(plain), Base64.NO_WRAP)).commit())
        return keys
    }

    /** The watch keeps its pairing; without this record the phone must pair again. */
    @Synchronized
    fun forget() = check(preferences.edit().remove(KEY).commit())

    companion object {
        private const val KEY = "adb_identity_v1"

        /** A new 2048-bit RSA key and a self-signed X.509 (v1) certificate naming [name]. */
        fun generate(name: String): Keys {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // AlgorithmIdentifier sha256WithRSAEncryption, and the name as one common name
            val algorithm = hex("300d06092a864886f70d01010b0500")
            val subject = der(0x30, der(0x31, der(0x30, hex("0603550403"), der(0x0c, name.toByteArray()))))
            val validity = der(0x30, der(0x17, "000101000000Z".toByteArray()), der(0x17, "491231235959Z".toByteArray()))
            val body = der(0x30, der(0x02, BigInteger(63, SecureRandom()).toByteArray()), algorithm, subject, validity, subject, pair.public.encoded)
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(body); sign() }
            val encoded = der(0x30, body, algorithm, der(0x03, byteArrayOf(0) + signature))
            return Keys(pair.private, CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate)
        }

        /** A DER element: tag, definite length (up to 65535) and the joined parts. */
        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { joined, part -> joined + part }
            val size = body.size
            val length = when {
                size < 0x80 -> byteArrayOf(size.toByte())
                size < 0x100 -> byteArrayOf(0x81.toByte(), size.toByte())
                else -> byteArrayOf(0x82.toByte(), (size shr 8).toByte(), size.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + body
        }

        private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
