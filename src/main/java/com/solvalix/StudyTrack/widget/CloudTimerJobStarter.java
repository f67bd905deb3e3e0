/*
 * Runnable that holds a CloudTimerJobService and its JobParameters and, when run, hands both to
 * CloudTimerJobService.runDrain.
 */
package com.solvalix.StudyTrack.widget;

import android.app.job.JobParameters;

public final class CloudTimerJobStarter implements Runnable {
    public final CloudTimerJobService service;
    public final JobParameters jobParameters;

    public CloudTimerJobStarter(CloudTimerJobService service, JobParameters jobParameters) {
        this.service = service;
        this.jobParameters = jobParameters;
    }

    @Override
    public final void run() {
        CloudTimerJobService.runDrain(this.service, this.jobParameters);
    }
}
