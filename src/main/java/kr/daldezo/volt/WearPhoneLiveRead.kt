/*
 * Keeps the last successful live vehicle-data response for one controller context and hands it
 * back while it is still fresh. read sends a vehicle_data request through the source's cloud call
 * and checks the binding before and after it; it stores the response only if no clear() ran in the
 * meantime. observed rebuilds a snapshot from the stored response at the caller's time and returns
 * it only while its freshness is FRESH.
 */
package kr.daldezo.volt

import kr.daldezo.volt.wear.WearPhoneController
import kr.daldezo.volt.wear.WearPhoneController.Context
import kr.daldezo.volt.wear.WearPhoneController.SnapshotRead
import kr.daldezo.volt.wear.WearProtocol
import kr.daldezo.volt.wear.WearProtocol.Snapshot
import org.json.JSONObject

internal class WearPhoneLiveRead {
    /**
     * Each clear() raises this counter, so a read that began before a clear can tell that its
     * result is stale.
     */
    private var generation = 0L
    /**
     * The response is kept as a string, and observed parses a new JSONObject from it on every
     * call.
     */
    private var observation: Observation? = null

    @Synchronized
    fun clear() {
        observation = null
        generation += 1
    }

    @Synchronized
    fun observed(context: Context, now: Long): Snapshot? {
        val cached = observation ?: return null
        // A different context means the cached response belongs to another binding, so it is
        // dropped rather than returned.
        if (cached.context != context) {
            clear()
            return null
        }
        return WearPhoneResponses.snapshot(
            context,
            JSONObject(cached.response),
            now,
            live = true,
        ).takeIf { it.freshness == WearProtocol.Freshness.FRESH }
    }

    fun read(
        context: Context,
        source: WearPhoneSnapshots.Source,
        wake: Boolean = false,
    ): SnapshotRead {
        val mismatched = SnapshotRead.Failed(WearProtocol.Code.BINDING_CHANGED)
        if (!source.matches(context)) {
            clear()
            return mismatched
        }
        // Captured before the network call: if the generation is 3 here and a clear() during the
        // request makes it 4, the check at the end discards the result.
        val readGeneration = synchronized(this) { generation }
        val body = JSONObject()
            .put("operation", "vehicle_data")
            .put("resource", context.vin)
            .put("parameters", JSONObject().put("endpoints", "charge_state;vehicle_state;drive_state"))
            .put("confirmed", true)
        if (wake) {
            body.put("wake_before_read", true)
        }
        val request = JSONObject()
            .put("method", "POST")
            .put("path", "/api/execute")
            .put("timeout_ms", if (wake) 105000 else 25000)
            .put("body", body)
        val response = source.cloud(request)
        // Settings may change while the request is in flight, so the binding is checked again and
        // the VIN in the response data must match.
        if (
            !source.matches(context) ||
            WearPhoneSnapshots.mismatched(context.vin, response.optJSONObject("data"))
        ) {
            clear()
            return mismatched
        }
        if (!WearPhoneSnapshots.successful(response)) {
            // The source's rejected hook sees the failed response before its failure code is
            // returned.
            source.rejected(response)
            return SnapshotRead.Failed(WearPhoneResponses.failureCode(response))
        }
        val snapshot = WearPhoneResponses.snapshot(
            context,
            response,
            source.nowMs(),
            live = true,
        )
        // A snapshot without a received time is reported as unavailable and is never cached.
        if (snapshot.receivedAtMs == null) return SnapshotRead.Failed(WearProtocol.Code.STATUS_UNAVAILABLE)
        if (!source.matches(context)) {
            clear()
            return mismatched
        }
        return synchronized(this) {
            // A clear() during the request invalidates this result.
            if (generation != readGeneration) return mismatched
            observation = Observation(context, response.toString())
            SnapshotRead.Ready(snapshot)
        }
    }

    private data class Observation(val context: Context, val response: String)
}
