/*
 * Coordinates a renderer screenshot and the sharing of a saved picture, with flags that callers
 * poll to wait for each step. TakeScreenshot asks the renderer to capture, and SetScreenshot sets
 * the taken flag when the image arrives. SharePhoto opens a chooser with the picture and a
 * message; the share counts as complete when onActivityResult sees the matching request code.
 */
package com.obsavik.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.meldebex.happyhotel.MainActivity;
import com.meldebex.happyhotel.OpenGLRenderer;

public class PhotoManager
{
	/**
	 * Marks the chooser result; the activity must forward onActivityResult here for the share to
	 * complete.
	 */
	final static int PHOTO_SHARE_CODE	= 0x1011;
	
	static Bitmap s_cScreenShot			= null;
	static boolean s_bScreenshotTaken	= false;
	static boolean s_bShareComplete		= false;
	
	public static void Reset()
	{
		s_cScreenShot		= null;
		s_bScreenshotTaken	= false;
	}
	
	public static void SetScreenshot(Bitmap cBitmap)
	{
		s_cScreenShot		= cBitmap;
		s_bScreenshotTaken	= true;
	}
	
	public static Bitmap GetScreenshot()
	{
		return s_cScreenShot;
	}
	
	public static void TakeScreenshot()
	{
		// Clears the last image so that IsScreenShotTakenSuccessfully stays false until a new one
		// arrives.
		s_cScreenShot = null;
		
		OpenGLRenderer cRenderer = MainActivity.GetRenderer();
		if(null == cRenderer)
		{
			HLLog.Log("Error!");
			//Mark it as already taken, so callers won't keep waiting for
			//the result.
			s_bScreenshotTaken = true;
		}
		else
		{
			// Cleared before the renderer is asked, so the flag turns true only when SetScreenshot
			// is called.
			s_bScreenshotTaken = false;
			cRenderer.takeScreenShot();
		}
	}
	
	public static boolean IsScreenShotTaken()
	{
		return s_bScreenshotTaken;
	}
	
	public static boolean IsScreenShotTakenSuccessfully()
	{
		return (null != s_cScreenShot);
	}
	
	public static void SharePhoto(String szShareLabel, String szShareMsg, String szShareUrl)
	{
		Intent share=new Intent(Intent.ACTION_SEND);
	    share.setType("image/png"); 

	    // Reads a fixed file in the public pictures folder; nothing here writes that file, so it
	    // must exist before sharing.
	    String photoPath = "file:///"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Happy_Hotel.png";
	    // The message and URL, joined by a space, are sent as both the title and the text.
	    String szMessage = szShareMsg + " " + szShareUrl;

	    share.putExtra(Intent.EXTRA_STREAM, Uri.parse( photoPath ));
	    share.putExtra(Intent.EXTRA_TITLE, szMessage);
	    share.putExtra(Intent.EXTRA_TEXT, szMessage);
	    
	    MainActivity cMaster = MainActivity.GetStaticActivity();
	    if (null != cMaster)
	    {
		    // Cleared only once the chooser actually starts.
		    s_bShareComplete = false;
		    cMaster.startActivityForResult(Intent.createChooser(share, szShareLabel), PHOTO_SHARE_CODE);
	    }
	    else
	    {
	    	HLLog.Log("Error sharing!");
	    	s_bShareComplete = true;
	    }
	}
	
	public static boolean IsSharePhotoComplete()
	{
		return s_bShareComplete;
	}
	
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		HLLog.Log("PM onActivityResult:"+ requestCode + " result:" + resultCode);
		
		if (PHOTO_SHARE_CODE == requestCode)
		{
			// Any result code counts, so a cancelled share also completes.
			s_bShareComplete = true;
		}
	}	
}
