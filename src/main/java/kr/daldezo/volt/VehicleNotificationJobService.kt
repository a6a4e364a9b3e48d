/*
 * Runs notification sync as a scheduled job on one background thread. activeParams holds the
 * current run, so the worker calls jobFinished only for a run that was not stopped or destroyed in
 * the meantime. If the policy or notification permission fails, notifications are disabled and no
 * work starts.
 */
package kr.daldezo.volt

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors

class VehicleNotificationJobService : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var activeParams: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val state = SecureSettings(this).read()
        if (
            !NotificationDeliveryPolicy.mayRun(state) ||
            !VehicleNotificationService.notificationsAllowed(this)
        ) {
            VehicleNotificationService.disable(this)
            // Returning false tells the scheduler that no work continues for this job.
            return false
        }
        activeParams = params
        worker.execute {
            VehicleNotificationSync.sync(this)
            if (activeParams == params) {
                activeParams = null
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (activeParams == params) activeParams = null
        // Returning true asks the scheduler to run the stopped job again later.
        return true
    }

    override fun onDestroy() {
        activeParams = null
        // shutdownNow interrupts a sync that is still running, and clearing activeParams first
        // stops it from calling jobFinished.
        worker.shutdownNow()
        super.onDestroy()
    }
}
