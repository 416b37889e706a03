package com.gardazo.alienkidnapper;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command and not by surefire: Robolectric stands in for
 * Android and starts FlashWebView as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void launch()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start, resume and visible, as a real launch
		// would.
		Robolectric.buildActivity(FlashWebView.class, launcher).setup();
	}
}
