package com.solvalix.StudyTrack.widget

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

/**
 * The job [CloudTimerSender.schedule] books: drains the cloud queue off the main thread and asks
 * to be rescheduled while commands are left over.
 */
class CloudTimerJobService : JobService() {

    companion object {
        private const val TAG = "StudyTrackWidget"
        private const val TIMEOUT_MS = 15_000

        /** Drains under the queue claim; another drain already holding it finishes the queue itself. */
        @JvmStatic
        fun runDrain(service: CloudTimerJobService, params: JobParameters) {
            var again = false
            try {
                if (!CloudTimerSender.beginDrain()) return
                while (true) {
                    val left = try {
                        CloudTimerSender.drain(service, TIMEOUT_MS)
                    } catch (e: Exception) {
                        Log.w(TAG, "cloud: job drain failed", e)
                        true
                    }
                    if (left) { CloudTimerSender.abortDrain(); again = true; return }
                    if (CloudTimerSender.endDrainIfEmpty(service)) return
                }
            } finally {
                service.jobFinished(params, again)
            }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        Thread(CloudTimerJobStarter(this, params)).start()
        return true
    }

    /** Stopped by the system mid-drain: run again later. */
    override fun onStopJob(params: JobParameters): Boolean = true
}
