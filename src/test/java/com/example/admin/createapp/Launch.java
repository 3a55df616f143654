/*
 * Asserts nothing beyond the open helper's own checks: it counts the screenshot views that got a
 * drawable and prints each field's text and both buttons' states.
 */
package com.example.admin.createapp;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import models.ModelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: opens Main22Activity for -Dpackname against the models.example stand-in and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void run() throws Exception
    {
        // start() also sets the JVM's HTTP proxy to the server, which is what routes the
        // activity's requests there.
        ModelServer.start();
        // Without the property, the clock model is opened.
        Main22Activity activity = Main22ActivityTest.open(System.getProperty("packname", "com.example.model.clock")).get();
        LinearLayout small = activity.findViewById(R.id.small);
        int shots = 0;
        for (int i = 0; i < small.getChildCount(); i++)
        {
            // The cast assumes each child of the small row is an ImageView; one with no drawable
            // counts as not loaded.
            shots += ((ImageView) small.getChildAt(i)).getDrawable() == null ? 0 : 1;
        }
        System.out.println("title: " + activity.title.getText() + "\nsize: " + activity.size.getText()
                + "\nupdate: " + activity.update.getText() + "\nmes: " + activity.mess.getText()
                + "\ndownload: " + activity.download.getText() + (activity.download.isEnabled() ? " (enabled)" : " (disabled)")
                + "\nstart: " + activity.start.getText() + (activity.start.isEnabled() ? " (enabled)" : " (disabled)")
                + "\nicon loaded: " + (activity.image.getDrawable() != null)
                + "\nscreenshots loaded: " + shots + " of " + small.getChildCount());
    }
}
