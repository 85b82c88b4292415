/*
 * Declares the native entry points the Java side calls for setup, rendering, touch input, results
 * of fetches and searches, and purchase checks, plus getters for keys, IDs and text held in native
 * code.
 */
package com.obsavik.util;

public class NativeMain 
{
	/**
	 * The library is loaded when the class is first used, so each native method below is bound
	 * before any call; if loading fails, that first use throws.
	 */
	static 
	{
		System.loadLibrary("hstory");
	}
	
	//General
	public static native void Initialize();
	public static native void Release();
	public static native void OnSearchCallback(boolean bSuccess, String szName, String szUserID, int nLevel, int nAvatar);
	public static native void SetAdSize(int nAdUnitHeight, int nAdUnitWidth);
	public static native void SetScreenResolution(int nScreenWidth, int nScreenHeight);
	public static native void OnFetchFile(boolean bSuccess, byte[] arrData);
	public static native void SetInternalStoragePath(String szPath);
	public static native void OnFetchSelfServerData(boolean bSuccess, byte[] arrData);
	public static native void OnUserInput(boolean bSubmitted, String szMsg);
	public static native void SetResourcePath(String szApkPath, int nAssetNum);
	/**
	 * GooglePlayBillingManager calls this before consuming a purchase, and false stops the
	 * purchase there.
	 */
	public static native boolean VerifyPurchase(String szJsonString, String szSignature);
	/**
	 * Supplies the key that GooglePlayBillingManager passes to the billing helper.
	 */
	public static native String GetGooglePlayPublicKey();
	/**
	 * Item indexes for GetGooglePlayItemString run from 0 to this count minus one; zero means no
	 * product query is made.
	 */
	public static native int GetGooglePlayItemNum(); 
	public static native String GetGooglePlayItemString(int nIndex); 
	/**
	 * Called only after the store confirms that the purchase was consumed.
	 */
	public static native void ConsumePurchase(String szJsonString, String szSignature);
	public static native void SetResourceParam(int nIndex, int nOffset, int nLength);
	public static native void RenderGame();
	public static native void OnPause();
	public static native int  GetAdStartXPos();
	/**
	 * Each pointer is tracked by its ID through begin, move and end calls; OnTouchCancel takes no
	 * pointer.
	 */
	public static native void OnTouchBegin(int nPointerID, float fX, float fY);
	public static native void OnTouchEnd(int nPointerID, float fX, float fY);
	public static native void OnTouchMove(int nPointerID, float fX, float fY);
	public static native void OnTouchCancel();
	public static native void SendTourRequestCallback(String szData);
	public static native String GetTapjoyClientKey();
	public static native String GetLowBatteryWarning();
	public static native String GetTapjoyAppID();
	public static native String GetParseAppID();
	public static native String GetParseClientKey();
	public static native String GetAdID(int nIndex);
	public static native void OnReceiveRewardParam(String szType, int nValue, int nRemoveAd, byte[] arrData);
}
