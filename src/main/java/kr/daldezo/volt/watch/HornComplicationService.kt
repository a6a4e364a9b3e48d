/*
 * Publishes the one-tap horn complication through the shared base.
 */
package kr.daldezo.volt.watch

import kr.daldezo.volt.wear.WearProtocol.Action

class HornComplicationService : ActionComplicationService(Action.HORN, "경적")
