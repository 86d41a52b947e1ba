// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
// (firebase-messaging), which can't be had here. Only the members the code calls. No push server delivers
// messages; a host or test hands a RemoteMessage (RemoteMessage.Builder) to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that receives push messages.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each message received. Does nothing here.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Messages are not delivered through binding, so no binder is given out.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
