package com.solvalix.StudyTrack.widget;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Supplier that passes the shared flag and action to CloudTimerSender.runSendOnce.
 */
public final class CloudTimerSenderInvoker implements Sc.Supplier {
    public final AtomicBoolean flag;
    public final Sc.Supplier action;

    public CloudTimerSenderInvoker(AtomicBoolean flag, Sc.Supplier action) {
        this.flag = flag;
        this.action = action;
    }

    @Override // Sc.Supplier
    public final Object invoke() {
        return CloudTimerSender.runSendOnce(this.flag, this.action);
    }
}
