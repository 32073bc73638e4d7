/*
 * Checks the path of a push message from broadcast to posted notification. deliver sends the GCM
 * broadcast and lets the receiver start its service under a wake lock. run then builds and starts
 * that service and drains every looper so its work finishes. Assertions read the notification
 * manager's active notifications, which posted looks up by id. Ids advance across deliveries
 * within one test, so the order of deliver calls decides which id each message gets.
 */
package com.elredex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.elredex.AppStart;
import com.elredex.R;
import com.elredex.notifications.AppNotificationHandler;
import com.elredex.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Shared by the helpers below: deliver posts into the same application and notification
     * manager that the assertions read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds the extras a GCM intent carries, under the keys "title" and "message" that the tests
     * expect the app to read; a null argument is stored as a null extra, not left out.
     */
    private static Bundle message(String title, String text) {
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("message", text);
        return extras;
    }

    /**
     * Broadcasts a GCM message to the receiver that the manifest names, then runs the service that
     * it started under a wake lock, until that lock is released.
     */
    private void deliver(Bundle extras) throws Exception {
        // The intent has an action and no component, so the manifest's receiver registration
        // decides who gets it; idling the main looper then delivers the broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's startWakefulService takes this lock. It must be held before the service
        // runs and released after, which shows the service called completeWakefulIntent.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // getNextStartedService takes the next intent off the queue of started services, so each
        // deliver consumes the one its own broadcast produced.
        run(shadowOf(app).getNextStartedService());
        assertFalse(wakeLock.isHeld());
    }

    /**
     * Resolves the service class from the intent's component instead of naming GcmIntentService,
     * so the test follows whichever service the receiver started; startCommand(0, 1) passes no
     * flags and start id 1.
     */
    private static void run(Intent started) throws Exception {
        Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        // The intent is handled on the service's own worker thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Idling every looper, not only the main one, drains the worker's queue too; without
            // it the notification would not yet be posted when the test checks.
            shadowOf(looper).idle();
        }
    }

    /**
     * Searches the active notifications for the id and throws an AssertionError instead of
     * returning null, so a missing id is reported as the cause of the failure.
     */
    private Notification posted(int id) {
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            if (shown.getId() == id) {
                return shown.getNotification();
            }
        }
        throw new AssertionError("no notification " + id);
    }

    /**
     * A single message yields one notification with id 2, carrying the text as both plain and
     * expanded text, with the app's small icon.
     */
    @Test
    public void messageIsPostedAsANotification() throws Exception {
        deliver(message("Sale", "Half price today"));

        assertEquals(1, notifications.getActiveNotifications().length);
        Notification notification = posted(2);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        // EXTRA_BIG_TEXT is read as a CharSequence and converted, since the expanded style may
        // hold styled text rather than a String.
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
    }

    @Test
    public void tappingTheNotificationOpensTheAppAndCancelsIt() throws Exception {
        deliver(message("Sale", "Half price today"));
        // Sending the content intent records the activity it opens; its NOTIFICATION_ID extra
        // tells that activity which notification to cancel.
        posted(2).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra(AppNotificationHandler.NOTIFICATION_ID, -1));
        // Starting the activity from the tapped intent is expected to cancel notification 2,
        // leaving none active.
        ActivityController<? extends WebViewActivity> running = AppStart.start(opened);
        assertEquals(0, notifications.getActiveNotifications().length);

        // With the activity running, onNewIntent cancels the tapped one and loads the default page.
        WebView webView = running.get().findViewById(R.id.webview);
        // Loading another page first gives the later check a URL that must change when the second
        // tap arrives.
        webView.loadUrl("https://www.shop.example/account");
        // The second message in this test gets id 4, following id 2 for the first.
        deliver(message("New in", "Spring range"));
        posted(4).contentIntent.send();
        // newIntent hands the tap to the running activity instead of creating a new one.
        running.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("https://www.shop.example", webView.getUrl());
    }

    @Test
    public void missingOrEmptyTitleGivesTheAppName() throws Exception {
        // A bundle with no title key and one with an empty title both fall back to the joss_main
        // string; the two deliveries take ids 2 and 4.
        Bundle untitled = new Bundle();
        untitled.putString("message", "Half price today");
        deliver(untitled);
        deliver(message("", "Spring range"));

        String appName = app.getString(R.string.joss_main);
        assertEquals(appName, posted(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(appName, posted(4).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void idsRunThroughOneToFiveAcrossMessages() throws Exception {
        // Six deliveries are one more than the five ids, so the last wraps round onto the first id
        // used.
        for (int i = 1; i <= 6; i++) {
            deliver(message("Sale", "message " + i));
        }
        // Ids go 2, 4, 1, 3, 5, 2: each of the five in turn, and the sixth message replaces the first.
        assertEquals(5, notifications.getActiveNotifications().length);
        // Indexed by id, with slot 0 unused. Message 1 took id 2 and message 6 replaced it, so
        // slot 2 holds "message 6". Message 3 took id 1, message 4 id 3, message 2 id 4 and
        // message 5 id 5.
        String[] textById = {null, "message 3", "message 6", "message 4", "message 2", "message 5"};
        for (int id = 1; id <= 5; id++) {
            assertEquals(textById[id], posted(id).extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void otherMessageTypesAndEmptyBundlesPostNothing() throws Exception {
        // A message_type other than a plain message must post nothing, even though a title and
        // text are present.
        Bundle deleted = message("Sale", "Half price today");
        deleted.putString("message_type", "deleted_messages");
        deliver(deleted);

        // Starts the service directly with an empty bundle, skipping the receiver and its wake
        // lock.
        run(new Intent(app, GcmIntentService.class).putExtras(new Bundle()));
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
