// Stand-in for the Google Maps SDK's MarkerOptions: only keeps what the app sets.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	String title;
	String snippet;
	LatLng position;
	float anchorU = 0.5f;
	float anchorV = 1.0f;

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}
}
