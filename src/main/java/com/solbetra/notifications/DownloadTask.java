package com.solbetra.notifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

// Downloads an image for NotificationReceiver.getBitmap; null when that fails, so it falls back to the drawables.
public class DownloadTask extends AsyncTask<URL, Void, Bitmap>
{
    // How long getBitmap waits for an image, and how long a connection may stall, so that no download holds the receiver for long.
    public static final int TIMEOUT_MILLIS = 3000;

    @Override
    protected Bitmap doInBackground(URL... urls)
    {
        try
        {
            URLConnection connection = urls[0].openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream())
            {
                return BitmapFactory.decodeStream(in);
            }
        }
        catch (Exception e)
        {
            Logger.LogError("Can't download " + urls[0] + ": " + e);
            return null;
        }
    }
}
