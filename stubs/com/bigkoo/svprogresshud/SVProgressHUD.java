// Stand-in for the SVProgressHUD library, which no registry here serves: a dialog with a progress bar and a message.
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD
{
    public enum SVProgressHUDMaskType
    {
        Black
    }

    public static class CircleProgressBar extends ProgressBar
    {
        public CircleProgressBar(Context context)
        {
            super(context);
        }

        public void setCircleColor(int color)
        {
            setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    private final Dialog dialog;
    private final CircleProgressBar progressBar;
    private final TextView message;

    public SVProgressHUD(Context context)
    {
        progressBar = new CircleProgressBar(context);
        message = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(progressBar);
        layout.addView(message);
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
    }

    public CircleProgressBar getProgressBar()
    {
        return progressBar;
    }

    public void showWithProgress(String text, SVProgressHUDMaskType maskType)
    {
        message.setText(text);
        // Black, the only mask type called: the screen behind the HUD is dimmed
        dialog.getWindow().setDimAmount(0.6f);
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
