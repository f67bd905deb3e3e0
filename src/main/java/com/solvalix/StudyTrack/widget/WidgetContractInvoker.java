/*
 * Function0 that captures an AtomicBoolean, a BroadcastReceiver and its PendingResult and, on
 * invoke, passes them to WidgetContractKt.finishPendingOnce, returning that result. A
 * PendingResult comes from goAsync and must be finished for the broadcast to complete, and the
 * shared flag travels with it.
 */
package com.solvalix.StudyTrack.widget;

import android.content.BroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class WidgetContractInvoker implements Function0 {
    public final AtomicBoolean flag;
    public final BroadcastReceiver receiver;
    public final BroadcastReceiver.PendingResult pendingResult;

    public WidgetContractInvoker(AtomicBoolean flag, BroadcastReceiver receiver, BroadcastReceiver.PendingResult pendingResult) {
        this.flag = flag;
        this.receiver = receiver;
        this.pendingResult = pendingResult;
    }

    @Override
    public final Object invoke() {
        return WidgetContractKt.finishPendingOnce(this.flag, this.receiver, this.pendingResult);
    }
}
