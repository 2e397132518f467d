/*
 * Builds and posts one system notification from intent extras, whether it is delivered as a
 * broadcast or NotificationPushReceiver calls onReceive directly. onReceive reads every extra with
 * a fallback and resolves the activity to open and the channel. It then fills a
 * Notification.Builder with text, icons, sound, vibration and grouping. On Android N and later,
 * when the custom-layout flag is set, it adds RemoteViews layouts looked up by resource name.
 * getBitmap resolves each image from an http(s) URL, then a drawable name, then a default
 * drawable. Resources are found at run time with getIdentifier, so a renamed resource gives id 0
 * and a fallback rather than a build error.
 */
package com.solbetra.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NotificationReceiver extends BroadcastReceiver
{
    // Default data
    public static final String DEFAULT_TITLE = "Default title";
    public static final String DEFAULT_BODY = "Default body";
    public static final String DEFAULT_CHANNEL_ID = "Default channel";
    public static final String DEFAULT_CHANNEL_NAME = "General notification";

    // String constants for intent extras
    public static final String ID_KEY = "id";
    /**
     * For every key that NotificationPushReceiver sets, it writes the same literal string, so
     * renaming a key here requires the matching change there.
     */
    public static final String TITLE_KEY = "title";
    public static final String BODY_KEY = "body";
    public static final String SMALL_ICON_KEY = "small_icon";
    public static final String BIG_ICON_KEY = "big_icon";
    public static final String DEFAULTS_KEY = "defaults";
    public static final String GROUP_KEY = "group";
    public static final String CHANNEL_ID_KEY = "channel_id";
    public static final String TICKER_KEY = "ticker";
    public static final String CLASS_KEY = "unity_class";
    public static final String SOUND_KEY = "soundKey";
    public static final String AUTOCANCEL_KEY = "autocancel";
    public static final String VIBRO_KEY = "vibro";
    public static final String WHEN_KEY = "when";
    public static final String NUMBER_KEY = "numberKey";
    public static final String ALERT_ONCE_KEY = "alertOnce";
    public static final String SORT_KEY = "sortKey";
    public static final String TITLE_SIZE_KEY = "title_size";
    public static final String TITLE_COLOR_KEY = "title_color";
    public static final String BODY_SIZE_KEY = "body_size";
    public static final String BODY_COLOR_KEY = "body_color";
    public static final String CHANNEL_NAME_KEY = "channel_name";
    public static final String BACKGROUND_KEY = "background";

    // Additional data
    public static final String ADDITIONAL_DATA_KEY = "additional_data";

    // Default activity class opened from the notification
    public static final String UNITY_CLASS = "com.google.firebase.MessagingUnityPlayerActivity";

    // Layouts
    public static final String LAYOUT_TYPE = "layout";
    /**
     * These are resource type names passed to getIdentifier.
     */
    public static final String ID_TYPE = "id";
    public static final String DRAWABLE_TYPE = "drawable";
    public static final String RAW_TYPE = "raw";
    public static final String COLOR_TYPE = "color";

    /**
     * These are the layout resource names for the collapsed and expanded custom views.
     */
    public static final String SMALL_LAYOUT = "custom_small_notification";
    public static final String LARGE_LAYOUT = "custom_large_notification";

    /**
     * These are view id names looked up inside the custom layouts.
     */
    public static final String APP_BACKGROUND_LAYOUT = "app_background";
    public static final String BIG_ICON_LAYOUT = "big_icon";
    public static final String SMALL_ICON_LAYOUT = "small_icon";
    public static final String CONTENT_TITLE_LAYOUT = "content_title";
    public static final String CONTENT_TEXT_LAYOUT = "content_text";
    public static final String CONTENT_WHEN_LAYOUT = "content_when";

    /**
     * These are drawable names used as fallbacks for the background and the small icon.
     */
    public static final String DEFAULT_BACKGROUND = "background";
    public static final String DEFAULT_ICON = "default_icon";
    public static final String DEFAULT_BIG_ICON = "big_icon";

    // Custom layout
    public static final String USE_CUSTOM_LAYOUT_KEY = "use_custom_layout";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.LogInfo("NotificationReciever.onReceive(), package: " + context.getPackageName());

        // Missing extras fall back to neutral values: id 1, zero for sizes, counts and time, false
        // for flags and null for strings. In the steps below, zero and null mean "leave unset".
        int id = intent.getIntExtra(ID_KEY, 1);
        String title = intent.getStringExtra(TITLE_KEY);
        String titleColor = intent.getStringExtra(TITLE_COLOR_KEY);
        int titleSize = intent.getIntExtra(TITLE_SIZE_KEY, 0);
        int bodySize = intent.getIntExtra(BODY_SIZE_KEY, 0);
        String body = intent.getStringExtra(BODY_KEY);
        String bodyColor = intent.getStringExtra(BODY_COLOR_KEY);
        String smallIcon = intent.getStringExtra(SMALL_ICON_KEY);
        String bigIcon = intent.getStringExtra(BIG_ICON_KEY);
        String background = intent.getStringExtra(BACKGROUND_KEY);
        String channelId = intent.getStringExtra(CHANNEL_ID_KEY);
        // NotificationPushReceiver does not set channel_name, ticker, defaults, numberKey, group
        // or sortKey, so on that path these take their fallbacks.
        String channelName = intent.getStringExtra(CHANNEL_NAME_KEY);
        String ticker = intent.getStringExtra(TICKER_KEY);
        int defaults = intent.getIntExtra(DEFAULTS_KEY, 0);
        boolean autocancel = intent.getBooleanExtra(AUTOCANCEL_KEY, false);
        String soundName = intent.getStringExtra(SOUND_KEY);
        long[] vibro = intent.getLongArrayExtra(VIBRO_KEY);
        long when = intent.getLongExtra(WHEN_KEY, 0);
        int number = intent.getIntExtra(NUMBER_KEY, 0);
        boolean onlyAlertOnce = intent.getBooleanExtra(ALERT_ONCE_KEY, false);
        String unityClass = intent.getStringExtra(CLASS_KEY);
        String group = intent.getStringExtra(GROUP_KEY);
        String sortKey = intent.getStringExtra(SORT_KEY);
        String additionalData = intent.getStringExtra(ADDITIONAL_DATA_KEY);

        boolean useCustomLayout = intent.getBooleanExtra(USE_CUSTOM_LAYOUT_KEY, false);

        Class<?> activityClass = null;

        // An empty class name falls back to UNITY_CLASS. If Class.forName cannot find the class,
        // activityClass stays null and the exception is only printed.
        if (nullOrEmpty(unityClass))
        {
            unityClass = UNITY_CLASS;
        }
        Logger.LogInfo("Unity class: " + unityClass);
        try
        {
            activityClass = Class.forName(unityClass);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        Resources res = context.getResources();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        // Configure the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels exist only from Android O, where the builder needs a channel id. The
            // channel is created on every call so it exists before the builder refers to it.
            if (nullOrEmpty(channelId))
            {
                Logger.LogWarning("Notification channelId is null or empty, Using default instead");
                channelId = DEFAULT_CHANNEL_ID;
            }
            if (nullOrEmpty(channelName))
            {
                Logger.LogWarning("Notification channelName is null or empty, Using default instead");
                channelName = DEFAULT_CHANNEL_NAME;
            }
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new Notification.Builder(context, notificationChannel.getId());
        }
        else
        {
            // Before O, the channel id and name play no part.
            builder = new Notification.Builder(context);
        }

        Intent intentUnity = new Intent(context, activityClass);
        intentUnity.putExtra("additional_data", additionalData);

        // The id doubles as the request code, so notifications with distinct ids keep distinct tap
        // intents. FLAG_UPDATE_CURRENT makes a repeated id replace the additional_data extra of
        // the existing intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intentUnity, PendingIntent.FLAG_UPDATE_CURRENT);

        // This id is looked up first so it can stand in when the requested small icon drawable
        // does not exist.
        int defaultIconId = res.getIdentifier(DEFAULT_ICON, DRAWABLE_TYPE, context.getPackageName());

        if (nullOrEmpty(title))
        {
            Logger.LogWarning("Notification title is null or empty, Using default instead");
            title = DEFAULT_TITLE;
        }
        if (nullOrEmpty(body))
        {
            Logger.LogWarning("Notification body is null or empty, Using default instead");
            body = DEFAULT_BODY;
        }
        if (nullOrEmpty(smallIcon))
        {
            Logger.LogWarning("Notification small icon name is null or empty, Using default instead");
            smallIcon = DEFAULT_ICON;
        }

        int smallIconId = res.getIdentifier(smallIcon, DRAWABLE_TYPE, context.getPackageName());

        // getIdentifier returns 0 for an unknown name. For example, icon "bell" with no drawable
        // named bell falls back to default_icon.
        if (smallIconId == 0)
        {
            Logger.LogWarning("Small icon (" + smallIcon + ") can't be found in drawable folders. Using default icon instead");
            smallIconId = defaultIconId;
        }

        builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(smallIconId)
                .setAutoCancel(autocancel)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setContentIntent(contentIntent);

        if(!nullOrEmpty(ticker))
        {
            builder.setTicker(ticker);
        }
        if(vibro != null)
        {
            builder.setVibrate(vibro);
        }
        // when is 0 only if the extra was absent. setShowWhen is called only on API 17 and later.
        if(when != 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                builder.setShowWhen(true);
            }
            builder.setWhen(when);
        }
        // defaults is a bit set of Notification.DEFAULT_* flags, and 0 skips the call.
        if(defaults != 0)
        {
            builder.setDefaults(defaults);
        }
        if(number != 0)
        {
            builder.setNumber(number);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            // When a group is given, this notification is also marked as that group's summary.
            if (!nullOrEmpty(group))
            {
                builder.setGroup(group);
                builder.setGroupSummary(true);
            }
            if (!nullOrEmpty(sortKey))
            {
                builder.setSortKey(sortKey);
            }
        }

        // Unlike the small icon, a large icon name with no drawable is only logged and gets no
        // fallback. This step looks up drawable names only, so a URL here resolves to nothing.
        if(!nullOrEmpty(bigIcon))
        {
            int bigIconId = res.getIdentifier(bigIcon, DRAWABLE_TYPE, context.getPackageName());
            if (bigIconId == 0)
            {
                Logger.LogError("Large icon (" + bigIcon + ") can't be found in drawable folders.");
            }
            else
            {
                builder.setLargeIcon(BitmapFactory.decodeResource(res, bigIconId));
            }

        }
        if(!nullOrEmpty(soundName))
        {
            int resId = res.getIdentifier(soundName, RAW_TYPE, context.getPackageName());
            if (resId == 0)
            {
                Logger.LogError("Sound resource (" + soundName + ") can't be found in raw folder");
            }
            else
            {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
            }
        }

        // setCustomContentView and setCustomBigContentView are called only from Android N, so the
        // custom-layout flag has no effect on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && useCustomLayout)
        {
            // Views are addressed by resource name, so the layouts need views named content_title,
            // content_text, small_icon and app_background.
            int smallLayout = res.getIdentifier(SMALL_LAYOUT, LAYOUT_TYPE, context.getPackageName());
            RemoteViews smallView = new RemoteViews(context.getPackageName(), smallLayout);
            int titleId = res.getIdentifier(CONTENT_TITLE_LAYOUT, ID_TYPE, context.getPackageName());
            int textId = res.getIdentifier(CONTENT_TEXT_LAYOUT, ID_TYPE, context.getPackageName());
            int smallIconViewId = res.getIdentifier(SMALL_ICON_LAYOUT, ID_TYPE, context.getPackageName());
            int backgroundId = res.getIdentifier(APP_BACKGROUND_LAYOUT, ID_TYPE, context.getPackageName());

            // The background accepts a URL or a drawable name and falls back to the drawable named
            // background. A null bitmap leaves the layout's own image in place.
            Bitmap bitmapBackground = getBitmap(background, DEFAULT_BACKGROUND, context);
            if (bitmapBackground != null)
            {
                smallView.setImageViewBitmap(backgroundId, bitmapBackground);
            }
            // smallIcon already holds default_icon if it was empty, so here the default only
            // covers a name that does not resolve.
            Bitmap bitmapSmallIcon = getBitmap(smallIcon, DEFAULT_ICON, context);
            if (bitmapSmallIcon != null)
            {
                smallView.setImageViewBitmap(smallIconViewId, bitmapSmallIcon);
            }
            smallView.setTextViewText(titleId, title);
            smallView.setTextViewText(textId, body);

            // Without a color, the key names themselves become color resource names: a color
            // resource called title_color or body_color styles the text. If none exists, the
            // layout's color stays.
            if (nullOrEmpty(titleColor))
            {
                titleColor = TITLE_COLOR_KEY;
            }
            if (nullOrEmpty(bodyColor))
            {
                bodyColor = BODY_COLOR_KEY;
            }

            // Text starting with # goes to Color.parseColor, which takes #RRGGBB or #AARRGGBB, so
            // #FF0000 gives red; other text is treated as a color resource name. A resource color
            // equal to 0, which is transparent black, is treated like a missing one.
            if (titleColor.startsWith("#"))
            {
                smallView.setTextColor(titleId, Color.parseColor(titleColor));
            }
            else
            {
                int resColorId = res.getIdentifier(titleColor, COLOR_TYPE, context.getPackageName());
                int resColor = resColorId != 0 ? res.getColor(resColorId, null) : 0;
                if (resColor != 0)
                {
                    smallView.setTextColor(titleId, resColor);
                }
            }
            if (bodyColor.startsWith("#"))
            {
                smallView.setTextColor(textId, Color.parseColor(bodyColor));
            }
            else
            {
                int resColorId = res.getIdentifier(bodyColor, COLOR_TYPE, context.getPackageName());
                int resColor = resColorId != 0 ? res.getColor(resColorId, null) : 0;
                if (resColor != 0)
                {
                    smallView.setTextColor(textId, resColor);
                }
            }
            // Sizes are whole numbers applied in sp. Zero or a negative value keeps the size set
            // in the layout.
            if (titleSize > 0)
            {
                smallView.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, titleSize);
            }
            if (bodySize > 0)
            {
                smallView.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, bodySize);
            }

            builder.setCustomContentView(smallView);

            //bigView
            int bigIconViewId = res.getIdentifier(BIG_ICON_LAYOUT, ID_TYPE, context.getPackageName());
            if (!nullOrEmpty(bigIcon))
            {
                Bitmap bitmapLargeIcon = getBitmap(bigIcon, null, context);
                if (bitmapLargeIcon != null)
                {
                    int bigLayout = res.getIdentifier(LARGE_LAYOUT, LAYOUT_TYPE, context.getPackageName());
                    RemoteViews bigView = new RemoteViews(context.getPackageName(), bigLayout);

                    bigView.setImageViewBitmap(bigIconViewId, bitmapLargeIcon);

                    if (bitmapBackground != null)
                    {
                        bigView.setImageViewBitmap(backgroundId, bitmapBackground);
                    }
                    if (bitmapSmallIcon != null)
                    {
                        bigView.setImageViewBitmap(smallIconViewId, bitmapSmallIcon);
                    }

                    bigView.setTextViewText(titleId, title);
                    bigView.setTextViewText(textId, body);

                    if (titleColor.startsWith("#"))
                    {
                        bigView.setTextColor(titleId, Color.parseColor(titleColor));
                    }
                    else
                    {
                        int resColorId = res.getIdentifier(titleColor, COLOR_TYPE, context.getPackageName());
                        int resColor = resColorId != 0 ? res.getColor(resColorId, null) : 0;
                        if (resColor != 0)
                        {
                            bigView.setTextColor(titleId, resColor);
                        }
                    }
                    if (bodyColor.startsWith("#"))
                    {
                        bigView.setTextColor(textId, Color.parseColor(bodyColor));
                    }
                    else
                    {
                        int resColorId = res.getIdentifier(bodyColor, COLOR_TYPE, context.getPackageName());
                        int resColor = resColorId != 0 ? res.getColor(resColorId, null) : 0;
                        if (resColor != 0)
                        {
                            bigView.setTextColor(textId, resColor);
                        }
                    }
                    if (titleSize > 0)
                    {
                        bigView.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, titleSize);
                    }
                    if (bodySize > 0)
                    {
                        bigView.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, bodySize);
                    }

                    builder.setCustomBigContentView(bigView);
                }
            }
        }

        // Posting with an id already in use replaces the earlier notification with that id instead
        // of adding another.
        notificationManager.notify(id, builder.build());
    }

    private Bitmap getBitmap(String src, String defaultSrc, Context context)
    {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // Load icon from URL or resources
        Bitmap bitmap = null;
        if (!nullOrEmpty(src))
        {
            if (src.startsWith("http://") || src.startsWith("https://"))
            {
                AsyncTask<URL, Void, Bitmap> task = new DownloadTask()
                        .execute(stringToURL(src));
                try
                {
                    // On timeout the task is cancelled with interruption. After any of the three
                    // exceptions, bitmap stays null and the drawable lookup runs with the URL text
                    // as the name.
                    bitmap = task.get(DownloadTask.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                }
                catch (TimeoutException e)
                {
                    e.printStackTrace();
                    task.cancel(true);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                }
            }
            if (bitmap == null)
            {
                int resourceId = res.getIdentifier(src, DRAWABLE_TYPE, packageName);
                if (resourceId != 0)
                {
                    bitmap = BitmapFactory.decodeResource(res, resourceId);
                }
            }
        }

        // Load default icon from resources
        if (bitmap == null && !nullOrEmpty(defaultSrc))
        {
            int resourceId = res.getIdentifier(defaultSrc, DRAWABLE_TYPE, packageName);
            if (resourceId != 0)
            {
                bitmap = BitmapFactory.decodeResource(res, resourceId);
            }
        }

        return bitmap;
    }

    /**
     * Every optional string extra uses this test: null and "" count as absent, but whitespace does
     * not.
     */
    private boolean nullOrEmpty(String str)
    {
        if(str == null)
        {
            return true;
        }
        else if(str.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null for text that URL cannot parse, and that null is passed to DownloadTask as is.
     */
    private URL stringToURL(String src)
    {
        URL url;
        try
        {
            url = new URL(src);
        }
        catch (MalformedURLException e)
        {
            url = null;
        }

        return url;
    }
}
