/* Stand-in for the billing client's purchase: the signed purchase JSON and its signature. */
package com.obsavik.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	final String m_szJson;
	final String m_szSignature;
	final String m_szToken;

	public Purchase(String szJson, String szSignature) throws JSONException
	{
		m_szJson = szJson;
		m_szSignature = szSignature;
		m_szToken = new JSONObject(szJson).optString("purchaseToken");
	}

	public String getOriginalJson()
	{
		return m_szJson;
	}

	public String getSignature()
	{
		return m_szSignature;
	}

	public String getToken()
	{
		return m_szToken;
	}
}
