/*
 * Static helper that forwards a notification key and a duration to the service's
 * snoozeNotification.
 */
package app.blocker;

import com.solvalix.StudyTrack.blocker.NotificationHoldService;

public abstract class NotificationSnoozer {
    public static void snooze(NotificationHoldService service, String key, long durationMs) {
        service.snoozeNotification(key, durationMs);
    }
}
