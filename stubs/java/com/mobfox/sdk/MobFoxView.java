/*
 * Stand-in for the banner SDK's ad view. An ad service is not rebuilt here: this view serves no
 * ads, and each time it resumes it tells its listener that no ad was found.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.view.View;

public class MobFoxView extends View
{
	private BannerListener mBannerListener;
	
	/** The two switches are taken and ignored: with no ads there is nothing for them to change. */
	public MobFoxView(Context context, String publisherId, Mode mode, boolean firstSwitch, boolean secondSwitch)
	{
		super(context);
	}
	
	public void setBannerListener(BannerListener listener)
	{
		mBannerListener = listener;
	}
	
	public void pause()
	{
	}
	
	public void resume()
	{
		if (mBannerListener != null)
		{
			mBannerListener.noAdFound();
		}
	}
}
