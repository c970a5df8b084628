// Stand-in for the Google Maps SDK's Marker: a marker on the stand-in map, keeping its options.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final MarkerOptions options;

	/** Made by the stand-in GoogleMap.addMarker. */
	public Marker(MarkerOptions options)
	{
		this.options = options;
	}

	public String getTitle()
	{
		return options.title;
	}

	public String getSnippet()
	{
		return options.snippet;
	}

	public LatLng getPosition()
	{
		return options.position;
	}
}
