/*
 * Wraps a NotificationHoldService so that running this task calls NotificationHoldService.refresh
 * on it, wherever a Runnable is expected.
 */
package app.blocker;

import com.solvalix.StudyTrack.blocker.NotificationHoldService;

public final class NotificationHoldRunnable implements Runnable {
    public final NotificationHoldService service;

    public NotificationHoldRunnable(NotificationHoldService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        NotificationHoldService.refresh(this.service);
    }
}
