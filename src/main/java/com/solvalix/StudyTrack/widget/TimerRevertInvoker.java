/*
 * Function0 wrapping another Function0; invoking it hands the wrapped action to
 * TimerWidgetProvider.invokeRevertTask and returns that call's result.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

public final class TimerRevertInvoker implements Function0 {
    public final Function0 action;

    public TimerRevertInvoker(Function0 action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.invokeRevertTask(this.action);
    }
}
