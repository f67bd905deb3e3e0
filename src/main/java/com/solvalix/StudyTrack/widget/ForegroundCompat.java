/*
 * Static helper that calls the three-argument startForeground, which takes a foreground service
 * type and exists from API level 29.
 */
package com.solvalix.StudyTrack.widget;

import android.app.Notification;

public abstract class ForegroundCompat {
    public static void startForegroundCompat(CloudTimerSendService service, int notificationId, Notification notification, int type) {
        service.startForeground(notificationId, notification, type);
    }
}
