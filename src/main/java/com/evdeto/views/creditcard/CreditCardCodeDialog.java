/*
 * A dimmed, bottom-anchored dialog asks for a card code in a single field and closes itself once
 * four or more characters are typed. The constructor builds everything through init(), so the
 * title and whether the forgot link shows are fixed by firstTimeCode at creation. Callers read the
 * code through getCodeET() and check isForgotPressed() after the dialog closes, to tell a forgot
 * request from a plain cancel. show() and cancel() do nothing while the activity is finishing or
 * destroyed.
 */
package com.evdeto.views.creditcard;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.evdeto.apptools.Tools;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CreditCardCodeDialog extends Dialog {
	private static final String TAG = CreditCardCodeDialog.class.getSimpleName();

	private AppCompatActivity context;
	private EditTextFont codeEt;
	private int height;
	/**
	 * When true, the code is being set for the first time, so the forgot link is hidden and the
	 * first-time title is used.
	 */
	private final boolean firstTimeCode;
	/**
	 * Set only by the forgot link's click handler, and never reset afterwards.
	 */
	private boolean forgotPressed = false;

	public boolean isForgotPressed() {
		return forgotPressed;
	}

	public CreditCardCodeDialog(AppCompatActivity context, int height, boolean firstTimeCode) {
		super(context, R.style.PauseDialog);
		this.context = context;
		this.height = height;
		this.firstTimeCode = firstTimeCode;

		init();
	}

	public EditTextFont getCodeET() {
		return codeEt;
	}

	private void init() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		lp.gravity = Gravity.BOTTOM;
		lp.verticalMargin = 0;
		lp.horizontalMargin = 0;

		setContentView(R.layout.card_creditcard_code);

		// The width fills the screen while the height comes from the caller, replacing the
		// MATCH_PARENT height put on lp above.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);

		TextViewFont title = (TextViewFont) findViewById(R.id.card_creditcard_title);

		View forgotPassword = findViewById(R.id.card_creditcard_forgot);
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, R.string.creadicard_forgot_action, Toast.LENGTH_SHORT).show();
				// The flag is set before cancel() so that a cancel listener already sees it.
				forgotPressed = true;
				cancel();
			}
		});
		if (firstTimeCode) {
			forgotPassword.setVisibility(View.GONE);
			title.setText(context.getResources().getString(R.string.creditcard_title_code_firsttime));
		} else {
			forgotPassword.setVisibility(View.VISIBLE);
			title.setText(context.getResources().getString(R.string.creditcard_title_code));
		}

		codeEt = (EditTextFont) findViewById(R.id.card_creditcard_code_et);
		// The field is focused and on top so that the forced soft keyboard below types into it.
		codeEt.setCursorVisible(false);
		codeEt.bringToFront();
		codeEt.requestFocus();

		codeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Tools.Log(TAG, "onTextChanged: start:" + start + " before:" + before + " count:" + count);
				// Close the dialog once the full 4-digit code was typed
				if ((s != null) && (s.length() >= 4)) {
					GuiUtils.hideKeyboard(context, codeEt);
					// Closing waits 200 ms after the keyboard is hidden. A further keystroke in
					// that window schedules another cancel, which does nothing once the dialog is
					// no longer showing.
					codeEt.postDelayed(new Runnable() {

						@Override
						public void run() {
							cancel();
						}
					}, 200);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Clearing after the watcher is attached fires onTextChanged with an empty string, which
		// is below four characters and keeps the dialog open.
		codeEt.setText("");

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(codeEt, InputMethodManager.SHOW_FORCED);

		View cancelCode = findViewById(R.id.card_creditcard_cancel);
		cancelCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

	}

	@Override
	public void show() {
		if (!isShowing()) {
			if (!context.isFinishing()) {
				// isDestroyed() exists only from API 17, so older versions rely on the finishing
				// check alone.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed()) {
					super.show();
				}
			}
		}
	}

	@Override
	public void cancel() {
		// Because super.cancel() is skipped when the dialog is not showing or the activity is
		// ending, no cancel listener runs in those cases.
		if (isShowing()) {
			if (!context.isFinishing()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed()) {
					super.cancel();
				}
			}
		}
	}

	@Override
	@Deprecated
	public void hide() {
		super.hide();
	}
}
