/* Stand-in for the billing client's inventory: owned purchases and asked-for product details, as of the query. */
package com.obsavik.billing_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	final List<Purchase> m_cPurchases = new ArrayList<Purchase>();
	final Map<String, SkuDetails> m_cDetails = new HashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases()
	{
		return m_cPurchases;
	}

	public SkuDetails getSkuDetails(String szSku)
	{
		return m_cDetails.get(szSku);
	}
}
