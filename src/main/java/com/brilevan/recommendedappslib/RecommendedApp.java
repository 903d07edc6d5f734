package com.brilevan.recommendedappslib;

import android.graphics.Bitmap;

/**
 * One recommended app: its name (may hold simple HTML), the link that opens it and its icon.
 */
public class RecommendedApp
{
	public final String name;
	public final String link;
	public final Bitmap iconBitmap;
	
	public RecommendedApp(String name, String link, Bitmap iconBitmap)
	{
		this.name = name;
		this.link = link;
		this.iconBitmap = iconBitmap;
	}
}
