/*
 * Kotlin Function0 that captures a shared AtomicBoolean and an action, and on each invoke passes
 * both to CloudTimerSender.runSendOnce, returning its result unchanged.
 */
package com.solvalix.StudyTrack.widget;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class CloudTimerSenderInvoker implements Function0 {
    public final AtomicBoolean flag;
    public final Function0 action;

    public CloudTimerSenderInvoker(AtomicBoolean flag, Function0 action) {
        this.flag = flag;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        return CloudTimerSender.runSendOnce(this.flag, this.action);
    }
}
