package com.obsavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.meldebex.happyhotel.AppTest;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParseManagerTest extends AppTest
{
	// Rows stay on the server between runs: names carry this run's mark.
	static final String RUN = Long.toString(System.nanoTime(), 36);

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.obsavik.util", 0);
	}

	static File idFile()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Happy_Hotel.id");
	}

	static String user() throws InterruptedException
	{
		assertTrue(await(ParseManager::IsLoggedIn));
		return ParseManager.GetUserID();
	}

	/** Starts the app again on another device or the same one, as the user with the saved id szID, or a new user. */
	String restart(String szDevice, String szID) throws Exception
	{
		close();
		prefs().edit().clear().putString("UserID", szID).commit();
		idFile().delete();
		launch();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, szDevice);
		return user();
	}

	static void settle() throws InterruptedException
	{
		for (int i = 0; i < 10; i++, idle())
			Thread.sleep(30);
	}

	/** Asks again until the answer holds, as the app's saves land on the server in the background. */
	static boolean until(Runnable cAsk, BooleanSupplier cDone) throws InterruptedException
	{
		for (int i = 0; i < 40; i++)
		{
			cAsk.run();
			settle();
			if (cDone.getAsBoolean())
				return true;
		}
		return false;
	}

	/** The server's row that the query finds and that fits, once it is there. */
	static <T extends ParseObject> T row(ParseQuery<T> cQuery, Predicate<T> cFits) throws Exception
	{
		for (int i = 0; i < 40; i++, settle())
			for (T cRow : cQuery.find())
				if (cFits.test(cRow))
					return cRow;
		throw new AssertionError("no row");
	}

	static ParseQuery<ParseUser> users(String szID)
	{
		return ParseUser.getQuery().whereEqualTo("objectId", szID);
	}

	static boolean saw(String szLine) throws InterruptedException
	{
		return await(() -> core().contains(szLine));
	}

	@Test
	public void firstStartSignsUpLaterStartsLogIn() throws Exception
	{
		String szID = user();
		assertEquals(szID, prefs().getString("UserID", null));
		assertEquals(szID, new String(Files.readAllBytes(idFile().toPath())));
		// The id from the preferences, then from the id file alone.
		close();
		idFile().delete();
		launch();
		assertEquals(szID, user());
		close();
		prefs().edit().clear().commit();
		launch();
		assertEquals(szID, user());
		assertEquals(szID, prefs().getString("UserID", null));
	}

	@Test
	public void saveUploadsMapAndFieldsAndFetchesThemBack() throws Exception
	{
		String szID = user();
		ParseManager.UpdateFile(100, new byte[3], "a" + RUN, 1, 2, 3, 4, 5, 6, 7);
		ParseUser cRow = row(users(szID), u -> u.has("map"));
		assertEquals("a" + RUN + " 1 2 3 4 5 6 7 device-1 100", cRow.getString("pname") + " " + cRow.getInt("appeal") + " " + cRow.getInt("coins") + " " + cRow.getInt("dia") + " "
				+ cRow.getInt("level") + " " + cRow.getInt("avatar") + " " + cRow.getInt("ads") + " " + cRow.getInt("frd") + " " + cRow.getString("udid") + " " + cRow.getInt("dtime"));
		// An older file than the server's: only the fields.
		ParseManager.UpdateFile(50, new byte[5], "b" + RUN, 1, 9, 3, 4, 5, 6, 7);
		cRow = row(users(szID), u -> u.getInt("coins") == 9);
		assertEquals(100, cRow.getInt("dtime"));
		assertEquals(3, cRow.getParseFile("map").getData().length);
		ParseManager.FetchSelfServerData(101);
		assertTrue(saw("OnFetchSelfServerData(0, -1)"));
		// Another device saved this user since: this one may neither save nor load.
		cRow.put("udid", "device-9");
		cRow.save();
		close();
		launch();
		user();
		ParseManager.UpdateSelfParam("c" + RUN, 1, 11, 3, 4, 5, 6, 7);
		ParseManager.FetchSelfServerData(0);
		assertTrue(saw("OnFetchSelfServerData(0, -1)"));
		settle();
		assertEquals(9, row(users(szID), u -> true).getInt("coins"));
		// The user's id on a new device with nothing saved there: it takes over.
		restart("device-2", szID);
		ParseManager.UpdateSelfParam("c" + RUN, 1, 12, 3, 4, 5, 6, 7);
		assertEquals("device-2", row(users(szID), u -> u.getInt("coins") == 12).getString("udid"));
		ParseManager.FetchSelfServerData(100);
		assertTrue(saw("OnFetchSelfServerData(1, 3)"));
	}

	@Test
	public void rankingsSearchAndOthersFiles() throws Exception
	{
		int nCoins = (int) (System.currentTimeMillis() / 1000);
		String szA = user();
		ParseManager.UpdateFile(1, new byte[4], "r" + RUN, 0, nCoins, 0, 7, 3, 0, 0);
		row(users(szA), u -> u.has("map"));
		String szB = restart("device-2", null);
		ParseManager.UpdateSelfParam("r" + RUN, 0, nCoins + 1, 0, 2, 1, 0, 0);
		ParseUser cB = row(users(szB), u -> u.getInt("coins") == nCoins + 1);
		cB.put("skip_rank", 1);
		cB.save();
		ParseManager.FetchRankings();
		assertTrue(await(ParseManager::IsRankingsFetched));
		int nA = -1;
		for (int i = 0; i < ParseManager.GetRankingNum(); i++)
		{
			assertNotEquals(szB, ParseManager.GetRankedUserID(i));
			if (szA.equals(ParseManager.GetRankedUserID(i)))
				nA = i;
			if (i > 0)
				assertTrue(ParseManager.GetRankedUserCoins(i - 1) >= ParseManager.GetRankedUserCoins(i));
		}
		assertNotEquals(-1, nA);
		assertEquals("r" + RUN + " 7 3 " + nCoins, ParseManager.GetRankedUserName(nA) + " " + ParseManager.GetRankedUserLevel(nA) + " "
				+ ParseManager.GetRankedUserAvatar(nA) + " " + ParseManager.GetRankedUserCoins(nA));
		ParseManager.FetchFile(szA);
		assertTrue(saw("OnFetchFile(1, 4)"));
		ParseManager.FetchFile("x" + RUN);
		assertTrue(saw("OnFetchFile(0, -1)"));
		ParseManager.SearchUser(szA);
		assertTrue(saw("OnSearchCallback(1, r" + RUN + ", " + szA + ", 7, 3)"));
		ParseManager.SearchUser("x" + RUN);
		assertTrue(saw("OnSearchCallback(0, , x" + RUN + ", 0, 0)"));
		ParseManager.SearchUsersByName("r" + RUN);
		assertTrue(await(ParseManager::IsSearchListFetched));
		assertEquals(2, ParseManager.GetSearchListNum());
		assertEquals(Set.of(szA, szB), Set.of(ParseManager.GetSearchListUserID(0), ParseManager.GetSearchListUserID(1)));
	}

	@Test
	public void followListsBothSidesUntilUnfollow() throws Exception
	{
		String szA = user();
		ParseManager.UpdateSelfParam("f" + RUN, 0, 0, 0, 6, 2, 0, 0);
		row(users(szA), u -> u.has("pname"));
		String szB = restart("device-2", null);
		ParseManager.PerformFollow(szA);
		assertTrue(await(ParseManager::IsFollowCompleted));
		assertTrue(until(() -> ParseManager.FetchList(true), () -> ParseManager.IsListFetched(true) && ParseManager.GetListNum(true) == 1));
		assertEquals(szA + " f" + RUN + " 6 2", ParseManager.GetListUserID(true, 0) + " " + ParseManager.GetListUserName(true, 0) + " "
				+ ParseManager.GetListUserLevel(true, 0) + " " + ParseManager.GetListUserAvatar(true, 0));
		restart("device-1", szA);
		assertTrue(until(() -> ParseManager.FetchList(false), () -> ParseManager.IsListFetched(false) && ParseManager.GetListNum(false) == 1));
		assertEquals(szB, ParseManager.GetListUserID(false, 0));
		restart("device-2", szB);
		ParseManager.FetchList(true);
		assertTrue(await(() -> ParseManager.IsListFetched(true)));
		ParseManager.UnFollow(szA);
		assertTrue(await(ParseManager::IsUnFollowCompleted));
		assertTrue(until(() -> ParseManager.FetchList(true), () -> ParseManager.IsListFetched(true) && ParseManager.GetListNum(true) == 0));
	}

	@Test
	public void tourRequestsAndTips() throws Exception
	{
		String szA = user();
		String szB = restart("device-2", null);
		ParseManager.SendTourRequest(szA, "s" + RUN, 4, 2, 5000);
		assertTrue(await(() -> core().stream().anyMatch(s -> s.startsWith("SendTourRequestCallback("))));
		String szReq = core().stream().filter(s -> s.startsWith("SendTourRequestCallback(")).findFirst().get();
		ParseManager.SendTourRequest(szA, "t" + RUN, 5, 3, 90000);
		assertTrue(await(() -> core().stream().filter(szReq::equals).count() == 2));
		ParseManager.GetAvailableTipNum(szA);
		assertTrue(await(() -> ParseManager.GetCurrentAvailableTipNum() == 1));
		ParseManager.TryTipUser(szA, "t" + RUN, 3, 30, 40);
		assertEquals(0, ParseManager.GetCurrentAvailableTipNum());
		restart("device-1", szA);
		// Requests that end within 12 hours after the given time.
		for (int uTime : new int[] { 90000 - 43201, 90000, 90000 - 43200 })
		{
			ParseManager.FetchIncomingTourRequests(uTime);
			assertTrue(await(ParseManager::IsIncomingTourRequestsFetched));
			assertEquals(uTime == 90000 - 43200 ? 1 : 0, ParseManager.GetIncomingTourRequestNum());
		}
		assertEquals("t" + RUN + " 5 3", ParseManager.GetIncomingTourUserName(0) + " " + ParseManager.GetIncomingTourLevel(0) + " " + ParseManager.GetIncomingTourAvatar(0));
		ParseManager.ReplyTourRequest();
		assertTrue(until(() -> ParseManager.FetchIncomingTourRequests(89000), () -> ParseManager.IsIncomingTourRequestsFetched() && ParseManager.GetIncomingTourRequestNum() == 0));
		assertTrue(until(ParseManager::FetchIncomingTips, () -> ParseManager.GetIncomingTipsNum() == 1));
		assertEquals("t" + RUN + " 3 30 40", ParseManager.GetTipUserName(0) + " " + ParseManager.GetIncomingTipAvatar(0) + " " + ParseManager.GetIncomingTipX(0) + " " + ParseManager.GetIncomingTipY(0));
		ParseManager.ClearIncomingTips();
		ParseQuery<ParseObject> cTips = ParseQuery.getQuery("Tips").whereEqualTo("tgt_user", szA);
		for (int i = 0; i < 40 && cTips.count() > 0; i++)
			settle();
		assertEquals(0, cTips.count());
		restart("device-2", szB);
		assertTrue(until(() -> ParseManager.GetTourResult(szReq.replaceAll(".*\\(|\\)", "")), ParseManager::GetTourRequestResult));
		assertFalse(ParseManager.GetTourRequestResult());
	}

	@Test
	public void rewardIsHandedOnceUntilClaimed() throws Exception
	{
		String szID = user();
		ParseFile cMap = new ParseFile("map.dat", new byte[6]);
		cMap.save();
		ParseObject cReward = new ParseObject("rewards");
		cReward.put("user_id", szID);
		cReward.put("reward_id", "w" + RUN);
		cReward.put("type", "coins");
		cReward.put("value", 500);
		cReward.put("remove_ad", 1);
		cReward.put("retrieved", 0);
		cReward.put("map", cMap);
		cReward.save();
		ParseManager.TryFetchRewards("w" + RUN);
		assertTrue(saw("OnReceiveRewardParam(coins, 500, 1, 6)"));
		ParseManager.ClaimReward();
		row(ParseQuery.getQuery("rewards").whereEqualTo("user_id", szID), o -> o.getInt("retrieved") == 1);
		ParseManager.TryFetchRewards("w" + RUN);
		settle();
		assertEquals(1, core().stream().filter(s -> s.startsWith("OnReceiveRewardParam")).count());
	}
}
