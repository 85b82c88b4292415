/*
 * Wraps the in-app billing helper so native code can list products, read prices, buy, restore and
 * verify purchases. Initialize stores the activity and starts helper setup. Only when setup
 * succeeds is the helper published in s_cHelper; any deferred purchase query then runs, and
 * product details are fetched into s_cInventory. Purchases from the buy flow and from the purchase
 * query both go through OnPurchaseProduct, which verifies them natively, consumes them and then
 * reports them to native code. Release clears s_cMaster, and the asynchronous callbacks check it
 * so that late results are dropped.
 */
package com.obsavik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.obsavik.billing_util.IabHelper;
import com.obsavik.billing_util.IabResult;
import com.obsavik.billing_util.Inventory;
import com.obsavik.billing_util.Purchase;
import com.obsavik.billing_util.Security;
import com.obsavik.billing_util.SkuDetails;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingManager
{
	/**
	 * Host activity for billing; null before Initialize and after Release, and the callbacks treat
	 * null as disposed.
	 */
	static Activity s_cMaster					= null;
	static IabHelper s_cHelper  				= null;
	private static Inventory s_cInventory		= null;
	/**
	 * Set when a purchase query is requested before setup has finished; the setup callback clears
	 * it and runs the query.
	 */
	private static boolean s_bQueryPurchasedProducts = false;
	
	public static void Initialize(Activity cMaster)
	{
		s_cMaster = cMaster;
		// Clearing the helper makes RequeryProductInformation build a new one, which the setup
		// callback publishes only on success.
		s_cHelper = null;
		s_bQueryPurchasedProducts = false;
		RequeryProductInformation();
	}
	
	public static void QueryPurchasedProducts()
	{
		if (null == s_cMaster)
		{
			HLLog.Log("QueryPurchasedProducts Error!");
		}
		else
		{
			if (null == s_cHelper)
			{
				// Setup is still pending or has not succeeded, so the query waits for a later
				// successful setup.
				s_bQueryPurchasedProducts = true;
			}
			else
			{
				QueryPurchasedProductsInternal();
			}
		}
	}
	
	public static void QueryPurchasedProductsInternal()
	{
		if (null != s_cHelper && null != s_cMaster)
		{
			HLLog.Log("QueryPurchasedProductsInternal");
			try
			{
				// Helper calls are posted to the UI thread, and the helper is checked again there
				// because Release may run in between.
				s_cMaster.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						HLLog.Log("QueryPurchasedProductsInternal run");
						try
						{
						    if (null != s_cHelper)
						    {
								s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() 
								{
									@Override
									public void onQueryInventoryFinished(IabResult result, Inventory inv) 
									{
										HLLog.Log("QueryPurchasedProductsInternal result");
										
										if (result.isFailure()) 
										{
											HLLog.Log("Error querying purchased products");
										}
										else
										{
											// Every purchase the store still lists goes through
											// verification and consumption again.
											if (null != s_cMaster)
											{
												List<Purchase> cPurchases = inv.getAllPurchases();
												int nPurchaseNum = cPurchases.size();
												
												HLLog.Log("Query Purchase Num:" + nPurchaseNum);
												
												for (int nIndex = 0; nPurchaseNum > nIndex; nIndex++)
												{
													Purchase cPurchase = cPurchases.get(nIndex);
													OnPurchaseProduct(cPurchase);
												}
											}
										}
									}
								});
						    }
						}
						catch (Exception e)
						{
							HLLog.Log("QueryPurchasedProductsInternal error:" + e.getMessage());
						}
					}
				});
			}
			catch (Exception e)
			{
				HLLog.Log("QueryPurchasedProductsInternal error:" + e.getMessage());
			}
		}
		else
		{
			HLLog.Log("QueryPurchasedProductsInternal Error!");
		}
	}
	
	public static void RequeryProductInformation()
	{
		// Does nothing once product details are cached; a failed product query leaves the
		// inventory null, so a later call tries again.
		if (null == s_cInventory)
		{
			if (null == s_cHelper)
			{
				// The public key is supplied by native code.
				final IabHelper cHelperF = new IabHelper(s_cMaster, NativeMain.GetGooglePlayPublicKey());
				
				if (null != cHelperF)
				{
					cHelperF.startSetup(new IabHelper.OnIabSetupFinishedListener()
					{
						@Override
						public void onIabSetupFinished(IabResult result)
						{
							//Already Destroyed!
							if (null != s_cMaster)
							{
								// A failed setup leaves s_cHelper null, so purchases and queries
								// only log errors until setup is tried again.
								if (!result.isSuccess()) 
								{
									// Oh noes, there was a problem.
									HLLog.Log("Problem setting up In-app Billing: " + result);
									s_cHelper = null;
								} 
								else 
								{
									HLLog.Log("Google Play Setup Complete");
									s_cHelper = cHelperF;
									
							        // Runs the query that QueryPurchasedProducts deferred, before
							        // the product-details query is started.
							        if (s_bQueryPurchasedProducts)
							        {
							        	s_bQueryPurchasedProducts = false;
							        	QueryPurchasedProductsInternal();
							        }
							        
									QueryItemsAvailable();
								}
							}
						}
					});
				}
			}
			else
			{
				// The helper is ready but no details were stored, so only the product query is
				// repeated.
				QueryItemsAvailable();
			}
		}
	}
	
	private static void QueryItemsAvailable() 
	{
		try 
		{
			// Product IDs come from native code by index 0 to count-1; a count of zero skips the
			// query and leaves details unloaded.
			int nProductNum = NativeMain.GetGooglePlayItemNum();
			if (0 == nProductNum)
			{
				HLLog.Log("Error: no product num!");
			}
			else
			{
				List<String> cProductList = new ArrayList<String>();
				for (int nIndex = 0; nProductNum > nIndex; nIndex++)
				{
					cProductList.add(NativeMain.GetGooglePlayItemString(nIndex));
				}

				// The true argument asks for SKU details of the listed IDs along with the owned
				// purchases.
				s_cHelper.queryInventoryAsync(true, cProductList, new IabHelper.QueryInventoryFinishedListener() 
				{
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) 
					{
						// Have we been disposed of in the meantime? If so, quit.
						if(null != s_cMaster)
						{
							// Is it a failure?
							if (result.isFailure()) 
							{
								HLLog.Log("Error querying for products:" + result.getMessage());
								s_cInventory = null;
							} 
							else 
							{
								// The stored inventory enables IsProductInformationQueried and
								// GetProductPrice.
								s_cInventory = inv;
							}
						}
					}
				});
			}
		} 
		catch ( Exception e ) 
		{
			// Errors while building the list or starting the query are only logged, and the
			// inventory stays as it was.
			HLLog.Log("Error querying for products:" + e.getMessage());
		}
	}
	
	public static void Release()
	{
		// Cleared first so that any callback still in flight sees the manager as disposed.
		s_cMaster = null;
		if (null != s_cHelper)
		{
			s_cHelper.dispose();
			s_cHelper = null;
		}
		s_cInventory = null;
	}
	
	public static boolean IsProductInformationQueried()
	{
		return (null != s_cInventory);
	}
	
	public static String GetProductPrice(String szProductID)
	{
		String szPrice = null;
		if (null != s_cInventory)
		{
			// An unknown product ID gives no details and therefore a null price.
			SkuDetails cSKU = s_cInventory.getSkuDetails(szProductID);
			if (null != cSKU)
			{
				//Note: Different currency type will be returned
				szPrice = cSKU.getPrice();
			}
		}		
		
		return szPrice;
	}
	
	/**
	 * Native verification must pass before the purchase is consumed. NativeMain.ConsumePurchase is
	 * called only after a successful consume, so a failed consume leaves the purchase owned and
	 * the next purchase query handles it again.
	 */
	static void OnPurchaseProduct(Purchase info)
	{
		if (null != s_cMaster)
		{
			if (!NativeMain.VerifyPurchase(info.getOriginalJson(), info.getSignature()))
			{
				HLLog.Log("Failed Native Verification!");
			}
			else
			{
				//try to consume
				s_cHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() 
				{
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result)
					{
						if (!result.isSuccess()) 
						{
							HLLog.Log("purchase consume failure!");
						}
						else
						{
							NativeMain.ConsumePurchase(purchase.getOriginalJson(), purchase.getSignature());
						}
					}
				});
			}
		}
	}
	
	public static void TryPurchase(String szProductID)
	{
		if (null == s_cHelper || null == s_cMaster)
		{
			HLLog.Log("Error!");
		}
		else
		{
			final String szProductIDF = szProductID;
			
			s_cMaster.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (null != s_cHelper)
						{
							// Request code 10001 brings the result back through onActivityResult
							// into the helper; the value from UrlManager.GetUDID goes along as the
							// developer payload, which Verify compares later.
							s_cHelper.launchPurchaseFlow(s_cMaster, szProductIDF, 10001, new IabHelper.OnIabPurchaseFinishedListener() 
							{
								public void onIabPurchaseFinished(IabResult result, Purchase info)
								{
									// Failed results end here without telling native code.
									if (result.isFailure()) 
									{
										//Nothing happened
										return;
									} 

									OnPurchaseProduct(info);
								}
							}, UrlManager.GetUDID());
						}
					}
					catch (Exception e)
					{
						//Nothing happened
						e.printStackTrace();
					}
				}
			});			
		}
	}
	
	/**
	 * Must be forwarded from the activity so that the helper can finish a purchase flow it
	 * started.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (null != s_cHelper)
		{
		    s_cHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Checks in three steps: a non-empty signature, a signature that verifies the JSON under key
	 * szK, and a developerPayload equal to UrlManager.GetUDID(). Any failed step returns false;
	 * for example, a valid signature carrying another device's payload gives false.
	 */
	public static boolean Verify(String szJson, String szHash, String szK)
	{
		boolean bResult = false;
		
        if (TextUtils.isEmpty(szHash)) 
        {
        	HLLog.Log("no signature!");
        } 
        else 
        {
            PublicKey key = Security.generatePublicKey(szK);
            boolean bVerified = Security.verify(key, szJson, szHash);
            if (!bVerified) 
            {
            	HLLog.Log("signature does not match data.");
            }
            else
            {
            	try
            	{
            		JSONObject oObj = new JSONObject(szJson);
            		if (UrlManager.GetUDID().equals(oObj.optString("developerPayload")))
            		{
                     	bResult = true;
            		}
            		else
            		{
            			HLLog.Log("dev payload does not match");
            		}
            	}
            	catch(JSONException e)
            	{
            		HLLog.Log("Json parse error:" + e.getMessage());
            	}
            }
        }	
        
        return bResult;
	}
	
	/**
	 * Returns null only on malformed JSON; if the productId field is absent, optString returns an
	 * empty string.
	 */
	public static String GetProductID(String szJson)
	{
		String szProductID = null;
		
    	try
    	{
    		JSONObject oObj = new JSONObject(szJson);
    		szProductID = oObj.optString("productId");
    	}
    	catch(JSONException e)
    	{
    		HLLog.Log("Json parse error:" + e.getMessage());
    	}

        return szProductID;
	}
	
	/**
	 * Shows a one-button dialog on the UI thread, and the button only closes it; without an
	 * activity nothing is shown.
	 */
	public static void DisplayReceivedDiamonds(final String szMsg, final String szTitle, final String szOK)
	{
		if (null == s_cMaster )
		{
			HLLog.Log("Error!");
		}
		else
		{
			s_cMaster.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder cBuilder;

					cBuilder = new AlertDialog.Builder(s_cMaster);
					cBuilder.setTitle(szTitle);
				    cBuilder.setMessage(szMsg);
					cBuilder.setPositiveButton(szOK, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int nWhich)
						{
						}
					});
					cBuilder.create().show();
				}
			});			
		}
	}
}
