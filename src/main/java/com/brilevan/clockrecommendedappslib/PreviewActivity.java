/*
 * Shows a preview screen for adding a widget, with a row of recommended apps, an optional top ad
 * banner and usage analytics. onCreate reads the launch extras, picks the default or test app
 * list, starts the online app sync and, in portrait only, inserts the banner above the preview.
 * The add button returns RESULT_OK with the widget id and finishes. onDestroy stops a sync that is
 * still running, then reports how long the screen and the sync ran and how the sync ended, and
 * stops the tracker. The tracker, the apps view and mWidgetAdded are shared between these steps.
 */
package com.brilevan.clockrecommendedappslib;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;
import com.brilevan.recommendedappslib.RecommendedApp;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

public class PreviewActivity extends Activity implements View.OnClickListener, RecommendedAppsView.OnAppClickedListener, BannerListener 
{
	  public static final String LOG_TAG = "clockpreview";
	  
	  /**
	   * Stays at the field default when the activity is launched without extras.
	   */
	  private int mAppWidgetId;
	  private Button mButtonAdd;
	  private RecommendedAppsView mRecommendedView;
	  private GoogleAnalyticsTracker mAnalyticsTracker;
	  private String mAppsSyncDescriptor;
	  /**
	   * Set only by the test extra in parseExtras; it makes onCreate load the fake apps resource
	   * instead of the default one.
	   */
	  private boolean mPutFakeApps;
	  private long mActivityStartTime;
	  /**
	   * Set only by the add button, so onDestroy reports the screen as cancelled unless the user
	   * tapped add.
	   */
	  private boolean mWidgetAdded;
	  
	  /**
	   * Stays null in landscape, which is why onPause and onResume check it.
	   */
	  private MobFoxView mMobFoxView;
	  
	  @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {	    	
	        super.onCreate(savedInstanceState);
	        
	        //start analytics tracking
	        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
	        mAnalyticsTracker.start(getResources().getString(R.string.analytics_id), this);
	        
	        setContentView(R.layout.preview);
	        
	        //parse extras
	        parseExtras();
	        
	        //init button
	        mButtonAdd = findViewById(R.id.button_add);
	        // The activity itself handles the add button in onClick.
	        mButtonAdd.setOnClickListener(this);
	        
	        //configure for apps list
	        mAppsSyncDescriptor = getResources().getString(R.string.recommended_apps_sync_descriptor);
	        int defaultAppsRaw = R.raw.default_apps;
	        	        
	        if (mPutFakeApps)
	        {
	        	defaultAppsRaw = R.raw.fake_apps;	        	
	        }	   
	        
	        //init RecommendedAppsView
	        mRecommendedView = findViewById(R.id.recommended_apps);
	        mRecommendedView.setOnAppClickedListener(this);
	        // initApps must come before startSync, because startSync does nothing until initApps
	        // has created the provider.
	        mRecommendedView.initApps(mAppsSyncDescriptor, defaultAppsRaw);
	        mRecommendedView.startSync();
	        
	        //set result to something neutral
	        setResult(RESULT_CANCELED);
	        
	        //init ads view, only in portrait orientation
	        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; 
	        
	        if (isPortrait)
	        {
	        	String publisherId = getResources().getString(R.string.ads_publisher_id);
	        	
	        	mMobFoxView = new MobFoxView(this, publisherId, Mode.LIVE, false, false);
	        	mMobFoxView.setBannerListener(this);
	        	// The banner stays hidden until bannerLoadSucceeded shows it, so a failed or empty
	        	// ad request never leaves a blank strip.
	        	mMobFoxView.setVisibility(View.GONE);
				
	        	//handy view ID
	        	int viewId = 0x02D7;
	            // The preview layout's BELOW rule refers to this id, so the banner needs it before
	            // that rule is added.
	            mMobFoxView.setId(viewId);
	            
	        	// For example, a density of 1.5 gives 50 * 1.5 + 0.5 = 75.5, which truncates to a
	        	// banner 75 pixels high.
	        	float density = getResources().getDisplayMetrics().density;
	        	
				//mobile banner height is 50dp
				int mobileBannerHeight = (int)(50 * density + 0.5f);
											
				//setup layout params for MobFox view				
				RelativeLayout.LayoutParams adViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, mobileBannerHeight);
				//align it at the top center of parent
				adViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				adViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
											
				mMobFoxView.setLayoutParams(adViewLp);
			
				RelativeLayout layout = findViewById(R.id.main_layout);
				layout.addView(mMobFoxView);					
					
				//adjust position of preview layout
				try
	            {
					View previewLayout = findViewById(R.id.preview_layout);
					// This only works when preview_layout sits directly in a RelativeLayout.
					// Otherwise the cast fails and it keeps its own position.
					RelativeLayout.LayoutParams previewLayoutLp = (RelativeLayout.LayoutParams)previewLayout.getLayoutParams();
					previewLayoutLp.addRule(RelativeLayout.BELOW, viewId);
					previewLayout.setLayoutParams(previewLayoutLp);
	            }
	            catch (ClassCastException e)
	            {
	            	Log.d(LOG_TAG, "recommended view layout params are not from RelativeLayout!");
	            }
	        }
	        
