package com.evdeto.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdeto.whitelabel.R;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a branch marker: the marker's title (the branch name) over its snippet (the
 * branch address), inside the map's default window frame.
 */
public class PopupAdapter implements InfoWindowAdapter {

	private final LayoutInflater inflater;

	public PopupAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// null keeps the default frame and asks getInfoContents for what goes in it.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View popup = inflater.inflate(R.layout.popup_adapter, null);
		((TextView) popup.findViewById(R.id.popup_adapter_title)).setText(marker.getTitle());
		((TextView) popup.findViewById(R.id.popup_adapter_snippet)).setText(marker.getSnippet());
		return popup;
	}
}
