/*
 * Checks how MyFirebaseMessagingService turns a data message into a notification and how it stores
 * a new token. Each test builds a data-only RemoteMessage from a Bundle in receive, hands it to a
 * service built by Robolectric, and reads back what the shadow NotificationManager recorded. setUp
 * first calls StandIn.start, which points the app at the loopback SOAP service once per JVM.
 */
package com.syvarel.app.bma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.syvarel.app.bma.flow.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /** Delivers a data message and returns the notifications posted so far. */
    private List<Notification> receive(String type, String sound, String vibrate, String badge) {
        Bundle data = new Bundle();
        data.putString("Title", "Road closed");
        data.putString("Body", "Rama IV");
        data.putString("Type_new", type);
        data.putString("Id_new", "4");
        data.putString("Sound", sound);
        data.putString("Vibrate", vibrate);
        // Badge is left out of the Bundle when null, so the null case sends a message that lacks
        // the key rather than one with an empty value.
        if (badge != null) {
            data.putString("Badge", badge);
        }
        // setupService creates the service and runs its onCreate, and the message is then
        // delivered directly on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void dataMessagePostsNotificationOpeningMenuWithPayload() {
        List<Notification> posted = receive("2", "1", "1", "5");
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Road closed", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent, so the
        // extras checked below are the ones a tap would deliver to MenuActivity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("Type_new"));
        assertEquals("4", intent.getStringExtra("Id_new"));
        assertEquals("Rama IV", intent.getStringExtra("Body"));
        assertEquals("5", intent.getStringExtra("Badge"));
    }

    @Test
    public void soundAndVibrateFollowThePayloadAndOtherValuesPostNothing() {
        // Every on/off combination of Sound then Vibrate; for example {"1","0"} expects a sound
        // but no vibration pattern.
        String[][] pairings = {{"1", "1"}, {"1", "0"}, {"0", "1"}, {"0", "0"}};
        for (String[] p : pairings) {
            Notification notification = receive("1", p[0], p[1], "1").get(0);
            assertEquals(p[0].equals("1"), notification.sound != null);
            assertEquals(p[1].equals("1"), notification.vibrate != null);
        }
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertTrue(receive("1", "2", "1", "1").isEmpty());
    }

    @Test
    public void smallIconFollowsType() {
        assertEquals(R.drawable.ic_info_noti, receive("1", "0", "0", "1").get(0).getSmallIcon().getResId());
        assertEquals(R.drawable.ic_event_noti, receive("3", "0", "0", "1").get(0).getSmallIcon().getResId());
    }

    @Test
    public void missingOrNonNumericBadgeStillPosts() {
        // A null badge omits the key, and "many" is not a number; each must still post one
        // notification.
        assertEquals(1, receive("1", "0", "0", null).size());
        assertEquals(1, receive("1", "0", "0", "many").size());
    }

    @Test
    public void newTokenIsStoredInPrefs() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("abc");
        // The token is read from the private App_Config preferences under UserToken, and the
        // default null makes a missing write fail the assert.
        assertEquals("abc", app.getSharedPreferences("App_Config", Context.MODE_PRIVATE).getString("UserToken", null));
    }
}
