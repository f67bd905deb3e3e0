/*
 * Static helper that returns the service's snoozed notifications by calling
 * getSnoozedNotifications on it.
 */
package app.blocker;

import android.service.notification.StatusBarNotification;

import com.solvalix.StudyTrack.blocker.NotificationHoldService;

public abstract class SnoozedNotificationsReader {
    public static StatusBarNotification[] getSnoozedNotifications(NotificationHoldService service) {
        return service.getSnoozedNotifications();
    }
}
