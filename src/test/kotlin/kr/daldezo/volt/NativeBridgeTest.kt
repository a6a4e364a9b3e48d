/*
 * Exercises NativeBridge.dispatch end to end against a local JDK HttpServer. Each call is a JSON
 * request string naming base URL, session, method, path and an optional body, and the JSON answer
 * carries an HTTP status plus a data object. Successful calls must show the method, a bearer
 * header built from the session, and the forwarded body. A refused connection and a non-JSON page
 * must both come back as status 0 with a named error code.
 */
package kr.daldezo.volt

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    @Test
    fun dispatchSendsRequestsAndAnswersFailuresWithStatusZero() {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Port 0 lets the OS pick a free port, which is read back from server.address once the
        // server has started.
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // Echoes the method, bearer header and body as JSON; /html answers with a page instead.
        server.createContext("/") { exchange ->
            val reply = if (exchange.requestURI.path == "/html") "<html></html>" else JSONObject()
                .put("method", exchange.requestMethod)
                .put("auth", exchange.requestHeaders.getFirst("Authorization"))
                .put("body", exchange.requestBody.readBytes().decodeToString())
                .toString()
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Binds a free loopback port and closes it at once, so a later connection to that port is
        // expected to be refused; this gives the network_error case.
        val refused = ServerSocket(0, 0, loopback).use { it.localPort }
        fun dispatch(port: Int, method: String, path: String, body: JSONObject? = null): JSONObject {
            val request = JSONObject().put("base_url", "http://127.0.0.1:$port").put("session", "s1")
                .put("method", method).put("path", path)
            if (body != null) request.put("body", body)
            // The bridge takes and returns JSON text, so the request is serialized here and the
            // reply is parsed back.
            return JSONObject(NativeBridge.dispatch(request.toString()))
        }
        try {
            val port = server.address.port
            val get = dispatch(port, "GET", "/api/vehicles")
            assertEquals(200, get.getInt("status"))
            assertEquals("GET", get.getJSONObject("data").getString("method"))
            assertEquals("Bearer s1", get.getJSONObject("data").getString("auth"))
            val post = dispatch(port, "POST", "/api/execute", JSONObject().put("operation", "honk_horn"))
            assertEquals("POST", post.getJSONObject("data").getString("method"))
            // The echo server returns the body as a string, so it is parsed a second time to reach
            // the operation field.
            assertEquals("honk_horn", JSONObject(post.getJSONObject("data").getString("body")).getString("operation"))
            for ((answer, code) in listOf(
                dispatch(refused, "GET", "/health") to "network_error",
                dispatch(port, "GET", "/html") to "broker_invalid_response",
            )) {
                assertEquals(0, answer.getInt("status"))
                assertEquals(code, answer.getJSONObject("data").getString("error"))
            }
        } finally {
            server.stop(0)
        }
    }
}
