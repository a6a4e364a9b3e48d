/*
 * Restarts the vehicle link service after boot or an app update, when the stored settings and
 * radio permissions allow it. An app update also makes every widget redraw first. If the system
 * refuses the service start, the restore is marked as deferred instead of failing.
 */
package kr.daldezo.volt

import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

class VehicleLinkRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            VehicleControlWidget.refreshAll(context)
        }
        val state = SecureSettings(context).read()
        // Only radioPermissions is checked, so a missing notification permission does not block a
        // restore.
        val permissionsGranted = VehicleLinkPolicy.radioPermissions(
            Build.VERSION.SDK_INT
        ).all {
            context.checkSelfPermission(it) ==
                PackageManager.PERMISSION_GRANTED
        }
        if (!VehicleLinkPolicy.mayRestore(
                intent.action,
                state,
                permissionsGranted,
            )
        ) return
        try {
            VehicleLinkService.restore(context, state.vehicleLinkVin)
        } catch (error: RuntimeException) {
            // The SDK check comes before the type test, so
            // ForegroundServiceStartNotAllowedException is only checked on API 31 and up. Any
            // other runtime error is thrown again.
            val suspended = error is SecurityException ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    error is ForegroundServiceStartNotAllowedException)
            if (!suspended) throw error
            VehicleLinkService.markRestoreDeferred(
                state.vehicleLinkVin,
            )
        }
    }
}
