/*
 * Links complication taps back into WatchActivity. tap writes the action name into both the data
 * URI and an extra. consume later reads that extra once and maps it back to an Action.
 */
package kr.daldezo.volt.watch

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import kr.daldezo.volt.wear.WearProtocol.Action

/**
 * Builds the tap intents of the action complications and parses their extra back. Only the
 * trunk/horn actions in [complications] are accepted.
 */
internal object WatchActionEntry {
  private const val EXTRA = "volt_complication_action"

  val complications = setOf(Action.FRONT_TRUNK, Action.REAR_TRUNK, Action.HORN)

  fun icon(action: Action): Int =
    when (action) {
      Action.FRONT_TRUNK -> R.drawable.ic_front_trunk
      Action.REAR_TRUNK -> R.drawable.ic_rear_trunk
      Action.HORN -> R.drawable.ic_horn
      Action.LOCK -> R.drawable.ic_lock
      Action.UNLOCK -> R.drawable.ic_unlock
    }

  fun tap(context: Context, action: Action): PendingIntent {
    require(action in complications)
    // The per-action data URI keeps the intents distinct. The flags bring an existing
    // WatchActivity to the top instead of stacking a new one.
    val intent =
      Intent(context, WatchActivity::class.java)
        .setData(Uri.parse("volt-watch://action/${action.name}"))
        .putExtra(EXTRA, action.name)
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
    // The request code action.wire, together with UPDATE_CURRENT, gives each action its own
    // PendingIntent that is refreshed rather than duplicated.
    return PendingIntent.getActivity(
      context,
      action.wire,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /** Consume the bounded extra exactly once so an Activity task cannot repeat an old tap. */
  fun consume(intent: Intent): Action? {
    val raw = intent.getStringExtra(EXTRA)
    // The extra is removed before parsing, so even an invalid value is discarded.
    intent.removeExtra(EXTRA)
    // A missing extra, an unknown name, or a name outside complications such as LOCK all give
    // null.
    return Action.entries.firstOrNull { it.name == raw && it in complications }
  }
}
