/*
 * Debug logging that does nothing while DEBUG stays false.
 */
package com.obsavik.util;

public class HLLog 
{
	public final static boolean DEBUG = false;
	
	public static void Log(String str)
	{
		if (DEBUG)
		{
		    android.util.Log.d("HL", str);
		}
	}
}
