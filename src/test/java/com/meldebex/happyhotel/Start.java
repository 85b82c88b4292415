package com.meldebex.happyhotel;

import org.junit.Test;

/** The app's start as Android runs it (README): launch, a few frames, then pause, stop and destroy. */
public class Start extends AppTest
{
	@Test
	public void run()
	{
		frames(3);
	}
}
