/*
 * Global mutable flags: Volley and disk cache off, image display on.
 */
package com.evdeto.configuration.code;

public class CodeConfiguration {
	public static boolean useVolley = false;
	public static boolean useDiskCache = false;
	public static boolean showImages = true;  
}
