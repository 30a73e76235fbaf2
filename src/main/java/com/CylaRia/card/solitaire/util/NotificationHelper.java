/*
 * Builds a notification that opens KlondikeActivity and uses AlarmManager to have the
 * ShowNotification receiver post it after a delay. The notification, its id, the delay and the
 * remaining repeat count all travel as extras in the broadcast intent, so ShowNotification can
 * schedule the next one with this same helper.
 */
package com.CylaRia.card.solitaire.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;
import com.CylaRia.solitaire.R;

public class NotificationHelper {
    /**
     * Public, static and mutable; every notification scheduled here carries this id, so each new
     * post replaces the previous one on screen.
     */
    public static int notificationId = 1;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public Notification buildNotification(String notificationText) {
        Intent i = new Intent(context, KlondikeActivity.class);
        String appName = context.getResources().getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.a(appName);
        builder.b(notificationText);
        builder.a(R.mipmap.ic);
        builder.c(context.getText(R.string.notification_ticker));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its target is
        // updated rather than a second one being created.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(pi);
        return builder.a();
    }

    public void scheduleNotification(Notification notification, long delay, int times) {
        Intent notificationIntent = new Intent(context, ShowNotification.class);
        notificationIntent.putExtra(ShowNotification.notificationIdKey, notificationId);
        notificationIntent.putExtra(ShowNotification.notificationKey, notification);
        notificationIntent.putExtra(ShowNotification.timesKey, times);
        notificationIntent.putExtra(ShowNotification.delayKey, delay);
        // The same component and request code each time make this an equal PendingIntent, so
        // scheduling again replaces a pending alarm instead of adding a second one;
        // FLAG_UPDATE_CURRENT puts in the new extras.
        PendingIntent pendingNotifIntent = PendingIntent.getBroadcast(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // elapsedRealtime counts time spent asleep and ignores wall-clock changes, matching the
        // ELAPSED_REALTIME_WAKEUP type; a delay of 3600000 fires an hour from now.
        long when = SystemClock.elapsedRealtime() + delay;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From M on, this variant still fires during Doze idle; from KitKat on, plain set may be
        // deferred and batched, so setExact is used; older versions fire set on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when,
                    pendingNotifIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when,
                    pendingNotifIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingNotifIntent);
        }
    }
}
