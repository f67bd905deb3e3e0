package com.solvalix.StudyTrack.widget;

/**
 * Supplier that hands its action to TimerWidgetProvider.invokeAutoStopTask.
 */
public final class TimerWrapInvoker implements Sc.Supplier {
    public final Sc.Supplier action;

    public TimerWrapInvoker(Sc.Supplier action) {
        this.action = action;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.invokeAutoStopTask(this.action);
    }
}
