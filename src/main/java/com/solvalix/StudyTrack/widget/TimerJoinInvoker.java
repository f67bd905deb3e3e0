/*
 * Function0 that holds a TimerWidgetProvider.Join and, on invoke, returns what
 * TimerWidgetProvider.doneJoin yields for that same join.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

public final class TimerJoinInvoker implements Function0 {
    public final TimerWidgetProvider.Join join;

    public TimerJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.doneJoin(this.join);
    }
}
