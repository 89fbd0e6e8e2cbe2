/*
 * Builds an AlertDialog from a message kept in the fragment's arguments; its positive button asks
 * the hosting activity to retry, which MainActivityTest clicks to rerun startup after an error.
 */
package com.solrotix.watchespneditions.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solrotix.watchespneditions.R;

/**
 * Shows an error message with a Retry button that calls retry() on the activity, an
 * EditionsListener.
 */
public class ErrorMessageDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * The message goes into the arguments Bundle rather than a field so onCreateDialog can still
     * read it when Android recreates the fragment.
     */
    public static ErrorMessageDialogFragment newInstance(String message) {
        ErrorMessageDialogFragment fragment = new ErrorMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement EditionsListener, or the Retry click throws
        // ClassCastException.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((EditionsListener)getActivity()).retry();
                    }
                })
                .create();
    }
}
