/*
 * Keeps the Tapjoy point balance in static fields, stored XORed with a random mask so the plain
 * number is not held in memory. Initialize connects and clears the balance. TryFetchPoints asks
 * for the balance and its callback sets the fetched flag. TryUsePoints then spends that whole
 * balance, and its callback sets the spent flag. Callers poll IsPointsFetched and
 * IsUsePointsSuccessful for these asynchronous results.
 */
package com.obsavik.util;

import android.content.Context;

import com.meldebex.happyhotel.MainActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

/**
 * Class that handles Tapjoy Campaigns
 */
public class TapjoyManager 
{
	static boolean s_bPointsFetched = false;
	static int s_nAvailableCoins = 0;
	/**
	 * Random mask that s_nAvailableCoins is XORed with; it is replaced whenever the stored balance
	 * is rewritten.
	 */
	static int s_nCoinMask = 0;
	static boolean s_bPointsSpent = false;
	static boolean s_bShouldDisplayPopup = false;
	
	public static void Initialize(Context cContext)
	{
		//Clear fetched points
		ClearFetchedPoints();
		
	    // Request Tapjoy Connect library
	    try
	    {
		    TapjoyConnect.requestTapjoyConnect(cContext, 
		    		NativeMain.GetTapjoyAppID(),
		    		NativeMain.GetTapjoyClientKey());
	    }
	    catch(Exception e)
	    {
	        HLLog.Log("Error!");
	    }
	    s_bShouldDisplayPopup = true;
	}
	
    
	public static void OnSessionStart()
	{
	    s_bShouldDisplayPopup = true;
	}
	
	public static void ClearFetchedPoints()
	{
		s_bPointsFetched = false;
		
		//Give some random number to the coin mask
		s_nCoinMask = (int)(Math.random() * Integer.MAX_VALUE);
		// Storing the mask itself encodes a balance of zero, since mask ^ mask is 0.
		s_nAvailableCoins = s_nCoinMask;
	}
	
	public static int GetAvailablePoints()
	{
		// Decodes the balance, e.g. mask 5 and stored 9 give 9 ^ 5 = 12.
		return (s_nAvailableCoins ^ s_nCoinMask);
	}
	
	public static boolean IsPointsFetched()
	{
		return (s_bPointsFetched);
	}
	
	
	/**
	 * 	 Fetch Points From Tapjoy
	 */	 
	public static void TryFetchPoints()
    {
		// Resets first so IsPointsFetched stays false until the callback succeeds.
		ClearFetchedPoints();
	
		try
	    {
			TapjoyConnect cInstance = TapjoyConnect.getTapjoyConnectInstance();
			
			if (cInstance != null) 
			{
		    
		       	cInstance.getTapPoints(new TapjoyNotifier()
				{
		    		@Override					
		    		public void getUpdatePoints(String szCurrencyName, int nPointTotal) 
		    		{
		    			//Regenerate a random coin and turn it mask with the value
		    			//so that prevents the value from hacking by mem modify
		    			s_nCoinMask = (int)(Math.random() * Integer.MAX_VALUE);
		    			s_nAvailableCoins = (s_nCoinMask ^ nPointTotal);
		    			s_bPointsFetched = true;
		    		}
		    		@Override					
		    		public void getUpdatePointsFailed(String szError) 
		    		{
		    				// Both zero decode to a balance of 0, while the fetched flag stays
		    				// false.
		    				s_nCoinMask = 0;
		    				s_nAvailableCoins = 0;
		    		}
		    	});
			}
		}
		catch(Exception e)
	    {
	        HLLog.Log("Error!");
	    }
    }
	
	public static boolean IsUsePointsSuccessful()
	{
		return s_bPointsSpent;
	}

	/**
	 * Spend all the fetched points.
	 */
    public static void TryUsePoints()
    {
		s_bPointsSpent = false;

		int nPoints = GetAvailablePoints();
		
		 // With no fetched or zero balance, no spend request is sent and the spent flag stays
		 // false.
		 if (s_bPointsFetched == false || nPoints == 0)
		 {
   	        HLLog.Log("Error!");
		 }
		 else
		 {
			    //Spend the points that were just retrieved
	       	    TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(nPoints, new TapjoySpendPointsNotifier() 
	       	    {
	    			@Override					
	    			public void getSpendPointsResponse(String szCurrencyName, int pointTotal) 
	    			{
		    			s_nCoinMask =(int)(Math.random() * Integer.MAX_VALUE);
		    			// Re-encodes the total returned by the spend response under a fresh mask.
		    			s_nAvailableCoins = (s_nCoinMask ^ pointTotal);
		    			s_bPointsSpent = true;
		    		}
	    			@Override					
	    			public void getSpendPointsResponseFailed(String error) 
	    			{
	    				s_bPointsSpent = false;
	    			}
	    		});
		 }

    }
    
    public static void ShowTapjoyOffers()
    {
    	MainActivity cMain = MainActivity.GetStaticActivity();
    	if (cMain != null)
    	{
		    try
		    {
		        TapjoyConnect.getTapjoyConnectInstance().showOffers();
		    }
		    catch (Exception e)
		    {
		        HLLog.Log("Error!");
		    }
    	}
    }
}
