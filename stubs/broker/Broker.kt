// Stand-in for the VOLT broker server (the real one commands Tesla vehicles through Tesla's servers):
// a plain HTTP server on 127.0.0.1 answering the app's broker calls from in-memory state seeded by vehicles.json.
package stubs.broker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/** One vehicle's state; start commands may change it (e.g. gear) while the broker runs. */
class Vehicle(seed: JSONObject) {
    val vin: String = seed.getString("vin")
    val name: String = seed.getString("name")
    @Volatile var gear: String = seed.getString("gear")
    @Volatile var speed: Double = seed.getDouble("speed")
    var latitude: Double = seed.getDouble("latitude")
    var longitude: Double = seed.getDouble("longitude")
    var battery: Int = seed.getInt("battery")
    var rangeMiles: Double = seed.getDouble("range_miles")
    var locked: Boolean = seed.getBoolean("locked")
    var frunkOpen = false
    var trunkOpen = false
    var recording = false
    /** When the broker last heard from the car (ms): the time of its telemetry fields. */
    var updatedAt = System.currentTimeMillis()
    /** The last vehicle_data response, served by vehicle_data_cached. */
    var cached: JSONObject? = null
    val events = mutableListOf<JSONObject>()

    /** Camera owner key: the uncompressed P-256 public point (130 hex) of a pair made for this vehicle. */
    val ownerKey: String = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        val point = (generateKeyPair().public as ECPublicKey).w
        "04" + hex32(point.affineX) + hex32(point.affineY)
    }

    /** The vehicle as Tesla's vehicle_data shapes it, every field stamped with [at]; [endpoints] "a;b" limits the sections. */
    fun state(at: Long, endpoints: String = ""): JSONObject {
        fun section(vararg fields: Pair<String, Any>) = JSONObject().put("timestamp", at).apply {
            fields.forEach { (key, value) -> put(key, value).put("${key}_timestamp", at) }
        }
        // Only drive_state, charge_state and vehicle_state with a few fields each are built here.
        // Tesla's vehicle_data also returns sections such as climate_state, gui_settings and
        // vehicle_config, which never appear from this stub whatever endpoints asks for.
        val sections = mapOf(
            "drive_state" to section("shift_state" to gear, "speed" to speed, "latitude" to latitude, "longitude" to longitude),
            "charge_state" to section("battery_level" to battery, "battery_range" to rangeMiles),
            "vehicle_state" to section(
                "locked" to locked, "ft" to (if (frunkOpen) 1 else 0), "rt" to (if (trunkOpen) 1 else 0), "vehicle_name" to name,
            ),
        )
        val wanted = endpoints.split(';').filter { it.isNotEmpty() }
        return JSONObject().put("display_name", name).apply {
            sections.forEach { (key, value) -> if (wanted.isEmpty() || key in wanted) put(key, value) }
        }
    }

    private fun hex32(value: BigInteger) = value.toString(16).padStart(64, '0')
}

class Broker(seed: File, port: Int = 0) {
    private class Refusal(val status: Int, val code: String) : Exception(code)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val vehicles = JSONArray(seed.readText()).let { list ->
        (0 until list.length()).map { Vehicle(list.getJSONObject(it)) }.associateBy { it.vin }
    }
    private val random = SecureRandom()
    private val tickets = mutableSetOf<String>()
    /** Live sessions, each with the last event sequence that existed at its sign-in (read_through). */
    private val sessions = mutableMapOf<String, Long>()
    private var sequence = 0L

    /** The port actually bound (a free one when 0 was asked). */
    val port: Int get() = server.address.port

    fun start() {
        server.createContext("/") { reply(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun vehicle(vin: String): Vehicle = vehicles.getValue(vin)

    /** A session as /auth/status gives one, for tests and start commands that begin signed in. */
    fun session(): String = synchronized(this) { token().also { sessions[it] = sequence } }

    private fun reply(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(exchange) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.code)
        } catch (_: RuntimeException) {
            400 to JSONObject().put("error", "invalid_request")
        }
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1L)
        bytes?.let(exchange.responseBody::write)
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        if (raw.size > MAX_BODY) fail(413, "payload_too_large")
        val body = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        when (route) {
            "GET /health" -> return 200 to JSONObject().put("ok", true)
            "POST /auth/start" -> {
                val ticket = token().also(tickets::add)
                val url = "https://auth.tesla.com/oauth2/v3/authorize?response_type=code&state=${token()}"
                return 200 to JSONObject().put("ticket", ticket).put("authorize_url", url)
            }
            // Stands in for the owner approving Tesla's page: the first poll with a ticket connects it.
            "GET /auth/status" -> {
                if (!tickets.remove(bearer)) fail(401, "invalid_session")
                val session = token().also { sessions[it] = sequence }
                return 200 to JSONObject().put("status", "connected").put("session", session)
            }
        }
        val readThrough = sessions[bearer] ?: fail(401, "invalid_session")
        val car by lazy {
            vehicles[query["vin"] ?: body.optString("vin", body.optString("resource"))] ?: fail(404, "vehicle_not_found")
        }
        return when (route) {
            "POST /logout" -> {
                sessions.remove(bearer)
                204 to null
            }
            "GET /api/vehicles" -> 200 to JSONObject().put(
                "vehicles",
                JSONArray(vehicles.values.map { JSONObject().put("vin", it.vin).put("display_name", it.name) }),
            )
            "GET /api/telemetry" -> 200 to JSONObject().put("vin", car.vin).put("received_at", car.updatedAt)
                .put("vehicle", car.state(car.updatedAt))
            "POST /api/execute" -> execute(car, body)
            "GET /api/notifications" -> notifications(car, query["after"].orEmpty(), readThrough)
            "GET /api/parking/camera/settings" -> 200 to JSONObject().put("camera", JSONObject().put("owner_public_key", car.ownerKey))
            "GET /api/trips/status" -> 200 to JSONObject().put("vin", car.vin).put("enabled", car.recording)
            "POST /api/trips/recording" -> {
                car.recording = body.getBoolean("enabled")
                200 to JSONObject().put("vin", car.vin).put("enabled", car.recording)
            }
            "POST /api/trips/observations" -> observe(car, body)
            else -> fail(404, "not_found")
        }
    }

