/*
 * Function0 wrapping another Function0; invoking it hands the wrapped action to
 * TimerWidgetProvider.invokeCountdownTask and returns that call's result.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

public final class TimerCountdownInvoker implements Function0 {
    public final Function0 action;

    public TimerCountdownInvoker(Function0 action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.invokeCountdownTask(this.action);
    }
}
