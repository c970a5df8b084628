/*
 * Full-screen branch search: a text field filters the branch list by name as the user types, and a
 * fixed header row offers to locate the user instead. A click on the header or on a branch first
 * cancels the dialog, then forwards the event to the listener the caller passed in. The full list
 * is kept in branches, while branchesToDisplay holds the current matches and is the list handed to
 * the adapter.
 */
package com.evdeto.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evdeto.adapters.BranchArrayAdapter;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.Branch;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class BranchLookupDialog extends Dialog {
    private AppCompatActivity activity;
    private ListView lv;
    private EditTextFont et;
    private final View.OnClickListener onLocateMeClick;
    private final AdapterView.OnItemClickListener onBranchSelected;
    /**
     * branches is the unfiltered source; branchesToDisplay is refilled from it on every text
     * change.
     */
    private List<Branch> branches, branchesToDisplay;
    private ArrayAdapter<Branch> adapter;
    private View locateMeView;

    public BranchLookupDialog(final AppCompatActivity context, final View.OnClickListener onLocateMeClick, final AdapterView.OnItemClickListener onBranchSelected, List<Branch> branches) {
        super(context, R.style.PauseDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.branch_lookup);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity = context;
        this.onLocateMeClick = onLocateMeClick;
        this.onBranchSelected = onBranchSelected;
        this.branches = branches;
        branchesToDisplay = new ArrayList<Branch>();

        branchesToDisplay.addAll(branches);
        init();
    }

    private void init() {
        lv = (ListView) findViewById(R.id.branch_lookup_lv);
        et = (EditTextFont) findViewById(R.id.branch_lookup_et);
        et.setTextColor(Color.WHITE);
        et.setTextSize(25f);

        locateMeView = getLayoutInflater().inflate(R.layout.address_item_header, lv, false);
        TextViewFont locateMeTcv = (TextViewFont) locateMeView.findViewById(R.id.address_item_tv);

        locateMeTcv.setText(R.string.locate_me);
        // The header is added as non-selectable, so taps on it reach only its own click listener.
        // Item positions passed on below still count it as position 0.
        lv.addHeaderView(locateMeView, null, false);

        locateMeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                onLocateMeClick.onClick(v);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position includes the header row, so the first branch arrives as position 1.
                cancel();
                onBranchSelected.onItemClick(parent, view, position, id);
            }
        });

        adapter = new BranchArrayAdapter(activity, branchesToDisplay, false, R.color.Grey);
        lv.setAdapter(adapter);

        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is a case-insensitive substring match on the name: typing "gate" keeps
                // a branch named "Eastgate", and an empty query matches every branch. The same
                // list object is cleared and refilled, and the notify below tells the adapter it
                // changed.
                branchesToDisplay.clear();

                if (branches != null)
                    for (Branch b : branches)
                        if (b.getName().toLowerCase().contains(s.toString().toLowerCase()))
                            branchesToDisplay.add(b);

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Replaces the source list used by later filtering and appends the new branches to the
     * adapter's contents.
     */
    public void loadBranches(List<Branch> branches) {
        this.branches = branches;
        branchesToDisplay = new ArrayList<Branch>();
        branchesToDisplay.addAll(branches);

        if (adapter != null && branchesToDisplay != null) {
            adapter.addAll(branchesToDisplay);
            adapter.notifyDataSetChanged();
        }
    }
}
