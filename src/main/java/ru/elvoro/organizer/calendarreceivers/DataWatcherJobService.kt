/*
 * Watches the calendar provider for data changes through JobScheduler. scheduleJob registers a job
 * that triggers on the calendar content URI and its descendants. When it fires, onStartJob runs
 * the change check and then registers the job again. Content-triggered jobs fire only once, so
 * that re-registration keeps the watch alive, and scheduleJob must be called once to start it.
 */
package ru.elvoro.organizer.calendarreceivers

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.provider.CalendarContract

import ru.elvoro.organizer.DataChangedDetector

/**
 * Обработчик сигнала JobService об изменении данных в календаре.
 */
class DataWatcherJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (params == null) return false
        DataChangedDetector.checkChanges(this)
        scheduleJob(this)
        // Returning false reports that the work finished synchronously, so jobFinished is not
        // needed.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job if it is stopped while running.
        return true
    }

    companion object {
        /**
         * Scheduling with a fixed id replaces any pending job with this id instead of adding a
         * second one.
         */
        const val JOB_ID = 1

        fun scheduleJob(context: Context) {
            val builder = JobInfo.Builder(JOB_ID, ComponentName(context, DataWatcherJobService::class.java))
            builder.addTriggerContentUri(
                    JobInfo.TriggerContentUri(
                            CalendarContract.CONTENT_URI,
                            JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                    )
            )

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())
        }
    }

}
