/*
 * Runs the SDK's jobs under Robolectric against a local AdServer. start resets the SDK's static
 * state, records the name of each listener method called into events through a Proxy, initializes
 * the SDK and waits for the playlist and the in-app trackers. Each test then drives a banner, an
 * in-app or a splash flow by hand: it finishes pages, sends touches, shows started activities and
 * taps Done. It then checks the order of events, the intents and the tracker hits. Tests that call
 * start with no keys expect the server to return no ad.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.find;
import static testsupport.Host.idleFor;
import static testsupport.Host.show;
import static testsupport.Host.tapDone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import adserver.AdServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The client's jobs, as an app uses the SDK, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ElmeliaJobsTest {
    private static final String APP_KEY = "elmelia-app";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener proxy writes to this list while the tests read it by polling, so it needs to be
     * a concurrent list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AdServer server;

    /** Starts the server knowing the given app keys and the SDK with APP_KEY, as an app does. */
    private void start(String... knownKeys) throws Exception {
        server = new AdServer(0, knownKeys);
        server.start();
        // Set before initialize, so that the SDK's requests go to this server.
        System.setProperty("elmelia.server", server.url());
        // Fixes the device id, which the tracker assertions expect as di=device-42.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // Static SDK state is cleared here so that an earlier test's configuration, property list
        // or loaded flag does not carry over.
        VDOCommons.initialized = false;
        PropertyList.mPlistHashMap = null;
        VDO.boLoaded.set(false);
        // Each call on the proxy records its method name. The listener's methods return void, so
        // the boolean from add is ignored.
        VDO.setListener((VDO.AdEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VDO.AdEventListener.class}, (proxy, method, args) -> events.add(method.getName())));
        VDO.initialize(APP_KEY, app);
        // Waits for both the playlist and the in-app tracker configuration, so tests can rely on
        // both.
        await(() -> VDO.boLoaded.get() && PropertyList.getConfigurationObject("inapptracker") != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls until a hit whose "me" parameter equals the given measure arrives, then returns the
     * first such hit as its parameter map.
     */
    private Map<String, String> awaitTrackerHit(String measure) throws InterruptedException {
        await(() -> server.trackerHits().stream().anyMatch(hit -> measure.equals(hit.get("me"))));
        return server.trackerHits().stream().filter(hit -> measure.equals(hit.get("me"))).findFirst().get();
    }

    /** A banner in an activity's window, as an app shows one. */
    private VDOBannerView showBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VDOBannerView banner = new VDOBannerView(activity, "320X48", 0);
        activity.setContentView(banner);
        // Lets the banner's fetch result reach the view before the test looks inside it.
        idleFor(100);
        return banner;
    }

    /**
     * Returns null when the tree holds no WebView, which is what the no-ad test checks for.
     */
    private static WebView webViewOf(View root) {
        return (WebView) find(root, v -> v instanceof WebView);
    }

    @Test
    public void startLoadsPlaylistAndBuildsTrackersWithKeyAndDevice() throws Exception {
        start(APP_KEY);

        assertTrue(VDO.isInitialized(app));
        assertEquals(APP_KEY, VDO.getApiKey(app));
        assertTrue(VDO.getStartTimeSec(app) > 0);
        assertEquals("Advertisement", VDOCommons.returnAdTitle());
        assertEquals(5.0, VDOCommons.returnMinAdFetchTO(), 0);
        @SuppressWarnings("unchecked")
        EnumMap<Elmelia.TrackerType, String> trackers =
                (EnumMap<Elmelia.TrackerType, String>) PropertyList.getConfigurationObject("inapptracker");
        String ato = trackers.get(Elmelia.TrackerType.ato);
        // startsWith is used because the tracker URL continues after me=ato.
        assertTrue(ato, ato.startsWith(server.url() + "/adserver/tracker.php?ak=" + APP_KEY + "&di=device-42&at=inapp&me=ato"));
    }

    @Test
    public void bannerShowsFetchedAdAndReportsDisplayed() throws Exception {
        start(APP_KEY);
        VDOBannerView banner = showBanner();

        WebView webView = webViewOf(banner);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Visit the advertiser"));
        // Nothing is reported before the page finishes; displayedBanner comes only from
        // onPageFinished.
        assertTrue(events.isEmpty());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(Arrays.asList("displayedBanner"), events);
        float density = app.getResources().getDisplayMetrics().density;
        // A "300X50" request still gets a height of 48 dp in pixels: at a density of 1.5 that is
        // 72.
        assertEquals(Math.round(48 * density), new VDOBannerView(app, "300X50", 0).getLayoutParams().height);
    }

    @Test
    public void bannerWithoutAdReportsNoBannerAndSendsAtoTracker() throws Exception {
        start();
        VDOBannerView banner = showBanner();

        // With no ad, no web view is made at all.
        assertNull(webViewOf(banner));
        assertEquals(Arrays.asList("noBanner"), events);
        Map<String, String> hit = awaitTrackerHit("ato");
        assertEquals(APP_KEY, hit.get("ak"));
        assertEquals("device-42", hit.get("di"));
        assertEquals("banner", hit.get("at"));
    }

    @Test
    public void bannerClickOpensLandingPageInActivityUntilDone() throws Exception {
        start(APP_KEY);
        VDOBannerView banner = showBanner();
        WebView webView = webViewOf(banner);
        String landing = server.url() + "/landing?ak=" + APP_KEY;

        long now = SystemClock.uptimeMillis();
        // The touch followed by the URL override plays out a tap that navigates. idleFor lets the
        // click message reach VDOAdObject's handler, which starts VDOWebActivity.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);
        idleFor(10);

        assertEquals(Arrays.asList("bannerTapStarted"), events);
        assertSame(banner, VDO.currentBannerView);
        assertTrue(banner.isBannerExpanded());
        Intent intent = shadowOf((Activity) banner.getContext()).getNextStartedActivity();
        assertEquals(VDOWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(44291, intent.getIntExtra("adCode", 0));
        assertEquals("interstitial", intent.getStringExtra("FormatType"));
        assertEquals("1", intent.getStringExtra("isClick"));

        ActivityController<VDOWebActivity> controller = show(intent);
        assertEquals(landing, shadowOf(webViewOf(controller.get().getWindow().getDecorView())).getLastLoadedUrl());
        // Tapping Done closes the activity: bannerTapEnded follows, the banner collapses and no ad
        // counts as playing.
        tapDone(controller);

        assertEquals(Arrays.asList("bannerTapStarted", "bannerTapEnded"), events);
        assertFalse(banner.isBannerExpanded());
        assertFalse(VDOCommons.checkIfAdIsPlaying(true));
    }

    @Test
    public void inAppAdIsShownAndReportedPlayedWhenClosed() throws Exception {
        start(APP_KEY);

        // Without a splash, the activity starts only once the ad has been parsed, so the test
        // waits for the first event.
        VDO.requestInApp(app).loadAndDisplayAd(null, 30.0);
        await(() -> !events.isEmpty());

        assertEquals(Arrays.asList("interstitialWillShow"), events);
        assertNotNull(VDO.currentAdObject);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(44290, intent.getIntExtra("adCode", 0));
        // The application context is not an Activity, so VDOAdObject adds FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Sponsored", intent.getStringExtra("vdoTitle"));

        ActivityController<VDOWebActivity> controller = show(intent);
        assertTrue(shadowOf(webViewOf(controller.get().getWindow().getDecorView())).getLastLoadData().data
                .contains("Visit the advertiser"));
        tapDone(controller);

        assertEquals(Arrays.asList("interstitialWillShow", "interstitialDidDismiss", "playedInApp"), events);
        // Closing the ad clears the shared current ad object.
        assertNull(VDO.currentAdObject);
    }

    @Test
    public void inAppWithoutAdOrWhilePlayingReportsNoInAppAndSendsTrackers() throws Exception {
        start();

        VDO.requestInApp(app).loadAndDisplayAd(null, 30.0);
        await(() -> !events.isEmpty());

        assertEquals(Arrays.asList("noInApp"), events);
        assertEquals("inapp", awaitTrackerHit("ato").get("at"));
        // A failed request starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failed request no longer counts as playing, so this one marks an ad as playing.
        assertFalse(VDOCommons.checkIfAdIsPlaying(false));

        // There is no await: with an ad marked as playing, loadAndDisplayAd reports noInApp before
        // it returns and fetches nothing.
        VDO.requestInApp(app).loadAndDisplayAd(null, 30.0);

        assertEquals(Arrays.asList("noInApp", "noInApp"), events);
        Map<String, String> apl = awaitTrackerHit("apl");
        assertEquals(APP_KEY, apl.get("ak"));
        assertEquals("device-42", apl.get("di"));
        // Clears kTempLinearAds, as VDOAdObject's no-ad path also does.
        PropertyList.setPropertyValueForKey("kTempLinearAds", null);
    }

    @Test
    public void splashShowsAtOnceThenTheAd() throws Exception {
        start(APP_KEY);
        Bitmap splash = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        VDO.requestInApp(app).loadAndDisplayAd(splash, 30.0);

        // With a splash, the activity starts at once, flagged startWithSplash, before the ad
        // arrives.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("startWithSplash"));
        assertSame(splash, VDO.splashImage);
        // Building the activity lets it set VDO.splashHandler, so the ad that VDOAdObject has been
        // holding back can now be handed over.
        ActivityController<VDOWebActivity> controller = Robolectric.buildActivity(VDOWebActivity.class, intent).setup();
        View decor = controller.get().getWindow().getDecorView();
        await(() -> webViewOf(decor) != null);
        idleFor(1500);
        assertTrue(shadowOf(webViewOf(decor)).getLastLoadData().data.contains("Visit the advertiser"));
        tapDone(controller);

        assertEquals(Arrays.asList("interstitialWillShow", "interstitialDidDismiss", "playedInApp"), events);
    }

    @Test
    public void splashFailureBeforeActivityIsReadyDismissesIt() throws Exception {
        start();

        VDO.requestInApp(app).loadAndDisplayAd(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 30.0);
        // No ad arrived and the splash activity has no handler yet, so VDOAdObject only sets
        // VDO.dismiss.
        await(() -> VDO.dismiss);

        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VDOWebActivity> controller = Robolectric.buildActivity(VDOWebActivity.class, intent).setup();
        idleFor(200);
        assertTrue(controller.get().isFinishing());
        // The activity is taken through pause, stop and destroy before the flag and the events are
        // checked.
        controller.pause().stop().destroy();

        // The late-created activity saw the flag, finished itself and reset the flag to false.
        assertFalse(VDO.dismiss);
        assertEquals(Arrays.asList("interstitialWillShow", "interstitialDidDismiss", "noInApp"), events);
    }
}
