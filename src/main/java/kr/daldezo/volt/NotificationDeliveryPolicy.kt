/*
 * Delivery may run only when it is enabled, bound to the selected VIN and the current observation
 * binding, and an inbox scope exists.
 */
package kr.daldezo.volt

object NotificationDeliveryPolicy {
    fun binding(state: SecureSettings.State): String = VehicleObservationQueue.binding(state)

    fun mayRun(state: SecureSettings.State): Boolean =
        state.notificationDeliveryEnabled &&
            state.notificationDeliveryVin == state.selectedVin &&
            state.notificationDeliveryBinding == binding(state) &&
            NotificationInboxPolicy.scope(state) != null
}
