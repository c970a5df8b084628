/*
 * Full-screen form that edits a DeliveryAddress through six text fields. A caller fills the fields
 * with setDeliveryAddress and calls show to wire the save and close buttons. After the dialog
 * closes, the caller reads the result with getDeliveryAddress, which yields null unless save was
 * pressed. The address object passed in is kept and updated in place, so the caller's own instance
 * receives the edited values.
 */
package com.evdeto.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evdeto.design.EditTextFont;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class DeliveryAddressDialog extends DialogEx {
	
	private DeliveryAddress deliveryAddress;
	private AppCompatActivity context;
	/**
	 * Set only by the save button, and nothing in this class sets it back to false, so it stays
	 * true for the rest of this dialog's life.
	 */
	private boolean isOKClicked = false;
	
	protected DeliveryAddressDialog(AppCompatActivity context, int theme,
			int lvResourceId) {
		super(context, theme, lvResourceId);
		this.context = context;
		setContentView(R.layout.delivery_address_dialog);
		// The window is stretched to fill the screen through setLayout and again through its
		// attributes; getAttributes returns WindowManager.LayoutParams, which is why the cast back
		// succeeds.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams params = getWindow().getAttributes(); 
        params.width = WindowManager.LayoutParams.MATCH_PARENT; 
        params.height = WindowManager.LayoutParams.MATCH_PARENT; 
        getWindow().setAttributes((WindowManager.LayoutParams) params); 
	}
	
	public DeliveryAddressDialog(AppCompatActivity context) {
		this(context, R.style.PauseDialog, 0);
	}
	
	@Override
	public void show() {
		// Listeners are attached after super.show and replace those from any earlier call;
		// DialogEx.show may skip showing when the activity is finishing or destroyed, but the
		// listeners are still set.
		super.show();
		View save = findViewById(R.id.delivery_address_dialog_save_btn);
		View cancel = findViewById(R.id.delivery_address_dialog_close);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOKClicked = true;
				GuiUtils.hideKeyboard(context, findViewById(R.id.delivery_address_dialog_city));
				cancel();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuiUtils.hideKeyboard(context, findViewById(R.id.delivery_address_dialog_city));
				cancel();
			}
		});
		View title = findViewById(R.id.delivery_address_dialog_title);
		// Gives focus to the title so that none of the text fields starts out focused.
		title.requestFocus();
	}
	
	public boolean isOKClicked() {
		return isOKClicked;
	}
	
	public DeliveryAddress getDeliveryAddress() {
		DeliveryAddress da;
		
		if (! isOKClicked()) {
			da = null;   
		}
		else {
			String city = ((EditTextFont) findViewById(R.id.delivery_address_dialog_city)).getText().toString();
			String street = ((EditTextFont) findViewById(R.id.delivery_address_dialog_street)).getText().toString();
			String number = ((EditTextFont) findViewById(R.id.delivery_address_dialog_number)).getText().toString();
			String apartment = ((EditTextFont) findViewById(R.id.delivery_address_dialog_apartment)).getText().toString();
			String floor = ((EditTextFont) findViewById(R.id.delivery_address_dialog_floor)).getText().toString();
			String comments = ((EditTextFont) findViewById(R.id.delivery_address_dialog_comments)).getText().toString();
			
			// With no address set, a new one is created and kept, so later saved reads return that
			// same instance.
			if (deliveryAddress == null) {
				deliveryAddress = new DeliveryAddress();
			}
			deliveryAddress.setCity(city);
			deliveryAddress.setStreet(street);
			deliveryAddress.setNumber(number);
			deliveryAddress.setApartment(apartment);
			deliveryAddress.setFloor(floor);
			deliveryAddress.setComments(comments);
			
			da = deliveryAddress;
		}
		
		return da;
	}
	
	public void setDeliveryAddress(DeliveryAddress addr) {
		deliveryAddress = addr;
		
		// A null address clears the stored reference but leaves the text the fields already hold;
		// the next saved read then builds a fresh DeliveryAddress from that text.
		if (addr != null) {
			((EditTextFont) findViewById(R.id.delivery_address_dialog_city)).setText(addr.getCity());
			((EditTextFont) findViewById(R.id.delivery_address_dialog_street)).setText(addr.getStreet());
			((EditTextFont) findViewById(R.id.delivery_address_dialog_number)).setText(addr.getNumber());
			((EditTextFont) findViewById(R.id.delivery_address_dialog_apartment)).setText(addr.getApartment());
			((EditTextFont) findViewById(R.id.delivery_address_dialog_floor)).setText(addr.getFloor());
			((EditTextFont) findViewById(R.id.delivery_address_dialog_comments)).setText(addr.getComments());
		}
	}
	
}
