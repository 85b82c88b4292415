/*
 * Tests ParseManager against the Parse server: sign-up and login with the id kept in preferences
 * and in a Downloads file, saving user fields and the map, rankings and search, follows, tour
 * requests, tips, and rewards. Server writes land in the background, so the helpers poll. await
 * runs the looper until a flag holds, until repeats a request until its answer holds, and row
 * queries again until a fitting row exists. Results come back both through ParseManager's getters
 * and as core lines read with saw.
 */
package com.obsavik.util;

import static com.obsavik.util.ParseManager.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.meldebex.happyhotel.AppTest;
import com.parse.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParseManagerTest extends AppTest
{
	// Rows stay on the server between runs: names carry this run's mark.
	static final String RUN = Long.toString(System.nanoTime(), 36);

	static SharedPreferences prefs()
	{
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.obsavik.util", 0);
	}

	static File idFile()
	{
		// The file holds the user id, a newline, then the password.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Happy_Hotel.id");
	}

	/** Each user's password, that a later start on another device may bring along. */
	static final Map<String, String> PASSWORDS = new HashMap<String, String>();

	static String user() throws InterruptedException
	{
		// Fails the test if login has not landed within 20 s.
		assertTrue(await(ParseManager::IsLoggedIn));
		PASSWORDS.put(GetUserID(), prefs().getString("UserPassword", null));
		return GetUserID();
	}

	/** A new start on device szDevice as the user with the saved id and password of szID, or a new user. */
	String restart(String szDevice, String szID) throws Exception
	{
		close();
		prefs().edit().clear().putString("UserID", szID).putString("UserPassword", PASSWORDS.get(szID)).commit();
		// Deleting the file keeps the start from recovering an id from it.
		idFile().delete();
		launch();
		// This replaces the device-1 that launch set, after the login has run. Calls made from
		// here on read szDevice.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, szDevice);
		return user();
	}

	static void settle() throws InterruptedException
	{
		// Ten 30 ms sleeps, each followed by an idle, make about 300 ms.
		for (int i = 0; i < 10; i++, idle())
			Thread.sleep(30);
	}

	/** Asks again until the answer holds, as saves land in the background. */
	static boolean until(Runnable cAsk, BooleanSupplier cDone) throws InterruptedException
	{
		// At most 40 asks, each followed by a settle, which is about 12 s plus request time.
		for (int i = 0; i < 40; i++)
		{
			cAsk.run();
			settle();
			if (cDone.getAsBoolean())
				return true;
		}
		return false;
	}

	/** The server's row that fits, once it is there. */
	static <T extends ParseObject> T row(ParseQuery<T> cQuery, Predicate<T> cFits) throws Exception
	{
		// A settle runs only after a query finds no fitting row. After 40 misses the test fails.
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
		// Waits up to 20 s for an exact core line.
		return await(() -> core("").contains(szLine));
	}

	@Test
	public void firstStartSignsUpLaterStartsLogIn() throws Exception
	{
		String szID = user();
		assertEquals(szID, prefs().getString("UserID", null));
		// The id file's content is the id and the password joined by a newline.
		assertEquals(szID + "\n" + PASSWORDS.get(szID), new String(Files.readAllBytes(idFile().toPath())));
		// The id is public: it is not the password.
		assertThrows(ParseException.class, () -> ParseUser.logIn(szID, szID));
		// The id from the preferences, then from the id file alone.
		close();
		// With the file gone, the id comes from the preferences. With the preferences cleared
		// next, it comes from the file alone and is written back to the preferences.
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
		// The time 100 and a 3-byte map come first. The ints land as appeal 1, coins 2, dia 3,
		// level 4, avatar 5, ads 6 and frd 7, and the time lands as dtime.
		UpdateFile(100, new byte[3], "a" + RUN, 1, 2, 3, 4, 5, 6, 7);
		ParseUser cRow = row(users(szID), u -> u.has("map"));
		assertEquals("a" + RUN + " 1 2 3 4 5 6 7 device-1 100", cRow.getString("pname") + " " + cRow.getInt("appeal") + " " + cRow.getInt("coins") + " " + cRow.getInt("dia") + " "
				+ cRow.getInt("level") + " " + cRow.getInt("avatar") + " " + cRow.getInt("ads") + " " + cRow.getInt("frd") + " " + cRow.getString("udid") + " " + cRow.getInt("dtime"));
		// An older file than the server's: only the fields.
		UpdateFile(50, new byte[5], "b" + RUN, 1, 9, 3, 4, 5, 6, 7);
		cRow = row(users(szID), u -> u.getInt("coins") == 9);
		// Time 50 is older than the server's 100, so dtime and the 3-byte map stay and only the
		// fields change.
		assertEquals(100, cRow.getInt("dtime"));
		assertEquals(3, cRow.getParseFile("map").getData().length);
		// A local time of 101 is newer than the server's 100, so nothing is fetched and the answer
		// is (0, -1). A time of 100 later gives (1, 3), where 3 is the map's byte count.
		FetchSelfServerData(101);
		assertTrue(saw("OnFetchSelfServerData(0, -1)"));
		// Another device saved this user since: this one may neither save nor load.
		cRow.put("udid", "device-9");
		cRow.save();
		close();
		launch();
		user();
		UpdateSelfParam("c" + RUN, 1, 11, 3, 4, 5, 6, 7);
		FetchSelfServerData(0);
		assertTrue(saw("OnFetchSelfServerData(0, -1)"));
		// Gives a save, had one been sent, time to land before coins is read.
		settle();
		assertEquals(9, row(users(szID), u -> true).getInt("coins"));
		// The user's id on a new device with nothing saved there: it takes over.
		restart("device-2", szID);
		UpdateSelfParam("c" + RUN, 1, 12, 3, 4, 5, 6, 7);
		// The save from device-2 rewrites udid to it.
		assertEquals("device-2", row(users(szID), u -> u.getInt("coins") == 12).getString("udid"));
		FetchSelfServerData(100);
		assertTrue(saw("OnFetchSelfServerData(1, 3)"));
	}

	@Test
	public void rankingsSearchAndOthersFiles() throws Exception
	{
		// Seconds since the epoch, so each later run uses a larger value.
		int nCoins = (int) (System.currentTimeMillis() / 1000);
		String szA = user();
		UpdateFile(1, new byte[4], "r" + RUN, 0, nCoins, 0, 7, 3, 0, 0);
		row(users(szA), u -> u.has("map"));
		String szB = restart("device-2", null);
		UpdateSelfParam("r" + RUN, 0, nCoins + 1, 0, 2, 1, 0, 0);
		ParseUser cB = row(users(szB), u -> u.getInt("coins") == nCoins + 1);
		// skip_rank keeps B out of the rankings even though B has more coins.
		cB.put("skip_rank", 1);
		cB.save();
		FetchRankings();
		assertTrue(await(ParseManager::IsRankingsFetched));
		int nA = -1;
		for (int i = 0; i < GetRankingNum(); i++)
		{
			assertNotEquals(szB, GetRankedUserID(i));
			if (szA.equals(GetRankedUserID(i)))
				nA = i;
			// The rankings come sorted by coins, highest first.
			if (i > 0)
				assertTrue(GetRankedUserCoins(i - 1) >= GetRankedUserCoins(i));
		}
		assertNotEquals(-1, nA);
		assertEquals("r" + RUN + " 7 3 " + nCoins, GetRankedUserName(nA) + " " + GetRankedUserLevel(nA) + " "
				+ GetRankedUserAvatar(nA) + " " + GetRankedUserCoins(nA));
		FetchFile(szA);
		// A's map is 4 bytes. An unknown id answers (0, -1).
		assertTrue(saw("OnFetchFile(1, 4)"));
		FetchFile("x" + RUN);
		assertTrue(saw("OnFetchFile(0, -1)"));
		SearchUser(szA);
		// The line reads (found, name, id, level, avatar). For an unknown id the name is empty and
		// level and avatar are 0.
		assertTrue(saw("OnSearchCallback(1, r" + RUN + ", " + szA + ", 7, 3)"));
		SearchUser("x" + RUN);
		assertTrue(saw("OnSearchCallback(0, , x" + RUN + ", 0, 0)"));
		SearchUsersByName("r" + RUN);
		assertTrue(await(ParseManager::IsSearchListFetched));
		assertEquals(2, GetSearchListNum());
		// Both users carry the same name, and the order is not fixed, so the ids are compared as a
		// set.
		assertEquals(Set.of(szA, szB), Set.of(GetSearchListUserID(0), GetSearchListUserID(1)));
	}

	@Test
	public void followListsBothSidesUntilUnfollow() throws Exception
	{
		String szA = user();
		UpdateSelfParam("f" + RUN, 0, 0, 0, 6, 2, 0, 0);
		row(users(szA), u -> u.has("pname"));
		String szB = restart("device-2", null);
		// A user that is not there: the follow still ends.
		PerformFollow("x" + RUN);
		assertTrue(await(ParseManager::IsFollowCompleted));
		PerformFollow(szA);
		assertTrue(await(ParseManager::IsFollowCompleted));
		// B's following list (true) holds A. A's follower list (false), after the restart, holds
		// B.
		assertTrue(until(() -> FetchList(true), () -> IsListFetched(true) && GetListNum(true) == 1));
		assertEquals(szA + " f" + RUN + " 6 2", GetListUserID(true, 0) + " " + GetListUserName(true, 0) + " "
				+ GetListUserLevel(true, 0) + " " + GetListUserAvatar(true, 0));
		restart("device-1", szA);
		assertTrue(until(() -> FetchList(false), () -> IsListFetched(false) && GetListNum(false) == 1));
		assertEquals(szB, GetListUserID(false, 0));
		restart("device-2", szB);
		FetchList(true);
		assertTrue(await(() -> IsListFetched(true)));
		UnFollow(szA);
		assertTrue(await(ParseManager::IsUnFollowCompleted));
		assertTrue(until(() -> FetchList(true), () -> IsListFetched(true) && GetListNum(true) == 0));
	}

	@Test
	public void tourRequestsAndTips() throws Exception
	{
		String szA = user();
		String szB = restart("device-2", null);
		SendTourRequest(szA, "s" + RUN, 4, 2, 5000);
		assertTrue(await(() -> !core("SendTourRequestCallback(").isEmpty()));
		String szReq = core("SendTourRequestCallback(").get(0);
		SendTourRequest(szA, "t" + RUN, 5, 3, 90000);
		// The second request to the same target reports the same line, that is, the same request
		// id.
		assertTrue(await(() -> Collections.frequency(core(""), szReq) == 2));
		GetAvailableTipNum(szA);
		assertTrue(await(() -> GetCurrentAvailableTipNum() == 1));
		// Tipping takes the available count from 1 to 0 at once.
		TryTipUser(szA, "t" + RUN, 3, 30, 40);
		assertEquals(0, GetCurrentAvailableTipNum());
		restart("device-1", szA);
		// Requests that end within 12 hours after the given time.
		for (int uTime : new int[] { 90000 - 43201, 90000, 90000 - 43200 })
		{
			FetchIncomingTourRequests(uTime);
			assertTrue(await(ParseManager::IsIncomingTourRequestsFetched));
			// The second request ends at 90000. From 46799 it is 43201 s away, outside the window.
			// From 90000 it is not after the given time. From 46800 it is exactly 43200 s away and
			// counts. The first request, at 5000, never falls inside.
			assertEquals(uTime == 90000 - 43200 ? 1 : 0, GetIncomingTourRequestNum());
		}
		assertEquals("t" + RUN + " 5 3", GetIncomingTourUserName(0) + " " + GetIncomingTourLevel(0) + " " + GetIncomingTourAvatar(0));
		ReplyTourRequest();
		// Once replied, the request no longer shows up, even from 89000.
		assertTrue(until(() -> FetchIncomingTourRequests(89000), () -> IsIncomingTourRequestsFetched() && GetIncomingTourRequestNum() == 0));
		assertTrue(until(ParseManager::FetchIncomingTips, () -> GetIncomingTipsNum() == 1));
		// The tip shows the sender's name, avatar 3 and the point (30, 40).
		assertEquals("t" + RUN + " 3 30 40", GetTipUserName(0) + " " + GetIncomingTipAvatar(0) + " " + GetIncomingTipX(0) + " " + GetIncomingTipY(0));
		ClearIncomingTips();
		ParseQuery<ParseObject> cTips = ParseQuery.getQuery("Tips").whereEqualTo("tgt_user", szA);
		for (int i = 0; i < 40 && cTips.count() > 0; i++)
			settle();
		assertEquals(0, cTips.count());
		restart("device-2", szB);
		// Takes the request id from inside the callback's parentheses.
		assertTrue(until(() -> GetTourResult(szReq.replaceAll(".*\\(|\\)", "")), ParseManager::GetTourRequestResult));
		assertFalse(GetTourRequestResult());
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
		TryFetchRewards("w" + RUN);
		// The line reads type, value, remove_ad, then the map's 6 bytes.
		assertTrue(saw("OnReceiveRewardParam(coins, 500, 1, 6)"));
		ClaimReward();
		row(ParseQuery.getQuery("rewards").whereEqualTo("user_id", szID), o -> o.getInt("retrieved") == 1);
		TryFetchRewards("w" + RUN);
		// Gives a second callback time to arrive before the lines are counted.
		settle();
		assertEquals(1, core("OnReceiveRewardParam").size());
	}
}
