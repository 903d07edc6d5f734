package com.brilevan.recommendedappslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list of recommended apps. The list comes from a raw resource of the app and can be
 * replaced by the one the recommended-apps server gives for the sync descriptor, at
 * <server>/<descriptor>.json. Lists are JSON arrays of {"name", "link", "icon"}: in a raw list
 * "icon" names a drawable of the app, online it is an address relative to the list.
 */
public class RecommendedAppsProvider
{
	private static final String LOG_TAG = "recommendedapps";
	
	/** Address of the recommended-apps server. It points at this machine; tests may change it. */
	public static String sServerUrl = "http://localhost:8765/";
	
	private static final int TIMEOUT_MS = 10000;
	
	public enum SyncResult
	{
		SYNC_SUCCEEDED,
		SYNC_FAILED_STOPPED,
		SYNC_FAILED_REASON_UNKNOWN
	}
	
	public interface OnlineSyncFinishedListener
	{
		void onOnlineSyncFinished(SyncResult result);
	}
	
	private final Context mContext;
	private final String mSyncDescriptor;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private List<RecommendedApp> mApps = new ArrayList<RecommendedApp>();
	private OnlineSyncFinishedListener mListener;
	private Thread mSyncThread;
	
	public RecommendedAppsProvider(Context context, String syncDescriptor)
	{
		mContext = context;
		mSyncDescriptor = syncDescriptor;
	}
	
	public void setOnlineSyncFinishedListener(OnlineSyncFinishedListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Replaces the apps with the list in a raw resource. A list that cannot be read is logged and
	 * the apps stay as they were.
	 */
	public void loadApps(int rawRes)
	{
		try
		{
			mApps = parseApps(read(mContext.getResources().openRawResource(rawRes)), null);
		}
		catch (IOException | JSONException e)
		{
			Log.w(LOG_TAG, "failed to load apps from raw resource", e);
		}
	}
	
	public int getAppsCount()
	{
		return mApps.size();
	}
	
	public RecommendedApp getApp(int index)
	{
		return mApps.get(index);
	}
	
	/**
	 * Fetches the online list off the main thread. On the main thread it then replaces the apps,
	 * if the fetch succeeded, and tells the listener the result. A failure keeps the apps.
	 */
	public void startOnlineSync()
	{
		Thread syncThread = new Thread()
		{
			@Override
			public void run()
			{
				List<RecommendedApp> apps = null;
				
				try
				{
					URL listUrl = new URL(new URL(sServerUrl), mSyncDescriptor + ".json");
					apps = parseApps(read(open(listUrl)), listUrl);
				}
				catch (IOException | JSONException e)
				{
					Log.w(LOG_TAG, "online sync failed: " + e);
				}
				
				final Thread thisSync = this;
				final List<RecommendedApp> syncedApps = apps;
				
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						finishSync(thisSync, syncedApps);
					}
				});
			}
		};
		
		mSyncThread = syncThread;
		syncThread.start();
	}
	
	/** Stops a running sync. Its result is dropped and nobody is told. */
	public void stopOnlineSync()
	{
		if (mSyncThread != null)
		{
			mSyncThread.interrupt();
			mSyncThread = null;
		}
	}
	
	public boolean isSyncInProgress()
	{
		return mSyncThread != null;
	}
	
	private void finishSync(Thread syncThread, List<RecommendedApp> apps)
	{
		// A sync that was stopped, or replaced by a newer one, reports nothing.
		if (syncThread != mSyncThread)
		{
			return;
		}
		
		mSyncThread = null;
		
		if (apps != null)
		{
			mApps = apps;
		}
		
		if (mListener != null)
		{
			mListener.onOnlineSyncFinished(apps != null ? SyncResult.SYNC_SUCCEEDED : SyncResult.SYNC_FAILED_REASON_UNKNOWN);
		}
	}
	
	/**
	 * @param listUrl address of an online list, whose icons are addresses relative to it; null
	 * for a raw list, whose icons name drawables of the app
	 */
	private List<RecommendedApp> parseApps(String json, URL listUrl) throws IOException, JSONException
	{
		JSONArray array = new JSONArray(json);
		List<RecommendedApp> apps = new ArrayList<RecommendedApp>();
		
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject item = array.getJSONObject(i);
			String icon = item.getString("icon");
			Bitmap iconBitmap;
			
			if (listUrl == null)
			{
				int iconRes = mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName());
				iconBitmap = BitmapFactory.decodeResource(mContext.getResources(), iconRes);
			}
			else
			{
				InputStream in = open(new URL(listUrl, icon));
				
				try
				{
					iconBitmap = BitmapFactory.decodeStream(in);
				}
				finally
				{
					in.close();
				}
			}
			
			apps.add(new RecommendedApp(item.getString("name"), item.getString("link"), iconBitmap));
		}
		
		return apps;
	}
	
	private static InputStream open(URL url) throws IOException
	{
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		
		return connection.getInputStream();
	}
	
	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			
			for (int count; (count = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, count);
			}
			
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
