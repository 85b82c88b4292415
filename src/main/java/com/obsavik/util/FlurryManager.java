/*
 * Start, stop and event-logging hooks whose bodies are all empty, so every call does nothing.
 */
package com.obsavik.util;

import android.app.Activity;

public class FlurryManager
{
	public static void onStart(Activity cActivity)
	{
	}
	
	public static void onStop(Activity cActivity)
	{
	}
	
	public static void logEvent(String szEventID, String szParamKey, String szParamData) 
	{
	}
}
