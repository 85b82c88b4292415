package com.obsavik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldebex.happyhotel.MainActivity;

import java.util.Locale;

/**
 * Class that is for url managers
 */
public class UrlManager 
{
	
	/**
	 * Does nothing when there is no main activity.
	 */
	private static void GotoURL(String szUrl)
	{
		Intent cBrowser = new Intent(Intent.ACTION_VIEW);
		cBrowser.setData(Uri.parse(szUrl));
		MainActivity cMain = MainActivity.GetStaticActivity();
		if (cMain != null)
			cMain.startActivity(cBrowser);	
	}
	
	//
	// Goto Store page
	//
	public static void GotoStore()
	{
		GotoURL("market://details?id=com.stockpilestudio.happyhotel");
	}
	
	// Goto Fb Page, in the Facebook app if it is installed
	public static void GotoFBPage()
	{
		MainActivity cMain = MainActivity.GetStaticActivity();

        try
        {
            // This throws when the Facebook app is not installed, which leads to the web fallback.
            // A null activity also ends up there, where GotoURL then does nothing.
            cMain.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
            cMain.startActivity(intent);
        }
        catch (Exception e) 
        {
        	GotoURL("http://m.facebook.com/100000000000000");
        }  		
		
	}
		
	
	//
	//  Show ADs or not
	//
	public static void DisplayAds(boolean bDisplay)
	{
		MainActivity cMain = MainActivity.GetStaticActivity();
		if (cMain != null)
			cMain.DisplayAds(bDisplay);
	}	
	
	//
	// Get current locale
	//
	public static String GetLocale()
	{
		String szAppLocale = "en";
		// The four Chinese regions are told by language and region, e.g. "zh-rTW"; any other "zh"
		// maps to "zh-Hans". Any language not listed falls back to "en".
		String szLanguage = Locale.getDefault().getLanguage();
		String szRegion = szLanguage + "-r" + Locale.getDefault().getCountry();
		if (szLanguage.equals("ja"))
			szAppLocale = "ja";		
		else if (szRegion.equals("zh-rCN"))
			szAppLocale = "zh-Hans";		
		else if (szRegion.equals("zh-rSG"))
			szAppLocale = "zh-Hans";	
		else if (szRegion.equals("zh-rHK"))
			szAppLocale = "zh-Hant";	
		else if (szRegion.equals("zh-rTW"))
			szAppLocale = "zh-Hant";	
		else if (szLanguage.equals("zh"))
			szAppLocale = "zh-Hans";
	
		return szAppLocale;		
	}	
	
	
	//
	// Get UDID
	//
	static public String GetUDID()
	{
	    String udid = null;
	    MainActivity cMain = MainActivity.GetStaticActivity();
	    // There is no device ID without the main activity.
	    if (cMain == null)
	    	return null;
	    
	    try
	    {
	            final TelephonyManager tm = (TelephonyManager) cMain.getSystemService(Context.TELEPHONY_SERVICE);
	            final String deviceId = tm.getDeviceId();
	           
	            // The telephony ID is preferred. A null value or any exception, such as a missing
	            // permission, falls back to ANDROID_ID.
	            if (deviceId != null)
	            {
	                    udid = deviceId;
	            }
	            else
	            {
	                   udid = Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	            }
	    }
	    catch (Exception e)
	    {
	          udid = Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
	   
	    return udid;
 	}
	

	//
	// Get SDcard Path
	// For now it is just for backup.
	//
	public static String GetSDCardBackupPath()
	{
        // The backup file is placed in the public Downloads directory.
        String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Happy_Hotel.backup";
		return szPath;
	}
	

}
