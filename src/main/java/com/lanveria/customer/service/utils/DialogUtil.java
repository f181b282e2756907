package com.lanveria.customer.service.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtil {

    /**
     * A message with OK and Cancel; each button hands its own view to the listener given for it.
     * A null listener only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String message, final View.OnClickListener ok,
                                         final View.OnClickListener cancel) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).create();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                View.OnClickListener target = which == DialogInterface.BUTTON_POSITIVE ? ok : cancel;
                if (target != null) {
                    target.onClick(dialog.getButton(which));
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), listener);
        dialog.show();
    }
}
