package com.solvalix.StudyTrack.widget;

/**
 * Supplier that forwards the captured join to TimerWidgetProvider.doneAutoStopJoin.
 */
public final class TimerAutoStopJoinInvoker implements Sc.Supplier {
    public final TimerWidgetProvider.Join join;

    public TimerAutoStopJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.doneAutoStopJoin(this.join);
    }
}
