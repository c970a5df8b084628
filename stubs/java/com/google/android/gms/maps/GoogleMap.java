// Stand-in for the Google Maps SDK's GoogleMap: draws nothing, keeps markers, camera moves and listeners.
// Tests: getMarkers() lists the markers added, clickMarker(marker) hands a marker to the click listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap()
	{
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear()
	{
		markers.clear();
	}

	public void animateCamera(CameraUpdate update)
	{
		camera = update;
	}

	public void setMapType(int type)
	{
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	/** The markers added so far, in order. */
	public List<Marker> getMarkers()
	{
		return new ArrayList<Marker>(markers);
	}

	/** The last camera move, or null before any. */
	public CameraUpdate getLastCameraUpdate()
	{
		return camera;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	/** Acts as a tap on the marker: hands it to the click listener; false when none is set. */
	public boolean clickMarker(Marker marker)
	{
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}
}
