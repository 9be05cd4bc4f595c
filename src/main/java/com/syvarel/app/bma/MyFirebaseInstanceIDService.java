/*
 * Saves each new Firebase Cloud Messaging registration token into the private App_Config shared
 * preferences under the UserToken key. Firebase calls onNewToken, which passes the token to
 * sendRegistrationToServer to write it.
 */
package com.syvarel.app.bma;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    final String P_NAME = "App_Config";

    final String USERID = "UserId";
    final String USERNAME = "UserName";
    final String PASSWORD = "Password";
    final String USER_TOKEN = "UserToken";

    SharedPreferences.Editor editor;

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Stores the token in the app's shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        // commit writes the change synchronously before returning, unlike apply, so the token is
        // on disk as soon as this method ends.
        editor=this.getSharedPreferences(P_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(USER_TOKEN,token);
        editor.commit();



    }
}
