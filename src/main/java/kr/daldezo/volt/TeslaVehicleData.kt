/*
 * Keeps the latest drive, location and charge readings decoded from TeslaWire fields and merges
 * them into a nested snapshot map, which can also be returned as JSON. Each update call re-parses
 * the one category picked by its number, replacing that stored reading even with null, and then
 * rebuilds the snapshot from all three readings. A snapshot exists only while drive and location
 * are both present and fresh relative to the call's receivedAt. Parsers range-check every value
 * and leave invalid ones out, so bad input drops keys instead of throwing.
 */
package kr.daldezo.volt

import org.json.JSONObject

internal class TeslaVehicleData {
    /**
     * Each reading is null until first parsed and becomes null again whenever a parse of its
     * category fails.
     */
    private var drive: Drive? = null
    private var location: Location? = null
    private var charge: Charge? = null

    /**
     * Returns null exactly when updateMap does; otherwise nested maps become nested JSONObjects.
     */
    fun update(category: Int, fields: List<TeslaWire.Field>, receivedAt: Long): JSONObject? {
        return updateMap(category, fields, receivedAt)?.toJson()
    }

    internal fun updateMap(category: Int, fields: List<TeslaWire.Field>, receivedAt: Long): Map<String, Any?>? {
        // Unknown categories return null and leave all stored readings untouched.
        when (category) {
            // A failed parse clears the stored reading, so a drive message without a known shift
            // stops all snapshots until a valid one arrives.
            2 -> charge = parseCharge(fields)
            4 -> drive = parseDrive(fields, receivedAt)
            7 -> location = parseLocation(fields, receivedAt)
            else -> return null
        }
        return snapshot(receivedAt)
    }

    private fun snapshot(now: Long): Map<String, Any?>? {
        val d = drive ?: return null
        val location = location ?: return null
        val driveAge = now - d.receivedAt
        val locationAge = now - location.receivedAt
        // Both ages must lie in 0..FRESH_MS inclusive: drive received at 1000 with now 12000 gives
        // age 11000 and no snapshot, and a reading stamped later than now gives a negative age and
        // is also rejected.
        if (driveAge !in 0..FRESH_MS || locationAge !in 0..FRESH_MS) return null
        val driveState = mutableMapOf<String, Any?>(
            "shift_state" to d.shift,
            "latitude" to location.latitude,
            "longitude" to location.longitude,
        )
        d.speed?.let { driveState["speed"] = it }
        location.heading?.let { driveState["heading"] = it }
        d.destination?.let { driveState["active_route_destination"] = it }
        // parseDrive already stores destination coordinates only as a pair, so both keys appear
        // together or not at all.
        if (d.destinationLatitude != null && d.destinationLongitude != null) {
            driveState["active_route_latitude"] = d.destinationLatitude
            driveState["active_route_longitude"] = d.destinationLongitude
        }
        d.milesToArrival?.let { driveState["active_route_miles_to_arrival"] = it }
        d.minutesToArrival?.let { driveState["active_route_minutes_to_arrival"] = it }
        val vehicleSnapshot = mutableMapOf<String, Any?>(
            "drive_state" to driveState,
        )
        // charge_state holds only the non-null values, so toJson never meets a null inside it.
        charge?.let { c ->
            if (c.level != null || c.range != null) {
                vehicleSnapshot["charge_state"] = buildMap<String, Any> {
                    c.level?.let { put("battery_level", it) }
                    c.range?.let { put("battery_range", it) }
                }
            }
        }
        d.odometer?.let { vehicleSnapshot["vehicle_state"] = mapOf("odometer" to it) }
        return vehicleSnapshot
    }

    /**
     * Keys of nested maps are converted with toString; requireNotNull throws on a nested null,
     * which snapshot avoids by adding optional keys only when present.
     */
    private fun Map<String, Any?>.toJson(): JSONObject = JSONObject().also { out ->
        for ((key, value) in this) {
            out.put(
                key,
                if (value is Map<*, *>) {
                    value.entries.associate { it.key.toString() to requireNotNull(it.value) }.toJson()
                } else {
                    value
                },
            )
        }
    }

