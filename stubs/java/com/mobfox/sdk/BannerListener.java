/* Stand-in for the banner SDK's listener of banner loads (see MobFoxView). */
package com.mobfox.sdk;

public interface BannerListener
{
	void bannerLoadFailed(RequestException e);
	
	void bannerLoadSucceeded();
	
	void noAdFound();
}
