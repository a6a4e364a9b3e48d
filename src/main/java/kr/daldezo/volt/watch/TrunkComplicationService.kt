/*
 * Publishes the one-tap rear trunk complication through the shared base.
 */
package kr.daldezo.volt.watch

import kr.daldezo.volt.wear.WearProtocol.Action

class TrunkComplicationService : ActionComplicationService(Action.REAR_TRUNK, "트렁크")
