/*
 * Stand-in for the analytics SDK's tracker, which no registry serves. A small working replacement:
 * it keeps the hits it is given while started and, on dispatch, writes each to the log under the
 * tag "analytics" and clears them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	public static final String LOG_TAG = "analytics";
	
	private static GoogleAnalyticsTracker sInstance;
	
	private final List<String> mHits = new ArrayList<String>();
	private String mAccountId;
	
	public static synchronized GoogleAnalyticsTracker getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GoogleAnalyticsTracker();
		}
		
		return sInstance;
	}
	
	public void start(String accountId, Context context)
	{
		mAccountId = accountId;
	}
	
	public void trackPageView(String page)
	{
		keep("page " + page);
	}
	
	public void trackEvent(String category, String action, String label, int value)
	{
		keep("event " + category + " " + action + " " + label + " " + value);
	}
	
	/** Writes the kept hits to the log and clears them. */
	public boolean dispatch()
	{
		for (String hit : mHits)
		{
			Log.i(LOG_TAG, mAccountId + " " + hit);
		}
		
		mHits.clear();
		return true;
	}
	
	public void stop()
	{
		mAccountId = null;
	}
	
	private void keep(String hit)
	{
		// Hits given before start or after stop are not tracked.
		if (mAccountId != null)
		{
			mHits.add(hit);
		}
	}
}
