/*
 * Shows one tip at a time with a "n of total" header, previous, next and close buttons, and a
 * checkbox that turns tips on or off. ActivitySettings.advanceTip keeps the current tip position
 * and returns the new index. The dialog caches that index in tipIndex and saves it across
 * recreation. Each fresh opening moves one tip forward, while a recreation shows the same tip
 * again.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

public class TipsDialog extends DialogFragment {

    //Activity
    private Dialog dialog;
    private View view;
    private TextView headerText;
    private TextView bodyText;


    //State
    private int tipIndex = 0;
    /**
     * Read once in onCreateView and used only for the header.
     */
    private int tipCount = 0;

    /**
     * Create this dialog
     * @param fragment open from here
     */
    public static void open (Fragment fragment) {
        TipsDialog fragmentDialog = new TipsDialog();
        fragmentDialog.setArguments(new Bundle());
        fragmentDialog.show(fragment.getFragmentManager(), "tips");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        dialog = getDialog();
        dialog.setTitle(getString(R.string.dialog_tips_title));
        view = inflater.inflate(R.layout.dialog_tips, container);

        headerText = (TextView) view.findViewById(R.id.dialog_tips_header_text);
        bodyText = (TextView) view.findViewById(R.id.dialog_tips_text);
        bodyText.setLinksClickable(true);

        this.tipCount = ActivitySettings.getTipCount(getActivity());
        if (state == null) {
            // A fresh opening advances the stored position by one, so each opening shows the next
            // tip, while a recreation reuses the saved index without advancing again.
            tipIndex = ActivitySettings.advanceTip(getActivity(), 1);
        } else {
            this.tipIndex = state.getInt("tipID", 0);
        }
        // A delta of 0 redraws the current index without touching the stored position.
        showTip(0);

        view.findViewById(R.id.dialog_tips_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipsDialog.this.dismiss();
            }
        });

        view.findViewById(R.id.dialog_tips_previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTip(-1);
            }
        });

        view.findViewById(R.id.dialog_tips_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTip(1);
            }
        });

        CheckBox checkbox = (CheckBox)view.findViewById(R.id.dialog_tips_show_tips_checkbox);
        checkbox.setChecked(ActivitySettings.areTipsEnabled(getActivity()));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is written to settings straight away, with no separate save step.
                ActivitySettings.setTipsEnabled(getActivity(), isChecked);
            }
        });

        return view;
    }

    private void showTip(int delta) {
        // A nonzero delta lets advanceTip move the stored position and return the new index, so
        // any wrapping past either end happens there.
        tipIndex = (delta == 0? tipIndex : ActivitySettings.advanceTip(getActivity(), delta));

        // The header is 1-based, so index 0 of 12 tips reads as tip 1 of 12.
        headerText.setText(getString(R.string.dialog_tips_header, (tipIndex + 1), tipCount));
        bodyText.setText(ActivitySettings.getTipText(getActivity(), tipIndex));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored under "tipID", which onCreateView reads back with a default of 0.
        bundle.putInt("tipID", tipIndex);
    }
}
