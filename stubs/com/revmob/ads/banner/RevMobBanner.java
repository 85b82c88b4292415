/* Stand-in for the RevMob ad SDK's banner, which can't be had here: a grey box saying "Ad". */
package com.revmob.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

public class RevMobBanner extends FrameLayout
{
	public RevMobBanner(Context cContext)
	{
		super(cContext);
		setBackgroundColor(Color.GRAY);
		TextView cText = new TextView(cContext);
		cText.setText("Ad");
		addView(cText);
	}
}
