package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Supplier that passes the captured scope and join to TimerWidgetProvider.markRevertDone.
 */
public final class TimerRevertDoneInvoker implements Function0 {
    public final Ref.BooleanRef timerArg;
    public final TimerWidgetProvider.Join join;

    public TimerRevertDoneInvoker(Ref.BooleanRef timerArg, TimerWidgetProvider.Join join) {
        this.timerArg = timerArg;
        this.join = join;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.markRevertDone(this.timerArg, this.join);
    }
}
