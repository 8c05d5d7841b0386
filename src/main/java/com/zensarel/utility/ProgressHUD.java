/*
 * Creates its spinner dialog entirely in code through the static show methods: it builds a
 * vertical layout on a translucent rounded background, adds a ProgressBar and an optional title,
 * then shows the dialog and returns it so the caller can dismiss it later.
 */
package com.zensarel.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The busy dialog of CustomProgressBar: a spinner on a dark rounded box, with an optional title
 * under it. The views are built here, so it needs no layout.
 */
public class ProgressHUD extends Dialog {

    /**
     * Private, so instances come only from show, which always shows them.
     */
    private ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, boolean cancelable, boolean indeterminate) {
        return show(context, cancelable, indeterminate, null);
    }

    /**
     * Builds the dialog and shows it; the dialog returned is already showing.
     */
    public static ProgressHUD show(Context context, boolean cancelable, boolean indeterminate, String title) {
        ProgressHUD dialog = new ProgressHUD(context);
        // Must come before setContentView; the platform rejects window features requested after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 24 dp in pixels: at density 3 this is 72 px, with a 36 px corner radius and a 36 px gap
        // above the title.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        GradientDrawable box = new GradientDrawable();
        // Black with alpha 0xCC out of 0xFF, so the screen behind stays faintly visible.
        box.setColor(0xCC000000);
        box.setCornerRadius(padding / 2f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(box);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        layout.addView(progressBar);

        if (title != null && !title.equals("")) {
            TextView titleText = new TextView(context);
            titleText.setText(title);
            titleText.setTextColor(Color.WHITE);
            titleText.setPadding(0, padding / 2, 0, 0);
            layout.addView(titleText);
        }

        dialog.setContentView(layout);
        // Clears the dialog window's default background, so only the rounded box shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        // Outside taps never close it; when it is cancelable, only back does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
