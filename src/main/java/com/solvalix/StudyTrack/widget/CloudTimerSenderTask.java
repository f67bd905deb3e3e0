/*
 * Runnable that carries an AtomicBoolean, a Context and an action to
 * CloudTimerSender.onSendTimeout when run. The flag reference is stored, not copied, so changes
 * made to it are visible to every holder of the same object.
 */
package com.solvalix.StudyTrack.widget;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class CloudTimerSenderTask implements Runnable {
    public final AtomicBoolean flag;
    public final Context context;
    public final Function0 action;

    public CloudTimerSenderTask(AtomicBoolean flag, Context context, Function0 action) {
        this.flag = flag;
        this.context = context;
        this.action = action;
    }

    @Override
    public final void run() {
        CloudTimerSender.onSendTimeout(this.flag, this.context, this.action);
    }
}
