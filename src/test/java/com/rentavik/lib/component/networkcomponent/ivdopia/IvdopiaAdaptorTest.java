/*
 * These tests drive the ivdopia adaptor as an app would: AdaptorFactory creates it for slot
 * "slot-1", and its listener calls are recorded as strings in events. Each adaptor test first
 * starts an AdServer that knows the given keys and publishes its URL in the "elmelia.server"
 * system property, and only then creates the adaptor; tearDown stops the server. The banner and
 * in-app flows are checked both with a known key and with no keys. Further tests cover parameter
 * validation messages, the launcher intent, IvdopiaConfigurator's case-insensitive parsing, and
 * which lifecycle codes reach the listener.
 */
package com.rentavik.lib.component.networkcomponent.ivdopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.find;
import static testsupport.Host.idleFor;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import adserver.AdServer;

import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOBannerView;
import com.elmelia.client.android.VDOWebActivity;
import com.rentavik.lib.component.AdaptorFactory;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ivdopia ads through the mediation start, as an app gets them. */
@RunWith(RobolectricTestRunner.class)
public class IvdopiaAdaptorTest {
    /**
     * Used as the appKey parameter. The server knows this key only when a test passes it to
     * adaptor().
     */
    private static final String APP_KEY = "ivdopia-app";

    /**
     * A thread-safe list, so that await can poll it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private AdServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only tests that called adaptor() have a server to stop.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Reads its arguments as alternating key and value, so it needs an even count; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** The ad server stand-in, knowing the given keys, and an adaptor made as an app makes one. */
    private IRentavikAdaptor adaptor(String... knownKeys) throws Exception {
        server = new AdServer(0, knownKeys);
        server.start();
        System.setProperty("elmelia.server", server.url());
        IRentavikAdaptor adaptor = AdaptorFactory.createAdaptor(activity, "ivdopia", "slot-1");
        adaptor.setAdaptorListener(testsupport.Host.recorder(events));
        return adaptor;
    }

    /**
     * After the ad view is attached, idleFor(100) runs pending main-looper work so that the load
     * and its listener call finish before any assertion.
     */
    private View showBanner(IRentavikAdaptor adaptor) {
        adaptor.setParameters(params("appKey", APP_KEY, "adType", "banner", "bannerSize", "320x48",
                "bannerLocation", "bottom"));
        View ad = adaptor.getNewAd();
        activity.setContentView(ad);
        idleFor(100);
        return ad;
    }

