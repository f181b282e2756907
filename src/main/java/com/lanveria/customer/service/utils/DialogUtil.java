package com.lanveria.customer.service.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public class DialogUtil {

    /**
     * A message with OK and Cancel; each button hands its own view to the listener given for it.
     * A null listener only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String message, View.OnClickListener ok,
                                         View.OnClickListener cancel) {
        show(new AlertDialog.Builder(context).setMessage(message).create(), null,
                context.getString(android.R.string.ok), context.getString(android.R.string.cancel), ok, cancel);
    }

    /**
     * A text box with submit and cancel buttons. The submit listener gets the button with the
     * entered text as its tag.
     */
    public static void showCommentDialog(Context context, String submitText, String cancelText,
                                         View.OnClickListener onSubmit, View.OnClickListener onCancel) {
        EditText editText = new EditText(context);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(editText).create();
        show(dialog, editText, submitText, cancelText, onSubmit, onCancel);
    }

    private static void show(final AlertDialog dialog, final EditText editText, String positiveText,
                             String negativeText, final View.OnClickListener positive,
                             final View.OnClickListener negative) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                View button = dialog.getButton(which);
                View.OnClickListener target = which == DialogInterface.BUTTON_POSITIVE ? positive : negative;
                if (which == DialogInterface.BUTTON_POSITIVE && editText != null) {
                    button.setTag(editText.getText().toString());
                }
                if (target != null) {
                    target.onClick(button);
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, listener);
        dialog.show();
    }
}
