/* Stand-in for the Tapjoy SDK, which can't be had here: a local points balance, answered at once;
 awardTapPoints stands for a finished offer. */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect
{
	private static final String CURRENCY = "Points";
	private static TapjoyConnect s_cInstance = null;
	private int m_nPoints = 0;

	public static void requestTapjoyConnect(Context cContext, String szAppId, String szSecretKey)
	{
		s_cInstance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return s_cInstance;
	}

	public void getTapPoints(TapjoyNotifier cNotifier)
	{
		cNotifier.getUpdatePoints(CURRENCY, m_nPoints);
	}

	public void spendTapPoints(int nAmount, TapjoySpendPointsNotifier cNotifier)
	{
		if (nAmount > m_nPoints)
		{
			cNotifier.getSpendPointsResponseFailed("Balance too low");
			return;
		}
		m_nPoints -= nAmount;
		cNotifier.getSpendPointsResponse(CURRENCY, m_nPoints);
	}

	public void awardTapPoints(int nAmount)
	{
		m_nPoints += nAmount;
	}

	public void showOffers()
	{
	}
}
