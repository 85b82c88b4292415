package com.meldebex.happyhotel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.obsavik.util.ParseManager;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** Plays Android's part around MainActivity and reads the lines the game-core stand-in prints. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	static final PrintStream OUT = System.out;
	static ByteArrayOutputStream s_cCore = new ByteArrayOutputStream();
	/** The GPU's stand-in: each call answers nothing. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);

	protected ActivityController<MainActivity> m_cController;
	protected MainActivity m_cActivity;

	@Before
	public void launch() throws Exception
	{
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				OUT.write(b);
				s_cCore.write(b);
			}
		}, true));
		s_cCore.reset();
		// Android grants the manifest's normal permissions at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Each test starts MainActivity's statics at their initial values.
		for (String szField : new String[] { "s_bShowInterstitial", "s_bIsLowBattery" })
			field(MainActivity.class, szField).set(null, false);
		start();
	}

	/** MainActivity's start; its login lands first, as Parse lives on in the process and a callback still on its way would reach a later start. */
	protected void start() throws InterruptedException
	{
		m_cController = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		m_cActivity = m_cController.get();
		await(ParseManager::IsLoggedIn);
	}

	protected static Field field(Class<?> cClass, String szName) throws Exception
	{
		Field cField = cClass.getDeclaredField(szName);
		cField.setAccessible(true);
		return cField;
	}

	@After
	public void close()
	{
		if (MainActivity.GetStaticActivity() != null)
			m_cController.pause().stop().destroy();
		System.setOut(OUT);
	}

	/** The GL thread's part: the surface comes up, then n frames are drawn. */
	protected void frames(int n)
	{
		MainActivity.GetRenderer().onSurfaceCreated(GL, null);
		MainActivity.GetRenderer().onSurfaceChanged(GL, 320, 470);
		for (int i = 0; i < n; i++)
			MainActivity.GetRenderer().onDrawFrame(GL);
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most 20 s. */
	protected static boolean await(BooleanSupplier cCondition) throws InterruptedException
	{
		for (long lEnd = System.currentTimeMillis() + 20000; System.currentTimeMillis() < lEnd; Thread.sleep(20))
		{
			idle();
			if (cCondition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** The core stand-in's lines so far that start with szCall, without its "core: " mark. */
	protected static List<String> core(String szCall)
	{
		List<String> cLines = new ArrayList<String>();
		for (String szLine : s_cCore.toString().split("\n"))
			if (szLine.startsWith("core: " + szCall))
				cLines.add(szLine.substring(6));
		return cLines;
	}
}
