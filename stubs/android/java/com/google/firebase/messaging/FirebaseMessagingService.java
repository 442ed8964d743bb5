// Stand-in for Firebase Cloud Messaging (not served here): no push connection exists, so nothing
// arrives by itself; a message or a new token reaches a subclass when these methods are called.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
