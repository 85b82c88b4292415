/* Stand-in for the Chartboost ad SDK, which can't be had here: an interstitial is only a flag, reported to the delegate. */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost
{
	private static final String LOCATION = "Default";
	private static Chartboost s_cInstance = null;
	private ChartboostDelegate m_cDelegate = null;
	private boolean m_bShown = false;

	public static Chartboost sharedChartboost()
	{
		if (s_cInstance == null)
			s_cInstance = new Chartboost();
		return s_cInstance;
	}

	public void onCreate(Activity cActivity, String szAppId, String szAppSignature, ChartboostDelegate cDelegate)
	{
		m_cDelegate = cDelegate;
		m_bShown = false;
	}

	public void startSession()
	{
	}

	public void onStart(Activity cActivity)
	{
	}

	public void onStop(Activity cActivity)
	{
	}

	public void onDestroy(Activity cActivity)
	{
	}

	/**
	 * Reports a shown ad at once, fetching nothing; the real SDK loads ads over the network first.
	 */
	public void showInterstitial()
	{
		if (m_cDelegate.shouldDisplayInterstitial(LOCATION))
		{
			m_bShown = true;
			m_cDelegate.didShowInterstitial(LOCATION);
		}
	}

	public boolean onBackPressed()
	{
		if (!m_bShown)
			return false;
		m_bShown = false;
		m_cDelegate.didDismissInterstitial(LOCATION);
		return true;
	}
}
