/*
 * Posts a notification whose tap reopens WebViewActivity with the notification's id as an extra,
 * so the activity can cancel it. sendNotification reads the last id from AppSettingsManager and
 * steps it to the next id in 1 to 5. It then builds the notification, using a default title when
 * none is given, posts it and stores the new id. Because ids cycle through five values, at most
 * five of these notifications show at once, and a sixth replaces the one posted five sends
 * earlier.
 */
package com.elredex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.elredex.R;
import com.elredex.settings.AppSettingsManager;
import com.elredex.ui.WebViewActivity;

public class AppNotificationHandler {
    /**
     * Bounds the ids to the range 1 to MAX_NOTIFICATIONS.
     */
    private static final int MAX_NOTIFICATIONS = 5;

    /**
     * Extra key that WebViewActivity reads back to cancel the tapped notification.
     */
    public static final String NOTIFICATION_ID = "notificationId";

    public void sendNotification(Context context, String title, String msg) {
        AppSettingsManager settings = new AppSettingsManager(context);
        int newId = getNextNotificationId(settings);
        Notification notification = makeNotification(context, titleOrDefault(context, title), msg, newId);
        getNotificationManager(context).notify(newId, notification);
        // The id is stored only after notify returns, so the next call steps from the id just
        // posted.
        settings.setLastNotificationId(newId);
    }

    private int getNextNotificationId(AppSettingsManager settings) {
        // From a stored 0 the ids run 2, 4, 1, 3, 5 and then repeat: (0+1)%5+1=2, (2+1)%5+1=4,
        // (4+1)%5+1=1.
        return (settings.getLastNotificationId() + 1) % MAX_NOTIFICATIONS + 1;
    }

    private String titleOrDefault(Context context, String title) {
        return title == null || title.isEmpty() ? context.getString(R.string.joss_main) : title;
    }

    private Notification makeNotification(Context context, String title, String msg, int notificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentIntent(createPendingIntent(context, notificationId));
        return builder.build();
    }

    private PendingIntent createPendingIntent(Context context, int id) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(NOTIFICATION_ID, id);
        // CLEAR_TASK together with NEW_TASK starts the activity in a cleared task rather than on
        // top of an existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate.
        return PendingIntent.getActivity(context, id, intent, 0);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
