package com.solvalix.StudyTrack.widget;

/**
 * Supplier that forwards the captured join to TimerWidgetProvider.doneCountdownJoin.
 */
public final class TimerCountdownJoinInvoker implements Sc.Supplier {
    public final TimerWidgetProvider.Join join;

    public TimerCountdownJoinInvoker(TimerWidgetProvider.Join join) {
        this.join = join;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.doneCountdownJoin(this.join);
    }
}