    private fun execute(car: Vehicle, body: JSONObject): Pair<Int, JSONObject> {
        val operation = body.getString("operation")
        val parameters = body.optJSONObject("parameters") ?: JSONObject()
        when (operation) {
            "vehicle_data" -> {
                car.cached = car.state(System.currentTimeMillis(), parameters.optString("endpoints"))
                return 200 to JSONObject().put("vin", car.vin).put("response", car.cached)
            }
            "vehicle_data_cached" -> return 200 to JSONObject().put("response", car.cached ?: fail(404, "tesla_not_found"))
            !in COMMANDS -> fail(400, "unsupported_operation")
        }
        if (!body.optBoolean("confirmed")) fail(400, "confirmation_required")
        if (car.gear != "P") fail(409, "vehicle_not_parked")
        val done = when (operation) {
            "honk_horn" -> "경적을 울렸습니다."
            "actuate_trunk" -> when (parameters.optString("which_trunk")) {
                "front" -> "앞 트렁크를 열었습니다.".also { car.frunkOpen = true }
                "rear" -> {
                    car.trunkOpen = !car.trunkOpen
                    if (car.trunkOpen) "뒤 트렁크를 열었습니다." else "뒤 트렁크를 닫았습니다."
                }
                else -> fail(400, "invalid_parameters")
            }
            "door_lock" -> "문을 잠갔습니다.".also { car.locked = true }
            else -> "문 잠금을 해제했습니다.".also { car.locked = false }
        }
        car.updatedAt = System.currentTimeMillis()
        println("broker: $operation ${car.vin} $parameters")
        event(car, car.updatedAt, operation, "원격 명령", "${car.name}: $done")
        return 200 to JSONObject().put("response", JSONObject().put("result", true))
    }

    /** One page of events after the cursor, in the form NotificationInboxPolicy.parse accepts. */
    private fun notifications(car: Vehicle, after: String, readThrough: Long): Pair<Int, JSONObject> {
        if (!after.matches(Regex("0|[1-9][0-9]{0,17}"))) fail(400, "invalid_cursor")
        val pending = car.events.filter { it.getString("sequence").toLong() > after.toLong() }
        val page = pending.take(MAX_PAGE)
        return 200 to JSONObject()
            .put("events", JSONArray(page))
            .put("next_cursor", page.lastOrNull()?.getString("sequence") ?: after)
            .put("read_through", readThrough.toString())
            .put("has_more", pending.size > page.size)
            .put("truncated", false)
    }

    /** An uploaded BLE observation updates the car; a gear leaving or reaching P becomes an event. */
    private fun observe(car: Vehicle, body: JSONObject): Pair<Int, JSONObject> {
        if (!car.recording) fail(422, "recording_disabled")
        val at = body.getLong("received_at")
        val vehicle = body.opt("vehicle").let { it as? JSONObject ?: JSONObject(it as String) }
        val drive = vehicle.optJSONObject("drive_state") ?: fail(422, "invalid_observation")
        val gear = drive.optString("shift_state")
        if (at <= 0L || gear !in setOf("P", "R", "N", "D")) fail(422, "invalid_observation")
        if ((car.gear == "P") != (gear == "P")) {
            if (gear == "P") event(car, at, "trip_end", "정차", "${car.name}: 주차했습니다.")
            else event(car, at, "trip_start", "출발", "${car.name}: 주행을 시작했습니다.")
        }
        car.gear = gear
        car.speed = drive.optDouble("speed", 0.0)
        car.latitude = drive.optDouble("latitude", car.latitude)
        car.longitude = drive.optDouble("longitude", car.longitude)
        vehicle.optJSONObject("charge_state")?.let {
            car.battery = it.optInt("battery_level", car.battery)
            car.rangeMiles = it.optDouble("battery_range", car.rangeMiles)
        }
        car.updatedAt = maxOf(car.updatedAt, at)
        return 202 to JSONObject().put("vin", car.vin).put("received_at", at)
    }

    private fun event(car: Vehicle, at: Long, kind: String, title: String, message: String) {
        sequence += 1
        car.events += JSONObject().put("id", "${car.vin}-$sequence").put("sequence", sequence.toString())
            .put("at", at).put("kind", kind).put("title", title).put("message", message)
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun fail(status: Int, code: String): Nothing = throw Refusal(status, code)

    private companion object {
        const val MAX_BODY = 1 shl 20
        const val MAX_PAGE = 100
        val COMMANDS = setOf("honk_horn", "actuate_trunk", "door_lock", "door_unlock")
    }
}

/** Runs the stand-in alone: `[port [seed]]`, port 0 (a free one) and stubs/broker/vehicles.json by default. */
fun main(args: Array<String>) {
    val broker = Broker(File(args.getOrElse(1) { "stubs/broker/vehicles.json" }), args.getOrNull(0)?.toInt() ?: 0)
    broker.start()
    println("broker: listening on http://127.0.0.1:${broker.port}")
}
