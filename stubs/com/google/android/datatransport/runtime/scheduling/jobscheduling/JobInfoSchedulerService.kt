// Stand-in for the transport runtime's job service (served only as an Android archive): a JobService.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    /**
     * Does no work and never calls jobFinished, unlike the real service.
     */
    override fun onStartJob(params: JobParameters) = true

    override fun onStopJob(params: JobParameters) = false
}
