/*
 * Value rendered by the watch UI; defaults give the loading screen with no phones, snapshot,
 * pending preparation or command known.
 */
package kr.daldezo.volt.watch

import kr.daldezo.volt.wear.WearProtocol

data class WatchState(
    val screen: Screen = Screen.LOADING,
    val phones: List<Phone> = emptyList(),
    val phoneNode: String? = null,
    val snapshot: WearProtocol.Snapshot? = null,
    val preparation: WearProtocol.Preparation? = null,
    val expiresAt: Long = 0,
    val command: CommandRecord? = null,
    val code: WearProtocol.Code? = null,
    val wake: Boolean = false
)
