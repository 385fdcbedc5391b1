/*
 * Turns Firebase Cloud Messaging callbacks into system notifications. A refreshed registration
 * token is stored under "device_token" in the default shared preferences and then handed to
 * XCPushServiceHandler. Each incoming message is checked twice: a data entry keyed "default" and a
 * notification payload with a body each produce their own notification, so a message carrying both
 * shows two. Every notification opens MainActivity and is posted on the "push" channel that
 * MainActivity registers on Android 8 and above. The static counter supplies the notification ids
 * and is shared by all instances of the service.
 */
package de.velmelix.centerohome;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;

public class FBMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * Last notification id handed to NotificationManager. It is incremented before each post and
     * wrapped after 256, so ids run from 1 to 256; when an id comes round again, it replaces any
     * notification with that id that is still shown.
     */
    private static int count = 0;

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when
     * the InstanceID token is initially generated so this is where you would
     * retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        // save the device token in the local storage
        saveTokenToPrefs(token);
        // The token is saved locally first and only then passed on, so it is already in
        // preferences if this handler call throws.
        XCPushServiceHandler.getInstance().setFcmToken(token);
    }
    /**
     * Save the token in the default shared preferences.
     *
     * @param token The new token.
     */
    private void saveTokenToPrefs(String token) {
        // access SharedPreferences
        SharedPreferences app_preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // write token into the local storage
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString("device_token", token);
        // apply writes asynchronously; readers of the same preferences see the new value at once,
        // but it may reach disk later.
        editor.apply();
    }

    /**
     * Called when message is received.
     *
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages.

        // Log data to Log Cat
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // A missing key yields null and skips this notification. Passing null as title makes
        // sendNotification fall back to the default title.
        String xc_push_data = remoteMessage.getData().get("default");
        if (xc_push_data != null) {
            this.sendNotification(xc_push_data, null);
        }

        // check if message contains a notification payload
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.d(TAG, "Message Notification Body: " + notification);

            String text = notification.getBody();
            String title = notification.getTitle();

            // A notification payload that has a title but no body shows nothing.
            if(text != null) {
                this.sendNotification(text, title);
            }

        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody the message body (push notification text)
     * @param  title the notification title
     */
    private void sendNotification(String messageBody, String title) {

        Intent push_Intent = new Intent(this, MainActivity.class);
        push_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. Tapping any of them brings up MainActivity, and CLEAR_TOP closes
        // activities stacked above an existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, push_Intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A null or empty title is replaced by the app name; this covers the data-message path,
        // which always passes null.
        if (title == null || title.length() == 0) {
            title = "Centero Home NXT";
        }

        Uri push_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the one registered in MainActivity.createNotificationChannel;
        // on Android 8 and above, a post to an unregistered channel is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "push");

        // From Lollipop on, the small icon is the ic_push drawable and the launcher bitmap is the
        // large icon; older versions use the launcher icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_push);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            notificationBuilder.setLargeIcon(icon);
        }
        else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        notificationBuilder
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(push_sound)
                .setContentIntent(pendingIntent)
                .setLights(Color.GREEN, 1000, 300);

        // Priority only takes effect below Android 8; from there on, the channel importance
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // increment notification counter
        count++;

        // Example: with count at 255, the increment gives 256 and the notification is posted with
        // id 256; the check below then resets count to 0, so the next id is 1.
        notificationManager.notify(count, notificationBuilder.build());

        // reset notification counter
        if(count > 255) { count = 0;}
    }
}
