package com.solberix.tracker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solberix.tracker.R;

/**
 * Builds one-button info and error dialogs. The caller shows them.
 */
public class AlertDialogMaker {

    public static AlertDialog getNeutralCustomDialog(Context context, String title, String message) {
        return getNeutralCustomDialog(context, title, message, null);
    }

    /**
     * A null listener just closes the dialog on OK.
     */
    public static AlertDialog getNeutralCustomDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.button_ok, okListener);

        return builder.create();
    }
}
