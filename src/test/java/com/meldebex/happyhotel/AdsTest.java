package com.meldebex.happyhotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.obsavik.util.TapjoyManager;
import com.obsavik.util.UrlManager;
import com.revmob.ads.banner.RevMobBanner;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdsTest extends AppTest
{
	ViewGroup content()
	{
		return (ViewGroup) m_cActivity.findViewById(android.R.id.content);
	}

	RevMobBanner banner()
	{
		View cLast = content().getChildAt(content().getChildCount() - 1);
		return cLast instanceof RelativeLayout ? (RevMobBanner) ((ViewGroup) ((ViewGroup) cLast).getChildAt(0)).getChildAt(0) : null;
	}

	@Test
	public void bannerShowsAtTopRightOnceAndGoes()
	{
		UrlManager.DisplayAds(true);
		UrlManager.DisplayAds(true);
		idle();
		assertEquals(2, content().getChildCount());
		View cAdView = (View) banner().getParent();
		RelativeLayout cContainer = (RelativeLayout) cAdView.getParent();
		assertEquals(Gravity.TOP | Gravity.RIGHT, cContainer.getGravity());
		assertEquals(50, cContainer.getLayoutParams().height);
		assertEquals(320, cAdView.getLayoutParams().width);
		assertEquals(50, cAdView.getLayoutParams().height);
		UrlManager.DisplayAds(false);
		idle();
		assertEquals(1, content().getChildCount());
		assertNull(banner());
	}

	@Test
	public void adSizeIsTheWidestThatFits() throws Exception
	{
		// At xhdpi less the ad start x 200: 2048 px holds 728 dp (1456 px); 1600 px holds only 468 dp; a phone keeps 320x50 dp.
		String[][] aszCases = { { "+w1024dp-h768dp-xlarge-land-xhdpi", "SetAdSize(180, 1456)" }, { "+w800dp-h600dp-large-land-xhdpi", "SetAdSize(120, 936)" },
				{ "+w800dp-h400dp-normal-land-xhdpi", "SetAdSize(100, 640)" } };
		for (String[] aszCase : aszCases)
		{
			if (MainActivity.GetStaticActivity() != null)
				m_cController.pause().stop().destroy();
			RuntimeEnvironment.setQualifiers(aszCase[0]);
			s_cCore.reset();
			newParse();
			m_cController = Robolectric.buildActivity(MainActivity.class).create().start().resume();
			assertTrue(aszCase[0], core().contains(aszCase[1]));
		}
	}

	@Test
	public void laterResumeShowsInterstitialThatBackCloses()
	{
		// The first resume showed none: back finds nothing to close.
		assertFalse(Chartboost.sharedChartboost().onBackPressed());
		UrlManager.DisplayAds(true);
		m_cController.pause().resume();
		idle();
		RevMobBanner cBanner = banner();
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
		TapjoyManager.TryUsePoints();
		assertFalse(TapjoyManager.IsUsePointsSuccessful());
		TapjoyManager.TryFetchPoints();
		assertTrue(TapjoyManager.IsPointsFetched());
		assertEquals(30, TapjoyManager.GetAvailablePoints());
		TapjoyManager.TryUsePoints();
		assertTrue(TapjoyManager.IsUsePointsSuccessful());
		assertEquals(0, TapjoyManager.GetAvailablePoints());
		TapjoyManager.TryFetchPoints();
		assertEquals(0, TapjoyManager.GetAvailablePoints());
		TapjoyManager.TryUsePoints();
		assertFalse(TapjoyManager.IsUsePointsSuccessful());
		TapjoyManager.ShowTapjoyOffers();
		m_cController.pause().stop().destroy();
		TapjoyManager.ShowTapjoyOffers();
	}
}
