/* Stand-in for the billing client's product details: a product id and its price. */
package com.obsavik.billing_util;

public class SkuDetails
{
	final String m_szSku;
	final String m_szPrice;

	SkuDetails(String szSku, String szPrice)
	{
		m_szSku = szSku;
		m_szPrice = szPrice;
	}

	public String getSku()
	{
		return m_szSku;
	}

	public String getPrice()
	{
		return m_szPrice;
	}
}
