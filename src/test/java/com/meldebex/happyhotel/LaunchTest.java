/*
 * Checks the exact order of calls MainActivity makes into the core over one life. It also checks
 * that each asset's offset and length in those calls point at that asset's bytes inside the
 * packaged resource file. Finally it checks that reopening in the same process repeats the same
 * start lines and keeps the Parse user.
 */
package com.meldebex.happyhotel;

import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.nio.file.*;
import java.util.List;

import org.junit.Test;

import com.obsavik.util.ParseManager;

public class LaunchTest extends AppTest
{
	@Test
	public void coreReceivesTheStartThenFramesThenTheEnd() throws Exception
	{
		frames(2);
		m_cController.pause().stop().destroy();
		List<String> cLines = core("");
		assertEquals("SetInternalStoragePath(" + m_cActivity.getFilesDir().getAbsolutePath() + ")", cLines.get(0));
		assertEquals("SetScreenResolution(320, 470)", cLines.get(1));
		String szApk = System.getProperty("user.dir") + "/target/happyhotel.ap_";
		// The lines run in this order: storage path, resolution, the 23 resource params at
		// positions 2 to 24, then the resource path with the count 23.
		assertEquals("SetResourcePath(" + szApk + ", 23)", cLines.get(25));
		// Each asset's offset and length point at that raw file inside the packaged resources.
		String[] aszNames = "ui00 bg_tile buildings00 buildings01 buildings02 buildings03 char001 char002 char003 char004 char005".split(" ");
		try (RandomAccessFile cApk = new RandomAccessFile(szApk, "r"))
		{
			for (int nIndex = 0; nIndex < 23; nIndex++)
			{
				// Index 0 gives ui00, 1 gives ui00_half, 2 gives bg_tile, 21 gives char005_half,
				// and 22 alone gives m10. Each line reads SetResourceParam(index, offset, length).
				String szName = nIndex == 22 ? "m10" : aszNames[nIndex / 2] + (nIndex % 2 == 1 ? "_half" : "");
				String[] aszArgs = cLines.get(2 + nIndex).replaceAll("SetResourceParam\\(|\\)", "").split(", ");
				assertEquals(nIndex, Integer.parseInt(aszArgs[0]));
				byte[] abyData = new byte[Integer.parseInt(aszArgs[2])];
				cApk.seek(Long.parseLong(aszArgs[1]));
				cApk.readFully(abyData);
				assertArrayEquals(szName, Files.readAllBytes(Paths.get("res/raw/" + szName + ".png")), abyData);
			}
		}
		// After the resources come the ad size, Initialize, one RenderGame for each of the two
		// frames, OnPause from pause, and Release from destroy.
		assertEquals(List.of("SetAdSize(50, 320)", "Initialize()", "RenderGame()", "RenderGame()", "OnPause()", "Release()"), cLines.subList(26, 32));
	}

	@Test
	public void backThenOpenAgainInTheSameProcessLogsInTheSameUser() throws Exception
	{
		assertTrue(ParseManager.IsLoggedIn());
		String szID = ParseManager.GetUserID();
		List<String> cStart = core("");
		m_cActivity.onBackPressed();
		assertTrue(m_cActivity.isFinishing());
		m_cController.pause().stop().destroy();
		// Android keeps the process after back: the app opens again in it.
		s_cCore.reset();
		start();
		// The restart in the same process must print exactly the lines of the first start.
		assertEquals(cStart, core(""));
		assertTrue(ParseManager.IsLoggedIn());
		assertEquals(szID, ParseManager.GetUserID());
	}
}
