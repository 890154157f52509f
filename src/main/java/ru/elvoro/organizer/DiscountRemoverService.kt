package ru.elvoro.organizer

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService

class DiscountRemoverService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        AppTasks.run(this, 16)
        AppTasks.run(this, 17)
    }

    companion object {
        fun schedule(context: Context, triggerAt: Long) {
            val cn = ComponentName(context, DiscountRemoverService::class.java)
            val hour = 60 * 60 * 1000L
            // the job may start up to an hour before the deadline
            val earliestAt = triggerAt - hour
            // the builder takes delays from now, not times
            val now = System.currentTimeMillis()
            val job = JobInfo.Builder(0, cn).setRequiresDeviceIdle(false)
                .setOverrideDeadline(maxOf(0, triggerAt - now)).setMinimumLatency(maxOf(0, earliestAt - now)).build()
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // a JobIntentService handles only enqueued work
            js.enqueue(job, JobWorkItem(Intent()))
        }
    }
}
