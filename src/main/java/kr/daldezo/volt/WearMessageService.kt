package kr.daldezo.volt

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kr.daldezo.volt.wear.WearProtocol

/** Receives the watch's requests (/volt/watch/v1 paths) and hands them to WearPhoneRuntime. */
class WearMessageService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        // A payload that does not decode for its path is dropped.
        val request = WearProtocol.decodeRequest(event.path, event.data) ?: return
        WearPhoneRuntime.handle(applicationContext, event.sourceNodeId, request)
    }
}
