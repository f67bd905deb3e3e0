package com.solvalix.StudyTrack.widget;

import android.content.Context;

/**
 * Runnable that passes the context, provider and action to TimerWidgetProvider.runPostRevert when
 * it runs.
 */
public final class TimerUpdateTask implements Runnable {
    public final Context context;
    public final TimerWidgetProvider provider;
    public final Sc.Supplier action;

    public TimerUpdateTask(Context context, TimerWidgetProvider provider, Sc.Supplier action) {
        this.context = context;
        this.provider = provider;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TimerWidgetProvider.runPostRevert(this.context, this.provider, this.action);
    }
}
