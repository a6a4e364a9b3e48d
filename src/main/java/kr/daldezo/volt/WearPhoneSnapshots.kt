/*
 * Builds the watch's vehicle snapshot by trying sources in a fixed order: the phone's BLE reading,
 * a cloud telemetry GET, a live observation, then a cached vehicle-data POST. Source supplies
 * every I/O call plus a binding check. read re-checks that binding after each blocking step and
 * returns BINDING_CHANGED once it no longer holds or any returned VIN differs from the context's.
 * Responses that are successful or merely unavailable fall through to the next source, while other
 * failures go to rejected and become a failure code.
 */
package kr.daldezo.volt

import kr.daldezo.volt.wear.WearPhoneController
import kr.daldezo.volt.wear.WearPhoneController.Context
import kr.daldezo.volt.wear.WearProtocol
import org.json.JSONObject

internal object WearPhoneSnapshots {
    /**
     * Caller-supplied I/O; matches must report whether the given context is still the one bound,
     * since read polls it between steps.
     */
    interface Source {
        fun ble(vin: String): JSONObject?
        fun cloud(request: JSONObject): JSONObject
        fun rejected(response: JSONObject)
        fun matches(context: Context): Boolean
        fun nowMs(): Long
    }

    fun read(
        context: Context,
        source: Source,
        live: WearPhoneLiveRead? = null,
    ): WearPhoneController.SnapshotRead {
        // A local function rather than a value, so each check sees the binding's current state
        // after the previous blocking call.
        fun alive(): Boolean = source.matches(context)
        val changed = WearPhoneController.SnapshotRead.Failed(WearProtocol.Code.BINDING_CHANGED)
        if (!alive()) return changed
        val ble = source.ble(context.vin)
        if (!alive()) return changed
        if (mismatched(context.vin, ble)) return changed
        // BLE data ends the read only when WearPhoneResponses.ble turns it into a snapshot; a null
        // result falls through to the cloud.
        ble?.let { WearPhoneResponses.ble(context, it, source.nowMs()) }?.let {
            return WearPhoneController.SnapshotRead.Ready(it)
        }
        if (!alive()) return changed
        val cloud = source.cloud(JSONObject()
            .put("method", "GET").put("path", "/api/telemetry?vin=${context.vin}")
            .put("timeout_ms", 4_000))
        if (!alive()) return changed
        if (mismatched(context.vin, cloud.optJSONObject("data"))) {
            return changed
        }
        // Only failures outside the unavailable set stop the read; for example a 503 with no error
        // falls through, but a 403 is rejected.
        if (!successful(cloud) && !unavailable(cloud)) {
            source.rejected(cloud)
            return WearPhoneController.SnapshotRead.Failed(WearPhoneResponses.failureCode(cloud))
        }
        val cloudSnapshot = if (successful(cloud)) {
            WearPhoneResponses.snapshot(context, cloud, source.nowMs())
        } else {
            null
        }
        // A successful but non-FRESH cloud snapshot is kept as a fallback instead of being
        // returned.
        if (cloudSnapshot?.freshness == WearProtocol.Freshness.FRESH) {
            return WearPhoneController.SnapshotRead.Ready(cloudSnapshot)
        }
        if (!alive()) return changed
        live?.observed(context, source.nowMs())?.let {
            return WearPhoneController.SnapshotRead.Ready(it)
        }
        val cached = source.cloud(JSONObject()
            .put("method", "POST").put("path", "/api/execute")
            .put("timeout_ms", 7_000)
            .put("body", JSONObject()
                .put("operation", "vehicle_data_cached")
                .put("resource", context.vin).put("parameters", JSONObject())))
        if (!alive()) return changed
        if (mismatched(context.vin, cached.optJSONObject("data"))) {
            return changed
        }
        if (successful(cached) && cached.optJSONObject("data")?.optJSONObject("response") != null) {
            return WearPhoneController.SnapshotRead.Ready(
                WearPhoneResponses.snapshot(context, cached, source.nowMs(), historical = true)
            )
        }
        val cacheError = cached.optJSONObject("data")?.optString("error")
        // These two answers mean no cached data exists, so the result is the cloud snapshot or,
        // lacking one, a snapshot built from an empty object.
        if ((cached.optInt("status") == 404 && cacheError == "tesla_not_found") ||
            (cached.optInt("status") == 412 && cacheError == "tesla_not_supported")
        ) {
            return WearPhoneController.SnapshotRead.Ready(
                cloudSnapshot ?: WearPhoneResponses.snapshot(context, JSONObject(), source.nowMs())
            )
        }
        if (!successful(cached) && !unavailable(cached)) {
            source.rejected(cached)
            return WearPhoneController.SnapshotRead.Failed(WearPhoneResponses.failureCode(cached))
        }
        // Reached when the cache is unavailable; the stale cloud snapshot is used if there is one.
        return cloudSnapshot?.let { WearPhoneController.SnapshotRead.Ready(it) }
            ?: WearPhoneController.SnapshotRead.Failed(WearProtocol.Code.STATUS_UNAVAILABLE)
    }

    /**
     * Needs a 2xx status and a missing or empty data.error, so status 200 with error "x" is not
     * successful.
     */
    internal fun successful(response: JSONObject): Boolean =
        response.optInt("status") in 200..299 &&
            response.optJSONObject("data")?.optString("error").isNullOrEmpty()

    /**
     * Status 0, 5xx or 404 counts only with a transient or empty error: 404 with "" is
     * unavailable, but 404 with "tesla_not_found" is not.
     */
    private fun unavailable(response: JSONObject): Boolean {
        val status = response.optInt("status")
        val error = response.optJSONObject("data")?.optString("error").orEmpty()
        return (status == 0 || status in 500..599 || status == 404) &&
            error in setOf("", "network_error", "broker_timeout", "broker_gateway_error",
                "tesla_timeout", "broker_endpoint_unavailable")
    }

    /**
     * Checks the top level, vehicle and response sections; a missing or JSON-null vin never
     * mismatches, and null data returns false.
     */
    internal fun mismatched(vin: String, data: JSONObject?): Boolean =
        listOf(data, data?.optJSONObject("vehicle"), data?.optJSONObject("response"))
            .any { section -> section?.let { it.has("vin") && !it.isNull("vin") && it.optString("vin") != vin } == true }
}
