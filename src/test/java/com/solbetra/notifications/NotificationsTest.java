/*
 * Robolectric tests of the notification plug-ins: they hand FCM data messages to both push
 * services or broadcast local-notification intents to NotificationReceiver, then read the posted
 * notification back by id from the shadow NotificationManager. Helpers build a RemoteMessage from
 * key/value pairs, fetch a notification and recover the intent a tap would start. The checks cover
 * titles, texts, channels, the activity opened and its additional_data extra, fallbacks for
 * missing or unknown fields, custom-layout colours, sizes and images, and that an image server
 * which never answers does not stall posting.
 */
package com.solbetra.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.zenvetix.resorthotel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * JUnit makes a new instance for each test, so these fields point at that test's application
     * and its notification manager, whose shadow records every posted notification.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** A data message as FCM delivers it: key, value, key, value... */
    private static RemoteMessage message(String... data)
    {
        Bundle bundle = new Bundle();
        // Takes arguments in pairs, so message("_k", "7", "title", "Sale") gives the bundle {_k=7,
        // title=Sale}; an odd count makes data[i + 1] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
        {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Notification posted(int id)
    {
        // Gives the notification most recently posted under this id; the tests pass the _k value
        // or the id extra, expecting it to become the notification id.
        return shadowOf(manager).getNotification(id);
    }

    private static Intent tap(Notification notification)
    {
        // The Intent wrapped by the content PendingIntent, which is what a tap on the notification
        // would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagePostsNotificationThatOpensUnity()
    {
        // setupService creates the service and runs onCreate, so onMessageReceived is called on a
        // service in its started state.
        NotificationPushReceiver service = Robolectric.setupService(NotificationPushReceiver.class);
        service.onMessageReceived(message("_k", "7", "title", "Sale", "alert", "Half price", "_channel_id", "offers",
                "_additional_data", "{\"offer\":1}"));

        Notification notification = posted(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("offers", notification.getChannelId());
        assertEquals("com.google.firebase.MessagingUnityPlayerActivity", tap(notification).getComponent().getClassName());
        assertEquals("{\"offer\":1}", tap(notification).getStringExtra("additional_data"));

        // A second notification with other data: checking 7 again afterwards proves the later
        // PendingIntent did not replace the first one's additional_data extra.
        service.onMessageReceived(message("_k", "6", "_additional_data", "{\"offer\":2}"));
        assertEquals("{\"offer\":2}", tap(posted(6)).getStringExtra("additional_data"));
        assertEquals("{\"offer\":1}", tap(posted(7)).getStringExtra("additional_data"));
    }

    @Test
    public void secondPushServicePostsNotificationThatOpensUnityAndLogsToken()
    {
        com.fenbenia.Notifications.NotificationPushReceiver service =
                Robolectric.setupService(com.fenbenia.Notifications.NotificationPushReceiver.class);
        service.onMessageReceived(message("_k", "8", "title", "Hi", "alert", "Come back", "_additional_data", "x"));
        service.onNewToken("token-123");

        Notification notification = posted(8);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        // The second push service is expected to open a different Unity activity than the first,
        // with the same additional_data handling.
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap(notification).getComponent().getClassName());
        assertEquals("x", tap(notification).getStringExtra("additional_data"));
        // ShadowLog keeps every log line, so this expects onNewToken to log the token itself under
        // the Notifications tag.
        assertTrue(ShadowLog.getLogsForTag("Notifications").stream().anyMatch(log -> log.msg.equals("token-123")));
    }

    @Test
    public void localNotificationIntentPostsNotification()
    {
        // An explicit broadcast to the receiver class carrying every optional extra, so each one
        // can be checked on the result.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class)
                .putExtra("id", 3).putExtra("title", "Daily bonus").putExtra("body", "Collect it")
                .putExtra("group", "bonus").putExtra("sortKey", "a").putExtra("numberKey", 4)
                .putExtra("ticker", "Bonus!").putExtra("defaults", Notification.DEFAULT_LIGHTS)
                .putExtra("channel_id", "daily").putExtra("channel_name", "Daily rewards"));
        // Robolectric queues the broadcast on the main looper; without idling, onReceive would not
        // have run yet and nothing would be posted.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = posted(3);
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bonus", notification.getGroup());
        assertEquals("a", notification.getSortKey());
        assertEquals(4, notification.number);
        assertEquals("Bonus!", notification.tickerText);
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
        // The channel is expected to be created under the channel_id extra with channel_name as
        // its visible name.
        assertEquals("Daily rewards", manager.getNotificationChannel("daily").getName());
    }

    @Test
    public void missingFieldsFallBackToDefaults()
    {
        NotificationPushReceiver service = Robolectric.setupService(NotificationPushReceiver.class);
        // No title, body or channel, and an icon name that matches no drawable, so every checked
        // field should take its default.
        service.onMessageReceived(message("_k", "9", "icon", "no_such_icon"));

        Notification notification = posted(9);
        assertEquals("Resort Hotel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationReceiver.DEFAULT_BODY, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationReceiver.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertEquals(R.drawable.default_icon, notification.getSmallIcon().getResId());

        service.onMessageReceived(message("_k", "11", "_useCustomLayout", "true", "_title_color", "no_such_color"));
        // RemoteViews only hold instructions; applying them into a throwaway FrameLayout inflates
        // real views whose text and colour can be read.
        View view = posted(11).contentView.apply(app, new FrameLayout(app));
        assertEquals("Resort Hotel", ((TextView) view.findViewById(R.id.content_title)).getText().toString());
        // An unknown colour name is expected to leave the title at its default text and the body
        // at body_color, rather than failing the notification.
        assertEquals(app.getColor(R.color.body_color), ((TextView) view.findViewById(R.id.content_text)).getCurrentTextColor());
    }

    @Test
    public void slowImageServerDoesNotHoldTheReceiver() throws Exception
    {
        // Takes connections into its backlog and answers none; closed after 20 s, so a receiver that waits fails, not hangs.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Runs on its own thread, so the close happens even while the main thread is blocked
            // in a waiting download.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> { server.close(); return null; }, 20, TimeUnit.SECONDS);
            long start = System.currentTimeMillis();
            // Only the background URL points at the silent server, so any delay comes from that
            // one download.
            app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("id", 12).putExtra("use_custom_layout", true)
                    .putExtra("background", "http://127.0.0.1:" + server.getLocalPort() + "/background.png"));
            shadowOf(Looper.getMainLooper()).idle();

            // The bound sits well above DownloadTask.TIMEOUT_MILLIS (3000) and below the 20 s
            // close, so it passes only if the download gives up on its timeouts.
            assertTrue(System.currentTimeMillis() - start < 10000);
            // After the failed download the background is expected to be the drawable fallback, 64
            // pixels wide, the same as for a 404 in the next test.
            assertEquals(64, bitmapWidth(posted(12).contentView.apply(app, new FrameLayout(app)), R.id.app_background));
        }
    }

    @Test
    public void customLayoutTakesColoursSizesAndBitmapsFromUrlOrElseDrawables() throws Exception
    {
        // A 5×3 PNG: its width of 5 tells the downloaded image apart from the drawables, which are
        // 48 and 64 wide.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(5, 3, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 takes a free port; with only /banner.png registered, the JDK server answers
        // /missing.png with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            // Declaring png.size() as the length sends a Content-Length, and close ends the
            // exchange so the client's read finishes.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try
        {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            NotificationPushReceiver service = Robolectric.setupService(NotificationPushReceiver.class);
            // The title colour #FF0000 should read back as Color.RED; the sizes are in sp, so at a
            // scaledDensity of 1.5 the title is 30 px and the body 18 px.
            service.onMessageReceived(message("_k", "10", "title", "T", "alert", "B", "_useCustomLayout", "true",
                    "_title_color", "#FF0000", "_title_size", "20", "_body_size", "12", "icon", "default_icon",
                    "_largeIcon", host + "/banner.png", "_background", host + "/missing.png"));
        }
        finally
        {
            // The server stops before the notification is inspected, so the 5-pixel big icon shows
            // that onMessageReceived finished its downloads before returning.
            server.stop(0);
        }

        Notification notification = posted(10);
        // Both layouts are checked, because a field set on only one would show in one state of the
        // notification and not the other.
        for (View view : new View[] {
                notification.contentView.apply(app, new FrameLayout(app)),
                notification.bigContentView.apply(app, new FrameLayout(app))})
        {
            TextView title = view.findViewById(R.id.content_title);
            TextView body = view.findViewById(R.id.content_text);
            assertEquals("T", title.getText().toString());
            assertEquals(Color.RED, title.getCurrentTextColor());
            // No body colour was sent, so the body keeps body_color while the title takes the red.
            assertEquals(app.getColor(R.color.body_color), body.getCurrentTextColor());
            float scaledDensity = app.getResources().getDisplayMetrics().scaledDensity;
            assertEquals(20 * scaledDensity, title.getTextSize(), 0.01);
            assertEquals(12 * scaledDensity, body.getTextSize(), 0.01);
            // The icon name default_icon is expected to resolve to that drawable, which is 48
            // pixels wide.
            assertEquals(48, bitmapWidth(view, R.id.small_icon));
            assertEquals(64, bitmapWidth(view, R.id.app_background));
        }
        // Only the expanded layout has the big icon, filled from the served PNG.
        assertEquals(5, bitmapWidth(notification.bigContentView.apply(app, new FrameLayout(app)), R.id.big_icon));
    }

    /**
     * Expects the ImageView to hold a BitmapDrawable; any other drawable throws ClassCastException
     * and fails the test.
     */
    private static int bitmapWidth(View view, int id)
    {
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }
}
