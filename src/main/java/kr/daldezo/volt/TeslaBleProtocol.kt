/*
 * Builds and checks the binary messages for an authenticated session with a vehicle over BLE, with
 * every field written and read through the TeslaWire helpers. handshake sends this object's P-256
 * public key, and acceptSession checks the reply, derives an ECDH key and stores the vehicle's
 * epoch, clock and counter. After that, each read builds an AES-GCM encrypted request, and
 * response authenticates and decrypts the matching reply. The key, epoch, clock, counter and
 * sessionAt fields are shared by these methods, so read throws until acceptSession has returned
 * true. The companion object holds the stateless encoding and crypto helpers that build the
 * metadata and pairing messages.
 */
package kr.daldezo.volt

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class TeslaBleProtocol(private val vin: String, private val keys: KeyPair) {
    init {
        // The VIN must be 17 characters from digits and uppercase letters other than I, O and Q,
        // because the same string is bound into every metadata block.
        require(vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}")))
    }

    private val random = SecureRandom()
    /**
     * This is a random address for each instance, and checkEnvelope rejects any reply that is not
     * routed back to it.
     */
    val routing = randomBytes(16)
    /**
     * The public key is a 65-byte uncompressed point (0x04, X, Y), sent in the handshake and in
     * every signer block.
     */
    val publicKey = publicBytes(keys.public as ECPublicKey)
    /**
     * The epoch stays empty and the key stays null until acceptSession succeeds; sessionAt is the
     * caller's time at acceptance and is the base for request expiry.
     */
    private var epoch = byteArrayOf()
    private var clock = 0L
    private var counter = 0L
    private var key: ByteArray? = null
    private var sessionAt = 0L

    /**
     * hash holds 5 followed by the request's GCM tag and is bound into the reply metadata. seen
     * records the counters of accepted replies, so a replayed counter is rejected, and it caps
     * each request at 32 replies.
     */
    data class Request(
        val bytes: ByteArray,
        val uuid: ByteArray,
        val hash: ByteArray = byteArrayOf(),
        val category: Int = 0,
        val seen: MutableSet<Long> = linkedSetOf()
    )

    /**
     * The handshake is sent unencrypted and carries only the public key, because no shared key
     * exists yet.
     */
    fun handshake(): Request {
        val uuid = randomBytes(16)
        val payload = TeslaWire.bytes(14, TeslaWire.bytes(1, publicKey))
        return Request(envelope(payload, uuid), uuid)
    }

    private fun envelope(payload: ByteArray, uuid: ByteArray) =
        TeslaWire.bytes(6, TeslaWire.integer(1, 3)) + TeslaWire.bytes(7, TeslaWire.bytes(2, routing)) +
            payload + TeslaWire.bytes(51, uuid)

    /**
     * The HMAC is checked before the status field, so even a false result needs an authentic
     * reply. A status of 1 returns false with no state changed, and any other non-zero status
     * throws.
     */
    fun acceptSession(message: List<TeslaWire.Field>, request: Request, now: Long): Boolean {
        checkEnvelope(message, request)
        val encoded = requireNotNull(TeslaWire.data(message, 15))
        val info = TeslaWire.parse(encoded)
        val sharedKey = sharedKey(keys, requireNotNull(TeslaWire.data(info, 2)))
        // This derived key only authenticates the session info, while requests are encrypted with
        // sharedKey itself.
        val sessionKey = hmac(sharedKey, "session info".toByteArray())
        val metadata = metadata(0 to byteArrayOf(6), 2 to vin.toByteArray(), 6 to request.uuid)
        // The metadata binds the VIN and this handshake's uuid, so a session info made for another
        // request fails the constant-time comparison.
        require(MessageDigest.isEqual(TeslaWire.data(TeslaWire.child(TeslaWire.child(message, 13), 6), 1), hmac(sessionKey, metadata + encoded)))
        if (TeslaWire.integer(info, 5) == 1L) return false
        require((TeslaWire.integer(info, 5) ?: 0L) == 0L)
        val nextEpoch = requireNotNull(TeslaWire.data(info, 3))
        require(nextEpoch.size == 16)
        // Field 4 must arrive as wire type 5 (fixed32), not as a varint.
        val nextClock = requireNotNull(TeslaWire.field(info, 4)).also { item -> require(item.type == 5) }.value
        require(nextClock in 0L..0xffffffffL)
        val nextCounter = TeslaWire.integer(info, 1) ?: 0L
        require(nextCounter in 0L..0xffffffffL)
        // Within the same epoch the vehicle clock must not go backwards
        require(!nextEpoch.contentEquals(epoch) || nextClock >= clock)
        // Within the same epoch the counter never moves backwards. For example, if 10 is stored
        // and the vehicle reports 7, 10 is kept and the next read uses 11. In a new epoch a report
        // of 7 is taken as is, and the next read uses 8.
        val nextCounterKept = if (nextEpoch.contentEquals(epoch)) maxOf(counter, nextCounter) else nextCounter
        // State is written only after every check passes, so a rejected reply leaves the previous
        // session in place.
        key = sharedKey
        epoch = nextEpoch
        clock = nextClock
        counter = nextCounterKept
        sessionAt = now
        return true
    }

    /**
     * Only categories 2, 4 and 7 are accepted. The session must be less than 24 hours old, and now
     * must not be earlier than sessionAt.
     */
    fun read(category: Int, now: Long): Request {
        require(category in setOf(2, 4, 7))
        val sharedKey = requireNotNull(key)
        require(now >= sessionAt && now - sessionAt < 86_400_000L)
        // The counter advances before encryption, so each request carries a new value inside the
        // authenticated metadata.
        counter = counter + 1
        require(counter <= 0xffffffffL)
        // Vehicle clock plus whole elapsed seconds plus 10. For example, a clock of 1000 at 30.5 s
        // after acceptance gives 1000 + 30 + 10 = 1040.
        val expires = clock + ((now - sessionAt) / 1_000L) + 10
        val nonce = randomBytes(12)
        val plain = TeslaWire.bytes(2, TeslaWire.bytes(1, TeslaWire.bytes(category, byteArrayOf())))
        val metadata = requestMetadata(vin, epoch, expires, counter)
        // The AAD is the SHA-256 digest of the metadata, not the metadata itself.
        val encrypted = aes(Cipher.ENCRYPT_MODE, sharedKey, nonce, sha256(metadata), plain)
        // GCM output ends with the 16-byte tag, which is sent separately in the signer block while
        // field 10 carries only the ciphertext.
        val tag = encrypted.takeLast(16).toByteArray()
        val signer = TeslaWire.bytes(1, TeslaWire.bytes(1, publicKey)) +
            TeslaWire.bytes(5, TeslaWire.bytes(1, epoch) + TeslaWire.bytes(2, nonce) + TeslaWire.integer(3, counter) +
                fixed32(4, expires) + TeslaWire.bytes(5, tag))
        val uuid = randomBytes(16)
        val payload = TeslaWire.bytes(10, encrypted.dropLast(16).toByteArray()) + TeslaWire.bytes(13, signer) + TeslaWire.integer(52, 2)
        // The tag goes into hash so that response can bind the reply to this exact request.
        return Request(envelope(payload, uuid), uuid, byteArrayOf(5) + tag, category)
    }

    /**
     * Decryption runs before the fault check, so a fault code is reported only when the reply
     * authenticates. The counter is added to seen only after every check passes.
     */
    fun response(message: List<TeslaWire.Field>, request: Request): List<TeslaWire.Field> {
        checkEnvelope(message, request)
        val fault = TeslaWire.integer(TeslaWire.child(message, 12), 2) ?: 0L
        val signer = TeslaWire.child(TeslaWire.child(message, 13), 9)
        require(signer.isNotEmpty()) { "encrypted vehicle responses required" }
        val nonce = requireNotNull(TeslaWire.data(signer, 1))
        require(nonce.size == 12)
        val tag = requireNotNull(TeslaWire.data(signer, 3))
        require(tag.size == 16)
        val responseCounter = TeslaWire.integer(signer, 2) ?: 0L
        require(responseCounter in 0L..0xffffffffL)
        require(!request.seen.contains(responseCounter))
        require(request.seen.size < 32)
        val expires = TeslaWire.integer(message, 52)
        val metadata = metadata(
            0 to byteArrayOf(9),
            1 to byteArrayOf(3),
            2 to vin.toByteArray(),
            5 to big32(responseCounter),
            7 to big32(expires ?: 0L),
            8 to request.hash,
            9 to big32(fault)
        )
        // The tag is appended back because the Cipher expects ciphertext followed by tag, and
        // doFinal throws if the reply was altered or the metadata differs.
        val plain = aes(Cipher.DECRYPT_MODE, requireNotNull(key), nonce, sha256(metadata), requireNotNull(TeslaWire.data(message, 10)) + tag)
        require(fault == 0L) { "vehicle protocol fault" }
        val body = TeslaWire.parse(plain)
        require((TeslaWire.integer(TeslaWire.child(body, 1), 1) ?: 0L) == 0L) { "vehicle data unavailable" }
        require(TeslaWire.data(body, 2) != null)
        request.seen.add(responseCounter)
        return TeslaWire.child(body, 2)
    }

    /**
     * A reply must carry our routing address in field 6, the value 3 that we sent as field 6 in
     * field 7, and our request uuid echoed in field 50.
     */
    private fun checkEnvelope(message: List<TeslaWire.Field>, request: Request) {
        require(TeslaWire.data(TeslaWire.child(message, 6), 2)?.contentEquals(routing) == true)
        require(TeslaWire.integer(TeslaWire.child(message, 7), 1) == 3L)
        require(TeslaWire.data(message, 50)?.contentEquals(request.uuid) == true)
    }

    /**
     * The vehicle-side pairing message for this object's own key uses role 5 and form 7. It is
     * returned without the envelope or encryption.
     */
    fun pairingRequest() = pairingRequest(publicKey, 5)
    /**
     * The owner variant takes an external key as hex and uses role 2 and form 9.
     */
    fun ownerPairingRequest(externalPublicKey: String) = pairingRequest(parsePublicKey(externalPublicKey), 2, 9)

    private fun pairingRequest(publicKey: ByteArray, role: Int, form: Int = 7): ByteArray {
        val permission = TeslaWire.bytes(1, TeslaWire.bytes(1, publicKey)) + TeslaWire.integer(4, role.toLong())
        val action = TeslaWire.bytes(5, permission) + TeslaWire.bytes(6, TeslaWire.integer(1, form.toLong()))
        return TeslaWire.bytes(1, TeslaWire.bytes(2, TeslaWire.bytes(16, action)) + TeslaWire.integer(3, 2))
    }

    private fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)

    companion object {
        // BLE name: "S" + first 8 bytes of SHA-1(VIN) in hex + "C"
        fun advertisement(vin: String): String {
            val digest = MessageDigest.getInstance("SHA-1").digest(vin.toByteArray())
            return "S" + digest.take(8).joinToString("") { String.format("%02x", it.toInt() and 0xff) } + "C"
        }

        fun publicBytes(key: ECPublicKey) = byteArrayOf(4) + coordinate(key.w.affineX) + coordinate(key.w.affineY)
        fun parsePublicKey(value: String): ByteArray {
            // 130 hex characters decode to the 65 bytes of an uncompressed point.
            require(value.length == 130 && value.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
            val key = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            require(key[0] == 4.toByte())
            val x = BigInteger(1, key.copyOfRange(1, 33))
            val y = BigInteger(1, key.copyOfRange(33, 65))
            val prime = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
            val b = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
            // Point must lie on P-256: y^2 = x^3 - 3x + b (mod p)
            require(x < prime && y < prime && y.modPow(BigInteger.valueOf(2), prime) ==
                x.modPow(BigInteger.valueOf(3), prime).subtract(x.multiply(BigInteger.valueOf(3))).add(b).mod(prime))
            // The result is discarded, and only the exception thrown when the provider rejects the
            // point matters here.
            KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(x, y), AlgorithmParameters.getInstance("EC")
                    .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)))
            return key
        }
        private fun coordinate(value: BigInteger): ByteArray {
            // toByteArray can add a leading zero sign byte, giving 33 bytes when the high bit is
            // set. takeLast removes it, and shorter values are left-padded with zeros to 32 bytes.
            val bytes = value.toByteArray().takeLast(32).toByteArray()
            return ByteArray(32 - bytes.size) + bytes
        }

        fun sharedKey(keys: KeyPair, point: ByteArray): ByteArray {
            require(point.size == 65 && point[0] == 4.toByte())
            val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
            val publicKey = KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))), params))
            val agreement = KeyAgreement.getInstance("ECDH").apply {
                init(keys.private)
                doPhase(publicKey, true)
            }
            // The first 16 bytes of SHA-1 over the ECDH secret become the AES-128 and HMAC key.
            return MessageDigest.getInstance("SHA-1").digest(agreement.generateSecret()).copyOfRange(0, 16)
        }

        // Entries are sorted by tag and written as tag, length and data, then closed with 255. Tag
        // 255 is therefore excluded, and lengths must fit in one byte. For example, 0 to [6]
        // encodes as 00 01 06, followed by FF.
        fun metadata(vararg entries: Pair<Int, ByteArray>): ByteArray {
            var value = byteArrayOf()
            entries.sortedBy { it.first }.forEach { (tag, data) ->
                require(tag in 0..254 && data.size <= 255)
                value += byteArrayOf(tag.toByte(), data.size.toByte()) + data
            }
            return value + byteArrayOf(255.toByte())
        }

        fun big32(value: Long): ByteArray {
            require(value in 0..0xffffffffL)
            // The value is written as 4 bytes in big-endian order. Values above 0x7fffffff become
            // negative ints but keep the same bytes.
            return ByteBuffer.allocate(4).putInt(value.toInt()).array()
        }

        // The key byte is (number shl 3) or 5, so 4 gives 0x25, followed by 4 little-endian bytes.
        // A single key byte holds field numbers only up to 15.
        private fun fixed32(number: Int, value: Long) =
            byteArrayOf(((number shl 3) or 5).toByte()) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array()

        fun requestMetadata(vin: String, epoch: ByteArray, expires: Long, counter: Long) =
            metadata(0 to byteArrayOf(5), 1 to byteArrayOf(3), 2 to vin.toByteArray(), 3 to epoch,
                4 to big32(expires), 5 to big32(counter), 7 to big32(2))

        fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)

        fun hmac(key: ByteArray, value: ByteArray) =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(value)

        // A 128-bit tag is used, and a new Cipher is created for each call, so no cipher state
        // carries over between calls.
        fun aes(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, value: ByteArray) =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
            }.doFinal(value)
    }
}
