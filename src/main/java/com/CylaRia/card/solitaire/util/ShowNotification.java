/*
 * Broadcast receiver that NotificationHelper's alarm triggers. It posts the notification parceled
 * in the intent and logs an analytics event; if repeats remain and the delay is positive, it
 * builds a new notification and schedules it again with the same delay.
 */
package com.CylaRia.card.solitaire.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CylaRia.solitaire.R;

public class ShowNotification extends BroadcastReceiver {
    public static String notificationIdKey = "notification-id";
    public static String notificationKey = "notification";
    public static String timesKey = "notification-times";
    public static String delayKey = "notification-delay";

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra(notificationIdKey, 0);
        // The stored count includes this delivery: 3 leaves 2 and reschedules with 2, while 1
        // leaves 0 and ends the chain. A missing extra defaults to 1, so nothing repeats.
        int times = intent.getIntExtra(timesKey, 1) - 1;
        long delay = intent.getLongExtra(delayKey, 0);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(notificationKey);
        notificationManager.notify(notificationId, notification);
        Analytics.logEvent("Push notification");

        // A delay of 0 also ends the chain, even when repeats remain.
        if (times > 0 && delay > 0) {
            NotificationHelper helper = new NotificationHelper(context);
            // Repeats use the notification_push text, not the text of the first notification.
            notification = helper.buildNotification(context.getString(R.string.notification_push));
            helper.scheduleNotification(notification, delay, times);
        }
    }
}
