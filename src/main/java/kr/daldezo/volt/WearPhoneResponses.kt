/*
 * Turns the phone's JSON replies into watch protocol values. snapshot builds a
 * WearProtocol.Snapshot from a server reply in one of three modes: default, historical or live.
 * ble builds a reduced snapshot from a recent connected BLE reading. failureCode and outcome map
 * an HTTP status and error string onto protocol codes and phases. Every time check goes through
 * timestamp, which accepts seconds or milliseconds, and recent, which allows values up to 30 s old
 * or 5 s ahead of now.
 */
package kr.daldezo.volt

import kr.daldezo.volt.wear.WearPhoneController
import kr.daldezo.volt.wear.WearProtocol
import org.json.JSONObject

internal object WearPhoneResponses {
    private const val FRESH_MS = 30_000L
    private const val FUTURE_SKEW_MS = 5_000L

    fun snapshot(
        context: WearPhoneController.Context,
        response: JSONObject,
        now: Long,
        historical: Boolean = false,
        live: Boolean = false,
    ): WearProtocol.Snapshot {
        val data = response.optJSONObject("data")
        // Historical and live replies carry the vehicle under "response" and have no usable
        // received_at, so fetchedAt stays null and the snapshot time is rebuilt later from
        // per-field timestamps.
        val vehicle = data?.optJSONObject(if (historical || live) "response" else "vehicle")
        val fetchedAt = if (historical || live) null else timestamp(data?.opt("received_at"))
        val charge = vehicle?.optJSONObject("charge_state")
        val vehicleState = vehicle?.optJSONObject("vehicle_state")
        val driveState = vehicle?.optJSONObject("drive_state")
        // The gear trusts a shift-specific timestamp first and falls back to the drive_state
        // section time.
        val authoritativeGearAt = timestamp(driveState?.opt("shift_state_timestamp"))
            ?: timestamp(driveState?.opt("gear_timestamp"))
            ?: timestamp(driveState?.opt("timestamp"))
        // fetchedFresh is true for live reads and false for historical ones; otherwise it is true
        // only when received_at is recent. When it is true, each field must also be recent on its
        // own.
        val fetchedFresh = live || !(historical || !recent(fetchedAt, now))

        val observedTimestamps = mutableListOf<Long>()
        // Prefers the field's own "<field>_timestamp" over the section timestamp. Historical reads
        // drop fields that have no time or are stamped after now. Historical and live reads also
        // record the time of each non-null field for the snapshot time.
        fun observed(section: JSONObject?, field: String): Any? {
            val at = timestamp(section?.opt("${field}_timestamp"))
                ?: timestamp(section?.opt("timestamp"))
            if (historical) {
                if (at == null || at > now) return null
                if (section?.has(field) == true && !section.isNull(field)) observedTimestamps.add(at)
            }
            if (live && at != null && section?.has(field) == true && !section.isNull(field)) {
                observedTimestamps.add(at)
            }
            // Example: with now=100000 and at=60000 the field is 40 s old, so a fresh read returns
            // null for it.
            return if (fetchedFresh && !recent(at, now)) null else section?.opt(field)
        }

        val battery = number(observed(charge, "battery_level"))
            ?.takeIf { it in 0.0..100.0 }
            ?.toInt()
        val batteryRangeMiles = number(observed(charge, "battery_range"))
            ?.takeIf { it in 0.0..10_000.0 }
        // Miles to kilometres, so 250 mi becomes about 402.3 km.
        val batteryRangeKm = batteryRangeMiles?.times(1.609344)
        val locked = when (val value = observed(vehicleState, "locked")) {
            is Boolean -> value
            "true", "locked" -> true
            "false", "unlocked" -> false
            else -> null
        }
        val charging = when (observed(charge, "charging_state")) {
            "Disconnected" -> WearProtocol.Charging.DISCONNECTED
            "Stopped", "NoPower" -> WearProtocol.Charging.STOPPED
            "Charging" -> WearProtocol.Charging.CHARGING
            "Complete" -> WearProtocol.Charging.COMPLETE
            else -> WearProtocol.Charging.UNKNOWN
        }
        val gear =
            if (!fetchedFresh || !recent(authoritativeGearAt, now)) {
                WearProtocol.Gear.UNKNOWN
            } else {
                when (driveState?.opt("shift_state")) {
                    "P" -> WearProtocol.Gear.P
                    "D" -> WearProtocol.Gear.D
                    "R" -> WearProtocol.Gear.R
                    "N" -> WearProtocol.Gear.N
                    // A null gear on a live read counts as parked when the car is (nearly) standing still.
                    JSONObject.NULL ->
                        if (live && driveState?.has("shift_state") == true &&
                            driveState.has("speed") && recent(timestamp(driveState.opt("timestamp")), now)
                        ) {
                            // A null speed also counts as standing still. A numeric speed must be
                            // finite and within 0..1.
                            when {
                                driveState.isNull("speed") -> WearProtocol.Gear.P
                                (driveState.opt("speed") as? Number)?.toDouble()?.let {
                                    it.isFinite() && it in 0.0..1.0
                                } == true -> WearProtocol.Gear.P
                                else -> WearProtocol.Gear.UNKNOWN
                            }
                        } else WearProtocol.Gear.UNKNOWN
                    else -> WearProtocol.Gear.UNKNOWN
                }
            }

        // display_name wins over vehicle_name. A candidate must be non-blank after trimming, at
        // most 80 characters and free of control characters, or the fixed default is used.
        val label = listOf(vehicle?.opt("display_name"), vehicleState?.opt("vehicle_name"))
            .filterIsInstance<String>()
            .map(String::trim)
            .firstOrNull {
                it.isNotEmpty() && it.length <= 80 && it.none(Char::isISOControl)
            } ?: "내 Tesla"
        // On a live read that has a shift_state key, the gear time joins the times used for the
        // snapshot time.
        if (live && driveState?.has("shift_state") == true) authoritativeGearAt?.let(observedTimestamps::add)
        val resolvedFetchedAt = if (historical || live) {
            // Live reads take the oldest time that is still recent, so one old field does not age
            // the whole snapshot. If none is recent, the oldest overall is used. Example: with
            // times 60000 and 85000 at now=100000, only 85000 is recent and is chosen.
            if (live) observedTimestamps.filter { recent(it, now) }.minOrNull()
                ?: observedTimestamps.minOrNull()
            else observedTimestamps.minOrNull()
        } else {
            fetchedAt
        }
        val freshness = when {
            // Historical snapshots are always STALE, even when there is no vehicle data.
            historical -> WearProtocol.Freshness.STALE
            vehicle == null || resolvedFetchedAt == null -> WearProtocol.Freshness.NO_DATA
            live -> if (recent(resolvedFetchedAt, now)) {
                WearProtocol.Freshness.FRESH
            } else {
                WearProtocol.Freshness.STALE
            }
            fetchedFresh -> WearProtocol.Freshness.FRESH
            else -> WearProtocol.Freshness.STALE
        }
        return WearProtocol.Snapshot(
            binding = context.binding,
            vin = context.vin,
            vehicleName = label,
            freshness = freshness,
            receivedAtMs = resolvedFetchedAt,
            batteryPercent = battery,
            rangeKm = batteryRangeKm,
            locked = locked,
            charging = charging,
            gear = gear,
        )
    }

