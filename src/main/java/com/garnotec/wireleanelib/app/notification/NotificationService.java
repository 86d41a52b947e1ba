/*
 * Receives Firebase push messages and turns those meant for the charging service into a system
 * notification and an optional app broadcast. subscribe and unSubscribe track topics in a set, so
 * repeated subscribes reach Firebase only once. onMessageReceived gets the title, body and
 * broadcast Intent from WirelaneSessionService. Only when both texts are non-empty does it post a
 * notification that opens the splash screen and then send the Intent.
 */
package com.garnotec.wireleanelib.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivitySplashScreen;
import com.garnotec.wireleanelib.app.session.WirelaneSessionService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Map;

public class NotificationService extends FirebaseMessagingService {
    private static NotificationService inst;
    /**
     * Topics subscribed through this instance, guarded by the set's own monitor.
     */
    private final HashSet<String> subscriptions = new HashSet<>();

    /**
     * Creates one instance with new on the first call. The system creates its own instances to
     * deliver messages, so this set only tracks calls made through the shared one.
     */
    public static NotificationService shared() {
        if (inst == null)
            inst = new NotificationService();
        return inst;
    }

    public void subscribe(String topic) {
        synchronized (subscriptions) {
            // A topic already in the set is skipped, so a duplicate call does not reach Firebase
            // again.
            if (!subscriptions.contains(topic)) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                subscriptions.add(topic);
            }
        }
    }

    public void unSubscribe(String topic) {
        // Always unsubscribes at Firebase, even for topics not in the set, and only then drops the
        // topic from the set if it is present.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

        synchronized (subscriptions) {
            if (subscriptions.contains(topic)) {
                subscriptions.remove(topic);
            }
        }
    }

    public void prepare() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Handles only data whose receiver equals ChargingService, ignoring case. A missing key
        // gives null, which simply fails the comparison.
        if (data != null && "ChargingService".equalsIgnoreCase(data.get("receiver"))) {
            String title = WirelaneSessionService.shared().getNotificationTitle(data);
            String body = WirelaneSessionService.shared().getNotificationBody(data);
            // If either text is empty, neither the notification nor the broadcast is sent.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {

                broadcastNotification("ChargingService", title, body);

                Intent broadcastIntent = WirelaneSessionService.shared().getNotificationBroadcast(data);

                if (broadcastIntent != null) {
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    private void broadcastNotification(String channel, String title, String body) {
        Intent intent = new Intent(this, ActivitySplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can fire once; a tap opens
        // the splash screen with CLEAR_TOP.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.notification_icon)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setColor(CustomColorSet.cached(this).getColor("app_tabbar_background"))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification channels exist only from Android O on, and the channel must be
            // registered before notify. The platform allows creating an existing channel again on
            // each message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channel, "Charging service notifications", importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Because the id is always 0, each new notification replaces the previous one instead
            // of stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
