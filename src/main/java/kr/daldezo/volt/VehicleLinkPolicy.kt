/*
 * Pure decision rules for the vehicle link, with no Android state of their own. They pick runtime
 * permissions by SDK level, decide whether a saved link may resume or be restored after a system
 * broadcast, judge whether an observation is fresh or worth storing, and decide whether a failed
 * upload is dropped. Recording checks compare the stored binding with
 * VehicleObservationQueue.binding for the current state.
 */
package kr.daldezo.volt

import android.Manifest
import android.content.Intent
import android.os.Build

object VehicleLinkPolicy {
    const val OBSERVATION_INTERVAL_MS = 5_000L

    private val RESTORE_ACTIONS = setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
    )

    /**
     * API 31 and up needs the Bluetooth permissions. API 29 and 30 need fine and background
     * location, and older levels need fine location only.
     */
    fun radioPermissions(sdk: Int): Array<String> = when {
        sdk >= Build.VERSION_CODES.S ->
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        sdk >= Build.VERSION_CODES.Q ->
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            )
        else ->
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
    }

    /**
     * On API 33, for example, the result is BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
     * POST_NOTIFICATIONS.
     */
    fun requestedPermissions(sdk: Int): Array<String> = buildList {
        // Background location is not requested together with fine location on API 30.
        if (sdk == Build.VERSION_CODES.R) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            addAll(radioPermissions(sdk))
        }
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    /**
     * The linked VIN must be non-empty, equal the selected VIN and pass validVin. Login and broker
     * settings must also be present.
     */
    fun mayResume(state: SecureSettings.State): Boolean {
        return state.vehicleLinkEnabled &&
            state.baseUrl.isNotEmpty() &&
            state.session.isNotEmpty() &&
            state.vehicleLinkVin.isNotEmpty() &&
            state.vehicleLinkVin == state.selectedVin &&
            WidgetCommand.validVin(state.vehicleLinkVin)
    }

    fun mayRestore(
        action: String?,
        state: SecureSettings.State,
        permissionsGranted: Boolean,
    ): Boolean {
        return action in RESTORE_ACTIONS &&
            permissionsGranted &&
            mayResume(state)
    }

    /**
     * The window is inclusive and only forward in time. With now 20_000, receivedAt 10_000 passes,
     * 9_000 fails, and a future receivedAt fails.
     */
    fun hasFreshObservation(now: Long, receivedAt: Long): Boolean {
        return now - receivedAt in 0..10_000
    }

    /**
     * Only 400, 413 and 422 mean the upload is discarded. Other statuses, such as 500, return
     * false.
     */
    fun discardUpload(status: Int): Boolean {
        return status in setOf(400, 413, 422)
    }

    fun mayRecord(state: SecureSettings.State): Boolean {
        return state.tripRecordingKnown &&
            state.tripRecordingEnabled &&
            state.tripRecordingVin == state.vehicleLinkVin &&
            state.tripRecordingBinding ==
            VehicleObservationQueue.binding(state)
    }

    /**
     * Both the revision and the binding must still match, so a status that arrives after either
     * has changed is not applied.
     */
    fun mayApplyRecordingStatus(
        expectedRevision: Long,
        currentRevision: Long,
        expectedBinding: String,
        state: SecureSettings.State,
    ): Boolean {
        return expectedRevision == currentRevision &&
            expectedBinding ==
            VehicleObservationQueue.binding(state)
    }

    /**
     * With the same gear and lastAt 1_000, now 5_999 gives false and 6_000 gives true. A gear
     * change, or no earlier observation, always gives true.
     */
    fun shouldPersistObservation(
        lastAt: Long?,
        lastGear: String?,
        now: Long,
        gear: String,
    ): Boolean {
        return lastAt == null || gear != lastGear ||
            now - lastAt >= OBSERVATION_INTERVAL_MS
    }
}
