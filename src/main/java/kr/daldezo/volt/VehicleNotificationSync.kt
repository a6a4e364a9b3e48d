/*
 * Runs one notification inbox sync at a time, at most once per 15 seconds, and supplies the
 * Android side of that sync. sync blocks overlapping calls with an atomic flag, throttles by
 * elapsed real time and hands NotificationInbox an AndroidPort. The port reads settings and stores
 * per-scope checkpoints in private shared preferences. It also fetches event pages through
 * NativeBridge and posts events as system notifications. Any exception thrown by the inbox sync is
 * swallowed, so callers never see it.
 */
package kr.daldezo.volt

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VehicleNotificationSync {
    private const val CHANNEL = "volt_vehicle_events"
    private const val MIN_INTERVAL_MS = 15_000L
    /**
     * The flag is held for the whole body of sync, and lastSyncAt is only read and written while
     * it is held.
     */
    private val syncing = AtomicBoolean(false)
    private var lastSyncAt: Long? = null

    fun sync(context: Context) {
        // A call that arrives while another sync runs returns at once instead of waiting.
        if (!syncing.compareAndSet(false, true)) return
        try {
            val now = SystemClock.elapsedRealtime()
            // This uses a monotonic clock, so wall-clock changes do not affect the throttle.
            // Example: a run at 100,000 ms blocks a call at 110,000 (a gap of 10,000 < 15,000) but
            // allows one at 115,000.
            if (lastSyncAt?.let { now - it < MIN_INTERVAL_MS } == true) return
            // The time is stamped before the run, so a failed sync still counts toward the
            // interval.
            lastSyncAt = now
            runCatching {
                NotificationInbox(AndroidPort(context.applicationContext)).sync()
            }
        } finally {
            // The flag is released in finally, so an early return or an exception never leaves
            // syncing stuck at true.
            syncing.set(false)
        }
    }

    private class AndroidPort(private val context: Context) : NotificationInbox.Port {
        private val settings = SecureSettings(context)
        /**
         * Keys are prefixed with the scope, which gives each scope its own cursor and seen list.
         */
        private val preferences = context.getSharedPreferences("volt_notification_inbox", Context.MODE_PRIVATE)
        private val manager = context.getSystemService(NotificationManager::class.java)

        override fun state(): SecureSettings.State = settings.read()

        /**
         * A stored cursor that decimal rejects falls back to "0". A seen list that fails to parse,
         * or that holds more than MAX_SEEN entries, is dropped to an empty list rather than
         * trimmed.
         */
        override fun checkpoint(scope: String) = NotificationInboxPolicy.Checkpoint(
            cursor = NotificationInboxPolicy.decimal(preferences.getString("$scope.cursor", "0")) ?: "0",
            seen = runCatching {
                val values = JSONArray(preferences.getString("$scope.seen", "[]"))
                if (values.length() > NotificationInboxPolicy.MAX_SEEN) emptyList()
                else List(values.length()) { values.getString(it) }
            }.getOrDefault(emptyList()),
        )

        /**
         * commit writes synchronously and reports whether the write succeeded, and that result is
         * the returned Boolean.
         */
        override fun save(scope: String, checkpoint: NotificationInboxPolicy.Checkpoint): Boolean =
            preferences.edit()
                .putString("$scope.cursor", checkpoint.cursor)
                .putString("$scope.seen", JSONArray(checkpoint.seen).toString())
                .commit()

        @Throws(JSONException::class)
        override fun fetch(state: SecureSettings.State, after: String): Map<String, Any?>? {
            // The request is a JSON envelope passed to NativeBridge.dispatch, and the reply is
            // parsed as an object with status and data. The VIN and the after value are placed
            // directly into the query string.
            val response = JSONObject(NativeBridge.dispatch(JSONObject()
                .put("base_url", state.baseUrl)
                .put("session", state.session)
                .put("method", "GET")
                .put("path", "/api/notifications?vin=${state.selectedVin}&after=$after")
                .toString()))
            val status = response.optInt("status")
            // A non-2xx status, a missing data object, an events value that is not an array, or
            // more than MAX_ROWS events each yield null instead of a partial page.
            if (status !in 200..299) return null
            val page = response.optJSONObject("data") ?: return null
            val rawEvents = page.opt("events") as? JSONArray ?: return null
            if (rawEvents.length() > NotificationInboxPolicy.MAX_ROWS) return null
            // If any element is not a JSON object, the inline return null exits fetch itself with
            // null. Each event keeps only the six listed keys, and a missing key maps to null.
            val events = List<Map<String, Any?>>(rawEvents.length()) { index ->
                (0..<rawEvents.length()).associateWith { rawEvents.optJSONObject(it) ?: return null }.let { items ->
                    listOf("id", "sequence", "at", "kind", "title", "message").associateWith { items[index]?.opt(it) }
                }
            }
            // Page fields are passed through without checks, and opt gives null for any that are
            // absent.
            return mapOf(
                "next_cursor" to page.opt("next_cursor"),
                "read_through" to page.opt("read_through"),
                "has_more" to page.opt("has_more"),
                "truncated" to page.opt("truncated"),
                "events" to events,
            )
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun post(tag: String, event: NotificationInboxPolicy.Event): Boolean {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this can run on every post.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "VOLT 차량 알림", NotificationManager.IMPORTANCE_DEFAULT),
            )
            // Nothing is posted, and false is returned, when the permission is missing on API 33+,
            // notifications are off for the whole app, or the user has set this channel's
            // importance to none.
            if (
                (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) ||
                !manager.areNotificationsEnabled() ||
                manager.getNotificationChannel(CHANNEL)?.importance ==
                    NotificationManager.IMPORTANCE_NONE
            ) return false
            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(event.title)
                .setContentText(event.message)
                .setStyle(Notification.BigTextStyle().bigText(event.message))
                .setWhen(event.at)
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
            return try {
                // The scope is recomputed from the current settings just before posting. Nothing
                // is posted if the scope is gone, if the tag no longer matches this scope and
                // event id, or if the thread was interrupted.
                val scope = NotificationInboxPolicy.scope(state())
                if (scope == null || tag != NotificationInboxPolicy.tag(scope, event.id) ||
                    Thread.currentThread().isInterrupted
                ) return false
                // The notification id is always 0, so the tag alone identifies the notification,
                // and posting the same tag again replaces the earlier one. setOnlyAlertOnce keeps
                // such replacements quiet.
                manager.notify(tag, 0, notification)
                true
            } catch (e: SecurityException) {
                false
            }
        }
    }

}
