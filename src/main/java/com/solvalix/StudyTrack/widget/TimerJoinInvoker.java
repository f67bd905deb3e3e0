package com.solvalix.StudyTrack.widget;

/**
 * Supplier that forwards the captured join to TimerWidgetProvider.doneJoin.
 */
public final class TimerJoinInvoker implements Sc.Supplier {
    public final TimerWidgetProvider.Join join;

    public TimerJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.doneJoin(this.join);
    }
}
