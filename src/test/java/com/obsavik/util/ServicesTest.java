/*
 * Tests the utility managers wired to MainActivity: glyph textures from FontManager, sound effects
 * and music that follow pause and resume, notifications scheduled through AlarmManager, store and
 * page links, locale codes and device facts. SoundManager's private statics are read by reflection
 * through AppTest's field helper.
 */
package com.obsavik.util;

import static com.obsavik.util.UrlManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.*;

import com.meldebex.happyhotel.*;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.*;

public class ServicesTest extends AppTest
{
	static Object sound(String szField) throws Exception
	{
		return field(SoundManager.class, szField).get(null);
	}

	String started()
	{
		// Takes the next started activity off the queue, so each call sees the next one.
		return shadowOf(m_cActivity).getNextStartedActivity().getDataString();
	}

	@Test
	public void glyphsDrawInTheFontTheirIdAsks()
	{
		// The result holds width, height, then width times height pixel values, and the loop looks
		// for any non-zero pixel.
		int[] anGlyph = FontManager.GetTextureInfo("Hotel", 12);
		int nWidth = anGlyph[0];
		boolean bInk = false;
		for (int i = 2; i < 2 + anGlyph[0] * anGlyph[1]; i++)
			bInk |= anGlyph[i] != 0;
		assertTrue(bInk);
		// Ids 12 and 20 share a size; 20 draws in the system font.
		assertNotEquals(nWidth, FontManager.GetTextureInfo("Hotel", 20)[0]);
		assertNull(FontManager.GetTextureInfo("Happy Hotel", 2));
	}

	@Test
	public void effectsPlayOnceLoadedAndMusicFollowsTheApp() throws Exception
	{
		// Every media source reports a 500 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowSoundPool cPool = shadowOf((SoundPool) sound("m_cSEPool"));
		int[] anRes = { R.raw.get00, R.raw.get01, R.raw.get02, R.raw.get03, R.raw.click };
		SoundManager.PlaySE(0);
		// An effect asked for before its sound has loaded does not play.
		assertFalse(cPool.wasResourcePlayed(anRes[0]));
		for (int nRes : anRes)
			cPool.notifyResourceLoaded(nRes, true);
		idle();
		// Index 5 lies past the five effects. Each effect still shows exactly one playback, so
		// neither that call nor the call made before loading added one.
		for (int i = 0; i <= anRes.length; i++)
			SoundManager.PlaySE(i);
		for (int nRes : anRes)
			assertEquals(1, cPool.getResourcePlaybacks(nRes).size());

		SoundManager.PlayBGM(true);
		MediaPlayer cPlayer = (MediaPlayer) sound("m_cBGMPlayer");
		assertTrue(cPlayer.isPlaying() && cPlayer.isLooping());
		m_cController.pause();
		// Pause releases the player, and resume builds a new one that is again playing and
		// looping.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(cPlayer).getState());
		m_cController.resume();
		cPlayer = (MediaPlayer) sound("m_cBGMPlayer");
		assertTrue(cPlayer.isPlaying() && cPlayer.isLooping());
		SoundManager.PlayBGM(false);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(cPlayer).getState());
		m_cController.pause().resume();
		// Once music is off, a pause and resume create no player.
		assertNull(sound("m_cBGMPlayer"));
	}

	@Test
	public void notificationsShowAfterTheirDelayInARingOfTen()
	{
		ShadowAlarmManager cAlarms = shadowOf((AlarmManager) m_cActivity.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager cShown = shadowOf((NotificationManager) m_cActivity.getSystemService(Context.NOTIFICATION_SERVICE));
		long lNow = System.currentTimeMillis();
		NotificationsManager.TriggerNotification("Rent is due", "Hotel", 3600, true);
		ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.peekNextScheduledAlarm();
		// 3600 s is 3600000 ms, checked within 1 s.
		assertEquals(lNow + 3600000, cAlarm.triggerAtTime, 1000);
		cAlarms.fireAlarm(cAlarm);
		idle();
		Notification cShownFirst = cShown.getNotification(80000);
		assertEquals("Hotel", shadowOf(cShownFirst).getContentTitle());
		assertEquals("Rent is due", shadowOf(cShownFirst).getContentText());
		assertEquals(R.drawable.ic_launcher, cShownFirst.icon);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), cShownFirst.sound);

		// The eleventh, due first, takes 80000 again.
		for (int i = 1; i <= 10; i++)
			NotificationsManager.TriggerNotification("m" + i, "t" + i, 10 - i, false);
		// The delays run from 9 s down to 0, so t10 is due first.
		cAlarms.fireAlarm(cAlarms.peekNextScheduledAlarm());
		idle();
		// The ten later notifications reuse ids in a ring. The one shown takes 80000 and replaces
		// the first, so one remains shown. Its sound is null because false was passed.
		assertEquals(1, cShown.size());
		assertEquals("t10", shadowOf(cShown.getNotification(80000)).getContentTitle());
		assertNull(cShown.getNotification(80000).sound);
		NotificationsManager.ClearAllNotification();
		// Clearing also cancels every pending alarm.
		assertTrue(cAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void linksOpenAndDeviceFactsAnswer()
	{
		GotoStore();
		assertEquals("market://details?id=com.stockpilestudio.happyhotel", started());
		GotoFBPage();
		assertEquals("http://m.facebook.com/100000000000000", started());
		PackageInfo cFacebook = new PackageInfo();
		cFacebook.packageName = "com.facebook.katana";
		shadowOf(m_cActivity.getPackageManager()).installPackage(cFacebook);
		// With the app's package installed, the page opens through its own scheme instead of the
		// web link.
		GotoFBPage();
		assertEquals("fb://page/100000000000000", started());

		Locale cDefault = Locale.getDefault();
		String szLocales = "";
		try
		{
			// JAPAN gives ja. TAIWAN and zh-HK give zh-Hant. CHINA and a plain zh give zh-Hans. US
			// gives en.
			for (Locale cLocale : new Locale[] { Locale.JAPAN, Locale.TAIWAN, new Locale("zh", "HK"), Locale.CHINA, Locale.CHINESE, Locale.US })
			{
				Locale.setDefault(cLocale);
				szLocales += GetLocale() + " ";
			}
		}
		finally
		{
			// Restored in finally so a failure here leaves the JVM's default locale unchanged for
			// later tests.
			Locale.setDefault(cDefault);
		}
		assertEquals("ja zh-Hant zh-Hant zh-Hans zh-Hans en ", szLocales);
		// The UDID is the ANDROID_ID that launch set.
		assertEquals("device-1", GetUDID());
		assertTrue(GetSDCardBackupPath().endsWith("/Download/Happy_Hotel.backup"));
	}
}
