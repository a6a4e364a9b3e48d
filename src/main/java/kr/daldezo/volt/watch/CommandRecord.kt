package kr.daldezo.volt.watch

import java.util.UUID
import kr.daldezo.volt.wear.WearProtocol.Action
import kr.daldezo.volt.wear.WearProtocol.Phase

/** A Watch-started command and its current phase. */
data class CommandRecord(
  val commandId: UUID,
  val phoneNode: String,
  val requestId: UUID,
  val vehicleName: String,
  val action: Action,
  val startedAt: Long,
  val phase: Phase = Phase.RUNNING,
)
