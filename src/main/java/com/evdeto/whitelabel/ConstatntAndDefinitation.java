/*
 * Holds shared constants: an activity ID and minimum and maximum amounts.
 */
package com.evdeto.whitelabel;

public class ConstatntAndDefinitation {

	public static final int ZooZ_Activity_ID = 5231;
	
	public static double MinimumAmount = 5d;
	public static double MaximumAmount = 500d;
	
}
