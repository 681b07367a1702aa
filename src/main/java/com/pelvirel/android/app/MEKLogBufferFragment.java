package com.pelvirel.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.pelvirel.android.util.MEKHandlerHelper;
import com.pelvirel.android.util.MEKLogBuffer;

/**
 * A dialog listing the lines of a log buffer, oldest first; it follows new lines while shown.
 */
public class MEKLogBufferFragment extends DialogFragment implements MEKLogBuffer.MEKLogBufferListener {

    private static final String LOG_TAG = MEKLogBufferFragment.class.getSimpleName();

    private MEKLogBuffer logBuffer_;
    private String title_;

    /**
     * The buffer holds this fragment only weakly, so the caller keeps the fragment.
     */
    public void setLogBuffer(MEKLogBuffer logBuffer) {
        if (logBuffer_ != null) {
            logBuffer_.setListener(null);
        }
        logBuffer_ = logBuffer;
        if (logBuffer_ != null) {
            logBuffer_.setListener(this);
        }
    }

    public void showInActivityAsDialog(Activity activity, String title) {
        title_ = title;
        if (!isAdded()) {
            show(activity.getFragmentManager(), LOG_TAG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title_)
                .setMessage(getLogText())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Lines may be logged on any thread; the dialog is updated on the main looper.
     */
    @Override
    public void logBufferUpdated(int newIndex) {
        MEKHandlerHelper.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = (AlertDialog) getDialog();
                if (dialog != null) {
                    dialog.setMessage(getLogText());
                }
            }
        });
    }

    private String getLogText() {
        StringBuilder text = new StringBuilder();
        if (logBuffer_ != null) {
            for (int i = logBuffer_.getFirstIndex(); i <= logBuffer_.getLastIndex(); ++i) {
                text.append(logBuffer_.getStringLogcat(i)).append('\n');
            }
        }
        return text.toString();
    }
}
