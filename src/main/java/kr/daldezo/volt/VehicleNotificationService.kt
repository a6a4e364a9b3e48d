/*
 * Keeps a foreground service polling for vehicle notification events, and backs it with a periodic
 * background job. start registers the job first and then launches the service. onCreate puts the
 * service in the foreground at once and starts one worker thread that calls sync every 15 seconds,
 * beginning immediately. Each start command and each tick recheck the delivery policy from
 * SecureSettings and the notification permission: a failing start command disables delivery, while
 * a failing tick only stops the service. The stop action on the notification and disable share one
 * teardown path: it clears the delivery settings, cancels the job and stops the service.
 */
package kr.daldezo.volt

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class VehicleNotificationService : Service() {
    /**
     * Created in onCreate and shut down in onDestroy, so it is null outside that span.
     */
    private var worker: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundNow()
        worker = Executors.newSingleThreadScheduledExecutor().apply {
            // With a fixed delay, the next run is timed from the end of the previous one, so a
            // slow sync never overlaps another on this thread.
            scheduleWithFixedDelay(::sync, 0, 15, TimeUnit.SECONDS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tapping the notification's stop action lands here and turns delivery off for good,
        // rather than only stopping the service.
        if (intent?.action == ACTION_STOP) {
            disable(this)
            return START_NOT_STICKY
        }
        // A start while delivery is not allowed tears everything down, including the job, instead
        // of leaving a foreground notification running.
        if (!NotificationDeliveryPolicy.mayRun(SecureSettings(this).read()) || !notificationsAllowed(this)) {
            disable(this)
            return START_NOT_STICKY
        }
        // Scheduling the same JOB_ID again replaces any existing job, so this keeps exactly one
        // periodic job registered.
        schedule(this)
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the time limit for the foreground service type runs out. The
     * service leaves the foreground and stops, and the scheduled job is left in place.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        // shutdownNow interrupts a sync in progress on the worker thread, if there is one.
        worker?.shutdownNow()
        worker = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun sync() {
        // This runs on the worker thread. stopSelf leads to onDestroy, which shuts the worker
        // down.
        if (!NotificationDeliveryPolicy.mayRun(SecureSettings(this).read()) || !notificationsAllowed(this)) {
            stopSelf()
            return
        }
        VehicleNotificationSync.sync(this)
    }

    /**
     * This must run soon after startForegroundService, which is why onCreate calls it first; the
     * platform fails the service if startForeground is not called in time.
     */
    private fun startForegroundNow() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "VOLT 백그라운드 알림", NotificationManager.IMPORTANCE_LOW))
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, VehicleNotificationService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("VOLT 차량 알림 확인 중")
            .setContentText("출발·정차 등 차량 이벤트를 백그라운드에서 확인합니다.")
            .setContentIntent(openApp)
            .addAction(Notification.Action.Builder(R.drawable.ic_launcher, "중지", stop).build())
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
        // The form that takes a service type exists from API 29, and the type declared here is
        // data sync.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val JOB_ID = 1448037460
        private const val CHANNEL = "volt_notification_delivery"
        private const val NOTIFICATION_ID = 8113
        private const val ACTION_STOP = "kr.daldezo.volt.notification.STOP"

        internal fun start(context: Context) {
            schedule(context)
            context.startForegroundService(Intent(context, VehicleNotificationService::class.java))
        }

        internal fun disable(context: Context) {
            SecureSettings(context).update {
                // The delivery VIN and binding are cleared, so a later enable starts afresh.
                it.copy(notificationDeliveryEnabled = false, notificationDeliveryVin = "", notificationDeliveryBinding = "")
            }
            // Cancelling the job ends the periodic restarts that schedule would otherwise keep
            // registered.
            context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
            context.stopService(Intent(context, VehicleNotificationService::class.java))
        }

        internal fun schedule(context: Context) {
            // The job repeats every 15 minutes (15 × 60,000 = 900,000 ms), needs any network, and
            // is persisted so it survives a reboot.
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, VehicleNotificationJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build()
            context.getSystemService(JobScheduler::class.java).schedule(job)
        }

        internal fun notificationsAllowed(context: Context): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Below API 33 there is no runtime notification permission, so only the app-wide
            // notifications toggle counts there.
            return (
                Build.VERSION.SDK_INT < 33 ||
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                ) &&
                manager.areNotificationsEnabled()
        }
    }
}
