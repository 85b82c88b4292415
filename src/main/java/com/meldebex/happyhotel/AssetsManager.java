package com.meldebex.happyhotel;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

import java.io.IOException;

/**
 * Class that helps with Asset Management
 * Passes the offsets and lengths of the raw resources inside the APK to native code.
 */
public class AssetsManager 
{

	/*
	 * Input: activity
	 * Output: None
	 */
	public static void InitAssets(Activity cActivity)
	{
	    PackageManager cPackManager = cActivity.getPackageManager();        
	    try 
	    {
	    	// publicSourceDir is the APK file, and the offsets below are byte positions inside it.
	    	PackageInfo cApkInfo = cPackManager.getPackageInfo("com.meldebex.happyhotel", 0);
	    
	    	HLLog.Log("Path:" + cApkInfo.applicationInfo.publicSourceDir);
	    	
	    	//HappyHotel's built in Asset
	    	int anRscIDs[] = { R.raw.ui00, 
	    			           R.raw.ui00_half,
	    			           R.raw.bg_tile,
	    			           R.raw.bg_tile_half,
	    			           R.raw.buildings00,
	    			           R.raw.buildings00_half,
	    			           R.raw.buildings01,
	    			           R.raw.buildings01_half,
	    			           R.raw.buildings02,
	    			           R.raw.buildings02_half,
	    			           R.raw.buildings03,
	    			           R.raw.buildings03_half,
	    			           R.raw.char001,
	    			           R.raw.char001_half,
	    			           R.raw.char002,
	    			           R.raw.char002_half,
	    			           R.raw.char003,
	    			           R.raw.char003_half,
	    			           R.raw.char004,
	    			           R.raw.char004_half,
	    			           R.raw.char005,
	    			           R.raw.char005_half,
	    			           R.raw.m10 };
	    	
	    	//Tell the resource manager each asset that we are going to load.
	    	int nAssetNum = anRscIDs.length;
    	    Resources cRsc = cActivity.getResources();
	    	// The array position is the index the native side receives, so reordering the array
	    	// changes which asset each index refers to.
	    	for (int nIndex = 0; (nAssetNum) > nIndex; ++nIndex)
	    	{
	    	    AssetFileDescriptor cAssetFD = cRsc.openRawResourceFd(anRscIDs[nIndex]);
		    	// The offset and length are narrowed from long to int before they are passed to
		    	// native code.
		    	NativeMain.SetResourceParam(nIndex, (int) cAssetFD.getStartOffset(), (int)cAssetFD.getLength());    	    
	    		cAssetFD.close();
	    	}	    	
	    		
	    	//Tell the path where we need to load the asset
	    	NativeMain.SetResourcePath(cApkInfo.applicationInfo.publicSourceDir, nAssetNum);
	    	
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	         HLLog.Log("Unable to load package info:" + e.getMessage());
	        e.printStackTrace();
	    } 
	    catch (IOException e) 
	    {
	        HLLog.Log("Unable to load descriptor info:" + e.getMessage());
	       e.printStackTrace();
	    }
	    
	}
}
