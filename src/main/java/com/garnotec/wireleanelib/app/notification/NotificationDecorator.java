/*
 * Builds a notification's title, body and optional broadcast Intent from a push message's
 * key-value data.
 */
package com.garnotec.wireleanelib.app.notification;

import android.content.Intent;

import java.util.Map;

public interface NotificationDecorator {
    String getNotificationTitle(Map<String, String> data);
    String getNotificationBody(Map<String, String> data);
    Intent getNotificationBroadcast(Map<String, String> data);
}
