/* Stand-in for the app's Google Play billing client: the Play billing service can't be had here, so IabHelper plays its part.
   Nothing is paid until a test's markPaid(sku) pays for the next purchase of sku; reset() clears the service's state. */
package com.obsavik.billing_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final String PRIVATE_KEY_B64 = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDMohMNv0wQaZgt+EgRhR+uYlI1ritc5m84dOFCm4Zk1z0rclLzEupN7y4uv8DJNSUHWbxlkE56IrKG7C9RCtX5QYpxKEpcOymHhbLIlDOrJpCKy8UAq/HqP+Ti1HwedeY/eFpTiHi49xeQ8KhSU6CIItgPFbReUuyO3F0JVqu9jeAuBErBazEUJMsTzcucCTcF7UQtXS3iL3FD6AS/lrS5O8DfSc2QAby33/SKX29SzVL4Ftvsie+fjWw5LEQdtw9XY4V3yOx3VCTgtFPmN68NYjOilAM3lU/28qGSEYf0dFX5VspuV6Q7KAcPeQv59spDlWVuQQ+AGwUqfqLAutQPImYPZJOTroWPL1bh1KC9aT1n5IlSCCOi9lh4v4St3LznEEdA7X5JG46jlm9X7gwvTbTRXO+C4oYZC4Uwi7Bij+8ulbbBBir68biBYNVEWex1PQi2JhCnpfLeCS9k8IZ/u9dv4bp1oes0LFoc+PokOEvv/Z6dyzfOTnlWFqPpxFAv+lSIwjYJg17YVtmIXejOzckc3vmTWGlyDUotnykXcMXrUfMuX11vCsnKQphy/G7G6Um2Qr8lzIpEtnTbHTwJ7a2wlurfoFbyq39g5D+53uID2VJdHV7Lmvno9k8D3j8iJ50p7ZC7z7+337b6gE0Pb+LLGCQHraCfDKZd5OgNO/znzS0vXAmDJAHNeWHwdogpgm8LsmegpXaMhhUeOILF5v6QM6Jd5AUsZhKYg4fdMn/uxNA+33qwCKGX1FPM/rDSwnjfjELA3654CbzsvcPDLFD0srGet0S0lJODCsiIWQYKTlDge81ALxV2zrC+KmOY2JU3aNQRoqUOg9UnNWEwaSXajeo3obG2Gf12vuUVpZGeB3cZWqs5cip/kCXzfHtEj/STerVsrirF0yel373Kd+kN40aqVIdZeU6+gxppo5Yye2eCYKhgAy1BbE4/JOgSG1B/OFTY6Wvkdi6alcCMc4nSWQEhHtokoQvrKb9lbGGPAGPEJuBTgT/pJ5GLbAkZKXryFh2JDeYYizSfkzU59VLCaDKhWlWjFBsYoT/HuotlFXs4PFvcCALBmFlzgfW9hwdnbMD3rWeaARgR9gfNlJAjGEM1j8yoOUU7H+r4lStJ/vW1+OSptQiX345srq6vAegcaZedeojcwpYEf/iUYKV/hGqTr48LKQsR9D6cZoam4JKnRNI0pLUORwlgEe9PkydmriJTiTIV30M/m2Lt/3A3pXn63JDv5iHFBN959rkbzABFoLyVECVOLT8XWZVbaz0lPG8mJBauoN/RRIDcxXaqPD/Q7wD3j2tHXgd8yA6gHjMASvPIGc3VGTNBp2j74CerzFxgceqiop7VwnxAe3r8Gmjvfu6aWfWrMJijNnY/qe5wRHztUiKDUmdURiJLBGXT0nRShK6rujDpdvK1KcnmQ133IwnniCD9ZK9SaDXhiA1/GFwVCeyXTNpGmLUMeVpMZGUcNEjbpurF5/zDcYwbgoeeYU0YytQXysaPH55tgtizSnjU8KYy0uh4mf1tXVl8Q6rJSePM6WCNt1d8PFfg1ejP0lh7pt0=";
	static final Map<String, String> s_cCatalogue = new HashMap<String, String>();
	static final List<Purchase> s_cOwned = new ArrayList<Purchase>();
	static final List<String> s_cPaid = new ArrayList<String>();

	static
	{
		s_cCatalogue.put("diamonds_100", "$0.99");
		s_cCatalogue.put("diamonds_550", "$4.99");
		s_cCatalogue.put("diamonds_1200", "$9.99");
	}

	public IabHelper(Context cContext, String szPublicKey)
	{
	}

	public static void markPaid(String szSku)
	{
		s_cPaid.add(szSku);
	}

	public static void reset()
	{
		s_cOwned.clear();
		s_cPaid.clear();
	}

	/**
	 * Reports success at once; no billing service is bound.
	 */
	public void startSetup(OnIabSetupFinishedListener cListener)
	{
		cListener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener cListener)
	{
		queryInventoryAsync(false, null, cListener);
	}

	/**
	 * Purchases live in static lists shared by every instance until reset(); details come only for
	 * catalogue ids, and only when bQuerySkuDetails is set.
	 */
	public void queryInventoryAsync(boolean bQuerySkuDetails, List<String> cIds, QueryInventoryFinishedListener cListener)
	{
		Inventory cInv = new Inventory();
		cInv.m_cPurchases.addAll(s_cOwned);
		if (bQuerySkuDetails && null != cIds)
		{
			for (String szId : cIds)
			{
				if (s_cCatalogue.containsKey(szId))
				{
					cInv.m_cDetails.put(szId, new SkuDetails(szId, s_cCatalogue.get(szId)));
				}
			}
		}
		cListener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), cInv);
	}

	/**
	 * Calls back at once with no purchase screen, which is why handleActivityResult here always
	 * returns false.
	 */
	public void launchPurchaseFlow(Activity cAct, String szSku, int nRequestCode, OnIabPurchaseFinishedListener cListener, String szPayload)
	{
		// Each markPaid(sku) pays for one purchase; without one, the flow ends with response 1,
		// Play's user-canceled code, and a null purchase.
		if (!s_cPaid.remove(szSku))
		{
			cListener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
			return;
		}
		Purchase cPurchase;
		try
		{
			JSONObject oObj = new JSONObject();
			oObj.put("productId", szSku);
			oObj.put("orderId", "GPA." + UUID.randomUUID());
			oObj.put("purchaseToken", UUID.randomUUID().toString());
			oObj.put("purchaseTime", System.currentTimeMillis());
			oObj.put("purchaseState", 0);
			oObj.put("developerPayload", szPayload);
			String szJson = oObj.toString();
			Signature cSig = Signature.getInstance("SHA1withRSA");
			cSig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_B64))));
			cSig.update(szJson.getBytes("UTF-8"));
			cPurchase = new Purchase(szJson, Base64.getEncoder().encodeToString(cSig.sign()));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		s_cOwned.add(cPurchase);
		cListener.onIabPurchaseFinished(new IabResult(0, "Success"), cPurchase);
	}

	/**
	 * Finds the purchase by token; an unknown token gets response 8, Play's item-not-owned code.
	 */
	public void consumeAsync(Purchase cPurchase, OnConsumeFinishedListener cListener)
	{
		for (Purchase cOwned : s_cOwned)
		{
			if (cOwned.getToken().equals(cPurchase.getToken()))
			{
				s_cOwned.remove(cOwned);
				cListener.onConsumeFinished(cPurchase, new IabResult(0, "Consumed " + cPurchase.getToken()));
				return;
			}
		}
		cListener.onConsumeFinished(cPurchase, new IabResult(8, "Item not owned."));
	}

	public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent cData)
	{
		return false;
	}

	public void dispose()
	{
	}
}
