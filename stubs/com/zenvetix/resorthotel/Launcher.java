// The start: runs the plug-ins under Robolectric, the Android host, and plays only the absent hosts
// (FCM, the game, the store), printing what came back. Not a test: nothing is asserted.
// mvn -q test -Dtest=Launcher
package com.zenvetix.resorthotel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.solbetra.notifications.NotificationReceiver;
import com.zenvetix.backoffice.presentation.BackofficeActivity;
import com.zenvetix.sm_referrers.ReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import play.war.backoffice.support.SupportActivity;
import play.war.backoffice.support.SupportJSLogic;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start()
    {
        // FCM delivers a data message to each push service
        Bundle data = new Bundle();
        data.putString("_k", "1");
        data.putString("title", "Welcome back");
        data.putString("alert", "Your room is ready");
        data.putString("_channel_id", "hotel");
        Robolectric.setupService(com.solbetra.notifications.NotificationPushReceiver.class).onMessageReceived(new RemoteMessage(data));
        printNotification("FCM -> com.solbetra.notifications.NotificationPushReceiver", 1);
        data.putString("_k", "2");
        Robolectric.setupService(com.fenbenia.Notifications.NotificationPushReceiver.class).onMessageReceived(new RemoteMessage(data));
        printNotification("FCM -> com.fenbenia.Notifications.NotificationPushReceiver", 2);

        // The game schedules a local notification
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("id", 3).putExtra("title", "Daily bonus")
                .putExtra("body", "Collect your coins").putExtra("group", "bonus").putExtra("channel_name", "Rewards"));
        shadowOf(Looper.getMainLooper()).idle();
        printNotification("local notification -> NotificationReceiver", 3);

        // The store's install referrer broadcast
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=launcher"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("INSTALL_REFERRER -> getReferrer: " + ReferrerReceiver.getReferrer(app));

        // The game opens the backoffice screens
        BackofficeActivity backoffice = Robolectric.setupActivity(BackofficeActivity.class);
        ListAdapter topics = ((ListView) backoffice.findViewById(com.playwar.backoffice.unity.R.id.lvFAQ)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < topics.getCount(); i++)
        {
            shown.append(i == 0 ? "" : ", ").append(topics.getItem(i));
        }
        System.out.println("BackofficeActivity -> FAQ topics (" + topics.getCount() + "): " + shown);

        // The game opens the support window on its page
        SupportJSLogic supportJSLogic = new SupportJSLogic(app, "file:///data/support/index.html");
        ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class);
        support.get().setSupportJSLogic(supportJSLogic);
        support.setup();
        System.out.println("SupportActivity -> page loaded: " + shadowOf(supportJSLogic.getWebView()).getLastLoadedUrl());
    }

    private void printNotification(String job, int id)
    {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        System.out.println(job + " -> notification id " + id + ", title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\", channel " + notification.getChannelId());
    }
}
