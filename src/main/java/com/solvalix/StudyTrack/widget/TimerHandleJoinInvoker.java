package com.solvalix.StudyTrack.widget;

/**
 * Supplier that forwards the captured join to TimerWidgetProvider.doneHandleJoin.
 */
public final class TimerHandleJoinInvoker implements Sc.Supplier {
    public final TimerWidgetProvider.Join join;

    public TimerHandleJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.doneHandleJoin(this.join);
    }
}
