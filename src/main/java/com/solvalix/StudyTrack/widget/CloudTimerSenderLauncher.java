package com.solvalix.StudyTrack.widget;

import android.content.Context;

/**
 * Runnable that passes the captured context and action to CloudTimerSender.drainQueue.
 */
public final class CloudTimerSenderLauncher implements Runnable {
    public final Context context;
    public final Sc.Supplier action;

    public CloudTimerSenderLauncher(Context context, Sc.Supplier action) {
        this.context = context;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CloudTimerSender.drainQueue(this.context, this.action);
    }
}
