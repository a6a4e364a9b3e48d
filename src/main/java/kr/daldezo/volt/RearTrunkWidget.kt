package kr.daldezo.volt

/**
 * Declares no members, so all behavior comes from VehicleControlWidget.
 */
class RearTrunkWidget : VehicleControlWidget()