    fun ble(
        context: WearPhoneController.Context,
        data: JSONObject,
        now: Long,
    ): WearProtocol.Snapshot? {
        // The reading is used only when it is connected, has this context's VIN and was received 0
        // to 10 s before now; otherwise the result is null. Battery, range, lock and charging are
        // left unknown.
        val receivedAt = timestamp(data.opt("received_at")) ?: return null
        if (!data.optBoolean("connected") ||
            data.optString("vin") != context.vin ||
            now - receivedAt !in 0..10_000
        ) return null
        val vehicle = data.optJSONObject("vehicle") ?: return null
        val drive = vehicle.optJSONObject("drive_state")
        val gear = when (drive?.optString("shift_state")) {
            "P" -> WearProtocol.Gear.P
            "D" -> WearProtocol.Gear.D
            "R" -> WearProtocol.Gear.R
            "N" -> WearProtocol.Gear.N
            else -> WearProtocol.Gear.UNKNOWN
        }
        return WearProtocol.Snapshot(
            context.binding, context.vin, "내 Tesla", WearProtocol.Freshness.FRESH, receivedAt,
            batteryPercent = null, rangeKm = null, locked = null,
            charging = WearProtocol.Charging.UNKNOWN, gear = gear,
        )
    }

    /**
     * Only a 401 with one of these two errors asks the user to log in again.
     */
    fun invalidSession(status: Int, error: String?): Boolean =
        status == 401 && error in setOf("invalid_session", "refresh_rejected")

