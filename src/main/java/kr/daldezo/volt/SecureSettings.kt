/*
 * Stores the app's settings as one JSON object, encrypted with AES-GCM under a key held in the
 * Android Keystore, in a single string in private shared preferences. Reads decrypt the string and
 * map each JSON key onto a State field, using defaults for missing keys. Writes serialize every
 * field, encrypt with a new IV, commit synchronously and then call
 * WearPhoneRuntime.contextChanged. All access goes through one lock in the companion object,
 * shared by every instance, so the read-modify-write in update is atomic. A payload that cannot be
 * read wipes the preferences file and yields default settings.
 */
package kr.daldezo.volt

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

class SecureSettings(context: Context) {
    /**
     * Snapshot of every stored setting; all defaults are empty strings or false, which is also
     * what a missing or unreadable payload turns into.
     */
    data class State(
        val baseUrl: String = "",
        val session: String = "",
        val ticket: String = "",
        val selectedVin: String = "",
        val vehicleLinkEnabled: Boolean = false,
        val vehicleLinkVin: String = "",
        val tripRecordingKnown: Boolean = false,
        val tripRecordingEnabled: Boolean = false,
        val tripRecordingVin: String = "",
        val tripRecordingBinding: String = "",
        val notificationDeliveryEnabled: Boolean = false,
        val notificationDeliveryVin: String = "",
        val notificationDeliveryBinding: String = "",
        val pendingCameraPair: Boolean = false,
        val cameraPairKey: String = "",
        val cameraPairBinding: String = "",
    )

    /**
     * The whole State lives under the single VALUE key in this file; the failure path in
     * readLocked clears the entire file, not just that key.
     */
    private val preferences =
        context.getSharedPreferences("volt_secure", Context.MODE_PRIVATE)

    fun read(): State = synchronized(lock) { readLocked() }

    /**
     * Both values are read under the lock, and writes through this class call contextChanged while
     * still holding it, so no write made here can fall between reading the state and reading the
     * revision.
     */
    fun readForWear(): Pair<State, Long> =
        synchronized(lock) { readLocked() to WearPhoneRuntime.contextRevision() }

    /**
     * change runs while the lock is held, so it should not block; if it throws, nothing is
     * written, and if the commit fails, writeLocked throws and the new state is not returned.
     */
    fun update(change: (State) -> State): State = synchronized(lock) {
        val next = change(readLocked())
        writeLocked(next)
        next
    }

    // The stored payload is Base64 of the GCM IV followed by the ciphertext.
    private fun readLocked(): State {
        // Any exception inside, from decoding, a missing key, a failed tag check or malformed
        // JSON, falls through to getOrElse. A missing payload instead returns State() straight out
        // of readLocked, leaving the preferences untouched.
        return runCatching {
            val encoded = preferences.getString(VALUE, null) ?: return State()
            val packet = Base64.decode(encoded, Base64.NO_WRAP)
            // There must be at least one byte after the 12-byte IV; GCM output always carries a
            // 16-byte tag, so a real payload is longer still.
            require(packet.size > IV_SIZE)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    GCMParameterSpec(128, packet.copyOfRange(0, IV_SIZE)),
                )
            }
            // doFinal checks the 128-bit GCM tag, so a payload altered in storage or sealed under
            // a different key throws here instead of yielding garbage.
            val json = JSONObject(
                String(cipher.doFinal(packet.copyOfRange(IV_SIZE, packet.size)), Charsets.UTF_8),
            )
            // Arguments are positional and must follow the State declaration order; a new field
            // needs a matching key both here and in writeLocked.
            State(
                json.optString("base_url"),
                json.optString("session"),
                json.optString("ticket"),
                json.optString("selected_vin"),
                json.optBoolean("vehicle_link_enabled", false),
                json.optString("vehicle_link_vin"),
                json.optBoolean("trip_recording_known", false),
                json.optBoolean("trip_recording_enabled", false),
                json.optString("trip_recording_vin"),
                json.optString("trip_recording_binding"),
                json.optBoolean("notification_delivery_enabled", false),
                json.optString("notification_delivery_vin"),
                json.optString("notification_delivery_binding"),
                json.optBoolean("pending_camera_pair", false),
                json.optString("camera_pair_key"),
                json.optString("camera_pair_binding"),
            )
        }.getOrElse {
            // Clears every entry in the file asynchronously and signals a context change, so a
            // corrupt or undecryptable payload is dropped and later reads see a missing value.
            preferences.edit().clear().apply()
            WearPhoneRuntime.contextChanged()
            State()
        }
    }

    fun write(state: State) = synchronized(lock) { writeLocked(state) }

    /**
     * Caller must hold the lock. Every field is written each time, so the payload always reflects
     * one complete State.
     */
    private fun writeLocked(state: State) {
        val plain = JSONObject()
            .put("base_url", state.baseUrl)
            .put("session", state.session)
            .put("ticket", state.ticket)
            .put("selected_vin", state.selectedVin)
            .put("vehicle_link_enabled", state.vehicleLinkEnabled)
            .put("vehicle_link_vin", state.vehicleLinkVin)
            .put("trip_recording_known", state.tripRecordingKnown)
            .put("trip_recording_enabled", state.tripRecordingEnabled)
            .put("trip_recording_vin", state.tripRecordingVin)
            .put("trip_recording_binding", state.tripRecordingBinding)
            .put("notification_delivery_enabled", state.notificationDeliveryEnabled)
            .put("notification_delivery_vin", state.notificationDeliveryVin)
            .put("notification_delivery_binding", state.notificationDeliveryBinding)
            .put("pending_camera_pair", state.pendingCameraPair)
            .put("camera_pair_key", state.cameraPairKey)
            .put("camera_pair_binding", state.cameraPairBinding)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            // No IV is passed, so the provider generates a random 12-byte IV for each encryption
            // and exposes it through cipher.iv.
            init(Cipher.ENCRYPT_MODE, key())
        }
        // Layout is IV followed by ciphertext plus tag, the same layout readLocked splits at
        // IV_SIZE.
        val encoded = Base64.encodeToString(cipher.iv + cipher.doFinal(plain), Base64.NO_WRAP)
        // commit blocks until the write is stored; a false result throws before contextChanged, so
        // listeners are told only about writes that were persisted.
        check(preferences.edit().putString(VALUE, encoded).commit())
        WearPhoneRuntime.contextChanged()
    }

    /**
     * Loads the Keystore on every call and reuses the key under KEY_ALIAS, creating it only if it
     * is absent. A newly generated key cannot open an older payload, so readLocked then wipes it.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // The key is limited to GCM with no padding, matching TRANSFORMATION; any other
        // transformation would be rejected when the key is used.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEY_ALIAS = "volt_settings_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val VALUE = "payload"
        /**
         * Length in bytes of the GCM IV that the provider generates and that readLocked strips
         * from the front of the packet.
         */
        const val IV_SIZE = 12
        /**
         * A single JVM-wide monitor; because it lives in the companion, separate SecureSettings
         * instances still serialize against each other.
         */
        val lock = Any()
    }
}
