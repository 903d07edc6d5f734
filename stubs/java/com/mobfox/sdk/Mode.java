/* Stand-in for the banner SDK's request mode (see MobFoxView). */
package com.mobfox.sdk;

public enum Mode
{
	LIVE
}
