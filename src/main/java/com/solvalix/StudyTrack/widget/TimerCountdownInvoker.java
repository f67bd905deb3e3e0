package com.solvalix.StudyTrack.widget;

/**
 * Supplier that hands its action to TimerWidgetProvider.invokeCountdownTask.
 */
public final class TimerCountdownInvoker implements Sc.Supplier {
    public final Sc.Supplier action;

    public TimerCountdownInvoker(Sc.Supplier action) {
        this.action = action;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.invokeCountdownTask(this.action);
    }
}
