/*
 * Runnable that stores a Context, a TimerWidgetProvider and an action and, when run, passes all
 * three to TimerWidgetProvider.runPostRevert. The fields are final and set once, so every run
 * passes the same three values.
 */
package com.solvalix.StudyTrack.widget;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class TimerUpdateTask implements Runnable {
    public final Context context;
    public final TimerWidgetProvider provider;
    public final Function0 action;

    public TimerUpdateTask(Context context, TimerWidgetProvider provider, Function0 action) {
        this.context = context;
        this.provider = provider;
        this.action = action;
    }

    @Override
    public final void run() {
        TimerWidgetProvider.runPostRevert(this.context, this.provider, this.action);
    }
}
