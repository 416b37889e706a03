// Stand-in for the ad SDK, which no registry serves: an empty banner view that keeps what it is
// given and fetches no ad.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	public AdListener adListener;
	public int primaryTextColor;
	public int secondaryTextColor;
	public String keywords;
	public int requestInterval;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public void setPrimaryTextColor(int color)
	{
		primaryTextColor = color;
	}

	public void setSecondaryTextColor(int color)
	{
		secondaryTextColor = color;
	}

	public void setKeywords(String _keywords)
	{
		keywords = _keywords;
	}

	public void setRequestInterval(int seconds)
	{
		requestInterval = seconds;
	}
}
