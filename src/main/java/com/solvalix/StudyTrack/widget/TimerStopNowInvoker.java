package com.solvalix.StudyTrack.widget;

/**
 * Stateless supplier that returns TimerWidgetProvider.noopStopNow's result.
 */
public final class TimerStopNowInvoker implements Sc.Supplier {
    @Override // Sc.Supplier
    public final Object invoke() {
        return TimerWidgetProvider.noopStopNow();
    }
}
