/*
 * Function0 that holds a TimerWidgetProvider.Join and, on invoke, returns whatever
 * TimerWidgetProvider.doneAutoStopJoin yields for that same join.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

public final class TimerAutoStopJoinInvoker implements Function0 {
    public final TimerWidgetProvider.Join join;

    public TimerAutoStopJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.doneAutoStopJoin(this.join);
    }
}
