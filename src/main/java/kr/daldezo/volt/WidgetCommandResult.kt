/*
 * Lists the possible outcomes of a widget command, each tied to the string resource shown to the
 * user; WidgetCommand.failureResult produces only the failure entries, not DONE, LOGIN_REQUIRED or
 * VEHICLE_REQUIRED.
 */
package kr.daldezo.volt

import androidx.annotation.StringRes

enum class WidgetCommandResult(@param:StringRes val label: Int) {
    DONE(R.string.widget_done),
    FAILED(R.string.widget_failed),
    LOGIN_REQUIRED(R.string.widget_login_required),
    VEHICLE_REQUIRED(R.string.widget_vehicle_required),
    PARK_REQUIRED(R.string.widget_park_required),
    VEHICLE_UNAVAILABLE(R.string.widget_vehicle_unavailable),
    VIRTUAL_KEY_REQUIRED(R.string.widget_virtual_key_required),
    BILLING_REQUIRED(R.string.widget_billing_required),
    PERMISSION_REQUIRED(R.string.widget_permission_required),
    RETRY_LATER(R.string.widget_retry_later),
    SERVER_UNAVAILABLE(R.string.widget_server_unavailable),
}
