/*
 * Builds and shows modal AlertDialogs for validation messages, server texts, network errors,
 * confirmations and yes/no questions. Every one-button variant goes through showMessage, which
 * takes the OK action as a listener. Each call shows its dialog at once on the given context,
 * which must be able to host a dialog window.
 */
package com.zensarel.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zensarel.R;

/**
 * The app's message dialogs. None of them can be cancelled with back or an outside tap, so the
 * button's action (finish, onConfirmed, onAccepted or onDeclined) always runs.
 */
public class DialogConstant {

    public interface OnConfirmedListener {
        void onConfirmed();
    }

    public interface OnAskQuestionListener {
        void onAccepted();

        void onDeclined();
    }

    public static void showValidationMessage(Context context, String message) {
        // Same as passing finishOnOk false: OK only dismisses.
        showValidationMessage(context, message, false);
    }

    /**
     * With finishOnOk true, OK also closes the screen (the flow ends with this message).
     */
    public static void showValidationMessage(final Context context, String message, final boolean finishOnOk) {
        showMessage(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an Activity context can be finished; for any other context OK just
                // dismisses.
                if (finishOnOk && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    public static void showMessageFromServer(Context context, String message) {
        // A null message from the server shows as an empty dialog rather than failing.
        showMessage(context, formatMessageFromServer(context, message), null);
    }

    /**
     * The server's texts are shown and compared as they are, only trimmed.
     */
    public static String formatMessageFromServer(Context context, String message) {
        // The context is not used; "  Card declined " comes back as "Card declined".
        return message == null ? "" : message.trim();
    }

    public static void showInternetNotWorking(Context context) {
        showMessage(context, context.getResources().getString(R.string.msg_internet_not_working), null);
    }

    public static void showErrorMessageHTTP(Context context, HTTPKeys key) {
        // The text comes from the string resource that the HTTPKeys constant carries.
        showMessage(context, context.getResources().getString(key.getMessageId()), null);
    }

    /**
     * One OK button, which calls onConfirmed.
     */
    public static void showDialogForConfirmation(Context context, String message, final OnConfirmedListener listener) {
        showMessage(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called without a null check, so one is required.
                listener.onConfirmed();
            }
        });
    }

    /**
     * Two buttons: the positive one calls onAccepted, the negative one onDeclined; the listener
     * must not be null.
     */
    public static void showDialogForAskQuestion(Context context, String title, String message, String positiveText,
                                                String negativeText, final OnAskQuestionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAccepted();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeclined();
                    }
                })
                .show();
    }

    /**
     * A null onOk leaves the OK button with no action beyond the dialog's own dismissal.
     */
    private static void showMessage(Context context, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
