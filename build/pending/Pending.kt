// TEMPORARY placeholders, only so that main builds while issues 6, 8 and 11 write the real
// classes; each declaration goes when its real class lands. Nothing here does the job.
package kr.daldezo.volt

import android.app.Service
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class VehicleLinkService : Service() {
    override fun onBind(intent: Intent?) = null

    companion object {
        fun command(context: Context, action: String, vin: String): Unit = throw UnsupportedOperationException()
        fun restore(context: Context, vin: String): Unit = throw UnsupportedOperationException()
        fun markRestoreDeferred(vin: String) {}
        fun stop(context: Context) {}
        fun clearObservations(context: Context) {}
        fun snapshot(vin: String, liveRequested: Boolean) = JSONObject().put("vin", vin).put("connected", false)
        fun cameraPair(context: Context, action: String, vin: String, publicKey: String, binding: String): Unit =
            throw UnsupportedOperationException()
        fun cameraPairSnapshot(vin: String) = JSONObject()
        fun privacyRevision() = 0L
        fun advancePrivacyRevision(context: Context, clear: Boolean) {}
    }
}
