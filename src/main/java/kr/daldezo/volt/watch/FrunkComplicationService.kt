/*
 * Publishes the one-tap front trunk complication through the shared base.
 */
package kr.daldezo.volt.watch

import kr.daldezo.volt.wear.WearProtocol.Action

class FrunkComplicationService : ActionComplicationService(Action.FRONT_TRUNK, "프렁크")
