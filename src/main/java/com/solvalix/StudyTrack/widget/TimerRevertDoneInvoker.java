package com.solvalix.StudyTrack.widget;

import Tc.Scope;

/**
 * Supplier that passes the captured scope and join to TimerWidgetProvider.markRevertDone.
 */
public final class TimerRevertDoneInvoker implements Sc.Supplier {
    public final Scope timerArg;
    public final TimerWidgetProvider.Join join;

    public TimerRevertDoneInvoker(Scope timerArg, TimerWidgetProvider.Join join) {
        this.timerArg = timerArg;
        this.join = join;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.markRevertDone(this.timerArg, this.join);
    }
}
