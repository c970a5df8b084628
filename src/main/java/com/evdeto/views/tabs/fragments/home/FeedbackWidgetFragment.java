/*
 * Tile that opens the feedback dialog. A tap anywhere on the inflated tile calls onAction.
 * onAction shows a TellUsShitDialog and then brings up the soft keyboard. Cancelling the dialog
 * hides the keyboard again.
 */
package com.evdeto.views.tabs.fragments.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.views.tabs.design.TellUsShitDialog;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class FeedbackWidgetFragment extends FragmentWTab {

    public FeedbackWidgetFragment() {

    }

    public static FeedbackWidgetFragment newInstance() {
        FeedbackWidgetFragment fragmentFirst = new FeedbackWidgetFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_talktous, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction(view);
            }
        });
        return view;
    }

    @Override
    public void onAction(View view) {
        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        TellUsShitDialog dialog = new TellUsShitDialog((AppCompatActivity) getActivity(), R.style.PauseDialog, 0);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Only cancellation (back key, touch outside or cancel()) runs this. A plain
                // dismiss() does not hide the keyboard.
                GuiUtils.hideKeyboard((AppCompatActivity) getActivity());
            }
        });

        dialog.show();

        // The keyboard is requested after show(), so it opens with the dialog already on screen.
        GuiUtils.showKeyboard(getContext());
    }
}
