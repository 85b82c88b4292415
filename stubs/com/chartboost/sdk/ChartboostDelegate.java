/* Stand-in for the Chartboost ad SDK's delegate, which can't be had here. */
package com.chartboost.sdk;

public interface ChartboostDelegate
{
	boolean shouldRequestMoreApps();
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldRequestInterstitial(String location);
	boolean shouldDisplayMoreApps();
	boolean shouldDisplayLoadingViewForMoreApps();
	boolean shouldDisplayInterstitial(String location);
	void didShowMoreApps();
	void didShowInterstitial(String location);
	void didFailToLoadMoreApps();
	void didFailToLoadInterstitial(String location);
	void didDismissMoreApps();
	void didDismissInterstitial(String location);
	void didCloseMoreApps();
	void didCloseInterstitial(String location);
	void didClickMoreApps();
	void didClickInterstitial(String location);
	void didCacheMoreApps();
	void didCacheInterstitial(String location);
}
