/*
 * Connects to paired devices over the Wear Data Layer. start registers a listener for response
 * messages, then a capability listener, and reports through ready whether both registrations
 * succeeded. stop advances the shared epoch and unregisters both listeners. Each asynchronous
 * result compares the epoch captured at call time, so results from an earlier session are dropped.
 * phones lists reachable nodes that have the capability, and send delivers an encoded request and
 * reports only failure.
 */
package kr.daldezo.volt.watch

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kr.daldezo.volt.wear.WearProtocol

/** Wear Data Layer transport. Incoming messages and capability changes are posted to the main thread.
  * Callbacks check the start epoch so that those from a stopped session are ignored.
  * Message payloads are copied before they are posted. */
internal class WearLink(context: Context) : WatchLink {
  private val messages = Wearable.getMessageClient(context)
  private val capabilities = Wearable.getCapabilityClient(context)
  private val main = Handler(Looper.getMainLooper())
  private var messageListener: MessageClient.OnMessageReceivedListener? = null
  private var capabilityListener: CapabilityClient.OnCapabilityChangedListener? = null
  private var epoch = 0

  override fun start(message: (String, String, ByteArray) -> Unit, changed: () -> Unit, ready: (Boolean) -> Unit) {
    stop()
    // Every callback in this session checks against this value, so a later start or stop makes all
    // of them stale.
    val generation = ++epoch
    val listener = MessageClient.OnMessageReceivedListener { event ->
      if (event.path == WearProtocol.RESPONSE_PATH && event.data.size <= WearProtocol.MAX_BYTES) {
        val node = event.sourceNodeId
        val path = event.path
        val data = event.data.copyOf()
        main.post { if (generation == epoch) message(node, path, data) }
      }
    }
    val capability = CapabilityClient.OnCapabilityChangedListener { main.post { if (generation == epoch) changed() } }
    messageListener = listener
    capabilityListener = capability
    // The capability listener is added only after this one succeeds, so ready(true) means both
    // listeners are registered.
    messages.addListener(listener, Uri.parse("wear://*${WearProtocol.RESPONSE_PATH}"), MessageClient.FILTER_LITERAL)
      .addOnSuccessListener {
        // A newer start or stop may already have replaced the stored listener, so this late
        // registration is undone here.
        if (generation != epoch) {
          messages.removeListener(listener)
          return@addOnSuccessListener
        }
        capabilities.addListener(capability, WearProtocol.CAPABILITY)
          .addOnSuccessListener { if (generation == epoch) ready(true) else capabilities.removeListener(capability, WearProtocol.CAPABILITY) }
          .addOnFailureListener { if (generation == epoch) ready(false) }
      }
      .addOnFailureListener { if (generation == epoch) ready(false) }
  }

  override fun stop() {
    // Incrementing before removing the listeners also invalidates callbacks already posted to the
    // main looper.
    epoch++
    messageListener?.let(messages::removeListener)
    capabilityListener?.let { capabilities.removeListener(it, WearProtocol.CAPABILITY) }
    messageListener = null
    capabilityListener = null
  }

  override fun phones(result: (List<Phone>?) -> Unit) {
    // The epoch is read without incrementing, so a stop or restart before the query completes
    // suppresses its result.
    val generation = epoch
    // On failure result gets null. If no node is reachable it gets an empty list.
    capabilities.getCapability(WearProtocol.CAPABILITY, CapabilityClient.FILTER_REACHABLE)
      .addOnSuccessListener { info -> if (generation == epoch) result(info.nodes.map { Phone(it.id, it.displayName, it.isNearby) }) }
      .addOnFailureListener { if (generation == epoch) result(null) }
  }

  override fun send(node: String, request: WearProtocol.Request, failed: () -> Unit) {
    // A successful send is not reported. failed runs only while the same session is current.
    val generation = epoch
    messages.sendMessage(node, request.kind.path, WearProtocol.encode(request))
      .addOnFailureListener { if (generation == epoch) failed() }
  }
}
