/*
 * Shows a vertical block with a title and a two-row table of recommended apps, icons above names,
 * filled from a RecommendedAppsProvider. initApps loads the apps from a raw resource and draws
 * them at once. startSync runs an online update, and when it finishes onOnlineSyncFinished stores
 * the result and time and redraws the same two rows. Tapping an icon or a name notifies the
 * listener and opens the app's link. The start and stop times and the last result are kept so the
 * host can report sync statistics.
 */
package com.brilevan.clockrecommendedappslib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilevan.recommendedappslib.RecommendedApp;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

public class RecommendedAppsView extends LinearLayout implements View.OnClickListener, RecommendedAppsProvider.OnlineSyncFinishedListener
{
	private Context mContext;
	private RecommendedAppsProvider mProvider;
	private TableLayout mTableLayout;	
	private OnAppClickedListener mAppClickedListener;
	private long mSyncStartTime;
	private long mSyncStopTime;
	/**
	 * Starts as SYNC_FAILED_REASON_UNKNOWN and is reset to it on each startSync, so the getter
	 * returns that value until a sync reports an end.
	 */
	private RecommendedAppsProvider.SyncResult mLastSyncResult;
	
	public RecommendedAppsView(Context context) 
	{
		super(context);
		
		init(context);
	}
	
