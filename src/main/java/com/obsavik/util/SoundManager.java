/*
 * Plays short sound effects from a pool and a looping background track, both tied to one host
 * activity. Initialize loads every effect and must come before playback; PlaySE, PlayBGM and
 * OnResumeApp do nothing before it or after Release. m_bBGMPlaying records whether music is
 * wanted, which lets OnPauseApp free the player and OnResumeApp rebuild and restart it.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.meldebex.happyhotel.R;

public class SoundManager 
{
	/**
	 * PlaySE takes an index into this table, 0 to 4.
	 */
	private final static int[] s_anRscIDs = 
	{
		R.raw.get00, R.raw.get01, R.raw.get02, R.raw.get03, R.raw.click
	};
	
	private static int[] s_anSampleIDs = new int[s_anRscIDs.length];
	
	private static Activity m_cMaster = null;
	private static SoundPool m_cSEPool = null;
	private static boolean m_bSELoaded = false;
	private static MediaPlayer m_cBGMPlayer = null;
	private static boolean m_bBGMPlaying = false;
	
	public static void Initialize(Activity cMaster)
	{
		m_cMaster = cMaster;
		// Up to 10 effects can sound at once, on the music stream.
		m_cSEPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		m_bSELoaded = false;
		
		// The hardware volume keys then control the same stream that these sounds use.
		cMaster.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (null != m_cSEPool)
		{
			m_cSEPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() 
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) 
				{
					// Set on the first finished load, whatever its status, so playback can begin
					// before every sample is ready.
					m_bSELoaded = true;
				}
			});
			
			int nSENum = s_anRscIDs.length;
			for (int nIndex = 0; nSENum > nIndex; nIndex++)
			{
				s_anSampleIDs[nIndex] = m_cSEPool.load(cMaster, s_anRscIDs[nIndex], 1);
			}
		}
		
		//Background music
		m_bBGMPlaying = false;
		m_cBGMPlayer = null;
	}
	
	public static void PlaySE(int nID)
	{
		if (null == m_cMaster)
		{
			return;
		}
		else
		{
			// IDs of 5 or more are logged and ignored.
			if (s_anRscIDs.length <= nID)
			{
				HLLog.Log("Error!");
			}
			else if (null != m_cSEPool && m_bSELoaded)
			{
			    AudioManager audioManager = (AudioManager) m_cMaster.getSystemService(Context.AUDIO_SERVICE);
			    float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    // Effect volume follows the music stream level; for example, 9 of 15 plays at 0.6.
			    float fVolume = actualVolume / maxVolume;
				
				m_cSEPool.play(s_anSampleIDs[nID], fVolume, fVolume, 1, 0, 1.0f);
			}
		}
	}
	
	public static void PlayBGM(boolean bPlay)
	{
		if (null == m_cMaster)
		{
			return;
		}
		else
		{
			if (!bPlay)
			{
				// Stopping frees the player, so the next play builds a new one from the start of
				// the track.
				if (null != m_cBGMPlayer)
				{
					m_cBGMPlayer.stop();
					m_cBGMPlayer.release();
					m_cBGMPlayer = null;
				}
			}
			else
			{
				// A play request while music is already playing is ignored, so the track does not
				// restart.
				if (!m_bBGMPlaying)
				{
					if (null == m_cBGMPlayer)
					{
						m_cBGMPlayer = MediaPlayer.create(m_cMaster, R.raw.bgm);
					}
					if (null != m_cBGMPlayer)
					{
						m_cBGMPlayer.setLooping(true);
						m_cBGMPlayer.start();
					}
				}
			}
			// Records the wanted state even if no player could be created.
			m_bBGMPlaying = bPlay;			
		}
	}
	
	public static void OnPauseApp()
	{
		// The wanted flag stays set, so OnResumeApp builds a new player and restarts the track
		// from the beginning.
		if (null != m_cBGMPlayer && m_bBGMPlaying)
		{
			m_cBGMPlayer.stop();
			m_cBGMPlayer.release();
			m_cBGMPlayer = null;
		}
	}
	
	public static void OnResumeApp()
	{
		if (null == m_cMaster)
		{
			return;
		}
		
		if (m_bBGMPlaying)
		{
			if (null == m_cBGMPlayer)
			{
				m_cBGMPlayer = MediaPlayer.create(m_cMaster, R.raw.bgm);
			}
			if (null != m_cBGMPlayer)
			{
				m_cBGMPlayer.setLooping(true);
				m_cBGMPlayer.start();
			}
		}
	}
	
	public static void Release()
	{
		m_cMaster = null;
		if (null != m_cSEPool)
		{
			m_cSEPool.release();
			m_bSELoaded = false;
			m_cSEPool = null;
		}
		
		// Music is no longer wanted after teardown.
		m_bBGMPlaying = false;
		if (null != m_cBGMPlayer)
		{
			m_cBGMPlayer.stop();
			m_cBGMPlayer.release();
			m_cBGMPlayer = null;
		}
	}
}
