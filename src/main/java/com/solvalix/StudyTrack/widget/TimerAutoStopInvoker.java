/*
 * Wraps a Kotlin Function0; invoking it passes the wrapped action to
 * TimerWidgetProvider.invokeAutoStopTask and returns that call's result.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

/**
 * Supplier that hands its action to TimerWidgetProvider.invokeAutoStopTask.
 */
public final class TimerAutoStopInvoker implements Function0 {
    public final Function0 action;

    public TimerAutoStopInvoker(Function0 action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.invokeAutoStopTask(this.action);
    }
}
