/*
 * Function0 that holds a TimerWidgetProvider.Join and, on invoke, returns whatever
 * TimerWidgetProvider.doneCountdownJoin yields for that same join.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

public final class TimerCountdownJoinInvoker implements Function0 {
    public final TimerWidgetProvider.Join join;

    public TimerCountdownJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.doneCountdownJoin(this.join);
    }
}
