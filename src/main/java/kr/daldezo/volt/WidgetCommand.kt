/*
 * Stateless helpers for widget commands: VIN validation, request body construction, reading drive
 * state and command acceptance from JSON responses, and mapping broker error strings to
 * WidgetCommandResult values.
 */
package kr.daldezo.volt

import android.os.Build
import org.json.JSONObject

object WidgetCommand {
    private val vinPattern = Regex("^[A-Za-z0-9-]{1,64}$")

    /**
     * An empty VIN passes; otherwise it must be 1 to 64 letters, digits or hyphens.
     */
    fun validVin(vin: String): Boolean = vin.isEmpty() || vin.matches(vinPattern)

    fun operation(action: WidgetAction): String = when (action) {
        WidgetAction.FRONT_TRUNK, WidgetAction.REAR_TRUNK -> "actuate_trunk"
        WidgetAction.HORN -> "honk_horn"
    }

    /**
     * Both trunks share one operation and differ only in which_trunk; the body is always marked
     * confirmed.
     */
    fun body(action: WidgetAction, vin: String): JSONObject {
        val parameters = when (action) {
            WidgetAction.FRONT_TRUNK -> JSONObject().put("which_trunk", "front")
            WidgetAction.REAR_TRUNK -> JSONObject().put("which_trunk", "rear")
            WidgetAction.HORN -> JSONObject()
        }
        return JSONObject()
            .put("operation", operation(action))
            .put("resource", vin)
            .put("parameters", parameters)
            .put("confirmed", true)
    }

    /**
     * No drive_state means not driving; a speed that is not a JSON number is treated as absent.
     */
    fun isDriving(response: JSONObject): Boolean {
        val drive = response.optJSONObject("data")
            ?.optJSONObject("vehicle")
            ?.optJSONObject("drive_state") ?: return false
        return isDriving((drive.opt("speed") as? Number)?.toDouble(), drive.optString("shift_state"))
    }

    /**
     * Speed null with gear "P" gives false; speed 0.0 with gear "N" gives true.
     */
    fun isDriving(speed: Double?, gear: String?): Boolean =
        (speed ?: 0.0) > 0.0 || gear in setOf("D", "R", "N")

    /**
     * result is read only when present, so a 2xx response without one is accepted, while status
     * 200 with result false is not.
     */
    fun commandAccepted(response: JSONObject): Boolean {
        val data = response.optJSONObject("data")
        val upstream = data?.optJSONObject("response")
            ?.takeIf { it.has("result") }?.optBoolean("result")
        return commandAccepted(response.optInt("status"), upstream)
    }

    fun commandAccepted(status: Int, result: Boolean?): Boolean {
        return status in 200..299 && result != false
    }

    /**
     * Any error string not listed, including an empty one, maps to FAILED.
     */
    fun failureResult(error: String): WidgetCommandResult = when (error) {
        "missing_scope", "tesla_forbidden" -> WidgetCommandResult.PERMISSION_REQUIRED
        "tesla_billing_required" -> WidgetCommandResult.BILLING_REQUIRED
        "vehicle_not_parked" -> WidgetCommandResult.PARK_REQUIRED
        "virtual_key_required" -> WidgetCommandResult.VIRTUAL_KEY_REQUIRED
        "vehicle_wake_failed", "vehicle_wake_timeout", "vehicle_unavailable" ->
            WidgetCommandResult.VEHICLE_UNAVAILABLE
        "rate_limit", "tesla_rate_limited" -> WidgetCommandResult.RETRY_LATER
        "tesla_timeout", "tesla_unavailable", "upstream_timeout",
        "upstream_unavailable", "broker_gateway_error", "broker_invalid_response" ->
            WidgetCommandResult.SERVER_UNAVAILABLE
        else -> WidgetCommandResult.FAILED
    }

    fun canSendCommand(cancelled: Boolean, interrupted: Boolean): Boolean =
        !cancelled && !interrupted

    /**
     * UPSIDE_DOWN_CAKE is API level 34, so this is true from that SDK onward.
     */
    fun usesShortService(sdk: Int): Boolean = sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun label(action: WidgetAction, state: String): String = "${action.title}\n$state"
}
