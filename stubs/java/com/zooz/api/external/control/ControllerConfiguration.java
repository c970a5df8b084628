// Stand-in for the ZooZ payment SDK's ControllerConfiguration.
package com.zooz.api.external.control;

import android.content.Context;

public class ControllerConfiguration
{
	public ControllerConfiguration(String serverUrl, String appUniqueId, String token, Context context)
	{
	}
}
