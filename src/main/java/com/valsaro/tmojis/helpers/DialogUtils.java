/*
 * Static helpers that build AlertDialogs and toasts on the caller's Activity or Context. The
 * confirm dialog sends both of its buttons to one listener, which tells them apart by the which
 * argument. The rating dialog's accept button hands off to IntentHelper.openAppStore.
 */
package com.valsaro.tmojis.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valsaro.tmojis.R;

/**
 * The app's dialogs and toasts.
 */
public abstract class DialogUtils {

    /**
     * Both buttons report to the listener: BUTTON_POSITIVE for positiveText, BUTTON_NEGATIVE for
     * negativeText.
     */
    public static void showConfirmDialog(Activity activity, String message, int positiveText, int negativeText,
                                         DialogInterface.OnClickListener listener) {
        // setCancelable(false) blocks the back key and outside taps, so the dialog closes only
        // through a button and the listener always hears the choice.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Asks for a rating; accepting opens the app's store page.
     */
    public static void showRatingDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentHelper.openAppStore(activity);
                    }
                })
                .setNegativeButton(R.string.button_later, null)
                .show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A null dialog, or one not showing, is skipped, so teardown code can call this whether or not
     * the dialog was ever shown.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
