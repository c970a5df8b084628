/*
 * Shows a full-screen dialog with one text field, a send button and a cancel button, used either
 * to send free-text feedback or, in phone mode, to collect a phone number. The constructors
 * inflate the layout and size the window, and the four-argument one switches the field to phone
 * input. show() wires both buttons, focuses the field and opens the keyboard. Send sets
 * isOKClicked and, in feedback mode only, passes the text to
 * BusinessProvider.sendFeedbackToBusiness. Both buttons hide the keyboard and close through
 * cancel(), so callers tell them apart with isOKClicked() and read the text with
 * getTextForDialog().
 */
package com.evdeto.views.tabs.design;

import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.evdeto.design.ButtonWText;
import com.evdeto.dialog.DialogEx;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class TellUsShitDialog extends DialogEx
{
    /**
     * Set only by the four-argument constructor, after the three-argument constructor has already
     * inflated the layout.
     */
    private boolean noFeedback = false;
    private AppCompatActivity context;
    /**
     * Only the send button sets this, and nothing resets it, so once sent it stays true across
     * later shows of the same instance.
     */
    private boolean isOKClicked = false;

    public TellUsShitDialog(AppCompatActivity context, int theme, int lvResourceId)
    {
        super(context, theme, lvResourceId);
        this.context = context;
        setContentView(R.layout.tell_us_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The window attributes are a WindowManager.LayoutParams, which is why the cast on
        // write-back holds.
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) params);

    }

    public TellUsShitDialog(AppCompatActivity context, int theme, int lvResourceId, boolean noFeedback)
    {
        this(context, theme, lvResourceId);
        this.noFeedback = noFeedback;
        // This runs after the chained constructor has set the content view, so findViewById can
        // already find the field.
        if(this.noFeedback)
        {
            ((EditText)findViewById(R.id.tell_us_dialog_text)).setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    @Override
    public void show()
    {
        super.show();
        final EditText et = ((EditText)findViewById(R.id.tell_us_dialog_text));
        View tellUs = findViewById(R.id.tell_us_dialog_send);
        View cancel = findViewById(R.id.tell_us_dialog_cancel);
        // Phone mode replaces the hint, enlarges the text and relabels send; this cast requires
        // the send view to be a ButtonWText.
        if(noFeedback)
        {
            et.setHint("Enter phone number");
            et.setTextSize(30);
            ((ButtonWText) tellUs).getFirstLine().setText("SEND");
        }
        tellUs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isOKClicked = true;
                // In phone mode nothing is sent here; the number stays in the field for
                // getTextForDialog().
                if(noFeedback == false)
                {
                    BusinessProvider.getInstance().sendFeedbackToBusiness(((EditText) findViewById(R.id.tell_us_dialog_text)).getText().toString());
                }
                // hide the keyboard
                GuiUtils.hideKeyboard(context,findViewById(R.id.tell_us_dialog_text));
                // cancel() closes the dialog on both paths, so any cancel listener runs for send
                // and cancel alike.
                cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // hide the keyboard
                GuiUtils.hideKeyboard(context,findViewById(R.id.tell_us_dialog_text));
                cancel();
            }
        });
        // Focus and keyboard are requested after super.show(), once the dialog window exists, and
        // run again on every show.
        et.setSelected(true);
        et.setActivated(true);
        et.setCursorVisible(true);
        et.callOnClick();
        et.requestFocus();

        GuiUtils.showKeyboard(getContext(), et);
    }

    public String getTextForDialog()
    {
        return ((EditText)findViewById(R.id.tell_us_dialog_text)).getText().toString();
    }

    public boolean isOKClicked()
    {
        return isOKClicked;
    }
}