	public RecommendedAppsView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init(context);
	}
	
	public int getAppsCount()
	{
		int result = 0;
		
		if (mProvider != null)
		{
			result = mProvider.getAppsCount();
		}
		
		return result;
	}
	
	private void init(Context context)
	{
		mContext = context;
		// This default keeps getLastSyncResult from returning null when no sync has ever finished.
		mLastSyncResult = RecommendedAppsProvider.SyncResult.SYNC_FAILED_REASON_UNKNOWN;
		
		//setup this LinearLayout
		setOrientation(LinearLayout.VERTICAL);
		
		//init TableLayout
		mTableLayout = new TableLayout(context);
		// Stretching every column spreads the app cells evenly across the width.
		mTableLayout.setStretchAllColumns(true);
				
		//init title TextView
		TextView titleTextView = new TextView(context);
		titleTextView.setText(R.string.recommended_apps_view_title);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setPadding(0,0,0,3);
		
		addView(titleTextView);
		addView(mTableLayout);		
	}
	
	/**
	 * Initialize provider
	 * @param syncDescriptor name of the sync descriptor
	 * @param previewAppsRes raw resource with the default apps
	 */
	public void initApps(String syncDescriptor, int previewAppsRes)
	{
		mProvider = new RecommendedAppsProvider(mContext, syncDescriptor);
		mProvider.setOnlineSyncFinishedListener(this);
		// The apps in the resource are drawn right away, so the view is filled before any online
		// sync completes.
		mProvider.loadApps(previewAppsRes);
		
		updateApps();
	}
	
	public void startSync()
	{
		if (mProvider != null)
		{
			mLastSyncResult = RecommendedAppsProvider.SyncResult.SYNC_FAILED_REASON_UNKNOWN;
			
			mSyncStartTime = System.currentTimeMillis();
			
			// The result arrives later through onOnlineSyncFinished, which this view registered
			// for in initApps.
			mProvider.startOnlineSync();
		}
	}
	
	public void stopSync()
	{
		if (mProvider != null)
		{			
			mProvider.stopOnlineSync();
		}
	}
	
	public void setOnAppClickedListener(OnAppClickedListener listener)
	{
		mAppClickedListener = listener;
	}
	
	public RecommendedAppsProvider getProvider()
	{
		return mProvider;
	}
	
	private void updateApps()
	{		
		int appsCount = getAppsCount();
		
		if (appsCount != 0)
		{
			//check if the rows have not been added yet
			boolean addHeader = mTableLayout.getChildCount() != 2;
			
			//init row for images
			TableRow imageRow = addHeader ? new TableRow(mContext) : (TableRow)mTableLayout.getChildAt(0);
					
			//init row for texts
			TableRow textRow = addHeader ? new TableRow(mContext) : (TableRow)mTableLayout.getChildAt(1);
			
			//setup gravity of rows
			imageRow.setGravity(Gravity.CENTER);
			textRow.setGravity(Gravity.CENTER_HORIZONTAL);
			
			//clean rows
			if (!addHeader)
			{
				// Rows are emptied and refilled, not replaced, so a redraw after sync keeps the
				// same row objects.
				imageRow.removeAllViews();
				textRow.removeAllViews();				
			}
			
			//precalculate 2 dp pixels
			float density = getResources().getDisplayMetrics().density;
			// For example, a density of 2 gives 2 * 2 + 0.5 = 4.5, which truncates to 4 pixels.
			int paddingPixels = (int)(2 * density + 0.5f);
			
			for (int i = 0; i < appsCount; i++)
			{
				//getting app 
				RecommendedApp app = mProvider.getApp(i);
				
				//init icon
				ImageView icon = new ImageView(mContext);				
				icon.setScaleType(ImageView.ScaleType.CENTER);
				icon.setImageBitmap(app.iconBitmap);												
				icon.setPadding(paddingPixels, paddingPixels, paddingPixels, 0);
				// onClick reads the app back from this tag, so both the icon and the name open the
				// same app.
				icon.setTag(app);
				icon.setOnClickListener(this);
				
				//init description
				TextView nameText = new TextView(mContext);				
				nameText.setTextSize(12);
				nameText.setTextColor(Color.WHITE);				
				// The name is parsed as HTML, so markup in it is rendered rather than shown as
				// text.
				nameText.setText(Html.fromHtml(app.name));
				nameText.setGravity(Gravity.CENTER_HORIZONTAL);
				nameText.setPadding(paddingPixels, 0, paddingPixels, paddingPixels);
				nameText.setTag(app);
				nameText.setOnClickListener(this);
				
				//add to layout
				imageRow.addView(icon);
				textRow.addView(nameText);
			}
			
			//add table rows to table layout
			if (addHeader)
			{
				mTableLayout.addView(imageRow);
				mTableLayout.addView(textRow);
			}	
			
			// The background is set only when apps exist; with zero apps the view keeps only its
			// title.
			setBackgroundResource(R.drawable.fon);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getTag() != null)
		{
			RecommendedApp app = (RecommendedApp)view.getTag();
			
			if (mAppClickedListener != null)
			{
				// The listener hears about the click before the link is launched, even if no
				// activity can open the link.
				mAppClickedListener.onAppClicked(app);
			}
			
			//open the application link
	    	Intent marketIntent = createIntentForApp(app);
	    	
	    	try
	    	{
	    		mContext.startActivity(marketIntent);
	    	}
	    	catch (ActivityNotFoundException e)
	    	{
	    		// The app is opened only if some activity handles the link; otherwise the click is
	    		// just logged.
	    		Log.d(PreviewActivity.LOG_TAG, "warning! failed to find acitivity to handle recommended app link");
	    	}	    		        	
		}
	}
	
	public boolean isSyncRunning()
	{
		// This needs initApps to have been called first, because it reads the provider directly.
		return mProvider.isSyncInProgress();
	}
	
	/**
	 * Creates intent for application link
	 * @param app - app to create link for
	 * @return view intent for the app link
	 */
	public Intent createIntentForApp(RecommendedApp app)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(app.link));
	}
	
	public interface OnAppClickedListener
	{
		void onAppClicked(RecommendedApp app);
	}

	@Override
	public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult result) 
	{
		Log.d(PreviewActivity.LOG_TAG, "sync finished with result: " + result.toString());
		
		mLastSyncResult = result;
		
		// Recording this time fixes the duration that getLastSyncDuration returns.
		mSyncStopTime = System.currentTimeMillis();
		
		updateApps();
	}
	
	public int getLastSyncDuration()
	{
		//if sync stop time has not been set, then use current time
		if (mSyncStopTime == 0)
		{
			// Setting the stop time here means repeated calls return the same duration. For
			// example, a start at 1000 and a first call at 4000 give 3000 each time.
			mSyncStopTime = System.currentTimeMillis();
		}
		
		return (int)(mSyncStopTime - mSyncStartTime); 
	}
	
	public RecommendedAppsProvider.SyncResult getLastSyncResult()
	{
		return mLastSyncResult;
	}
}