    private fun parseDrive(vehicle: List<TeslaWire.Field>, receivedAt: Long): Drive? {
        val drive = TeslaWire.child(vehicle, 5)
        // The real field 106 is preferred, and the integer field 102 is used only when it is
        // absent; the result is kept only within 0..300.
        val speed = TeslaWire.real(drive, 106) ?: TeslaWire.integer(drive, 102)?.toDouble()
        // Only the last occurrence of child field 1 counts, and any number outside 2..5 makes the
        // whole drive reading null.
        val shift = when (TeslaWire.child(drive, 1).lastOrNull()?.number) {
            2 -> "P"
            3 -> "R"
            4 -> "N"
            5 -> "D"
            else -> return null
        }
        // Divides by 100, so 1234567 becomes 12345.67, then drops values outside 0..10,000,000.
        val odometer = TeslaWire.integer(drive, 105)?.div(100.0)
            ?.takeIf { it.isFinite() && it in 0.0..10_000_000.0 }
        // Trimmed text is dropped if empty, longer than 500 characters, or containing control
        // characters.
        val destination = TeslaWire.text(drive, 7)
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 500 && it.none(Char::isISOControl) }
        val destinationCoordinates = TeslaWire.child(drive, 12)
        val destinationLatitude = TeslaWire.real(destinationCoordinates, 1)
            ?.takeIf { it.isFinite() && it in -90.0..90.0 }
        val destinationLongitude = TeslaWire.real(destinationCoordinates, 2)
            ?.takeIf { it.isFinite() && it in -180.0..180.0 }
        // Destination coordinates are kept only as a complete pair.
        val coordinatePair = destinationLatitude != null && destinationLongitude != null
        val milesToArrival = TeslaWire.real(drive, 9)
            ?.takeIf { it.isFinite() && it in 0.0..10_000.0 }
        val minutesToArrival = TeslaWire.real(drive, 8)
            ?.takeIf { it.isFinite() && it in 0.0..100_000.0 }
        return Drive(
            speed = speed?.takeIf { it.isFinite() && it in 0.0..300.0 },
            shift = shift,
            odometer = odometer,
            destination = destination,
            destinationLatitude = if (coordinatePair) destinationLatitude else null,
            destinationLongitude = if (coordinatePair) destinationLongitude else null,
            milesToArrival = milesToArrival,
            minutesToArrival = minutesToArrival,
            receivedAt = receivedAt,
        )
    }

    private fun parseLocation(vehicle: List<TeslaWire.Field>, receivedAt: Long): Location? {
        val locationData = TeslaWire.child(vehicle, 8)
        // The flag is set only when the last child field 8 carries number 2.
        val nativeWgs = TeslaWire.child(locationData, 8).lastOrNull()?.number == 2
        val nativeLatitude = TeslaWire.real(locationData, 106)
            ?.takeIf { it.isFinite() && it in -90.0..90.0 }
        val nativeLongitude = TeslaWire.real(locationData, 107)
            ?.takeIf { it.isFinite() && it in -180.0..180.0 }
        val plainLatitude = TeslaWire.real(locationData, 101)
            ?.takeIf { it.isFinite() && it in -90.0..90.0 }
        val plainLongitude = TeslaWire.real(locationData, 102)
            ?.takeIf { it.isFinite() && it in -180.0..180.0 }
        // Native coordinates are used only when flagged and both are valid.
        val useNative = nativeWgs && nativeLatitude != null && nativeLongitude != null
        // With the flag set but native longitude 200, useNative is false and the plain pair is
        // used; if a plain value is missing too, the location becomes null.
        val latitude = (if (useNative) nativeLatitude else plainLatitude) ?: return null
        val longitude = (if (useNative) nativeLongitude else plainLongitude) ?: return null
        // Heading comes from integer field 103 and is kept only within 0..360 inclusive.
        return Location(
            latitude = latitude,
            longitude = longitude,
            heading = TeslaWire.integer(locationData, 103)?.toDouble()?.takeIf { it in 0.0..360.0 },
            receivedAt = receivedAt,
        )
    }

    private fun parseCharge(vehicle: List<TeslaWire.Field>): Charge? {
        val charge = TeslaWire.child(vehicle, 3)
        // Field 114 is preferred over 115, and the level is kept only within 0..100.
        val level = (TeslaWire.integer(charge, 114) ?: TeslaWire.integer(charge, 115))
            ?.toDouble()
            ?.takeIf { it in 0.0..100.0 }
        val range = TeslaWire.real(charge, 111)
            ?.takeIf { it.isFinite() && it in 0.0..10_000.0 }
        // A Charge always has at least one non-null value.
        return if (level == null && range == null) null else Charge(level, range)
    }

    /**
     * shift is never null because parseDrive returns null without it; receivedAt drives the
     * freshness check.
     */
    private data class Drive(
        val speed: Double?,
        val shift: String,
        val odometer: Double?,
        val destination: String?,
        val destinationLatitude: Double?,
        val destinationLongitude: Double?,
        val milesToArrival: Double?,
        val minutesToArrival: Double?,
        val receivedAt: Long,
    )

    private data class Location(
        val latitude: Double,
        val longitude: Double,
        val heading: Double?,
        val receivedAt: Long,
    )

    private data class Charge(val level: Double?, val range: Double?)

    private companion object {
        // Maximum age of drive and location data for a snapshot.
        const val FRESH_MS = 10_000L
    }
}
