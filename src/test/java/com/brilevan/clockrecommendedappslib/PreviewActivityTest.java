package com.brilevan.clockrecommendedappslib;

import static com.brilevan.clockrecommendedappslib.LauncherExample.analyticsHits;
import static com.brilevan.clockrecommendedappslib.LauncherExample.awaitSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.recommendedappslib.RecommendedAppsProvider.SyncResult;
import com.mobfox.sdk.MobFoxView;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest
{
	private static final int WIDGET_ID = 42;
	/**
	 * The id that tests use with findViewById to find the banner view; it is also the anchor that
	 * the portrait preview layout is placed below.
	 */
	private static final int BANNER_ID = 0x02D7;
	
	@Before
	public void pointSyncAtClosedPort() throws Exception
	{
		// Port 0 asks for a free port, and the socket closes when the try ends, so no server of
		// the test is left listening at the address the sync will use.
		try (ServerSocket socket = new ServerSocket(0))
		{
			RecommendedAppsProvider.sServerUrl = "http://localhost:" + socket.getLocalPort() + "/";
		}
	}
	
	/**
	 * setup() runs the activity through create, start and resume, so the sync has already begun
	 * when this returns; the extra chooses the two fake apps instead of the eight defaults.
	 */
	private static ActivityController<PreviewActivity> start(boolean fakeApps)
	{
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)
				.putExtra("test_put_fake_apps", fakeApps);
		return Robolectric.buildActivity(PreviewActivity.class, configure).setup();
	}
	
	/** The app names shown, one column each. */
	private static TableRow nameRow(PreviewActivity activity)
	{
		// The recommended-apps view holds its table as child 1; in the table, row 0 has the icons
		// and row 1 the names, one column per app in list order.
		TableLayout table = (TableLayout)activity.getRecommendedAppsView().getChildAt(1);
		return (TableRow)table.getChildAt(1);
	}
	
	private static String nameAt(PreviewActivity activity, int column)
	{
		return ((TextView)nameRow(activity).getChildAt(column)).getText().toString();
	}
	
	@Test
	public void widgetProviderInfoNamesPreviewActivityAsConfigureActivity() throws Exception
	{
		assertEquals(PreviewActivity.class.getName(), LauncherExample.findConfigureActivity(RuntimeEnvironment.getApplication()));
	}
	
	@Test
	public void addReturnsWidgetIdAndReportsAdditionAndFailedSync() throws Exception
	{
		ActivityController<PreviewActivity> controller = start(false);
		PreviewActivity activity = controller.get();
		awaitSync(activity);
		// With no server the sync fails and the default apps stay.
		assertEquals(SyncResult.SYNC_FAILED_REASON_UNKNOWN, activity.getRecommendedAppsView().getLastSyncResult());
		assertEquals(8, nameRow(activity).getChildCount());
		
		activity.findViewById(R.id.button_add).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The hits come in this order: the page view, the close event, then the sync result. Each
		// event is logged as the account id followed by "event category action label value". The
		// checks put spaces around the words so that each match lands on whole fields.
		assertEquals(3, analyticsHits().size());
		assertTrue(analyticsHits().get(0).endsWith(" page /clockwidget/previewPage"));
		assertTrue(analyticsHits().get(1).contains(" SyncStatistics PreviewPageClosed WidgetAddedToScreen "));
		assertTrue(analyticsHits().get(2).contains(" SyncStatistics SyncFinished SYNC_FAILED_REASON_UNKNOWN "));
	}
	
	@Test
	public void backReturnsCanceledAndReportsCancellation()
	{
		ActivityController<PreviewActivity> controller = start(false);
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertTrue(analyticsHits().get(1).contains(" PreviewPageClosed WidgetAdditionCancelled "));
	}
	
	@Test
	public void defaultAppsShowAtOnceAndFakeAppsWithTestExtra()
	{
		try (ActivityController<PreviewActivity> controller = start(false))
		{
			assertEquals(8, nameRow(controller.get()).getChildCount());
			assertEquals("Sky Clock", nameAt(controller.get(), 0));
		}
		try (ActivityController<PreviewActivity> controller = start(true))
		{
			assertEquals(2, nameRow(controller.get()).getChildCount());
			assertEquals("Fake App 1", nameAt(controller.get(), 0));
		}
	}
	
	@Test
	public void syncRefillsViewWithServerApps() throws Exception
	{
		// Port 0 lets the system pick a free port. The handler serves files from stubs/server by
		// request path, so a list requested at /D.json is read from stubs/server/D.json, and icons
		// named relative to it are read from the same folder.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get("stubs/server" + exchange.getRequestURI().getPath()));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		RecommendedAppsProvider.sServerUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		
		try (ActivityController<PreviewActivity> controller = start(false))
		{
			awaitSync(controller.get());
			
			assertEquals(SyncResult.SYNC_SUCCEEDED, controller.get().getRecommendedAppsView().getLastSyncResult());
			assertEquals(3, nameRow(controller.get()).getChildCount());
			assertEquals("Stopwatch", nameAt(controller.get(), 0));
			// Online icons are fetched through the server and decoded, so a non-null bitmap shows
			// the icon address resolved against the list's address.
			assertNotNull(controller.get().getRecommendedAppsView().getProvider().getApp(0).iconBitmap);
		}
		finally
		{
			server.stop(0);
		}
	}
	
	@Test
	public void syncRunningAtDestroyIsStoppedAndReported() throws Exception
	{
		// A server that takes the connection and never answers.
		try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
		{
			// With backlog 1 the connection is accepted but never answered, so the fetch waits on
			// the 10-second read timeout and is still running when setup returns.
			RecommendedAppsProvider.sServerUrl = "http://localhost:" + silentServer.getLocalPort() + "/";
			ActivityController<PreviewActivity> controller = start(false);
			assertTrue(controller.get().isRecommendedAppsSyncRunning());
			
			controller.pause().stop().destroy();
			
			// Destroy has ended the sync, and the stopped sync shows up as the third hit instead
			// of a success or an unknown failure.
			assertFalse(controller.get().isRecommendedAppsSyncRunning());
			assertTrue(analyticsHits().get(2).contains(" SyncFinished SYNC_FAILED_STOPPED "));
		}
	}
	
	@Test
	public void tappingIconOrNameOpensAppLinkAndIsTracked()
	{
		ActivityController<PreviewActivity> controller = start(false);
		PreviewActivity activity = controller.get();
		// Column 0 is Sky Clock, column 1 the scent clock and column 2 Holiday House. Clicking
		// either the icon or the name of a column opens that app's link.
		TableRow iconRow = (TableRow)((TableLayout)activity.getRecommendedAppsView().getChildAt(1)).getChildAt(0);
		
		iconRow.getChildAt(0).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=org.example.skyclock", opened.getDataString());
		
		nameRow(activity).getChildAt(1).performClick();
		assertEquals("market://details?id=org.example.scentclock", shadowOf(activity).getNextStartedActivity().getDataString());
		
		// With no activity for the link the click is still tracked, logged and nothing fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, a start with no matching activity throws. The activity catches
		// that and logs it, so exactly one "failed to find" entry is expected.
		iconRow.getChildAt(2).performClick();
		assertEquals(1, ShadowLog.getLogsForTag(PreviewActivity.LOG_TAG).stream().filter(item -> item.msg.contains("failed to find")).count());
		
		controller.pause().stop().destroy();
		// Hit 0 is the page view and hits 1 to 3 are the three clicks in order, so hit 1 is the
		// Sky Clock icon and hit 3 the Holiday House icon.
		assertTrue(analyticsHits().get(1).endsWith(" clockwidget OpenAppMarketPage Sky Clock 0"));
		assertTrue(analyticsHits().get(3).endsWith(" clockwidget OpenAppMarketPage Holiday House 0"));
	}
	
	@Test
	public void portraitBannerSitsHiddenAboveThePreviewUntilLoaded()
	{
		try (ActivityController<PreviewActivity> controller = start(false))
		{
			PreviewActivity activity = controller.get();
			View banner = activity.findViewById(BANNER_ID);
			
			assertTrue(banner instanceof MobFoxView);
			assertEquals(activity.findViewById(R.id.main_layout), banner.getParent());
			assertEquals(View.GONE, banner.getVisibility());
			// A BELOW rule equal to the banner's id keeps the preview under the banner; in
			// landscape the rule reads 0 because there is no anchor.
			assertEquals(BANNER_ID, ((RelativeLayout.LayoutParams)activity.findViewById(R.id.preview_layout).getLayoutParams()).getRule(RelativeLayout.BELOW));
			
			// Calls the listener method directly, as the banner SDK would after an ad loads.
			activity.bannerLoadSucceeded();
			assertEquals(View.VISIBLE, banner.getVisibility());
			
			// Resume is passed on to the banner, whose stand-in then reports that no ad was found.
			controller.pause().resume();
			assertEquals(View.GONE, banner.getVisibility());
		}
	}
	
	@Test
	@Config(qualifiers = "land")
	public void landscapeHasNoBanner()
	{
		try (ActivityController<PreviewActivity> controller = start(false))
		{
			assertNull(controller.get().findViewById(BANNER_ID));
			assertEquals(0, ((RelativeLayout.LayoutParams)controller.get().findViewById(R.id.preview_layout).getLayoutParams()).getRule(RelativeLayout.BELOW));
		}
	}
}
