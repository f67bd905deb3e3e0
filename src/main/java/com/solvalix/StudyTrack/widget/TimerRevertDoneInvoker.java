/*
 * Ref.BooleanRef is Kotlin's mutable box for a captured local boolean, so markRevertDone sees, and
 * can change, the same value as the code that created this invoker. Its result is returned as is.
 */
package com.solvalix.StudyTrack.widget;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Supplier that passes the captured revert-taken flag and join to
 * TimerWidgetProvider.markRevertDone.
 */
public final class TimerRevertDoneInvoker implements Function0 {
    public final Ref.BooleanRef revertTaken;
    public final TimerWidgetProvider.Join join;

    public TimerRevertDoneInvoker(Ref.BooleanRef revertTaken, TimerWidgetProvider.Join join) {
        this.revertTaken = revertTaken;
        this.join = join;
    }

    @Override
    public final Object invoke() {
        return TimerWidgetProvider.markRevertDone(this.revertTaken, this.join);
    }
}
