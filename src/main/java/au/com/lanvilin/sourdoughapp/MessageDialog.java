/*
 * Builds either an acknowledgement alert or an OK/Cancel confirmation and reports which button
 * closed it to the target fragment. The static show methods store the title, message, labels, mode
 * and request code in the arguments, and onCreateDialog builds the AlertDialog from them. Each
 * button's listener only records resultCode. onDismiss runs after the alert closes itself, so it
 * sees that code and sends it with the caller's context bundle through onActivityResult.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import au.com.lanvilin.sourdoughapprentice.R;

/**
 * A wrapper for simple dialogs that require confirmation or acknowledgement.
 */
public class MessageDialog extends DialogFragment {
    /**
     * Reported when no button was pressed, so a back-button close reads as Cancel. The buttons set
     * 0 for OK, 1 for Cancel and 2 for the neutral or acknowledge button.
     */
    private int resultCode = 1;
    private int requestCode;

    public static void showMessage(String title, String message, String acknowledgeLabel, Fragment targetFragment, int requestCode) {
        MessageDialog confirmDialog = new MessageDialog();

        Bundle arguments = new Bundle();
        arguments.putString("fieldTitle", title);
        arguments.putString("message", message);
        // An empty label becomes the OK string. Acknowledgements store no cancelable flag, so
        // onCreateDialog's default leaves them cancelable.
        if (acknowledgeLabel.equals("")) {
            acknowledgeLabel = targetFragment.getString(R.string.ok);
        }
        arguments.putString("ackButton", acknowledgeLabel);
        arguments.putInt("dialogMessageType", 0); // Acknowledgement required
        arguments.putInt("callerRequestCode", requestCode);
        confirmDialog.setArguments(arguments);
        confirmDialog.setTargetFragment(targetFragment, requestCode);
        confirmDialog.show(targetFragment.getFragmentManager(), "Frag_Dialog_Message");
    }

    public static void showConfirm(String title, String message, String okLabel, String okOptionalLabel, String cancelLabel, boolean cancelable, Fragment targetFragment, int requestCode) {
        // Supplies an empty context bundle so the result still carries one.
        MessageDialog.showConfirmWithContext(title, message, okLabel, okOptionalLabel, cancelLabel, cancelable, targetFragment, new Bundle(), requestCode);
    }

    public static void showConfirmWithContext(String title, String message, String okLabel, String okOptionalLabel, String cancelLabel, boolean cancelable, Fragment targetFragment, Bundle dialogContext, int requestCode) {
        MessageDialog confirmDialog = new MessageDialog();

        Bundle arguments = new Bundle();
        arguments.putString("fieldTitle", title);
        arguments.putString("message", message);
        arguments.putBundle("dialogContext",dialogContext);
        // Null or empty labels fall back to the OK and Cancel strings. The optional neutral label
        // is stored only when one is given, and without it no neutral button is shown.
        if ((okLabel  == null) || (okLabel.equals(""))) {
            okLabel = targetFragment.getString(R.string.ok);
        }
        arguments.putString("positiveButton", okLabel);
        if (! ((okOptionalLabel == null) || (okOptionalLabel.equals("")))) {
            arguments.putString("neutralButton", okOptionalLabel);
        }
        if ((cancelLabel  == null) || (cancelLabel.equals(""))) {
            cancelLabel = targetFragment.getString(R.string.cancel);
        }
        arguments.putString("negativeButton", cancelLabel);
        arguments.putBoolean("cancelable", cancelable);
        arguments.putInt("dialogMessageType", 1); // OK/Cancel
        arguments.putInt("callerRequestCode",requestCode);
        confirmDialog.setArguments(arguments);
        confirmDialog.setTargetFragment(targetFragment, requestCode);
        confirmDialog.show(targetFragment.getFragmentManager(),"Frag_Dialog_Message");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A rotation dismisses the dialog after it has left its screen and then recreates it.
        if (getActivity() == null) return;
        Intent resultIntent = new Intent();

        // showMessage stores no context, so for acknowledgements this extra is null.
        resultIntent.putExtra("dialogContext", this.getArguments().getBundle("dialogContext"));

        Fragment target = this.getTargetFragment();
        // A dialog without a target fragment reports nothing.
        if (target != null) {
            target.onActivityResult(this.requestCode, this.resultCode, resultIntent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String title = arguments.getString("fieldTitle", "**title missing**");
        String message = arguments.getString("message", "**message missing**");
        String positiveButton = arguments.getString("positiveButton", "**OK**");
        String negativeButton = arguments.getString("negativeButton", "**CANCEL**");
        String neutralButton = arguments.getString("neutralButton", "");
        String ackButton = arguments.getString("ackButton", "**OK**");
        // Kept for onDismiss; the show methods set the same value as the target request code.
        this.requestCode = arguments.getInt("callerRequestCode");
        int dialogType = arguments.getInt("dialogMessageType", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        boolean cancelable = arguments.getBoolean("cancelable", true);
        // A non-cancelable dialog sets the flag on both the fragment and the builder, so it closes
        // through one of its buttons.
        if (! cancelable) {
            this.setCancelable(false);
            builder.setCancelable(false);
        }

        // Type 0 shows a single acknowledge button; any other type gets OK and Cancel plus an
        // optional neutral button.
        switch (dialogType) {
            case 0:
                builder.setTitle(title)
                        .setMessage(message)
                        .setNeutralButton(ackButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // An acknowledgement reports 2, the same code as the optional
                                // neutral button.
                                resultCode = 2;
                            }
                        });
                break;
            default:
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                resultCode = 0;
                            }
                        })
                        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                resultCode = 1;
                            }
                        });
                // An empty neutral label, which is also the default when none was stored, leaves
                // the button out.
                if (! neutralButton.equals("")) {
                    builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            resultCode = 2;
                        }
                    });
                }
        }

        return builder.create();
    }

}