			if (mAnalyticsTracker != null)
	        { 	  				
	        	mAnalyticsTracker.trackPageView("/" + mAppsSyncDescriptor + "/previewPage");	        	
	        	
	        	// The run time reported in onDestroy is measured from here.
	        	mActivityStartTime = System.currentTimeMillis();	        	
	        }
	    }
	    
	    @Override
	    protected void onDestroy()
	    {    	
	    	super.onDestroy();
	    	
	    	boolean syncTerminated = false;
	    	
	    	//check if recommended apps sync still running, if it is - stop it!
	    	if (mRecommendedView != null && mRecommendedView.isSyncRunning())
	    	{
	    		Log.d(LOG_TAG, "Activity is being destroyed, stop syncing...");
	    		// Stopping the sync here makes onDestroy report the sync as stopped rather than
	    		// using the provider's last result.
	    		mRecommendedView.stopSync();
	    		
	    		syncTerminated = true;
	    	}
	    	    	
	    	//flush analytics and stop them
	    	trackAnalyticsOnFinish(syncTerminated);
	    	// Analytics are flushed only after trackAnalyticsOnFinish has queued the closing
	    	// events, so those events go out in this dispatch.
	    	mAnalyticsTracker.dispatch();
	    	mAnalyticsTracker.stop();
	    }
	    
	    @Override
	    public void onAppClicked(RecommendedApp app)
	    {
	    	if (mAnalyticsTracker != null)
	        { 	  
	    		// The click is logged first; RecommendedAppsView then opens the app's link itself.
	    		mAnalyticsTracker.trackEvent(mAppsSyncDescriptor, "OpenAppMarketPage", app.name, 0);	        		        	        	        	
	        }
	    }
	    
	    private void parseExtras()
	    {
	    	//retrieve intent and extras
	    	Intent intent = getIntent();
	    
	    	Bundle extras =  intent.getExtras();
	    	
	    	if (extras != null)
	    	{
	    		// A launch with no widget id extra yields INVALID_APPWIDGET_ID.
	    		mAppWidgetId = extras.getInt(
	                		AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                		AppWidgetManager.INVALID_APPWIDGET_ID);
	    		
	    		//if "test_put_fake_apps" passed
	    		if (extras.getBoolean("test_put_fake_apps"))
	    		{	    		
	    			Log.d(LOG_TAG, "test mode detected, asked to put fake apps, obeying");
	    			
	    			mPutFakeApps = true;
	    		}
	    	}
	    	else
	    	{
	    		// The test flag is honoured only when extras exist; a launch without extras always
	    		// uses the default app list.
	    		mPutFakeApps = false;
	    	}	       	    	
	    }

	    public int getWidgetId()
	    {	    	
	    	return mAppWidgetId;
	    }
	    
		@Override
		public void onClick(View view) 
		{
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host expects the same widget id it sent, so it knows which widget to place.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            
            // Set before finish so that onDestroy reports "WidgetAddedToScreen".
            mWidgetAdded = true;
            
            finish();
		}
		
		public RecommendedAppsView getRecommendedAppsView()
		{
			return mRecommendedView;
		}
		
		public boolean isRecommendedAppsSyncRunning()
		{
			// This calls the view directly, so it needs onCreate to have run first.
			return mRecommendedView.isSyncRunning();
		}
		
		private void trackAnalyticsOnFinish(boolean syncTerminated)
		{
			if (mAnalyticsTracker != null && mRecommendedView != null)
	        { 	  
				long activityStopTime = System.currentTimeMillis();
				
				// The difference is in milliseconds, cast to int for the event value. For example,
				// a start at 10000 and a stop at 25000 give 15000.
				int activityRunTime = (int)(activityStopTime - mActivityStartTime);
				
				// Gives elapsed time up to now if the sync has not reported an end.
				int syncRunTime = mRecommendedView.getLastSyncDuration();
				
				mAnalyticsTracker.trackEvent("SyncStatistics", "PreviewPageClosed", mWidgetAdded ? "WidgetAddedToScreen" : "WidgetAdditionCancelled" , activityRunTime);
				
				RecommendedAppsProvider.SyncResult syncResult = mRecommendedView.getLastSyncResult(); 
				
				if (syncTerminated)
				{
					// A sync cut short in onDestroy never reported an end, so its stored result is
					// replaced by an explicit stopped status.
					syncResult = RecommendedAppsProvider.SyncResult.SYNC_FAILED_STOPPED; 
				}
				
				mAnalyticsTracker.trackEvent("SyncStatistics", "SyncFinished", syncResult.toString(), syncRunTime);				
	        }
		}
		
		@Override
        protected void onPause() 
        {
            super.onPause();
            if (mMobFoxView!=null)
            {
                // Pauses the banner together with the activity; the banner exists only when
                // created in portrait.
                mMobFoxView.pause();
            }
        }

        @Override
        protected void onResume()
        {
            super.onResume();
            
            if (mMobFoxView!=null)
            {
                mMobFoxView.resume();
            }            
        }
		
		@Override
        public void bannerLoadFailed(RequestException e) 
        {
            // The banner listener is only set on an existing banner view, so mMobFoxView is not
            // null here.
            mMobFoxView.setVisibility(View.GONE);
        }

        @Override
        public void bannerLoadSucceeded() 
        {
            mMobFoxView.setVisibility(View.VISIBLE);            
        }

        @Override
        public void noAdFound() 
        {
            mMobFoxView.setVisibility(View.GONE);
        }
}
