/*
 * Shows a titled help popup whose body is a string resource rendered as HTML and closed by a
 * single button. showHelp passes the resource id and the title as arguments and sets no target
 * fragment, so nothing is reported back.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

/**
 * A wrapper for a popup help display.
 */
public class HelpDialog extends DialogFragment {
    public static void showHelp(Fragment targetFragment, int resourceId, String title) {
        HelpDialog helpDialog = new HelpDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("resourceId", resourceId);
        arguments.putString("helpTitle", title);
        helpDialog.setArguments(arguments);

        helpDialog.show(targetFragment.getFragmentManager(), "simple help");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        Dialog dialog = getDialog();
        String title = arguments.getString("helpTitle");
        // A title starting with - is shown as the rest of the text as it stands, so -About gives
        // About, while any other title, such as Starter, is formatted into the help title string.
        if (title.substring(0,1).equals("-")) {
            dialog.setTitle(title.substring(1));
        } else {
            dialog.setTitle(getString(R.string.dialog_help_title, title));
        }
        TextView dialogTitle = (TextView) dialog.findViewById(android.R.id.title);
        // Lets long titles wrap instead of being cut to one line.
        dialogTitle.setSingleLine(false);

        View v = inflater.inflate(R.layout.dialog_help, container);

        TextView helpText = (TextView) v.findViewById(R.id.dialog_help_text);
        helpText.setLinksClickable(true);
        // The resource text is parsed as HTML, so it can carry formatting and links, which stay
        // clickable.
        helpText.setText(Html.fromHtml(this.getString(arguments.getInt("resourceId"))));

        View okButton = v.findViewById(R.id.dialog_help_close_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpDialog.this.dismiss();
            }
        });

        return v;
    }
}
