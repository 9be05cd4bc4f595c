/*
 * Turns incoming Firebase data messages into a launcher badge and a system notification.
 * onMessageReceived reads every field from the data map, resets the badge to the Badge count, then
 * hands the raw strings to sendNotification. That method builds an intent to MenuActivity carrying
 * the message fields and wraps it in a back stack. It then posts one notification whose sound and
 * vibration follow the Sound and Vibrate flags, with an icon picked by getNotificationIcon from
 * Type_new. The class extends MyFirebaseInstanceIDService, so the token callback is inherited and
 * this one service receives both token and message events.
 */
package com.syvarel.app.bma;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.syvarel.app.bma.flow.MenuActivity;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = "Message";
    final String P_NAME = "App_Config";

    final String USERID = "UserId";
    final String USERNAME = "UserName";
    final String PASSWORD = "Password";
    final String USER_TOKEN = "UserToken";

    SharedPreferences.Editor editor;

    public MyFirebaseMessagingService() {
    }



    @Override
    public void onMessageReceived(RemoteMessage message) {



        // Values come only from the data payload, so any key the sender leaves out reads as null.
        String strTitle = message.getData().get("Title");
        String strBody = message.getData().get("Body");
        String strType = message.getData().get("Type_new");
        String strId = message.getData().get("Id_new");
        String strSound = message.getData().get("Sound");
        String strVibrate = message.getData().get("Vibrate");

        String strBadge = message.getData().get("Badge");

        // The old badge is cleared before the new count is applied. A Badge of "5" shows 5, while
        // "x" or a missing value makes parseInt throw NumberFormatException and leaves the count
        // at 0.
        ShortcutBadger.removeCount(getApplicationContext());
        int count = 0;
        try {
            count = Integer.parseInt(strBadge);


        } catch (NumberFormatException e) {
            // invalid or missing badge value: keep count at 0
        }
        ShortcutBadger.applyCount(getApplicationContext(), count);

        // The unparsed Badge string is forwarded, not the parsed count, so the extra holds exactly
        // what the sender sent.
        sendNotification(strTitle, strBody, strType, strId, strSound, strVibrate,strBadge);

    }

    /**
     * Sound and Vibrate are each expected to parse to 0 or 1, which selects one of four branches.
     * Any other number matches no branch, so no notification is posted.
     */
    private void sendNotification(String strTitle, String strBody, String strType, String strId, String strSound, String strVibrate,String strBadge) {

        Intent intent = new Intent(this, MenuActivity.class);
        // If MenuActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("Title", strTitle);
        intent.putExtra("Body", strBody);
        intent.putExtra("Type_new", strType);
        intent.putExtra("Id_new", strId);
        intent.putExtra("Badge", strBadge);



        // addParentStack adds MenuActivity's declared parent activities, so Back from the opened
        // screen walks up through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MenuActivity.class);
        stackBuilder.addNextIntent(intent);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras are replaced by those of the latest message.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        // Branch with both sound and vibration, taken when both flags parse to 1.
        if(Integer.parseInt(strSound)==1 && (Integer.parseInt(strVibrate)==1))
        {

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The vibration pattern alternates wait and vibrate times in milliseconds, starting
            // with a wait: wait 1s, buzz 1s, pause 1s, buzz 1s, pause 1s.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon(strType))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setAutoCancel(true)
                    .setSound(soundUri).setColor(0xFF0D7E40).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            // Notification id 0 is reused by every branch, so a new message replaces the shown
            // notification instead of adding another.
            mNotificationManager.notify(0, notificationBuilder.build());

        }

     else if(Integer.parseInt(strSound)==1 && (Integer.parseInt(strVibrate)==0))
        {

            // Branch with the default notification sound but no vibration pattern.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon(strType))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setAutoCancel(true)
                    .setSound(soundUri).setColor(0xFF0D7E40)
                    .setContentIntent(resultPendingIntent);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            mNotificationManager.notify(0, notificationBuilder.build());

        }


        else if(Integer.parseInt(strSound)==0 && (Integer.parseInt(strVibrate)==1))
        {



            // Branch with vibration only: no sound URI is set.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon(strType))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setAutoCancel(true)
                    .setColor(0xFF0D7E40).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            mNotificationManager.notify(0, notificationBuilder.build());

        }

        else if(Integer.parseInt(strSound)==0 && (Integer.parseInt(strVibrate)==0))
        {



            // Branch with neither sound nor vibration, used when both flags parse to 0.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon(strType))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setAutoCancel(true)
                    .setColor(0xFF0D7E40)
                    .setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            mNotificationManager.notify(0, notificationBuilder.build());

        }


    }


    /**
     * A Type_new of "1" gives the info icon, and any other integer gives the event icon; for
     * example, "2" yields ic_event_noti.
     */
    private int getNotificationIcon(String strType) {
        int drawable;
        if (Integer.parseInt(strType) == 1) {
            drawable = R.drawable.ic_info_noti;
        } else {
            drawable = R.drawable.ic_event_noti;
        }

        return drawable;
    }
}
