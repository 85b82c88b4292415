/* Stand-in for the RevMob ad SDK, which can't be had here: hands out placeholder banners. */
package com.revmob;

import android.app.Activity;

import com.revmob.ads.banner.RevMobBanner;

public class RevMob
{
	public static RevMob start(Activity cActivity, String szAppId)
	{
		return new RevMob();
	}

	public RevMobBanner createBanner(Activity cActivity)
	{
		return new RevMobBanner(cActivity);
	}
}
