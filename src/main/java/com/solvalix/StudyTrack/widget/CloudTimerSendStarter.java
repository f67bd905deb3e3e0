/*
 * Runnable capturing a CloudTimerSendService so that running it later calls
 * CloudTimerSendService.runSend on that service.
 */
package com.solvalix.StudyTrack.widget;

public final class CloudTimerSendStarter implements Runnable {
    public final CloudTimerSendService service;

    public CloudTimerSendStarter(CloudTimerSendService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CloudTimerSendService.runSend(this.service);
    }
}
