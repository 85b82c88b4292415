/*
 * Checks the ad managers' effect on MainActivity through their static calls: the banner container
 * in the content frame, the ad size sent to the core for each screen configuration, the
 * interstitial on a later resume, and offer points. The banner is found by walking the content
 * frame's last child. That child is a RelativeLayout whose first child is the ad view, which holds
 * the banner as its own first child. Each test begins on the activity that AppTest's setup
 * started, and the size test restarts it once per configuration.
 */
package com.meldebex.happyhotel;

import static com.obsavik.util.TapjoyManager.*;
import static com.obsavik.util.UrlManager.*;
import static org.junit.Assert.*;

import android.view.*;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.obsavik.util.*;
import com.revmob.ads.banner.RevMobBanner;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.*;

public class AdsTest extends AppTest
{
	ViewGroup content()
	{
		return (ViewGroup) m_cActivity.findViewById(android.R.id.content);
	}

	/**
	 * Returns null when the last child is not a RelativeLayout, which means no banner container is
	 * attached. A different nesting under the container makes the casts throw.
	 */
	RevMobBanner banner()
	{
		View cLast = content().getChildAt(content().getChildCount() - 1);
		return cLast instanceof RelativeLayout ? (RevMobBanner) ((ViewGroup) ((ViewGroup) cLast).getChildAt(0)).getChildAt(0) : null;
	}

	@Test
	public void bannerShowsAtTopRightOnceAndGoes()
	{
		// The second call must not add a second container, so the frame holds two children: the
		// one it had before and the banner container.
		DisplayAds(true);
		DisplayAds(true);
		// Lets work queued on the main looper run before the views are counted.
		idle();
		assertEquals(2, content().getChildCount());
		View cAdView = (View) banner().getParent();
		RelativeLayout cContainer = (RelativeLayout) cAdView.getParent();
		assertEquals(Gravity.TOP | Gravity.RIGHT, cContainer.getGravity());
		assertEquals(50, cContainer.getLayoutParams().height);
		// Layout sizes are read in pixels as set on the params.
		assertEquals(320, cAdView.getLayoutParams().width);
		assertEquals(50, cAdView.getLayoutParams().height);
		DisplayAds(false);
		idle();
		assertEquals(1, content().getChildCount());
		assertNull(banner());
	}

	@Test
	public void adSizeIsTheWidestThatFits() throws Exception
	{
		// At xhdpi, less the ad start x 200: 2048 px fit 728 dp, 1600 px only 468 dp; a phone keeps 320x50.
		String[][] aszCases = { { "+w1024dp-h768dp-xlarge-land-xhdpi", "SetAdSize(180, 1456)" }, { "+w800dp-h600dp-large-land-xhdpi", "SetAdSize(120, 936)" },
				{ "+w800dp-h400dp-normal-land-xhdpi", "SetAdSize(100, 640)" } };
		// Each case restarts the activity under new qualifiers and clears the captured core lines,
		// so only that start's SetAdSize line is matched. The arguments read as height then width
		// in pixels, at 2x for xhdpi: 728x90 dp gives 1456x180, 468x60 gives 936x120, and 320x50
		// gives 640x100.
		for (String[] aszCase : aszCases)
		{
			if (MainActivity.GetStaticActivity() != null)
				m_cController.pause().stop().destroy();
			RuntimeEnvironment.setQualifiers(aszCase[0]);
			s_cCore.reset();
			start();
			assertTrue(aszCase[0], core("").contains(aszCase[1]));
		}
	}

	@Test
	public void laterResumeShowsInterstitialThatBackCloses()
	{
		// The first resume showed none: back finds nothing to close.
		assertFalse(Chartboost.sharedChartboost().onBackPressed());
		DisplayAds(true);
		// The interstitial comes with this second resume, after ads were turned on.
		m_cController.pause().resume();
		idle();
		RevMobBanner cBanner = banner();
		// The first back closes the interstitial instead of finishing the activity, and the banner
		// found afterwards is a different object.
		m_cActivity.onBackPressed();
		idle();
		assertFalse(m_cActivity.isFinishing());
		assertNotSame(cBanner, banner());
		m_cActivity.onBackPressed();
		assertTrue(m_cActivity.isFinishing());
	}

	@Test
	public void offerPointsAreFetchedThenSpent()
	{
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(30);
		// Spending fails while the balance has not been fetched, even though the 30 points were
		// awarded.
		TryUsePoints();
		assertFalse(IsUsePointsSuccessful());
		TryFetchPoints();
		assertTrue(IsPointsFetched());
		assertEquals(30, GetAvailablePoints());
		TryUsePoints();
		assertTrue(IsUsePointsSuccessful());
		assertEquals(0, GetAvailablePoints());
		TryFetchPoints();
		assertEquals(0, GetAvailablePoints());
		TryUsePoints();
		assertFalse(IsUsePointsSuccessful());
		// Offers are opened once with a live activity and once after it is destroyed, and neither
		// call may throw.
		ShowTapjoyOffers();
		m_cController.pause().stop().destroy();
		ShowTapjoyOffers();
	}
}
