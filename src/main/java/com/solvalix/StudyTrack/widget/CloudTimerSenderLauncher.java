/*
 * Runnable that captures a Context and an action and, when run, passes them to
 * CloudTimerSender.drainQueue; it keeps no state beyond these two fields.
 */
package com.solvalix.StudyTrack.widget;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class CloudTimerSenderLauncher implements Runnable {
    public final Context context;
    public final Function0 action;

    public CloudTimerSenderLauncher(Context context, Function0 action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public final void run() {
        CloudTimerSender.drainQueue(this.context, this.action);
    }
}
