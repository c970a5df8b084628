/*
 * Starts each given runnable on its own new thread and returns at once.
 */
package com.evdeto.apptools;

public class Task
{
	public static void run(Runnable runnable)
	{
		new Thread(runnable).start();
	}
}
