/*
 * Serves as the phone side of the watch controller: it turns stored settings into a context, reads
 * vehicle snapshots, runs vehicle actions and sends replies to the watch through the Wearable
 * message client. Every vehicle call first uses stateFor to check that the stored revision, VIN,
 * base URL, session and binding still match the context. A mismatch also clears the live-read
 * cache. Requests go through dispatch, which adds the base URL and session and hands the JSON to
 * NativeBridge. Exceptions and linkage errors become failure codes or false instead of escaping.
 */
package kr.daldezo.volt

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kr.daldezo.volt.wear.WearPhoneController
import kr.daldezo.volt.wear.WearPhoneController.ContextRead
import kr.daldezo.volt.wear.WearPhoneController.Outcome
import kr.daldezo.volt.wear.WearPhoneController.SnapshotRead
import kr.daldezo.volt.wear.WearProtocol
import org.json.JSONObject

internal class WearPhonePort(
    private val context: Context,
    private val liveRead: WearPhoneLiveRead,
) : WearPhoneController.Port {
    /**
     * Settings are read again on each call, so every check sees the current revision.
     */
    private val settings = SecureSettings(context)

    override fun nowMs(): Long = System.currentTimeMillis()

    override fun newCommandId(): UUID = UUID.randomUUID()

    override fun currentContext(): ContextRead = try {
        val loaded = settings.readForWear()
        val state = loaded.first
        val revision = loaded.second
        when {
            // Login is checked before the vehicle, so an empty session combined with an invalid
            // VIN yields LOGIN_REQUIRED.
            state.baseUrl.isEmpty() || state.session.isEmpty() -> {
                ContextRead.Failed(WearProtocol.Code.LOGIN_REQUIRED)
            }
            !WearProtocol.validVin(state.selectedVin) -> {
                ContextRead.Failed(WearProtocol.Code.VEHICLE_REQUIRED)
            }
            else -> ContextRead.Ready(
                WearPhoneController.Context(VehicleObservationQueue.binding(state), state.selectedVin, revision),
            )
        }
    } catch (_: Exception) {
        ContextRead.Failed(WearProtocol.Code.STATUS_UNAVAILABLE)
    } catch (_: LinkageError) {
        ContextRead.Failed(WearProtocol.Code.STATUS_UNAVAILABLE)
    }

    override fun snapshot(context: WearPhoneController.Context): SnapshotRead =
        readSnapshot(context, liveRequested = false)

    override fun liveSnapshot(context: WearPhoneController.Context, wake: Boolean): SnapshotRead =
        readSnapshot(context, liveRequested = true, wakeBeforeRead = wake)

    private fun readSnapshot(
        context: WearPhoneController.Context,
        liveRequested: Boolean,
        wakeBeforeRead: Boolean = false,
    ): SnapshotRead = try {
        val state = stateFor(context)
            ?: return SnapshotRead.Failed(WearProtocol.Code.BINDING_CHANGED)
        // The source works with the state captured above, while matches reads the settings again
        // each time it is asked.
        val source = object : WearPhoneSnapshots.Source {
            override fun nowMs(): Long = this@WearPhonePort.nowMs()
            override fun matches(context: WearPhoneController.Context): Boolean = stateFor(context) != null
            override fun ble(vin: String): JSONObject =
                if (state.vehicleLinkEnabled && state.vehicleLinkVin == vin) {
                    VehicleLinkService.snapshot(vin, liveRequested = true)
                } else {
                    JSONObject()
                }
            override fun cloud(request: JSONObject): JSONObject = dispatch(state, request)
            override fun rejected(response: JSONObject) {
                clearInvalidSession(state, response)
            }
        }
        // Live reads go straight to liveRead, while plain reads go through WearPhoneSnapshots,
        // which also receives the cache.
        if (liveRequested) liveRead.read(context, source, wakeBeforeRead)
        else WearPhoneSnapshots.read(context, source, liveRead)
    } catch (_: Exception) {
        SnapshotRead.Failed(WearProtocol.Code.STATUS_UNAVAILABLE)
    } catch (_: LinkageError) {
        SnapshotRead.Failed(WearProtocol.Code.STATUS_UNAVAILABLE)
    }

    override fun execute(context: WearPhoneController.Context, action: WearProtocol.Action): Outcome = try {
        val body = when (action) {
            WearProtocol.Action.HORN -> WidgetCommand.body(WidgetAction.HORN, context.vin)
            WearProtocol.Action.FRONT_TRUNK -> WidgetCommand.body(WidgetAction.FRONT_TRUNK, context.vin)
            WearProtocol.Action.REAR_TRUNK -> WidgetCommand.body(WidgetAction.REAR_TRUNK, context.vin)
            WearProtocol.Action.LOCK, WearProtocol.Action.UNLOCK -> {
                // Lock and unlock are built here with empty parameters and confirmed set to true;
                // the other actions come from WidgetCommand.
                JSONObject()
                    .put(
                        "operation",
                        if (action == WearProtocol.Action.LOCK) "door_lock" else "door_unlock",
                    )
                    .put("resource", context.vin)
                    .put("parameters", JSONObject())
                    .put("confirmed", true)
            }
        }
        val state = stateFor(context)
            ?: return Outcome(WearProtocol.Code.BINDING_CHANGED, WearProtocol.Phase.REJECTED)
        val response = dispatch(state, "POST", "/api/execute", body)
        // Any response, including a success, is checked for an invalid session before it is mapped
        // to an outcome.
        clearInvalidSession(state, response)
        WearPhoneResponses.outcome(response)
    } catch (_: Exception) {
        // A failure here is reported as an unknown result rather than a rejection.
        Outcome(WearProtocol.Code.RESULT_UNKNOWN, WearProtocol.Phase.UNKNOWN)
    } catch (_: LinkageError) {
        Outcome(WearProtocol.Code.RESULT_UNKNOWN, WearProtocol.Phase.UNKNOWN)
    }

    override fun send(nodeId: String, reply: WearProtocol.Reply): Boolean = try {
        // Tasks.await blocks for up to 5 seconds and throws IllegalStateException on the main
        // thread; that exception falls into the RuntimeException catch and returns false.
        Tasks.await(
            Wearable.getMessageClient(context)
                .sendMessage(nodeId, WearProtocol.RESPONSE_PATH, WearProtocol.encode(reply)),
            5,
            TimeUnit.SECONDS,
        )
        true
    } catch (error: InterruptedException) {
        // The interrupt flag is restored so callers further up can still see the interruption.
        Thread.currentThread().interrupt()
        false
    } catch (_: ExecutionException) {
        false
    } catch (_: TimeoutException) {
        false
    } catch (_: RuntimeException) {
        false
    } catch (_: LinkageError) {
        false
    }

    // Returns the stored state only while it still belongs to the given context.
    private fun stateFor(context: WearPhoneController.Context): SecureSettings.State? {
        val loaded = settings.readForWear()
        val state = loaded.first
        val revision = loaded.second
        return state.takeIf {
            // The revision must match exactly, so any settings write after the context was read
            // invalidates it.
            revision == context.revision &&
                it.selectedVin == context.vin &&
                it.baseUrl.isNotEmpty() &&
                it.session.isNotEmpty() &&
                VehicleObservationQueue.binding(it) == context.binding
        }.also {
            // A context that no longer matches also makes any cached live response useless, so the
            // cache is cleared.
            if (it == null) liveRead.clear()
        }
    }

    private fun dispatch(
        state: SecureSettings.State,
        method: String,
        path: String,
        body: JSONObject? = null,
    ): JSONObject {
        val request = JSONObject()
            .put("method", method)
            .put("path", path)
        if (body != null) request.put("body", body)
        return dispatch(state, request)
    }

    private fun dispatch(state: SecureSettings.State, request: JSONObject): JSONObject = try {
        // The caller's request object is changed in place to carry the base URL and session.
        request
            .put("base_url", state.baseUrl)
            .put("session", state.session)
        JSONObject(NativeBridge.dispatch(request.toString()))
    } catch (_: Exception) {
        // Status 0 stands for a failed dispatch and passes through the same response handling as
        // any server reply.
        JSONObject().put("status", 0)
    } catch (_: LinkageError) {
        JSONObject().put("status", 0)
    }

    private fun clearInvalidSession(state: SecureSettings.State, response: JSONObject) {
        val status = response.optInt("status")
        val error = response.optJSONObject("data")?.optString("error")
        if (!WearPhoneResponses.invalidSession(status, error)) return
        settings.update {
            // Credentials are cleared only if they are still the ones this request used, so a
            // session stored since then is kept.
            if (it.baseUrl == state.baseUrl && it.session == state.session) {
                it.copy(baseUrl = "", session = "")
            } else {
                it
            }
        }
    }

}
