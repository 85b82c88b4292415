/*
 * Keeps one static Parse session and exposes it to the rest of the app as calls that start
 * background work and state that callers poll. initialize records the activity, resets every
 * cached result, sets up the Parse SDK once per process and logs in. Login reuses an id found in
 * preferences or in an id file in Downloads, or creates an anonymous user whose object id becomes
 * its username. Most fetch methods fill a static list and set a flag from their callback, and
 * index getters then read rows with "" or 0 as fallbacks; other results go straight to NativeMain
 * callbacks. Most callbacks first test m_cMaster, so after release() late results are dropped.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ParseManager {
	/**
	 * Column names on the Parse user object. PARSE_USER_ID is the username column; Login sets a
	 * new user's username to its object id, which is why Follow rows holding object ids can be
	 * joined against it in FetchList.
	 */
	private static final String PARSE_UDID = "udid";
	/**
	 * Preference keys on the device, not server columns; the password key holds the random
	 * password made for a new account.
	 */
	private static final String PARSE_ID_KEY = "UserID";
	private static final String PARSE_PASSWORD_KEY = "UserPassword";
	private static final String PARSE_USER_ID = "username";
	private static final String PARSE_USER_NAME = "pname";
	private static final String PARSE_USER_LVL = "level";
	private static final String PARSE_USER_AVATAR = "avatar";
	private static final String PARSE_USER_MAP = "map";
	private static final String PARSE_USER_DIAMONDS = "dia";
	private static final String PARSE_USER_APPEAL = "appeal";
	private static final String PARSE_USER_COINS = "coins";
	private static final String PARSE_USER_DEVICE_TYPE = "device_type";
	private static final String PARSE_USER_ADS = "ads";
	private static final String PARSE_USER_FRAUD = "frd";
	private static final String PARSE_USER_SKIP_RANK = "skip_rank";
	/**
	 * The built-in creation timestamp on each row, used for the one-day window in
	 * GetAvailableTipNum.
	 */
	private static final String PARSE_CREATED_AT = "createdAt";
	
	/**
	 * Holds the play-time stamp of the uploaded map file; UpdateFile and FetchSelfServerData
	 * compare it with the client's value to decide which side is newer.
	 */
	private static final String PARSE_DATA_TIME = "dtime";
	
	/**
	 * Columns of the Follow class; both hold user object ids, one row per follow.
	 */
	private static final String PARSE_FOLLOW_FOLLOW_ID = "follower_id";
	private static final String PARSE_FOLLOW_TARGET_ID = "target_id";
	
	/**
	 * Shared by the TourReq and Tips classes; src_user and tgt_user hold object ids and "name"
	 * holds the sender's display name.
	 */
	private static final String PARSE_TOUR_SRC_USER = "src_user";
	private static final String PARSE_TOUR_TGT_USER = "tgt_user";
	private static final String PARSE_TOUR_END_DATE = "end_date";
	private static final String PARSE_TOUR_SRC_NAME = "name";
	private static final String PARSE_TOUR_LEVEL = "lvl";
	/**
	 * 0 means an open request; ReplyTourRequest sets 1, and GetTourResult treats 1 as helped.
	 */
	private static final String PARSE_TOUR_STATUS = "status";
	
	private static final String PARSE_X_POS = "x_pos";
	private static final String PARSE_Y_POS = "y_pos";
	
	/**
	 * Columns of the rewards class; "retrieved" is set to 1 by ClaimReward so TryFetchRewards no
	 * longer matches that row.
	 */
	private static final String PARSE_REWARD_USER_ID = "user_id";
	private static final String PARSE_REWARD_ID = "reward_id";
	private static final String PARSE_REWARD_TYPE = "type";
	private static final String PARSE_REWARD_VALUE = "value";
	private static final String PARSE_REWARD_REMOVE_AD = "remove_ad";
	private static final String PARSE_REWARD_MAP = "map";
	private static final String PARSE_REWARD_RETRIEVED = "retrieved";
	
	/**
	 * Non-null only between initialize and release; callbacks test it so results arriving after
	 * release are dropped.
	 */
	static Activity m_cMaster = null;
	/**
	 * The logged-in user, null until a login callback stores it; most server calls return early
	 * while it is null.
	 */
	static ParseUser m_cSelf = null;
	/**
	 * The logged-in user's username, which equals its object id; "" when nobody is logged in.
	 */
	static String m_cSelfID = "";
	/**
	 * Not reset by release or initialize, so the SDK setup runs once per process even across
	 * several initialize calls.
	 */
	static boolean m_bParseInitialized = false;
	
	private static final String PREFERENCE_FILE = "com.obsavik.util";
	/**
	 * Preference key for the last device id that passed HasMatchingUDID; it lets a changed device
	 * id still match the server copy once.
	 */
	private static final String SAVED_UDID = "old_udid";
	
	/**
	 * Must run before any other call: it sets m_cMaster, which the preference helpers need, and
	 * then starts Login. Login is asynchronous, so IsLoggedIn turns true only after its callback
	 * stores the user.
	 */
	public static void initialize(Activity cMain)
	{
		m_cMaster = cMain;
		m_cSelf = null;
		m_cSelfID = "";
		
		// All cached results are cleared here rather than in release, so a new session never reads
		// lists from the old one.
		m_bRankFetched = false;
		m_cRankedUsers = null;
		
		m_bFollowingFetched = false;
		m_cFollowingUsers = null;
		m_bFollowerFetched = false;
		m_cFollowerUsers = null;
		// True means no follow or unfollow is pending.
		m_bFollowCompleted = true;
		m_bUnfollowCompleted = true;
		
		m_cSearchUser = null;
		m_bSearchNameCompleted = false;
		m_cSearchList = null;
		
		m_bIncomingTourRequestsFetched = false;
		m_cIncomingTourRequests = null;
		m_bTourRequestHelped = false;
		
		// 99 is the unknown-count marker; with it GetCurrentAvailableTipNum reports 0 until a real
		// count arrives.
		m_nCurrentTipNum = 99;
		m_cIncomingTips = null;
		
		// The server's address is the manifest's com.parse.SERVER_URL setting.
		String szServer = null;
		try
		{
			// If the lookup fails, szServer stays null and goes to the builder as it is.
			szServer = cMain.getPackageManager().getApplicationInfo(cMain.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.parse.SERVER_URL");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			HLLog.Log("No server setting:" + e.getMessage());
		}
		// Parse takes one initialize per process: a later start in the same process keeps it.
		if(!m_bParseInitialized)
		{
			Parse.initialize(new Parse.Configuration.Builder(cMain).applicationId(NativeMain.GetParseAppID())
					.clientKey(NativeMain.GetParseClientKey()).server(szServer).build());
			m_bParseInitialized = true;
		}
		Login();
	}
	
	/**
	 * Clearing m_cMaster makes pending callbacks discard their results; the cached lists stay
	 * until the next initialize.
	 */
	public static void release()
	{
		m_cMaster = null;
		m_cSelf = null;
		m_cSelfID = "";
	}
	
	public static boolean IsLoggedIn()
	{
		return m_cSelf != null;
	}
	
	public static String GetUserID()
	{
		return m_cSelfID;
	}
	
	/**
	 * Writes profile and stats onto the local user object and saves it without waiting. Nothing is
	 * written without a user or when the device id check fails. Fields put earlier on m_cSelf,
	 * such as the map and dtime from UpdateFile, go out in the same save.
	 */
	public static void UpdateSelfParam(String szName, int appeal, int coins, int diamond, int level, int avatar, int ads, int fraud)
	{
		if(null == m_cSelf)
		{
			HLLog.Log("Error!");
			return;
		}
		if(!HasMatchingUDID())
		{
			HLLog.Log("udid not matching!");
			return;
		}
		HLLog.Log("update self parse");
		try
		{
			m_cSelf.put(PARSE_USER_NAME, szName);
			m_cSelf.put(PARSE_USER_DIAMONDS, diamond);
			m_cSelf.put(PARSE_USER_APPEAL, appeal);
			m_cSelf.put(PARSE_USER_COINS, coins);
			m_cSelf.put(PARSE_USER_LVL, level);
			m_cSelf.put(PARSE_USER_AVATAR, avatar);
			m_cSelf.put(PARSE_USER_DEVICE_TYPE, Build.MODEL);
			m_cSelf.put(PARSE_USER_ADS, ads);
			m_cSelf.put(PARSE_USER_FRAUD, fraud);
			// Recording this device's id on the server is what HasMatchingUDID later compares
			// against on this or another device.
			m_cSelf.put(PARSE_UDID, UrlManager.GetUDID());		
			// No callback is given, so the outcome of the save is not reported to the caller.
			m_cSelf.saveInBackground();
		}
		catch(Exception e)
		{
			HLLog.Log("Error saving:" + e.getMessage());
		}
	}
	
	/**
	 * Writes the id file only when none exists, so the first id saved there is kept even if a
	 * later login uses another one.
	 */
	static void TrySaveIDToSDCard(String szUserID)
	{
		File cFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Happy_Hotel.id");
		if(cFile == null || !cFile.exists())
		{
			String szFilePath = cFile.getAbsolutePath();
			HLLog.Log("Trying to create id file" + szFilePath);
			// The id file keeps the password beside the id, so that a new install can log in again.
			String szPassword = GetSavedPassword();
			try (FileWriter cWriter = new FileWriter(szFilePath)) {
				// Line one is the id and line two the password, matching the two readLine calls in
				// TryGetSDCardID.
				cWriter.write(szPassword == null ? szUserID : szUserID + "\n" + szPassword);
			} catch (IOException e) {
				HLLog.Log("unable to write to id file. Reason:" + e.getMessage());
			} catch (Exception e)
			{
				HLLog.Log("unable to write to id file. Reason:" + e.getMessage());
			}
		}
		else
		{
			HLLog.Log("id file exist");
		}
	}
	
	/**
	 * Returns the first line of the id file, or null when there is no file or reading fails. As a
	 * side effect the second line goes into preferences as the password; a one-line file gives
	 * readLine null, so the saved password becomes null and Login falls back to the id as
	 * password.
	 */
	private static String TryGetSDCardID()
	{
		String szID = null;
		File cFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Happy_Hotel.id");
		if(cFile == null || !cFile.exists())
		{
			HLLog.Log("id file does not exist");
		}
		else
		{
			try (BufferedReader cReader = new BufferedReader(new FileReader(cFile.getAbsolutePath()))) {
				szID = cReader.readLine();
				SavePassword(cReader.readLine());
			} catch (FileNotFoundException e1) {
				HLLog.Log("unable to read from id file. Reason:" + e1.getMessage());
			} catch (IOException e) {
				HLLog.Log("unable to read from id file. Reason:" + e.getMessage());
			} catch (Exception e)
			{
				HLLog.Log("unable to write to id file. Reason:" + e.getMessage());
			}
		}
		
		return szID;
	}
	
	/**
	 * Returns null before initialize or when no id has been saved.
	 */
	private static String GetSavedUserID()
	{
		String szUserID = null;
		if(m_cMaster != null)
		{
			SharedPreferences cPref = m_cMaster.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
			szUserID = cPref.getString(PARSE_ID_KEY, null);
		}
		
		return szUserID;
	}
	
	/**
	 * commit writes synchronously, so the id is on disk before the login callback returns.
	 */
	static void SaveUserID(String szID)
	{
		if(m_cMaster != null)
		{
			SharedPreferences cPref = m_cMaster.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor cPrefEditor = cPref.edit();
			cPrefEditor.putString(ParseManager.PARSE_ID_KEY, szID);
			cPrefEditor.commit();
		}
	}
	
	private static String GetSavedPassword()
	{
		String szPassword = null;
		if(m_cMaster != null)
		{
			SharedPreferences cPref = m_cMaster.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
			szPassword = cPref.getString(PARSE_PASSWORD_KEY, null);
		}
		return szPassword;
	}
	
	/**
	 * A null password is passed through as is; TryGetSDCardID relies on this for id files without
	 * a second line.
	 */
	private static void SavePassword(String szPassword)
	{
		if(m_cMaster != null)
		{
			SharedPreferences cPref = m_cMaster.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor cPrefEditor = cPref.edit();
			cPrefEditor.putString(PARSE_PASSWORD_KEY, szPassword);
			cPrefEditor.commit();
		}
	}
	
	private static String GetSavedUDID()
	{
		String szUDID = null;
		if(m_cMaster != null)
		{
			SharedPreferences cPref = m_cMaster.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
			szUDID = cPref.getString(SAVED_UDID, null);
		}
		return szUDID;
	}
	
	/**
	 * Null ids are ignored, so a missing device id never overwrites one already saved.
	 */
	private static void SaveUDID(String szUDID)
	{
		if(m_cMaster != null && szUDID != null)
		{
			SharedPreferences cPref = m_cMaster.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor cPrefEditor = cPref.edit();
			cPrefEditor.putString(SAVED_UDID, szUDID);
			cPrefEditor.commit();
		}
	}
	
	/**
	 * Does nothing while a user is set. Otherwise the id comes from preferences first, then from
	 * the id file; with neither, a new anonymous user is created. Both paths finish in background
	 * callbacks.
	 */
	public static void Login()
	{
		if(null == m_cSelf)
		{
			String szUserID = GetSavedUserID();
			HLLog.Log("UserID:" + szUserID);
			
			if(szUserID == null)
			{
				szUserID = TryGetSDCardID();
				HLLog.Log("UserID (SDCard):" + szUserID);
			}
			
			try {
				if(szUserID != null)
				{
					HLLog.Log("Logging in");
					final String szUserIDF = szUserID;
					// Accounts made before secret passwords have their id as password.
					String szPassword = GetSavedPassword();
					ParseUser.logInInBackground(szUserID, szPassword != null ? szPassword : szUserID, new LogInCallback() {
						
						@Override
						public void done(ParseUser user, ParseException e) {
							// The result is dropped if release ran while the login was in flight.
							if(m_cMaster != null)
							{
								if(user != null)
								{
									m_cSelf = user;
									m_cSelfID = szUserIDF;
									
									HLLog.Log("Logging in Success");
									// Saving to both places lets the next start find the id in
									// preferences and a reinstall find it in the id file.
									SaveUserID(szUserIDF);
									TrySaveIDToSDCard(szUserIDF);
								}
								else {
									// m_cSelf stays null and no new account is made, so IsLoggedIn
									// stays false until Login is called again.
									HLLog.Log("Logging in Failure:" + e);
								}
							}
							
						}
					});
				}
				else {
					HLLog.Log("New User Create");
					// Anonymous login makes a new server user; its object id is only known in this
					// callback.
					ParseAnonymousUtils.logIn(new LogInCallback() {
						
						@Override
						public void done(final ParseUser user, ParseException e) {
							if(e == null && user != null)
							{
								final String szNewUserID = user.getObjectId();
								HLLog.Log("my new id:" + szNewUserID);
								if(szNewUserID == null)
								{
									HLLog.Log("Error occurred");
									return;
								}
								
								// The id is public (rankings, follows, search): the password is a secret of this device.
								final String szPassword = UUID.randomUUID().toString();
								// Setting the username to the object id is what lets Follow rows,
								// which store object ids, be matched against usernames in
								// FetchList.
								user.setUsername(szNewUserID);
								user.setPassword(szPassword);
								
								// m_cSelf and the local credentials are set only after this save
								// succeeds, so the user is exposed only once it has its username
								// and password; on failure nothing is stored and the next Login
								// makes another anonymous user.
								user.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(ParseException e) {
										if(m_cMaster != null)
										{
											HLLog.Log("Save exception:" + e);
											if(e == null)
											{
												m_cSelf = user;
												m_cSelfID = szNewUserID;
												SaveUserID(szNewUserID);
												SavePassword(szPassword);
												TrySaveIDToSDCard(szNewUserID);
											}
										}
									}
								});																
							}
							else {
								// Covers both a login error and a missing user.
								HLLog.Log("Error Create new user");
								m_cSelf = null;
							}
						}
					});															
				}
			}
			catch(Exception e)
			{
				// Catches exceptions thrown while starting the calls; errors inside the callbacks
				// arrive through their ParseException.
				if(m_cMaster != null)
				{
					m_cSelf = null;
					HLLog.Log("Error occurred during login:" + e.getMessage());
				}			
			}
		}
	}
	
	/**
	 * Uploads the map only when the server copy isn't newer. With dtime 500 on the user and
	 * uFileLapsedTime 400, only the stats are saved; with 400 against 400 or a missing dtime, the
	 * file is uploaded, then map and dtime are put and UpdateSelfParam saves them together with
	 * the stats. The dtime read here is the local copy held by m_cSelf.
	 */
	public static void UpdateFile(final int uFileLapsedTime, final byte[] byBuffer, final String szName, 
								  final int appeal, final int coins, final int diamond, final int level, 
								  final int avatar, final int ads, final int fraud)
	{
		if(null == m_cSelf)
		{
			HLLog.Log("Error!");
			return;
		}
		
		if(m_cSelf.has(PARSE_DATA_TIME))
		{
			int uTime = m_cSelf.getInt(PARSE_DATA_TIME);
			if(uTime > uFileLapsedTime)
			{
				UpdateSelfParam(szName, appeal, coins, diamond, level, avatar, ads, fraud);
				return;
			}
		}

		final ParseFile file = new ParseFile("map.dat", byBuffer);
		file.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(m_cMaster != null)
				{
					// If the upload fails, neither the map nor the stats are saved by this call.
					if(e == null && m_cSelf != null)
					{
						try {
							m_cSelf.put(PARSE_USER_MAP, file);
							m_cSelf.put(PARSE_DATA_TIME, uFileLapsedTime);									
							UpdateSelfParam(szName, appeal, coins, diamond, level, avatar, ads, fraud);							
						}
						catch(Exception exp)
						{
							HLLog.Log("Error updating:" + exp.getMessage());
						}
					}
				}
			}
		});				
	}
	
	/**
	 * Set true only by a successful query; a failed query clears the list and leaves the flag
	 * false until another fetch succeeds.
	 */
	private static boolean m_bRankFetched = false;
	private static List<ParseObject> m_cRankedUsers = null;
	
	/**
	 * Queries up to 100 users ordered by coins, highest first, leaving out users whose skip_rank
	 * is 1. The flag is cleared first so polling callers wait for this result rather than reading
	 * the previous one.
	 */
	public static void FetchRankings()
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bRankFetched = false;
		ParseQuery cUserQuery=ParseUser.getQuery();
		cUserQuery.whereNotEqualTo(PARSE_USER_SKIP_RANK, 1);
		cUserQuery.orderByDescending(PARSE_USER_COINS);
		cUserQuery.setLimit(100);
		// NETWORK_ELSE_CACHE serves the last cached result when the network request fails.
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		cUserQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(e == null)
					{
						m_bRankFetched = true;
						m_cRankedUsers = list;
					}
					else {
						m_cRankedUsers = null;
					}
				}
			}
		});					
	}
	
	public static boolean IsRankingsFetched()
	{
		return m_bRankFetched;
	}
	
	/**
	 * 0 both before any successful fetch and after a failed one.
	 */
	public static int GetRankingNum()
	{
		return m_cRankedUsers == null ? 0: m_cRankedUsers.size();
	}
	
	/**
	 * Requires a fetched list and a non-negative index; an index at or past the end returns "".
	 * The cast holds because the rows come from ParseUser.getQuery.
	 */
	public static String GetRankedUserID(int nIndex)
	{
		String szUserID = "";
		if(m_cRankedUsers.size() <= nIndex)
		{
			return szUserID;
		}
		
		ParseUser cUser = (ParseUser) m_cRankedUsers.get(nIndex);
		szUserID = cUser.getObjectId();
		
		return szUserID;
	}

	/**
	 * "" when the index is past the end or the user has no display name.
	 */
	public static String GetRankedUserName(int nIndex)
	{
		String szName = "";
		if(m_cRankedUsers.size() <= nIndex)
		{
			return szName;
		}
		
		ParseUser cUser = (ParseUser) m_cRankedUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_NAME))
		{
			return szName;
		}
		
		szName = (String) cUser.get(PARSE_USER_NAME);
		
		return szName;
	}
	
	/**
	 * Returns 0 for an index past the end or a user without a level; the value was stored with
	 * put(int) and comes back as Integer.
	 */
	public static int GetRankedUserLevel(int nIndex)
	{
		int nLevel = 0;
		if(m_cRankedUsers.size() <= nIndex)
		{
			return nLevel;
		}
		ParseUser cUser = (ParseUser) m_cRankedUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_LVL))
		{
			return nLevel;
		}
		
		nLevel = (Integer)cUser.get(PARSE_USER_LVL);
		
		return nLevel;
	}
	
	/**
	 * Same rules as the level getter, for the coin count the list is sorted by.
	 */
	public static int GetRankedUserCoins(int nIndex)
	{
		int nCoins = 0;
		if(m_cRankedUsers.size() <= nIndex)
		{
			return nCoins;
		}
		ParseUser cUser = (ParseUser) m_cRankedUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_COINS))
		{
			return nCoins;
		}
		
		nCoins = (Integer)cUser.get(PARSE_USER_COINS);
		
		return nCoins;		
	}
	
	/**
	 * Same rules as the level getter; 0 is also what callers get for a user without an avatar.
	 */
	public static int GetRankedUserAvatar(int nIndex)
	{
		int nAvatar = 0;
		if(m_cRankedUsers.size() <= nIndex)
		{
			return nAvatar;
		}
		
		ParseUser cUser = (ParseUser) m_cRankedUsers.get(nIndex);
		if(cUser.containsKey(PARSE_USER_AVATAR) == false)
		{
			return nAvatar;
		}
		
		nAvatar = (Integer) cUser.get(PARSE_USER_AVATAR);
		return nAvatar;
	}
	
	/**
	 * Finds the user only among results already held, in this order: rankings, following,
	 * followers, the single SearchUser result, then the name-search list; the first object id
	 * match wins. Users not in any of them, or without a map, are reported to OnFetchFile as
	 * failure at once, before this method returns.
	 */
	public static void FetchFile(String szUserID)
	{
		ParseUser cFoundUser = null;
		if(m_cRankedUsers != null)
		{
			int nRankNum = m_cRankedUsers.size();
			int nIndex;
			for(nIndex = 0; nRankNum > nIndex; nIndex ++)
			{
				ParseUser cUser = (ParseUser)m_cRankedUsers.get(nIndex);
				if(!cUser.getObjectId().equals(szUserID))
				{
					continue;
				}
				cFoundUser = cUser;
				break;
			}
		}
		
		if(null == cFoundUser && m_cFollowingUsers != null)
		{
			int nNum = m_cFollowingUsers.size();
			int nIndex;
			for(nIndex = 0; nNum > nIndex; nIndex ++)
			{
				ParseUser cUser = (ParseUser)m_cFollowingUsers.get(nIndex);
				if(!cUser.getObjectId().equals(szUserID))
				{
					continue;
				}
				cFoundUser = cUser;
				break;
			}
		}
		
		if(null == cFoundUser && m_cFollowerUsers != null)
		{
			int nNum = m_cFollowerUsers.size();
			int nIndex;
			for(nIndex = 0; nNum > nIndex; nIndex ++)
			{
				ParseUser cUser = (ParseUser)m_cFollowerUsers.get(nIndex);
				if(!cUser.getObjectId().equals(szUserID))
				{
					continue;
				}
				cFoundUser = cUser;
				break;
			}
			
		}
		
		if(null == cFoundUser)
		{
			if(m_cSearchUser != null && m_cSearchUser.getObjectId().equals(szUserID))
			{
				cFoundUser = m_cSearchUser;
			}
		}
		
		if(null == cFoundUser && m_cSearchList != null)
		{
			int nNum = m_cSearchList.size();
			int nIndex;
			for(nIndex = 0; nNum > nIndex; nIndex ++)
			{
				ParseUser cUser = (ParseUser)m_cSearchList.get(nIndex);
				if(!cUser.getObjectId().equals(szUserID))
				{
					continue;
				}
				cFoundUser = cUser;
				break;
			}
		}
		
		if(null == cFoundUser)
		{
			NativeMain.OnFetchFile(false, null);
		}
		else {
			if(!cFoundUser.containsKey(PARSE_USER_MAP))
			{
				NativeMain.OnFetchFile(false, null);
			}
			else {
				// The map file is downloaded in the background; OnFetchFile gets the bytes with
				// success true only when the download reports no error.
				ParseFile file = (ParseFile)cFoundUser.get(PARSE_USER_MAP);
				try
				{
					file.getDataInBackground(new GetDataCallback() {
						
						@Override
						public void done(byte[] data, ParseException e) {
							if(m_cMaster != null)
							{
								NativeMain.OnFetchFile(e == null, data);
							}
						}
					});
				}
				catch(Exception e)
				{
					if(m_cMaster != null)
					{
						HLLog.Log("Fetch result:" + e);
						NativeMain.OnFetchFile(false, null);
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Users this user follows, filled by FetchList(true); PerformFollow and UnFollow also edit it
	 * in place.
	 */
	private static boolean m_bFollowingFetched = false;
	private static List<ParseObject> m_cFollowingUsers = null;
	
	/**
	 * Users who follow this user, filled by FetchList(false).
	 */
	private static boolean m_bFollowerFetched = false;
	private static List<ParseObject> m_cFollowerUsers = null;
	
	/**
	 * Joins in one query: Follow rows are picked by the self id, and users whose username equals a
	 * value from the other column of those rows are returned. With bFollowing true, rows with
	 * follower_id equal to self give target_id values, and those users are the following list.
	 * Only the flag of the chosen list is cleared.
	 */
	public static void FetchList(final boolean bFollowing)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		String szKeyInQuery;
		ParseQuery cJoinQuery = new ParseQuery("Follow");
		
		if(bFollowing)
		{
			m_bFollowingFetched = false;
			szKeyInQuery = PARSE_FOLLOW_TARGET_ID;
			cJoinQuery.whereEqualTo(PARSE_FOLLOW_FOLLOW_ID, m_cSelfID);
		}
		else
		{
			m_bFollowerFetched = false;
			szKeyInQuery = PARSE_FOLLOW_FOLLOW_ID;
			cJoinQuery.whereEqualTo(PARSE_FOLLOW_TARGET_ID, m_cSelfID);
		}
		ParseQuery cUserQuery = ParseUser.getQuery();
		cUserQuery.whereMatchesKeyInQuery(PARSE_USER_ID, szKeyInQuery, cJoinQuery);
		cUserQuery.setLimit(100);
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		cUserQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(e == null)
					{
						if(bFollowing)
						{
							m_bFollowingFetched = true;
							m_cFollowingUsers = list;
						}
						else {
							m_bFollowerFetched = true;
							m_cFollowerUsers = list;
						}
					}
					else {
						// A failure clears the chosen list but leaves its flag false, so polling
						// callers keep waiting.
						if(bFollowing)
						{
							m_cFollowingUsers = null;
						}
						else {
							m_cFollowerUsers = null;
						}
					}
					
				}
			}
		});		
	}
	
	public static boolean IsListFetched(boolean bFollowing)
	{
		return bFollowing ? m_bFollowingFetched : m_bFollowerFetched;
	}
	
	/**
	 * 0 before a fetch and after a failed one.
	 */
	public static int GetListNum(boolean bFollowing)
	{
		List<ParseObject> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;				
		return cUsers == null ? 0 : cUsers.size();
	}
	
	/**
	 * Requires the chosen list to be fetched and a non-negative index; an index past the end
	 * returns "".
	 */
	public static String GetListUserID(boolean bFollowing, int nIndex)
	{
		List<ParseObject> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		String szUserID = "";
		if(cUsers.size() <= nIndex)
		{
			return szUserID;
		}
		
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		szUserID = cUser.getObjectId();
		
		return szUserID;
	}
	
	/**
	 * "" when the index is past the end or the user has no display name.
	 */
	public static String GetListUserName(boolean bFollowing, int nIndex)
	{
		List<ParseObject> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		String szName = "";
		if(cUsers.size() <= nIndex)
		{
			return szName;
		}
		
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_NAME))
		{
			return szName;
		}
		
		szName = (String) cUser.get(PARSE_USER_NAME);
		
		return szName;		
	}
	
	/**
	 * 0 when the index is past the end or no level is set.
	 */
	public static int GetListUserLevel(boolean bFollowing, int nIndex)
	{
		List<ParseObject> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		int nLevel = 0;
		if(cUsers.size() <= nIndex)
		{
			return nLevel;
		}
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_LVL))
		{
			return nLevel;
		}
		
		nLevel = (Integer)cUser.get(PARSE_USER_LVL);
		
		return nLevel;
	}
	
	/**
	 * 0 when the index is past the end or no avatar is set.
	 */
	public static int GetListUserAvatar(boolean bFollowing, int nIndex)
	{
		List<ParseObject> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		int nAvatar = 0;
		if(cUsers.size() <= nIndex)
		{
			return nAvatar;
		}
		
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		if(cUser.containsKey(PARSE_USER_AVATAR) == false)
		{
			return nAvatar;
		}
		
		nAvatar = (Integer) cUser.get(PARSE_USER_AVATAR);
		return nAvatar;
	}
	
	/**
	 * False while a follow is pending; callers poll IsFollowCompleted.
	 */
	private static boolean m_bFollowCompleted = true;
	
	/**
	 * Checks that the target user exists by fetching it by object id, then writes a Follow row
	 * without waiting and appends the user to the cached following list, so the list shows it
	 * without a new fetch. Following the same target twice adds a second row; UnFollow deletes
	 * every matching row. The completed flag is set again in every callback outcome.
	 */
	public static void PerformFollow(final String szTargetUserID)
	{
		m_bFollowCompleted = false;
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			m_bFollowCompleted = true;
			return;
		}			
		ParseQuery cUserQuery = ParseUser.getQuery();
		
		cUserQuery.getInBackground(szTargetUserID, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject object, ParseException e) {
				if(m_cMaster != null && object != null && e == null)
				{
					ParseObject follow = new ParseObject("Follow");
					follow.put(ParseManager.PARSE_FOLLOW_FOLLOW_ID, m_cSelfID);
					follow.put(ParseManager.PARSE_FOLLOW_TARGET_ID, szTargetUserID);
					follow.saveInBackground();
					
					if(m_cFollowingUsers != null)
					{
						m_cFollowingUsers.add(object);
					}
				}
				m_bFollowCompleted = true;
			}
		});
		
		
	}
	
	/**
	 * False while an unfollow is pending.
	 */
	private static boolean m_bUnfollowCompleted = true;
	
	/**
	 * Removes the target from the cached following list before touching the server. When the list
	 * is held but lacks the target, it stops there and sends no delete; when no list is held, it
	 * goes straight to the server. Every Follow row for this pair is then deleted.
	 */
	public static void UnFollow(String szTargetUserID)
	{
		m_bUnfollowCompleted = false;
		
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			m_bUnfollowCompleted = true;
			return;
		}
		
		if(m_cFollowingUsers != null)
		{			
			int nNum = m_cFollowingUsers.size();
			int nIndex;
			for(nIndex = 0; nNum > nIndex; nIndex ++)
			{
				ParseObject cUser = m_cFollowingUsers.get(nIndex);
				if(!cUser.getObjectId().equals(szTargetUserID))
				{
					continue;
				}
				m_cFollowingUsers.remove(nIndex);
				break;
			}
			
			// nIndex equals nNum only when the loop ran to the end without a match, for example 3
			// and 3 for a three-user list.
			if(nNum == nIndex)
			{
				HLLog.Log("Error!");
				m_bUnfollowCompleted = true;
				return;
			}
		}
		
		ParseQuery cQuery = new ParseQuery("Follow");
		cQuery.whereEqualTo(ParseManager.PARSE_FOLLOW_FOLLOW_ID, m_cSelfID);
		cQuery.whereEqualTo(ParseManager.PARSE_FOLLOW_TARGET_ID, szTargetUserID);
		cQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(e == null && list != null)
					{
						int nObjNum = list.size();
						int nIndex;
						for(nIndex = 0; nObjNum > nIndex; nIndex ++)
						{
							ParseObject cObj = list.get(nIndex);
							// Deletes run without waiting, so the flag is set before the server
							// has removed the rows.
							cObj.deleteInBackground();
						}
						m_bUnfollowCompleted = true;
					}
					else {
						HLLog.Log("Error!");
						m_bUnfollowCompleted = true;
					}
				}
			}
		});	
	}
	
	public static boolean IsFollowCompleted()
	{
		return m_bFollowCompleted;
	}
	
	public static boolean IsUnFollowCompleted()
	{
		return m_bUnfollowCompleted;
	}
	
	private static ParseUser m_cSearchUser = null;
	/**
	 * Looks a user up by object id and reports through OnSearchCallback, with "", 0 and 0 for a
	 * user that wasn't found or has no such fields. A found user is kept in m_cSearchUser so
	 * FetchFile can load their map; a failed lookup leaves the previous one in place. This method
	 * doesn't require a logged-in user.
	 */
	public static void SearchUser(final String szUserID)
	{
		ParseQuery cUserQuery = ParseUser.getQuery();
		cUserQuery.getInBackground(szUserID, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject object, ParseException e) {
				if(m_cMaster != null)
				{
					String szName = "";
					int nLevel = 0;
					int nAvatar = 0;
					boolean bFound = object != null && e == null;
					if(bFound)
					{
						m_cSearchUser = (ParseUser)object;
						if(object.has(PARSE_USER_NAME))
						{
							szName = object.getString(PARSE_USER_NAME);
						}
						if(object.has(PARSE_USER_LVL))
						{
							nLevel = object.getInt(PARSE_USER_LVL);
						}
						if(object.has(PARSE_USER_AVATAR))
						{
							nAvatar = object.getInt(PARSE_USER_AVATAR);
						}
					}
					NativeMain.OnSearchCallback(bFound, szName, szUserID, nLevel, nAvatar);
				}
				
			}
		});
	}
	
	/**
	 * Keeps one TourReq row per sender: the first existing row with src_user equal to self is
	 * reused, otherwise a new one is made. Target, end date, name, avatar and level are
	 * overwritten and status reset to 0, so a new request replaces an earlier one. After the save,
	 * the row's object id goes to SendTourRequestCallback.
	 */
	public static void SendTourRequest(final String szUserID, final String szName, final int nLevel, final int nAvatar, final int uEndDate)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		ParseQuery cQuery = new ParseQuery("TourReq");
		cQuery.whereEqualTo(PARSE_TOUR_SRC_USER, m_cSelfID);		
		cQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(e != null || list == null)
					{
						HLLog.Log("Error!");
						return;
					}
					
					ParseObject cRequest;
					if(list.size() > 0)
					{
						cRequest = list.get(0);
					}
					else {
						cRequest = new ParseObject("TourReq");
						cRequest.put(ParseManager.PARSE_TOUR_SRC_USER, m_cSelfID);						
					}
					// The object id is only assigned by the save, so it is read inside the save
					// callback.
					final ParseObject cSaveObj = cRequest;
					cRequest.put(ParseManager.PARSE_TOUR_TGT_USER, szUserID);
					cRequest.put(ParseManager.PARSE_TOUR_END_DATE, uEndDate);
					cRequest.put(ParseManager.PARSE_TOUR_SRC_NAME, szName);
					cRequest.put(ParseManager.PARSE_USER_AVATAR, nAvatar);
					cRequest.put(ParseManager.PARSE_TOUR_LEVEL, nLevel);
					cRequest.put(ParseManager.PARSE_TOUR_STATUS, 0);
					cRequest.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException e) {
							if(m_cMaster != null)
							{
								HLLog.Log("Save Tour request:" + e);
								if(e == null)
								{
									NativeMain.SendTourRequestCallback(cSaveObj.getObjectId());
								}
							}
						}
					});
				}
			}
		});
		
	}
	
	private static boolean m_bIncomingTourRequestsFetched = false;
	private static List<ParseObject> m_cIncomingTourRequests = null;
	private static boolean m_bTourRequestHelped = false;
	
	/**
	 * Fetches open requests addressed to this user whose end date lies in the window above
	 * uEndDate. With uEndDate 1000, rows with end dates from 1001 through 44200 match. A failed
	 * query keeps the previous list and leaves the flag false.
	 */
	public static void FetchIncomingTourRequests(int uEndDate)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bIncomingTourRequestsFetched = false;
		ParseQuery cQuery = new ParseQuery("TourReq");
		cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, m_cSelfID);
		cQuery.whereGreaterThan(PARSE_TOUR_END_DATE, uEndDate);
		cQuery.whereLessThanOrEqualTo(PARSE_TOUR_END_DATE, 43200 + uEndDate);
		cQuery.whereEqualTo(PARSE_TOUR_STATUS, 0);
		cQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(list != null && e == null)
					{
						m_cIncomingTourRequests = list;
						m_bIncomingTourRequestsFetched = true;
					}
				}
			}
		});		
	}
	
	public static boolean IsIncomingTourRequestsFetched()
	{
		return m_bIncomingTourRequestsFetched;
	}
	
	/**
	 * 0 before a fetch and after ReplyTourRequest drops the list.
	 */
	public static int GetIncomingTourRequestNum()
	{
		return m_cIncomingTourRequests == null ? 0: m_cIncomingTourRequests.size();
	}
	
	/**
	 * Requires a fetched list and a non-negative index; "" for an index past the end or a row
	 * without a name.
	 */
	public static String GetIncomingTourUserName(int nIndex)
	{
		
		String szName = "";
		if(m_cIncomingTourRequests.size() <= nIndex)
		{
			return szName;
		}
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
		if(!cObj.has(PARSE_TOUR_SRC_NAME))
		{
			return szName;
		}
		
		szName = cObj.getString(PARSE_TOUR_SRC_NAME);
		
		return szName;		
	}
	
	/**
	 * 0 for an index past the end or a row without a level.
	 */
	public static int GetIncomingTourLevel(int nIndex)
	{
		int nLevel = 0;
		if(m_cIncomingTourRequests.size() <= nIndex)
		{
			return nLevel;
		}
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
		if(!cObj.has(PARSE_TOUR_LEVEL))
		{
			return nLevel;
		}
		
		nLevel = cObj.getInt(PARSE_TOUR_LEVEL);
		
		return nLevel;
	}
	
	/**
	 * 0 for an index past the end or a row without an avatar.
	 */
	public static int GetIncomingTourAvatar(int nIndex)
	{
		int nAvatar = 0;
		if(m_cIncomingTourRequests.size() <= nIndex)
		{
			return nAvatar;
		}
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
		if(cObj.has(PARSE_USER_AVATAR) == false)
		{
			return nAvatar;
		}
		
		nAvatar = cObj.getInt(PARSE_USER_AVATAR);
		return nAvatar;	
	}
	
	/**
	 * Marks every fetched request with status 1 in one background batch save, which is what
	 * GetTourResult on the sender's side looks for. The list is then dropped so the count reads 0,
	 * while IsIncomingTourRequestsFetched stays true.
	 */
	public static void ReplyTourRequest()
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		if(m_cIncomingTourRequests != null)
		{
			int nNum = m_cIncomingTourRequests.size();
			int nIndex;
			for(nIndex = 0; nNum > nIndex; nIndex ++)
			{
				ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
				cObj.put(PARSE_TOUR_STATUS, 1);
			}
			
			ParseObject.saveAllInBackground(m_cIncomingTourRequests);
			
			m_cIncomingTourRequests = null;
		}
	}
	
	/**
	 * Sender side of a tour request: fetches the row by the id from SendTourRequestCallback and
	 * raises the helped flag when its status is 1. The flag is cleared first, so only this fetch
	 * can set it.
	 */
	public static void GetTourResult(String szID)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bTourRequestHelped = false;
		ParseQuery cQuery = new ParseQuery("TourReq");
		cQuery.getInBackground(szID, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject object, ParseException e) {
				if(m_cMaster != null)
				{
					if(object != null && e == null)
					{
						if(object.has(PARSE_TOUR_STATUS) && object.getInt(PARSE_TOUR_STATUS) == 1)
						{
							HLLog.Log("Tour Request Helped!");
							m_bTourRequestHelped = true;
						}
					}
					else {
						HLLog.Log("unable to fetch result");
					}
				}
			}
		});
		
	}
	
	/**
	 * Read-once: returns true once per positive result and clears the flag, so a second call
	 * without a new GetTourResult returns false.
	 */
	public static boolean GetTourRequestResult()
	{
		boolean bResult = false;
		if(m_bTourRequestHelped)
		{
			m_bTourRequestHelped = false;
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Number of tips this user sent to the current target in the last day; 99 means unknown.
	 */
	private static int m_nCurrentTipNum = 99;
	
	/**
	 * Counts Tips rows from this user to szTgtID created after this moment one day ago by the
	 * device clock. The count is reset to 99 first so a count from another target is never used
	 * while this one is pending; a failed query leaves it at 99.
	 */
	public static void GetAvailableTipNum(String szTgtID)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		m_nCurrentTipNum = 99;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		Date cYesterday = cal.getTime();
		
		ParseQuery cQuery = new ParseQuery("Tips");
		cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, szTgtID);
		cQuery.whereEqualTo(PARSE_TOUR_SRC_USER, m_cSelfID);
		cQuery.whereGreaterThan(PARSE_CREATED_AT, cYesterday);
		cQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(list != null && e == null)
					{
						m_nCurrentTipNum = list.size();						
					}
				}
			}
		});
	}
	
	public static void ClearAvailableTipNum()
	{
		m_nCurrentTipNum = 99;
	}
	
	/**
	 * One tip per target per day: a count of 0 gives 1, any count of 1 or more gives 0, and the 99
	 * marker also gives 0.
	 */
	public static int GetCurrentAvailableTipNum()
	{
		return 1 <= m_nCurrentTipNum ? 0 : (1 - m_nCurrentTipNum);
	}
	
	/**
	 * Raises the local count before saving, so the allowance drops at once: from 0 it becomes 1
	 * and GetCurrentAvailableTipNum returns 0. From 99 it becomes 100, which still gives 0. The
	 * tip row is saved without waiting.
	 */
	public static void TryTipUser(String szTargetID, String szName, int nAvatar, int nX, int nY)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		m_nCurrentTipNum += 1;
		
		ParseObject tip = new ParseObject("Tips");
		tip.put(PARSE_TOUR_SRC_USER, m_cSelfID);
		tip.put(PARSE_TOUR_TGT_USER, szTargetID);
		tip.put(PARSE_TOUR_SRC_NAME, szName);
		tip.put(PARSE_USER_AVATAR, nAvatar);
		tip.put(PARSE_X_POS, nX);
		tip.put(PARSE_Y_POS, nY);
		tip.saveInBackground();	
	}
	
	/**
	 * Tips addressed to this user; there is no fetched flag, so callers see a count of 0 until the
	 * query returns.
	 */
	private static List<ParseObject> m_cIncomingTips = null;
	
	/**
	 * Fetches every tip addressed to this user, with no time limit; a failed query keeps the
	 * previous list.
	 */
	public static void FetchIncomingTips()
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		ParseQuery cQuery = new ParseQuery("Tips");
		cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, m_cSelfID);
		cQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(list != null && e == null)
					{
						m_cIncomingTips = list;
					}
					else {
						HLLog.Log("Error occurred");
					}
				}
			}
		});
	}
	
	public static int GetIncomingTipsNum()
	{
		return m_cIncomingTips == null ? 0: m_cIncomingTips.size();
	}
	
	/**
	 * Requires a fetched list and a non-negative index; "" for an index past the end or a tip
	 * without a name.
	 */
	public static String GetTipUserName(int nIndex)
	{
		
		String szName = "";
		if(m_cIncomingTips.size() <= nIndex)
		{
			return szName;
		}
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);
		if(!cObj.has(PARSE_TOUR_SRC_NAME))
		{
			return szName;
		}
		
		szName = cObj.getString(PARSE_TOUR_SRC_NAME);
		
		return szName;		
	}
	
	/**
	 * 0 for an index past the end or a tip without an avatar.
	 */
	public static int GetIncomingTipAvatar(int nIndex)
	{
		int nAvatar = 0;
		if(m_cIncomingTips.size() <= nIndex)
		{
			return nAvatar;
		}
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);
		if(cObj.has(PARSE_USER_AVATAR) == false)
		{
			return nAvatar;
		}
		
		nAvatar = cObj.getInt(PARSE_USER_AVATAR);
		return nAvatar;	
	}
	
	/**
	 * 0 for an index past the end or a tip without an x position.
	 */
	public static int GetIncomingTipX(int nIndex)
	{
		int nX = 0;
		if(m_cIncomingTips.size() <= nIndex)
		{
			return nX;
		}
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);
		if(cObj.has(PARSE_X_POS) == false)
		{
			return nX;
		}
		
		nX = cObj.getInt(PARSE_X_POS);
		return nX;			
	}
	
	/**
	 * 0 for an index past the end or a tip without a y position.
	 */
	public static int GetIncomingTipY(int nIndex)
	{
		int nY = 0;
		if(m_cIncomingTips.size() <= nIndex)
		{
			return nY;
		}
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);
		if(cObj.has(PARSE_Y_POS) == false)
		{
			return nY;
		}
		
		nY = cObj.getInt(PARSE_Y_POS);
		return nY;			
	}
	
	/**
	 * Deletes each fetched tip on the server without waiting and drops the local list, so a tip is
	 * shown once; a later FetchIncomingTips doesn't return the deleted ones.
	 */
	public static void ClearIncomingTips()
	{
		if(m_cIncomingTips != null)
		{
			int nNum = m_cIncomingTips.size();
			int nIndex;
			for(nIndex = 0; nNum > nIndex; nIndex ++)
			{
				ParseObject cObj = m_cIncomingTips.get(nIndex);
				cObj.deleteInBackground();
			}
		}
		m_cIncomingTips = null;
	}
	
	/**
	 * Decides whether this device may read or overwrite the server save. It matches when the
	 * server holds no id, the placeholder, this device's id, or a different id while nothing is
	 * saved locally or the saved id equals the server's. Every match saves the current id locally.
	 * With server "A", saved "A" and current "B", it returns true, stores "B", and UpdateSelfParam
	 * later writes "B" to the server. The server value read is the local copy held by m_cSelf.
	 */
	private static boolean HasMatchingUDID()
	{
		boolean bMatched = false;
		if(m_cSelf != null)
		{
			String szMyUDID = UrlManager.GetUDID();						
			if(!m_cSelf.has(PARSE_UDID))
			{
				//no saved id, consider them matching and save id. 
				SaveUDID(szMyUDID);
				bMatched = true;
			}
			else {
				String szUDID = m_cSelf.getString(PARSE_UDID);
				if(szUDID.equals("android_id"))
				{
					//server holds "android_id" instead of a real udid, reset it.
					SaveUDID(szMyUDID);
					bMatched = true;
				}
				else if(!szUDID.equals(szMyUDID))
				{
					String szSavedUDID = GetSavedUDID();
					if(szSavedUDID == null)
					{
						//no udid saved locally yet, we save it and pass case.
						SaveUDID(szMyUDID);
						bMatched = true;
					}
					else {
						if(szUDID.equals(szSavedUDID))
						{
							//server udid matches the locally saved one. we save the current one and pass case.
							SaveUDID(szMyUDID);
							bMatched = true;
						}
						else
						{
							//neither the saved nor the current udid matches. 
						}
					}
				}
				else {
					SaveUDID(szMyUDID);
					bMatched = true;
				}
			}			
		}
		return bMatched;
	}
	
	/**
	 * Restores the save from the server only when the device id matches, a map is stored, and the
	 * server dtime is not older than nCurrentPlayTime. With server 300 and current 400 the client
	 * is newer and nothing is downloaded; with 400 and 400, or no dtime, the map is downloaded.
	 * Each path past the first check calls OnFetchSelfServerData once; without a user or activity
	 * there is no callback.
	 */
	public static void FetchSelfServerData(int nCurrentPlayTime)
	{
		if(m_cSelf == null || m_cMaster == null)
		{
			return;
		}
		
		if(!HasMatchingUDID())
		{
			HLLog.Log("udid problem");
			NativeMain.OnFetchSelfServerData(false, null);
			return;
		}

		
		if(m_cSelf.has(PARSE_DATA_TIME))
		{
			int nDataTime = m_cSelf.getInt(PARSE_DATA_TIME);
			HLLog.Log("Server Time:" + nDataTime + " Current:" + nCurrentPlayTime);
			if(nDataTime < nCurrentPlayTime)
			{
				HLLog.Log("client newer");
				NativeMain.OnFetchSelfServerData(false, null);
				return;
			}
		}
		// A missing map is reported the same way as a newer client: failure with no data.
		if(!m_cSelf.has(PARSE_USER_MAP))
		{
			HLLog.Log("client newer");
			NativeMain.OnFetchSelfServerData(false, null);
		}
		else {
			ParseFile file = (ParseFile)m_cSelf.get(PARSE_USER_MAP);
			file.getDataInBackground(new GetDataCallback() {
				
				@Override
				public void done(byte[] data, ParseException e) {
					// An empty download counts as failure, so callers never get a zero-length
					// save.
					if(data != null && e == null && data.length != 0)
					{
						HLLog.Log("load complete size:" + data.length);
						NativeMain.OnFetchSelfServerData(true, data);
					}
					else {
						NativeMain.OnFetchSelfServerData(false, null);
					}
				}
			});
		}
	}
	
	/**
	 * Unlike the rankings flag, this one is set after failures too, so a poll ends either way.
	 */
	private static boolean m_bSearchNameCompleted = false;
	private static List<ParseObject> m_cSearchList = null;
	
	/**
	 * Exact match on the display name, up to 100 users; on failure the list is cleared and the
	 * count reads 0.
	 */
	public static void SearchUsersByName(String szName)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bSearchNameCompleted = false;
		ParseQuery cUserQuery=ParseUser.getQuery();
		cUserQuery.whereEqualTo(PARSE_USER_NAME, szName);
		cUserQuery.setLimit(100);
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		cUserQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					m_bSearchNameCompleted = true;
					if(e == null)
					{						
						m_cSearchList = list;
					}
					else {
						m_cSearchList = null;
					}
				}
			}
		});	
	}
	
	public static boolean IsSearchListFetched()
	{
		return m_bSearchNameCompleted;
	}
	
	public static int GetSearchListNum()
	{
		List<ParseObject> cUsers = m_cSearchList;				
		return cUsers == null ? 0 : cUsers.size();
	}
	
	/**
	 * Requires a completed search with a list and a non-negative index; "" for an index past the
	 * end.
	 */
	public static String GetSearchListUserID(int nIndex)
	{
		List<ParseObject> cUsers = m_cSearchList;
		String szUserID = "";
		if(cUsers.size() <= nIndex)
		{
			return szUserID;
		}
		
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		szUserID = cUser.getObjectId();
		
		return szUserID;
	}
	
	/**
	 * "" for an index past the end or a user without a display name.
	 */
	public static String GetSearchListName(int nIndex)
	{
		List<ParseObject> cUsers = m_cSearchList;
		String szName = "";
		if(cUsers.size() <= nIndex)
		{
			return szName;
		}
		
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_NAME))
		{
			return szName;
		}
		
		szName = (String) cUser.get(PARSE_USER_NAME);
		
		return szName;		
	}
	
	/**
	 * 0 for an index past the end or a user without a level.
	 */
	public static int GetSearchListLevel(int nIndex)
	{
		List<ParseObject> cUsers = m_cSearchList;
		int nLevel = 0;
		if(cUsers.size() <= nIndex)
		{
			return nLevel;
		}
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		if(!cUser.containsKey(PARSE_USER_LVL))
		{
			return nLevel;
		}
		
		nLevel = (Integer)cUser.get(PARSE_USER_LVL);
		
		return nLevel;
	}
	
	/**
	 * 0 for an index past the end or a user without an avatar.
	 */
	public static int GetSearchListAvatar(int nIndex)
	{
		List<ParseObject> cUsers = m_cSearchList;
		int nAvatar = 0;
		if(cUsers.size() <= nIndex)
		{
			return nAvatar;
		}
		
		ParseUser cUser = (ParseUser) cUsers.get(nIndex);
		if(cUser.containsKey(PARSE_USER_AVATAR) == false)
		{
			return nAvatar;
		}
		
		nAvatar = (Integer) cUser.get(PARSE_USER_AVATAR);
		return nAvatar;	
	}
	
	/**
	 * The reward found by TryFetchRewards, held until ClaimReward marks it retrieved.
	 */
	static ParseObject m_cReward = null;
	/**
	 * Looks up this user's reward by id among rows not yet retrieved. Exactly one row must match;
	 * it is kept in m_cReward and its type, value and ad flag go to OnReceiveRewardParam. getInt
	 * yields 0 for a missing field. When a map file is attached, the callback runs only after a
	 * non-empty download, so a failed download reports nothing.
	 */
	public static void TryFetchRewards(String szRewardID)
	{
		if(m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		ParseQuery cQuery = new ParseQuery("rewards");
		cQuery.whereEqualTo(PARSE_REWARD_USER_ID, m_cSelfID);
		cQuery.whereNotEqualTo(PARSE_REWARD_RETRIEVED, 1);
		cQuery.whereEqualTo(PARSE_REWARD_ID, szRewardID);
		cQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if(m_cMaster != null)
				{
					if(list != null && e == null)
					{
						HLLog.Log("Received reward " + list.size());
						// Zero or several matches report nothing and leave m_cReward as it was.
						if(1 != list.size())
						{
							HLLog.Log("Error occurred");
							return;
						}						
						m_cReward = list.get(0);
						if(m_cReward != null)
						{
							final String szTypeF = m_cReward.getString(PARSE_REWARD_TYPE);
							final int nValueF = m_cReward.getInt(PARSE_REWARD_VALUE);
							final int nAdF = m_cReward.getInt(PARSE_REWARD_REMOVE_AD);
							if(m_cReward.containsKey(PARSE_REWARD_MAP))
							{
								ParseFile file = (ParseFile)m_cReward.get(PARSE_REWARD_MAP);
								file.getDataInBackground(new GetDataCallback() {
									
									@Override
									public void done(byte[] data, ParseException e) {
										if((m_cMaster != null &&  e == null) && data != null && data.length != 0)
										{																
											NativeMain.OnReceiveRewardParam(szTypeF, nValueF, nAdF, data);
										}
									}
								});
							}
							else {
								NativeMain.OnReceiveRewardParam(szTypeF, nValueF, nAdF, null);
							}							
						}
					}
					else {
						HLLog.Log("Error occurred");
					}
				}
			}
		});
	}
	
	/**
	 * Marks the held reward retrieved so the query in TryFetchRewards no longer returns it, saves
	 * without waiting, and clears it; a second call without a new fetch only logs.
	 */
	public static void ClaimReward()
	{
		if(m_cReward == null)
		{
			HLLog.Log("Error!");
			return;
		}
		m_cReward.put(PARSE_REWARD_RETRIEVED, 1);
		m_cReward.saveInBackground();
		m_cReward = null;
	}
}
