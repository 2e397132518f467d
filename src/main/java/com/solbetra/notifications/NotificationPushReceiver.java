/*
 * Turns each Firebase data message into intent extras and hands them straight to
 * NotificationReceiver, which builds and posts the notification. onMessageReceived reads the
 * message's data map and calls one getter per field, each reading a single key. The numeric
 * getters turn missing or non-numeric text into 0, and the boolean ones give true only for
 * case-insensitive "true". The intent is never broadcast: a new NotificationReceiver is created
 * and its onReceive runs directly on this thread, so the extra keys here must match the keys that
 * receiver reads.
 */
package com.solbetra.notifications;

import android.content.Intent;
import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotificationPushReceiver extends FirebaseMessagingService
{

    /**
     * Parses "_k" as the notification id. A missing key makes parseInt throw, as does text like
     * "12a", and either case yields 0; for "_k" = "42" both the notification and its tap intent
     * use id 42.
     */
    public int getSystemId(Map<String, String> data)
    {
        int result;
        try
        {
            result = Integer.parseInt(data.get("_k"));
        }
        catch (Exception e)
        {
            result = 0;
        }
        return result;
    }
    /**
     * Uses the same parse-or-0 rule as the body size below. A result of 0 means no size, because
     * NotificationReceiver only applies sizes above 0, in sp.
     */
    public int getTitleSize(Map<String, String> data)
    {
        int result;
        try
        {
            result = Integer.parseInt(data.get("_title_size"));
        }
        catch (Exception e)
        {
            result = 0;
        }
        return result;
    }
    public int getBodySize(Map<String, String> data)
    {
        int result;
        try
        {
            result = Integer.parseInt(data.get("_body_size"));
        }
        catch (Exception e)
        {
            result = 0;
        }
        return result;
    }
    public String getTitle(Map<String, String> data)
    {
        String result = data.get("title");

        // When "title" is absent, the string resource named app_name is looked up. If that lookup
        // throws, the title stays null and NotificationReceiver later swaps in its default title.
        if (result == null)
        {
            // Fall back to the application name
            try
            {
                Resources res = getResources();
                result = res.getText(res.getIdentifier("app_name", "string", getPackageName())).toString();
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }
    public String getBody(Map<String, String> data)
    {
        return data.get("alert");
    }
    @Nullable
    public String getLargeIcon(Map<String, String> data)
    {
        return data.get("_largeIcon");
    }
    @Nullable
    public String getSound(Map<String, String> data)
    {
        return data.get("sound");
    }
    @Nullable
    public String getBigPicture(Map<String, String> data)
    {
        return data.get("_banner");
    }
    public String getSmallIcon(Map<String, String> data)
    {
        return data.get("icon");
    }
    /**
     * Android vibration patterns alternate off and on durations in milliseconds. {0} is used
     * unless "_vibration" is case-insensitive "true", which gives {0, 100, 0, 100}: two 100 ms
     * pulses with no pause before either. The array is never null, so NotificationReceiver always
     * calls setVibrate on this path.
     */
    public long[] getVibrationPatterns(Map<String, String> data)
    {
        long[] vibrationPatterns = {0};
        String isVibration = data.get("_vibration");
        if (isVibration != null && !isVibration.isEmpty() && Boolean.parseBoolean(isVibration))
        {
            vibrationPatterns = new long[] {0, 100, 0, 100};
        }
        return vibrationPatterns;
    }
    public String getChannel(Map<String, String> data)
    {
        return data.get("_channel_id");
    }
    public String getBackground(Map<String, String> data)
    {
        return data.get("_background");
    }
    public boolean getUseCustomLayout(Map<String, String> data)
    {
        String useCustomLayoutString = data.get("_useCustomLayout");

        return useCustomLayoutString != null && !useCustomLayoutString.isEmpty()
                ? Boolean.parseBoolean(useCustomLayoutString) : false;
    }
    public String getTitleColor(Map<String, String> data)
    {
        return data.get("_title_color");
    }
    public String getBodyColor(Map<String, String> data)
    {
        return data.get("_body_color");
    }

    public String getAdditionalData(Map<String, String> data)
    {
        return data.get("_additional_data");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Logger.Log("RECEIVED MESSAGE FROM FIREBASE");

        Map<String, String> data = remoteMessage.getData();
        if (data != null)
        {
            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.putExtra("id", getSystemId(data));
            intent.putExtra("title", getTitle(data));
            intent.putExtra("title_color", getTitleColor(data));
            intent.putExtra("body", getBody(data));
            intent.putExtra("body_color", getBodyColor(data));
            intent.putExtra("title_size", getTitleSize(data));
            intent.putExtra("body_size", getBodySize(data));
            intent.putExtra("small_icon", getSmallIcon(data));
            intent.putExtra("big_icon", getLargeIcon(data));
            intent.putExtra("background", getBackground(data));
            intent.putExtra("channel_id", getChannel(data));
            intent.putExtra("use_custom_layout", getUseCustomLayout(data));
            // autocancel false keeps the notification after it is tapped. alertOnce true stops an
            // update with the same id from sounding or vibrating again.
            intent.putExtra("autocancel", false);
            intent.putExtra("soundKey",getSound(data));
            intent.putExtra( "vibro", getVibrationPatterns(data));
            // The receipt time is never 0, so NotificationReceiver always shows a timestamp for
            // pushed messages.
            intent.putExtra("when", System.currentTimeMillis());
            intent.putExtra("alertOnce", true);
            intent.putExtra("unity_class", "com.google.firebase.MessagingUnityPlayerActivity");
            intent.putExtra("additional_data", getAdditionalData(data));

            // Running onReceive inline means any image downloads, each with its timeout, happen
            // before this method returns.
            new NotificationReceiver().onReceive(this, intent);
        }
    }
}
