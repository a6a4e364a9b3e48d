/*
 * Loads or creates one secp256r1 key pair per VIN. The pair is kept in private shared preferences,
 * encrypted with an AES-GCM key that lives in the Android Keystore. load checks the VIN and
 * derives the preference name from it. It then either decrypts and rebuilds the stored pair, or
 * generates a new pair, encrypts it and commits it. Both paths get their AES key from wrappingKey,
 * which creates the key the first time. Because load is @Synchronized on the object, two
 * concurrent calls cannot each generate a different pair for the same VIN.
 */
package kr.daldezo.volt

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object TeslaBleKeyStore {
    @Synchronized
    fun load(context: Context, vin: String): KeyPair {
        // A VIN must be exactly 17 characters of digits and uppercase letters other than I, O and
        // Q; anything else throws IllegalArgumentException.
        require(vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}")))
        val preferences = context.getSharedPreferences("volt_vehicle_keys", Context.MODE_PRIVATE)
        // Preference key is the hex SHA-256 of the VIN
        val name = TeslaBleProtocol.sha256(vin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        preferences.getString(name, null)?.let { encoded ->
            // Stored layout: 12-byte IV followed by the GCM ciphertext, with the VIN as AAD
            val packed = Base64.decode(encoded, Base64.NO_WRAP)
            // The minimum of 29 is the 12-byte IV plus the 16-byte GCM tag plus at least one byte
            // of ciphertext.
            require(packed.size in 29..4096)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), GCMParameterSpec(128, packed.copyOfRange(0, 12)))
            // The VIN is bound as AAD, so a blob stored under another VIN's name fails
            // authentication in doFinal instead of yielding a key.
            cipher.updateAAD(vin.toByteArray(Charsets.UTF_8))
            // Plaintext: private key length, PKCS#8 private key, X.509 public key
            val decoded = ByteBuffer.wrap(cipher.doFinal(packed.copyOfRange(12, packed.size)))
            val privateSize = decoded.int
            // The default big-endian order matches putInt on the write path. Requiring privateSize
            // to be less than remaining leaves at least one byte for the public key.
            require(privateSize in 1..1024 && privateSize < decoded.remaining())
            val privateEncoded = ByteArray(privateSize).also { decoded.get(it) }
            val publicEncoded = ByteArray(decoded.remaining()).also { decoded.get(it) }
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(publicEncoded)),
                factory.generatePrivate(PKCS8EncodedKeySpec(privateEncoded)),
            )
        }
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val pair = generator.generateKeyPair()
        val plain = ByteBuffer.allocate(4 + pair.private.encoded.size + pair.public.encoded.size)
            .putInt(pair.private.encoded.size)
            .put(pair.private.encoded)
            .put(pair.public.encoded)
            .array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied here, so the provider picks one, which is read back through cipher.iv;
        // load assumes it is 12 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
        cipher.updateAAD(vin.toByteArray(Charsets.UTF_8))
        // commit writes synchronously and reports success. check throws if the write fails, so a
        // pair that was not persisted is never returned.
        check(preferences.edit().putString(
            name,
            Base64.encodeToString(cipher.iv + cipher.doFinal(plain), Base64.NO_WRAP),
        ).commit())
        return pair
    }

    internal fun wrappingKey(): SecretKey {
        // An AndroidKeyStore instance must be loaded before getKey can be used.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("volt_vehicle_key_wrap_v1", null) as? SecretKey)?.let { return it }
        // GCM mode with no padding must match the AES/GCM/NoPadding transformation in load, or
        // cipher.init rejects the key. Later calls find the key under the same alias.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            "volt_vehicle_key_wrap_v1",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return generator.generateKey()
    }
}
