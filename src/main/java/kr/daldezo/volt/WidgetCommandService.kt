/*
 * Runs one widget-triggered vehicle command as a short foreground service. onStartCommand claims
 * the gate, goes foreground, marks the widget as running, arms a timeout and hands the work to a
 * single background thread. The worker reads the stored settings, checks login and vehicle,
 * fetches telemetry through NativeBridge, refuses while the car is driving, then posts the command
 * and maps the reply to a result. Worker results and timeouts all end in finish, which runs on the
 * main thread and acts only once per command.
 */
package kr.daldezo.volt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.RemoteViews
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class WidgetCommandService : Service() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Taken by a successful tryStart and released by finish or onDestroy, so a start that arrives
     * while a command is running is turned away instead of being queued.
     */
    private val gate = WidgetExecutionGate()
    /**
     * The worker result and a timeout can both post a finish; this flag lets only the first one
     * update the widget and stop the service.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Set by timeouts and onDestroy; execute reads it just before the POST, so a cancelled command
     * is not sent after the telemetry check.
     */
    private val cancelled = AtomicBoolean(false)
    private var active: Future<*>? = null
    private var currentAction: WidgetAction? = null
    private var currentWidgetId = 0
    /**
     * Posted on the main looper for COMMAND_TIMEOUT_MS (160 000 ms, or 160 s) and removed by
     * finish; if it fires first, the command ends as FAILED.
     */
    private val timeout = Runnable { cancelAndFinish() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager().createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.widget_notification_channel), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = WidgetAction.fromKey(intent?.getStringExtra(WidgetAction.EXTRA_ACTION))
        val appWidgetId = intent?.getIntExtra(WidgetAction.EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Only one widget command runs at a time.
        if (!gate.tryStart()) return START_NOT_STICKY
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before the extras are validated.
        try {
            startForegroundNow(action)
        } catch (_: RuntimeException) {
            // If going foreground throws, the widget still shows the failure when its target is
            // known, and the gate is released so later taps can run.
            if (action != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidget(action, appWidgetId, R.string.widget_failed)
            }
            gate.finish()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The service is already in the foreground here, so its notification must be removed
        // before stopping.
        if (action == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            gate.finish()
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // These fields are reset because a stopped instance can still take the next start before
        // it is destroyed.
        finished.set(false)
        cancelled.set(false)
        currentAction = action
        currentWidgetId = appWidgetId
        updateWidget(action, appWidgetId, R.string.widget_running)
        handler.postDelayed(timeout, COMMAND_TIMEOUT_MS)
        // execute runs on the executor thread, and finish moves the result back onto the main
        // thread.
        active = executor.submit { finish(execute(action, appWidgetId)) }
        return START_NOT_STICKY
    }

    /**
     * Cancels and interrupts any running work and frees the gate without updating the widget.
     */
    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        cancelled.set(true)
        active?.cancel(true)
        active = null
        executor.shutdownNow()
        gate.finish()
        super.onDestroy()
    }

    /**
     * A system timeout of the short foreground service ends the command the same way as the local
     * timeout.
     */
    override fun onTimeout(startId: Int) {
        cancelAndFinish()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        cancelAndFinish()
    }

    /**
     * The checks run cheapest first. For example, an empty session returns LOGIN_REQUIRED before
     * any network call is made.
     */
    private fun execute(action: WidgetAction, appWidgetId: Int): WidgetCommandResult {
        updateWidget(action, appWidgetId, R.string.widget_running)
        val settings = SecureSettings(applicationContext)
        val state = settings.read()
        if (state.baseUrl.isEmpty() || state.session.isEmpty()) return WidgetCommandResult.LOGIN_REQUIRED
        if (!WidgetCommand.validVin(state.selectedVin) || state.selectedVin.isEmpty()) return WidgetCommandResult.VEHICLE_REQUIRED
        val telemetry = dispatch(state, "GET", "/api/telemetry?vin=${state.selectedVin}")
        // A failed dispatch yields status 0, which is outside 200..299, so it goes through failure
        // like an HTTP error does.
        if (telemetry.optInt("status") !in 200..299) return failure(settings, telemetry)
        if (WidgetCommand.isDriving(telemetry)) return WidgetCommandResult.PARK_REQUIRED
        // This is the last check before the command is sent. It catches a timeout that hit during
        // the telemetry call.
        if (!WidgetCommand.canSendCommand(cancelled.get(), Thread.currentThread().isInterrupted)) return WidgetCommandResult.FAILED
        val response = dispatch(state, "POST", "/api/execute", WidgetCommand.body(action, state.selectedVin))
        return if (WidgetCommand.commandAccepted(response)) WidgetCommandResult.DONE else failure(settings, response)
    }

    /**
     * Any exception, whether from the bridge or from parsing its reply, becomes {"status":0}.
     */
    private fun dispatch(state: SecureSettings.State, method: String, path: String, body: JSONObject? = null): JSONObject = runCatching {
        val request = JSONObject().put("base_url", state.baseUrl).put("session", state.session).put("method", method).put("path", path)
        if (body != null) request.put("body", body)
        JSONObject(NativeBridge.dispatch(request.toString()))
    }.getOrDefault(JSONObject().put("status", 0))

    private fun failure(settings: SecureSettings, response: JSONObject): WidgetCommandResult {
        val data = response.optJSONObject("data")
        // With no data object, the error is null and the in-check is false. So only a 401 carrying
        // one of these two errors clears the login.
        if (response.optInt("status") == 401 && data?.optString("error") in listOf("invalid_session", "refresh_rejected")) {
            // Clear the session and ticket (the login), keep the rest.
            settings.update { it.copy(session = "", ticket = "") }
            return WidgetCommandResult.LOGIN_REQUIRED
        }
        // A missing error becomes the empty string before it is mapped to a result.
        return WidgetCommand.failureResult(data?.optString("error").orEmpty())
    }

    private fun updateWidget(action: WidgetAction, appWidgetId: Int, statusRes: Int) {
        val status = getString(statusRes)
        val views = RemoteViews(packageName, R.layout.widget_control).apply {
            setImageViewResource(R.id.widget_icon, action.icon)
            setTextViewText(R.id.widget_label, WidgetCommand.label(action, status))
            setContentDescription(R.id.widget_root, "${action.title}, $status")
        }
        // The partial update changes only the icon, label and description, and leaves the rest of
        // the widget's views as they were.
        AppWidgetManager.getInstance(this).partiallyUpdateAppWidget(appWidgetId, views)
    }

    private fun startForegroundNow(action: WidgetAction?) {
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.widget_notification_title))
            .setContentText(action?.let { getString(R.string.widget_notification_running, it.title) } ?: getString(R.string.widget_running))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
        // From API 34, the short-service foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun finish(result: WidgetCommandResult) {
        handler.post {
            // Runs on the main thread, so it is ordered with the timeout callback, and
            // compareAndSet lets only the first caller continue.
            if (!finished.compareAndSet(false, true)) return@post
            handler.removeCallbacks(timeout)
            active?.cancel(true)
            currentAction?.let { action ->
                if (currentWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) updateWidget(action, currentWidgetId, result.label)
            }
            gate.finish()
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            // stopSelf() without a start id stops the service whatever starts came after.
            stopSelf()
        }
    }

    /**
     * The flag and the interrupt keep the worker from posting the command. Its later finish is
     * then ignored because finished is already set.
     */
    private fun cancelAndFinish() {
        cancelled.set(true)
        active?.cancel(true)
        finish(WidgetCommandResult.FAILED)
    }

    private fun notificationManager(): NotificationManager = getSystemService(NotificationManager::class.java)

    companion object {
        private const val CHANNEL_ID = "volt_widget_command"
        private const val NOTIFICATION_ID = 8110
        private const val COMMAND_TIMEOUT_MS = 160_000L

        internal fun start(context: Context, action: WidgetAction, appWidgetId: Int) {
            val intent = Intent(context, WidgetCommandService::class.java)
                .putExtra(WidgetAction.EXTRA_ACTION, action.key)
                .putExtra(WidgetAction.EXTRA_WIDGET_ID, appWidgetId)
            // startForegroundService can throw, for example when a background start is not
            // allowed; since the service never runs, the widget is marked as failed here.
            runCatching { context.startForegroundService(intent) }.onFailure {
                updateFailure(context, action, appWidgetId)
            }
        }

        // Builds the same failed view as updateWidget but uses a Context, because no service
        // instance exists on this path.
        private fun updateFailure(context: Context, action: WidgetAction, appWidgetId: Int) {
            val status = context.getString(R.string.widget_failed)
            val views = RemoteViews(context.packageName, R.layout.widget_control).apply {
                setImageViewResource(R.id.widget_icon, action.icon)
                setTextViewText(R.id.widget_label, WidgetCommand.label(action, status))
                setContentDescription(R.id.widget_root, "${action.title}, $status")
            }
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views)
        }
    }
}
