package com.pelvirel.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A title, a message and up to two buttons; both buttons call the same listener, which tells
 * them apart by DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. Only a button closes it.
 */
public class AlertDialogFragment extends DialogFragment {

    private String title_;
    private String message_;
    private String positive_;
    private String negative_;
    private DialogInterface.OnClickListener listener_;

    public void showInActivity(Activity activity, String tag, String title, String message,
                               String positive, String negative, DialogInterface.OnClickListener listener) {
        title_ = title;
        message_ = message;
        positive_ = positive;
        negative_ = negative;
        listener_ = listener;
        setCancelable(false);
        show(activity.getFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title_)
                .setMessage(message_);
        // A null text leaves that button out.
        if (positive_ != null) {
            builder.setPositiveButton(positive_, listener_);
        }
        if (negative_ != null) {
            builder.setNegativeButton(negative_, listener_);
        }
        return builder.create();
    }
}
