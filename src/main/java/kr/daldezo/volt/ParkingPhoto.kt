package kr.daldezo.volt

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * The login, vehicle and photo-context revision a parking photo pick was started for.
 */
data class ParkingPhotoBinding(
    val baseUrl: String,
    val session: String,
    val vin: String,
    val revision: Long,
)

object ParkingPhotoPolicy {
    /**
     * Unlike WidgetCommand.validVin, an empty VIN does not pass.
     */
    fun validVin(vin: String): Boolean = vin.isNotEmpty() && WidgetCommand.validVin(vin)
}

object ParkingPhoto {
    // The bridge's MAX_FILE_SIZE: its base64 stays within MAX_BASE64_LENGTH.
    private const val MAX_BYTES = 10 * 1024 * 1024

    private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())

    /**
     * Reads the picked content; JPEG or PNG by its first bytes, at most MAX_BYTES, else throws.
     */
    fun dataUrl(context: Context, uri: Uri): String {
        val out = ByteArrayOutputStream()
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                require(out.size() <= MAX_BYTES)
            }
        } ?: error("photo unavailable")
        val bytes = out.toByteArray()
        val type = when {
            bytes.startsWith(PNG) -> "image/png"
            bytes.startsWith(JPEG) -> "image/jpeg"
            else -> throw IllegalArgumentException("not a JPEG or PNG")
        }
        return "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun ByteArray.startsWith(prefix: ByteArray) =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }
}
