/*
 * Stateless Function0 whose invoke returns the result of TimerWidgetProvider.noopStopNow.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;

public final class TimerStopNowInvoker implements Function0 {
    @Override
    public final Object invoke() {
        return TimerWidgetProvider.noopStopNow();
    }
}
