package com.solbetra.notifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

// Downloads an image for NotificationReceiver.getBitmap; null when that fails, so it falls back to the drawables.
public class DownloadTask extends AsyncTask<URL, Void, Bitmap>
{
    @Override
    protected Bitmap doInBackground(URL... urls)
    {
        try (InputStream in = urls[0].openStream())
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception e)
        {
            Logger.LogError("Can't download " + urls[0] + ": " + e);
            return null;
        }
    }
}
