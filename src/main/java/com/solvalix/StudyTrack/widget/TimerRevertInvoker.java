package com.solvalix.StudyTrack.widget;

/**
 * Supplier that hands its action to TimerWidgetProvider.invokeRevertTask.
 */
public final class TimerRevertInvoker implements Sc.Supplier {
    public final Sc.Supplier action;

    public TimerRevertInvoker(Sc.Supplier action) {
        this.action = action;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.invokeRevertTask(this.action);
    }
}