    fun failureCode(response: JSONObject): WearProtocol.Code {
        val status = response.optInt("status")
        val error = response.optJSONObject("data")?.optString("error")
        return failureCode(status, error)
    }

    /**
     * Session errors take precedence. Other errors are classified by WidgetCommand.failureResult,
     * with a null error passed as empty text.
     */
    fun failureCode(status: Int, error: String?): WearProtocol.Code = when {
        invalidSession(status, error) -> WearProtocol.Code.LOGIN_REQUIRED
        else -> when (WidgetCommand.failureResult(error.orEmpty())) {
            WidgetCommandResult.PARK_REQUIRED -> WearProtocol.Code.PARK_REQUIRED
            WidgetCommandResult.VEHICLE_UNAVAILABLE -> WearProtocol.Code.VEHICLE_UNAVAILABLE
            WidgetCommandResult.VIRTUAL_KEY_REQUIRED -> WearProtocol.Code.VIRTUAL_KEY_REQUIRED
            WidgetCommandResult.BILLING_REQUIRED -> WearProtocol.Code.BILLING_REQUIRED
            WidgetCommandResult.PERMISSION_REQUIRED -> WearProtocol.Code.PERMISSION_REQUIRED
            WidgetCommandResult.RETRY_LATER -> WearProtocol.Code.RATE_LIMITED
            else -> if (error == "tesla_result_false") WearProtocol.Code.COMMAND_REJECTED
                else WearProtocol.Code.STATUS_UNAVAILABLE
        }
    }

    fun outcome(response: JSONObject): WearPhoneController.Outcome {
        val status = response.optInt("status")
        val data = response.optJSONObject("data")
        // result is null when the inner response or its result field is missing or null.
        val result = data?.optJSONObject("response")
            ?.takeIf { it.has("result") && !it.isNull("result") }
            ?.optBoolean("result", false)
        return outcome(status, result, data?.optString("error"))
    }

    fun outcome(status: Int, result: Boolean?, error: String?): WearPhoneController.Outcome {
        // Success needs acceptance by WidgetCommand.commandAccepted, an explicit true result or a
        // 204 status, and no error text.
        if (WidgetCommand.commandAccepted(status, result) &&
            (result == true || status == 204) && error.isNullOrEmpty()
        ) {
            return WearPhoneController.Outcome(
                WearProtocol.Code.OK,
                WearProtocol.Phase.SUCCEEDED,
            )
        }
        val failure = when {
            // A 2xx reply with an explicit false result means the vehicle refused the command.
            status in 200..299 && result == false -> WearProtocol.Code.COMMAND_REJECTED
            else -> failureCode(status, error)
        }
        // STATUS_UNAVAILABLE leaves the command's effect undetermined, so it is reported as
        // RESULT_UNKNOWN instead of REJECTED.
        return if (failure == WearProtocol.Code.STATUS_UNAVAILABLE) {
            WearPhoneController.Outcome(
                WearProtocol.Code.RESULT_UNKNOWN,
                WearProtocol.Phase.UNKNOWN,
            )
        } else {
            WearPhoneController.Outcome(failure, WearProtocol.Phase.REJECTED)
        }
    }

    /**
     * Example with now=100000: 104000 passes (4 s ahead), 106000 fails, 70000 passes (exactly 30 s
     * old) and 69999 fails.
     */
    private fun recent(timestamp: Long?, now: Long): Boolean =
        timestamp != null && timestamp > 0L && timestamp - now <= FUTURE_SKEW_MS &&
            now - timestamp <= FRESH_MS

    /**
     * Example: 1.5e9, read as seconds, becomes 1.5e12 ms. Zero, negative, non-numeric or oversized
     * values give null.
     */
    private fun timestamp(value: Any?): Long? {
        val raw = number(value) ?: return null
        if (raw <= 0.0 || raw >= Long.MAX_VALUE.toDouble()) return null
        // Values below 1e10 are taken as seconds and converted to milliseconds.
        val milliseconds = if (raw < 1.0e10) raw * 1_000.0 else raw
        if (milliseconds >= Long.MAX_VALUE.toDouble()) return null
        return milliseconds.toLong()
    }

    /**
     * Accepts numbers or numeric strings. NaN and infinities become null.
     */
    private fun number(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }
}
