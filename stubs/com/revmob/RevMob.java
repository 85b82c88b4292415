/* Stand-in for the RevMob ad SDK, which can't be had here: hands out placeholder banners. */
package com.revmob;

import android.app.Activity;

import com.revmob.ads.banner.RevMobBanner;

public class RevMob
{
	private final String m_szAppId;

	private RevMob(String szAppId)
	{
		m_szAppId = szAppId;
	}

	public static RevMob start(Activity cActivity, String szAppId)
	{
		return new RevMob(szAppId);
	}

	public RevMobBanner createBanner(Activity cActivity)
	{
		return new RevMobBanner(cActivity);
	}
}
