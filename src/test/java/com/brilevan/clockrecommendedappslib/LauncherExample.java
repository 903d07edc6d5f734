package com.brilevan.clockrecommendedappslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import com.brilevan.recommendedappslib.RecommendedApp;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * The host's part, as the launcher does it, run under Robolectric: finds the widget through the
 * package's receivers and their provider info, starts its configure activity for a widget id,
 * prints the apps shown once the sync has ended, presses Add (or leaves with back) and prints
 * what comes back. Not part of the plain test run:
 * mvn test -Dtest=LauncherExample -DwidgetId=42 [-Dleave=back]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample
{
	@Test
	public void addWidget() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		int widgetId = Integer.getInteger("widgetId", 1);
		String configureActivity = findConfigureActivity(context);
		System.out.println("configure activity: " + configureActivity);
		
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(context, configureActivity)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		
		try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(configureActivity).asSubclass(Activity.class), configure).setup())
		{
			PreviewActivity activity = (PreviewActivity)controller.get();
			awaitSync(activity);
			
			RecommendedAppsView view = activity.getRecommendedAppsView();
			for (int i = 0; i < view.getAppsCount(); i++)
			{
				RecommendedApp app = view.getProvider().getApp(i);
				System.out.println("app: " + app.name + " " + app.link);
			}
			System.out.println("sync result: " + view.getLastSyncResult());
			
			if ("back".equals(System.getProperty("leave")))
			{
				activity.onBackPressed();
			}
			else
			{
				activity.findViewById(R.id.button_add).performClick();
			}
			controller.pause().stop().destroy();
			
			System.out.println("result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
			Intent result = shadowOf(activity).getResultIntent();
			if (result != null)
			{
				System.out.println("widget id: " + result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
			}
			for (String hit : analyticsHits())
			{
				System.out.println("analytics: " + hit);
			}
		}
	}
	
	/** Reads the configure activity from the provider info of the package's widget receiver. */
	static String findConfigureActivity(Context context) throws Exception
	{
		PackageManager pm = context.getPackageManager();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
		
		for (ResolveInfo receiver : pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA))
		{
			XmlResourceParser info = receiver.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			if (info != null)
			{
				while (info.next() != XmlPullParser.START_TAG)
				{
				}
				return info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
			}
		}
		return null;
	}
	
	/** Runs the main looper until the recommended-apps sync has ended, 20 seconds at most. */
	static void awaitSync(PreviewActivity activity) throws InterruptedException
	{
		for (int i = 0; i < 1000 && activity.isRecommendedAppsSyncRunning(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/** The analytics hits that the tracker has dispatched to the log. */
	static List<String> analyticsHits()
	{
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleAnalyticsTracker.LOG_TAG))
		{
			hits.add(item.msg);
		}
		return hits;
	}
}
