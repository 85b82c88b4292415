package com.meldebex.happyhotel;

import android.app.Application;

import java.lang.reflect.Proxy;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;

/** The app's start as Android runs it (README): launch, a few frames, then pause, stop and destroy. */
public class Start extends AppTest
{
	@Override
	@Before
	public void launch() throws Exception
	{
		// Shows each step of MainActivity's life, such as "app: onActivityCreated MainActivity".
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (!m.getName().matches("onActivity(Pre|Post).*"))
						OUT.println("app: " + m.getName() + " " + a[0].getClass().getSimpleName());
					return null;
				}));
		super.launch();
	}

	@Test
	public void run()
	{
		frames(3);
	}
}
