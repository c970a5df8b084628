// Stand-in for the Fabric SDK entry point: starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private Fabric()
	{
	}

	public static void with(Context context, Object... kits)
	{
	}
}
