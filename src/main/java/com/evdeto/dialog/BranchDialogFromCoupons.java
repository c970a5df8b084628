/*
 * Dialog that lists branches by name and records the id of the one the user taps, then closes
 * itself so the caller can read that id through getChosenBranchId. It reuses the order component
 * dialog layout: it hides the header title and the button row and puts the supplied text in the
 * header content field. An inner ArrayAdapter renders each branch as a grey row. show and cancel
 * skip their work while the hosting activity is finishing or destroyed.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.Branch;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class BranchDialogFromCoupons extends Dialog {
    AppCompatActivity context;
    /**
     * Stays null until a row is tapped; a caller can also preset it with the setter.
     */
    String chosenBranchId;

    public String getChosenBranchId() {
        return chosenBranchId;
    }

    public void setChosenBranchId(String chosenBranchId) {
        this.chosenBranchId = chosenBranchId;
    }

    public BranchDialogFromCoupons(final AppCompatActivity context, int theme, ArrayList<Branch> branches, String title) {
        super(context, theme);
        Tools.setDimToDialog(this);
        this.context = context;

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.order_compenent_dialog);

        ListView lv = (ListView) findViewById(R.id.order_component_dialog_lv);

        View headerView = findViewById(R.id.order_component_dialog_title);

        TextViewFont titleTv = (TextViewFont) headerView.findViewById(R.id.och_title);

        titleTv.setVisibility(View.GONE);
        TextViewFont content = (TextViewFont) headerView.findViewById(R.id.och_content);

        content.setText(title);

        final BranchArrayAdapter branchArrayAdapter = new BranchArrayAdapter(context, branches);

        lv.setAdapter(branchArrayAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so position indexes the branches directly. The id is
                // stored before cancel, so it is set even when the guarded cancel returns early.
                BranchDialogFromCoupons.this.chosenBranchId = ((Branch) parent.getItemAtPosition(position)).getId();
                BranchDialogFromCoupons.this.cancel();
            }
        });

        View buttonsView = findViewById(R.id.order_component_dialog_buttons);
        buttonsView.setVisibility(View.GONE);

    }

    /**
     * Adapter over the given branch list using the view holder pattern: a row is inflated only
     * when no recycled view is offered, and its text view is cached in the row tag.
     */
    public class BranchArrayAdapter extends ArrayAdapter<Branch> {

        private final AppCompatActivity context;
        private final ArrayList<Branch> Branches;

        public ArrayList<Branch> getBranches() {
            return Branches;
        }

        public BranchArrayAdapter(AppCompatActivity context, ArrayList<Branch> Branches) {
            super(context, R.layout.address_item, Branches);
            this.context = context;
            this.Branches = Branches;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.address_item, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.address_item_tv);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // Background and text color are set on every bind, so recycled rows never keep styling
            // from an earlier position.
            rowView.setBackgroundColor(context.getResources().getColor(R.color.LightGrey));

            holder.title.setText(Branches.get(position).getName());
            holder.title.setTextColor(getContext().getResources().getColor(R.color.DarkGrey));

            return rowView;
        }

        class ViewHolder {
            public TextView title;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void show() {

        // isDestroyed is available only from API 17; a show while the dialog is already visible is
        // ignored.
        if (isShowing() || context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()))
            return;

        super.show();
    }

    @SuppressLint("NewApi")
    @Override
    public void cancel() {
        // Ignored when the dialog is hidden or its activity is finishing or destroyed, so in those
        // states nothing is closed.
        if (!isShowing() || context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()))
            return;

        super.cancel();
    }

}
