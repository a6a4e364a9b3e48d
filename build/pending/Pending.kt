// TEMPORARY placeholders, only so that main builds while issues 6, 8 and 11 write the real
// classes; each declaration goes when its real class lands. Nothing here does the job.
package kr.daldezo.volt

import android.content.Context
import android.net.Uri

data class ParkingPhotoBinding(val baseUrl: String, val session: String, val vin: String, val revision: Long)

object ParkingPhotoPolicy {
    fun validVin(vin: String) = false
}

object ParkingPhoto {
    fun dataUrl(context: Context, uri: Uri): String = throw UnsupportedOperationException()
}