    @Test
    public void bannerIsShownWrappedReportedAndTapped() throws Exception {
        View ad = showBanner(adaptor(APP_KEY));

        // The returned view wraps the VDOBannerView. With bannerLocation set to "bottom", the
        // banner is pinned with ALIGN_PARENT_BOTTOM.
        View banner = find(ad, v -> v instanceof VDOBannerView);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        WebView webView = (WebView) find(ad, v -> v instanceof WebView);
        // Calling onPageFinished by hand completes the banner's load. The ACTION_UP at (5, 5) then
        // counts as a tap.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        long now = SystemClock.uptimeMillis();
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));

        // A banner load reports interstitial as false, and a click reports the slot id.
        assertEquals(Arrays.asList("didLoad ivdopia false", "didClick slot-1 ivdopia"), events);
    }

    @Test
    public void bannerWithoutAdFailsToLoad() throws Exception {
        showBanner(adaptor());

        // The trailing space reflects an empty failure message after the interstitial flag.
        assertEquals(Arrays.asList("failedToLoad ivdopia false "), events);
    }

    @Test
    public void inAppAdIsShownAndLoadedWhenClosed() throws Exception {
        IRentavikAdaptor adaptor = adaptor(APP_KEY);
        adaptor.setParameters(params("appKey", APP_KEY, "adType", "inApp"));

        // An in-app ad returns no view because it opens its own activity. didLoad with
        // interstitial true is reported only after that activity is shown and its done control is
        // tapped.
        assertNull(adaptor.getNewAd());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        testsupport.Host.tapDone(testsupport.Host.show(shadowOf(activity).getNextStartedActivity()));

        assertEquals(Arrays.asList("didLoad ivdopia true"), events);
    }

    @Test
    public void inAppWithoutAdFailsToLoad() throws Exception {
        IRentavikAdaptor adaptor = adaptor();
        adaptor.setParameters(params("appKey", APP_KEY, "adType", "inApp"));

        // On failure, no activity is started and the message is empty.
        assertNull(adaptor.getNewAd());
        await(() -> !events.isEmpty());

        assertEquals(Arrays.asList("failedToLoad ivdopia true "), events);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void parametersAreRefusedWithTheConfiguratorsMessage() throws Exception {
        IRentavikAdaptor adaptor = adaptor(APP_KEY);
        // Each row holds the expected message, then the key/value pairs to pass. Row four shows
        // that "320X48" with an uppercase X passes the size check, while "728x90" in row three is
        // refused with the same null message as a missing size. "middle" is refused as a location.
        String[][] refused = {
            {"appKey can not be null", "adType", "banner", "bannerSize", "320X48", "bannerLocation", "top"},
            {"adType can not be null", "appKey", APP_KEY},
            {"If adType is banner, then bannerSize can not be null", "appKey", APP_KEY, "adType", "banner",
                "bannerSize", "728x90", "bannerLocation", "top"},
            {"If adType is banner, then bannerLocation can not be null", "appKey", APP_KEY, "adType", "banner",
                "bannerSize", "320X48", "bannerLocation", "middle"}};
        for (String[] c : refused) {
            try {
                // Drops the message so that only the key/value pairs remain.
                adaptor.setParameters(params(Arrays.copyOfRange(c, 1, c.length)));
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[0], e.getMessage());
            }
        }
    }

    @Test
    public void launcherSourceTargetsAdActivityAndReportsLaunchFailures() throws Exception {
        IRentavikAdaptor adaptor = adaptor(APP_KEY);
        adaptor.setParameters(params("appKey", APP_KEY, "adType", "inApp"));
        // The adaptor itself implements IActivityLauncherSource.
        IActivityLauncherSource launcher = (IActivityLauncherSource) adaptor;

        Intent intent = launcher.getIntent();
        launcher.onFailToLaunch("no window");
        launcher.onActivityNotFound("not declared");

        assertEquals(VDOWebActivity.class.getName(), intent.getComponent().getClassName());
        // Both launch failures turn into failedToLoad with interstitial true, and each carries the
        // message it was given.
        assertEquals(Arrays.asList("failedToLoad ivdopia true no window", "failedToLoad ivdopia true not declared"),
                events);
    }

    @Test
    public void configuratorReadsTypesSizesAndLocationsInAnyCase() {
        // adType and bannerLocation are matched ignoring case. bannerSize is returned exactly as
        // given.
        IvdopiaConfigurator configurator = new IvdopiaConfigurator();

        configurator.initConfigurator(params("appKey", APP_KEY, "adType", "BANNER", "bannerSize", "300x250",
                "bannerLocation", "TOP"));
        assertFalse(configurator.isInterstitial());
        assertEquals("300x250", configurator.getBannerSize());
        assertEquals(Integer.valueOf(IvdopiaConfigurator.BANNER_LOCATION_TOP_VALUE), configurator.getBannerLocation());

        configurator.initConfigurator(params("appKey", APP_KEY, "adType", "Banner", "bannerSize", "320x75",
                "bannerLocation", "Bottom"));
        // "Bottom" maps to location 1.
        assertEquals(Integer.valueOf(1), configurator.getBannerLocation());

        // Each initConfigurator call starts over: an in-app setup leaves size and location null,
        // even after the banner setup before it.
        configurator.initConfigurator(params("appKey", APP_KEY, "adType", "INAPP"));
        assertTrue(configurator.isInterstitial());
        assertNull(configurator.getBannerSize());
        assertNull(configurator.getBannerLocation());
    }

    @Test
    public void lifecycleAdaptorMapsCodesToListenerCalls() {
        List<String> calls = new CopyOnWriteArrayList<>();
        // A dynamic proxy records the name of each listener method that gets called.
        VDO.AdEventListener listener = (VDO.AdEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VDO.AdEventListener.class}, (proxy, method, args) -> calls.add(method.getName()));
        IvdopiaLifecycleAdaptor lifecycle = new IvdopiaLifecycleAdaptor(listener, "slot-1");

        lifecycle.displayedBanner(null);
        lifecycle.playedInApp(null);
        lifecycle.playedPreApp(null);
        lifecycle.noBanner(null);
        lifecycle.noInApp(null);
        lifecycle.noPreApp(null);
        // The fail and success callbacks, called with null or with 0xAD04, make no listener call.
        // The expected list is exactly the other eight calls, in the order they were made.
        lifecycle.invokeFailImpl(null);
        lifecycle.invokeFailImpl(0xAD04);
        lifecycle.invokeSuccessImpl(0xAD04);
        lifecycle.bannerTapStarted(null);
        lifecycle.interstitialWillShow(null);

        assertEquals(Arrays.asList("displayedBanner", "playedInApp", "playedPreApp", "noBanner", "noInApp",
                "noPreApp", "bannerTapStarted", "interstitialWillShow"), calls);
    }
}
