// Firebase stand-in (firebase-messaging 17 is not served): the host calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
