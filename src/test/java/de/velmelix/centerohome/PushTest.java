/*
 * Checks the push side. A new token is saved, so the page's getFcmToken finds it even after the
 * in-memory token is cleared. Incoming messages become notifications whose tap opens MainActivity.
 */
package de.velmelix.centerohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void newTokenIsSavedAndGivenToPage() throws Exception {
        MainActivity activity = Host.start();
        // With no token in memory or in the saved preferences, the page gets null.
        assertNull(Host.call(activity, "pushservice", "getFcmToken", "[]", 0));

        // onNewToken runs on a freshly created service, as Firebase would call it when a token is
        // issued.
        Robolectric.buildService(FBMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("\"token-1\"", Host.call(activity, "pushservice", "getFcmToken", "[]", 0));

        // the next start has no token in memory: the saved one is read
        XCPushServiceHandler.getInstance().setFcmToken(null);
        // The handler singleton survives Host.start, so only the cleared memory token forces the
        // next call to read the saved one.
        activity.finish();
        assertEquals("\"token-1\"", Host.call(Host.start(), "pushservice", "getFcmToken", "[]", 0));
    }

    @Test
    public void pushMessagePostsNotificationThatOpensApp() throws Exception {
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        Bundle data = new Bundle();
        data.putString("default", "Door opened");
        // A data message whose "default" entry holds the text gets the app's fixed title with that
        // text.
        service.onMessageReceived(new RemoteMessage(data));
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Alarm");
        notification.putString("gcm.n.body", "Smoke in the kitchen");
        // A notification payload, with keys under gcm.n, supplies its own title and body.
        service.onMessageReceived(new RemoteMessage(notification));
        Bundle neither = new Bundle();
        neither.putString("other", "x");
        // A message with neither posts nothing, so exactly two notifications are expected.
        service.onMessageReceived(new RemoteMessage(neither));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        Notification first = posted.get(0);
        assertEquals("Centero Home NXT", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door opened", first.extras.getString(Notification.EXTRA_TEXT));
        Notification second = posted.get(1);
        assertEquals("Alarm", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Smoke in the kitchen", second.extras.getString(Notification.EXTRA_TEXT));
        // a tap on each opens the app
        first.contentIntent.send();
        second.contentIntent.send();
        ShadowApplication application = shadowOf(service.getApplication());
        // Each send queues one start of MainActivity, and getNextStartedActivity takes them in
        // order, one per notification.
        assertEquals(MainActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
    }
}
