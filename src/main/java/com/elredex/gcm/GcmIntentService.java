package com.elredex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elredex.notifications.AppNotificationHandler;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock
 * for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

  private static final String TITLE_KEY = "title";
  private static final String MESSAGE_KEY = "message";
  private static final String TAG = "GCMIntentService";

  private AppNotificationHandler notificationHandler;

  public GcmIntentService() {
      super("GcmIntentService");
  }

  @Override
  public void onCreate() {
      super.onCreate();
      // The handler is created once per service instance, before any intent is handled.
      notificationHandler = new AppNotificationHandler();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

      final Bundle extras = intent.getExtras();
      final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

      // The getMessageType() intent parameter must be the intent you received
      // in your BroadcastReceiver.
      final String messageType = gcm.getMessageType(intent);

      // A notification is shown only for a non-empty bundle of the plain message type. Other GCM
      // message types are dropped, but the wake lock is still released below.
      if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

          // If the title or message key is missing, null is passed to the handler.
          notificationHandler.sendNotification(this, extras.getString(TITLE_KEY), extras.getString(MESSAGE_KEY));

          Log.i(TAG, "Received: " + extras.toString());
      }
      // Release the wake lock provided by the WakefulBroadcastReceiver.
      GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
}
