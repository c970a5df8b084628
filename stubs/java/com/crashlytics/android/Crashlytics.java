// Stand-in for Crashlytics crash reporting: accepts its calls and reports nothing.
package com.crashlytics.android;

public class Crashlytics
{
	public static void setUserIdentifier(String identifier)
	{
	}

	public static void setUserName(String name)
	{
	}

	public static void setUserEmail(String email)
	{
	}
}
