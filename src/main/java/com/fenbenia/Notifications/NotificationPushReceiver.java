/*
 * Turns each incoming Firebase data message into an Intent for NotificationReceiver.
 * onMessageReceived passes the payload map through the getter methods, each of which reads one
 * key, some with parsing or a fallback. It packs the results as named extras next to a few fixed
 * flags and hands the Intent straight to a new NotificationReceiver's onReceive. onNewToken only
 * logs the refreshed registration token before deferring to the base class.
 */
package com.fenbenia.Notifications;

import android.content.Intent;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solbetra.notifications.Logger;
import com.solbetra.notifications.NotificationReceiver;

import java.util.Map;

public class NotificationPushReceiver extends FirebaseMessagingService {

    /**
     * Reads the id from the "_k" key. A missing key or non-numeric text makes parseInt throw, so
     * "42" gives 42, while "abc" or no key gives 0.
     */
    public int getSystemId(Map<String, String> data) {
        try {
            return Integer.parseInt(data.get("_k"));
        } catch (Exception e) {
            return 0;
        }
    }

    public String getTitle(Map<String, String> data) {
        String title = data.get("title");
        // With no "title" in the payload, falls back to this package's app_name string resource.
        // If that lookup throws, the exception is swallowed and null is returned.
        if (title == null) {
            try {
                Resources res = this.getResources();
                return res.getText(res.getIdentifier("app_name", "string", this.getPackageName())).toString();
            } catch (Exception e) {
            }
        }
        return title;
    }

    public String getBody(Map<String, String> data) {
        return data.get("alert");
    }

    @Nullable
    public String getLargeIcon(Map<String, String> data) {
        return data.get("_largeIcon");
    }

    @Nullable
    public String getSound(Map<String, String> data) {
        return data.get("sound");
    }

    @Nullable
    public String getBigPicture(Map<String, String> data) {
        return data.get("_banner");
    }

    public String getSmallIcon(Map<String, String> data) {
        return data.get("icon");
    }

    /**
     * Only a "_vibration" value that parses as true, case-insensitively (for example "TRUE"),
     * yields the pattern {0, 100, 0, 100}. Anything else, including a missing key or "yes", yields
     * the single-entry {0}.
     */
    public long[] getVibrationPatterns(Map<String, String> data) {
        long[] defaultRes = new long[]{0};
        String value = data.get("_vibration");
        if (value != null && !value.isEmpty() && Boolean.parseBoolean(value)) {
            return new long[]{0, 100, 0, 100};
        }
        return defaultRes;
    }

    public String getChannel(Map<String, String> data) {
        return data.get("_channel_id");
    }

    public String getBackground(Map<String, String> data) {
        return data.get("_background");
    }

    /**
     * A missing or empty "_useCustomLayout" means false. Otherwise Boolean.parseBoolean decides,
     * so only "true" in any letter case gives true.
     */
    public boolean getUseCustomLayout(Map<String, String> data) {
        String value = data.get("_useCustomLayout");
        if (value != null && !value.isEmpty()) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    public String getTitleColor(Map<String, String> data) {
        return data.get("_title_color");
    }

    public String getBodyColor(Map<String, String> data) {
        return data.get("_body_color");
    }

    public String getAdditionalData(Map<String, String> data) {
        return data.get("_additional_data");
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Only logs the new token; nothing here stores it or sends it anywhere.
        Logger.Log(token);
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.Log("RECEIVED MESSAGE FROM FIREBASE");
        Map<String, String> data = remoteMessage.getData();
        // Messages without a data map produce no notification at all.
        if (data != null) {
            // Each payload field is copied under its own extra name. autocancel is fixed at false,
            // alertOnce is fixed at true and when holds the arrival time in milliseconds.
            Intent intentBase = new Intent(this, NotificationReceiver.class);
            intentBase.putExtra("id", getSystemId(data));
            intentBase.putExtra("title", getTitle(data));
            intentBase.putExtra("title_color", getTitleColor(data));
            intentBase.putExtra("body", getBody(data));
            intentBase.putExtra("body_color", getBodyColor(data));
            intentBase.putExtra("small_icon", getSmallIcon(data));
            intentBase.putExtra("big_icon", getLargeIcon(data));
            intentBase.putExtra("background", getBackground(data));
            intentBase.putExtra("channel_id", getChannel(data));
            intentBase.putExtra("use_custom_layout", getUseCustomLayout(data));
            intentBase.putExtra("autocancel", false);
            intentBase.putExtra("soundKey", getSound(data));
            intentBase.putExtra("vibro", getVibrationPatterns(data));
            intentBase.putExtra("when", System.currentTimeMillis());
            intentBase.putExtra("alertOnce", true);
            intentBase.putExtra("unity_class", "com.unity3d.player.UnityPlayerActivity");
            intentBase.putExtra("additional_data", getAdditionalData(data));
            // Calls onReceive directly on a fresh receiver instance, so the notification work runs
            // synchronously on this service's thread rather than through a broadcast.
            new NotificationReceiver().onReceive(this, intentBase);
        }
    }
}
