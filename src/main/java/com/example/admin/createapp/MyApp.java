/*
 * Static helpers for the activities: filling an ImageView from a URL in the background, and
 * converting dp to pixels.
 */
package com.example.admin.createapp;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class MyApp extends Application
{
    public static void loadImage(final ImageView imageView, final String url)
    {
        // execute() uses AsyncTask's serial executor, so loads run one at a time in call order.
        new AsyncTask<String, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(String... params)
            {
                try
                {
                    InputStream input = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    return bitmap;
                } catch (Exception e)
                {
                    // A bad url or a failed download yields null, and onPostExecute then leaves
                    // the view unchanged.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if (bitmap != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    public static int dip2px(Context context, float dp)
    {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, which becomes
        // 5, not 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
