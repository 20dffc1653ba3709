/*
 * Builds an alert dialog fragment from its arguments Bundle: the message, an optional title and OK
 * text, and whether to add Cancel. Because these values live in the arguments, a fragment
 * recreated by the system rebuilds the same dialog in onCreateDialog. Clicks go to one static
 * listener shared by every instance, so the listener set last receives them. With no listener set,
 * a click only closes the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * A message with OK and, when asked, Cancel; the clicks go to the listener set on the class.
 */
public class GeneralAlertDialog extends DialogFragment {

    public static final String TAG = "GENERAL_ALERT_DIALOG";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String OK_TEXT = "ok_text";
    private static final String SHOW_CANCEL = "show_cancel";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private static NoticeDialogListener sListener;

    public static void setListener(NoticeDialogListener listener) {
        sListener = listener;
    }

    public static GeneralAlertDialog newInstance(String title, String message, String okText) {
        // This form always adds Cancel and lets the user dismiss the dialog with back or an
        // outside tap.
        GeneralAlertDialog dialog = newInstance(message, true, true);
        dialog.getArguments().putString(TITLE, title);
        dialog.setOkButtonText(okText);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(String message, boolean showCancel, boolean cancelable) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putBoolean(SHOW_CANCEL, showCancel);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setOkButtonText(String okText) {
        // Writes into the arguments, so it must come after newInstance and takes effect when
        // onCreateDialog next runs; on a fragment built without arguments, getArguments is null.
        getArguments().putString(OK_TEXT, okText);
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(OK_TEXT, "OK"), (d, which) -> {
                    // The fragment itself is passed, so the listener can tell which dialog was
                    // clicked.
                    if (sListener != null) sListener.onDialogPositiveClick(this);
                });
        // An absent SHOW_CANCEL reads as false, so only OK is shown.
        if (args.getBoolean(SHOW_CANCEL)) {
            builder.setNegativeButton("Cancel", (d, which) -> {
                if (sListener != null) sListener.onDialogNegativeClick(this);
            });
        }
        return builder.create();
    }
}
