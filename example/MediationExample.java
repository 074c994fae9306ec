/*
 * Runs the ivdopia adaptor from start to finish under Robolectric, printing each listener call so
 * the output shows the order of events. It starts a local AdServer and writes its URL into the
 * elmelia.server system property before any adaptor exists. Each adaptor comes from the ivdopia
 * helper, which makes it through AdaptorFactory, attaches the one shared printer and passes a flat
 * key/value list as parameters. The banner is attached, idled, given a finished page and tapped by
 * hand. The in-app ad is awaited as a started activity, which the test shows and closes with Done.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import adserver.AdServer;

import com.rentavik.lib.component.AdaptorFactory;
import com.rentavik.lib.component.IAdaptorListener;
import com.rentavik.lib.component.IRentavikAdaptor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Host;

/**
 * A host app under Robolectric: it gets an ivdopia banner and an ivdopia in-app ad through
 * AdaptorFactory from the ad-server stand-in and prints each listener call. It plays what a phone
 * would do: the web engine finishing the page, the tap, and starting the activity the SDK asks for.
 * Run with: mvn -q test -Dtest=MediationExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {

    /**
     * Both adaptors share this listener, so the network name and the interstitial flag are what
     * tell their lines apart.
     */
    private static final IAdaptorListener PRINTER = new IAdaptorListener() {
        public void didLoad(String network, boolean isInterstitial) {
            System.out.println("listener: didLoad(" + network + ", interstitial=" + isInterstitial + ")");
        }

        public void failedToLoad(String network, boolean isInterstitial, String message) {
            System.out.println("listener: failedToLoad(" + network + ", interstitial=" + isInterstitial + ", \""
                    + message + "\")");
        }

        public void didClick(String viewId, String network) {
            System.out.println("listener: didClick(" + viewId + ", " + network + ")");
        }
    };

    /**
     * The parameters alternate key and value: "appKey", "example-app", "adType", "inApp" gives a
     * map of two entries. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     * setParameters can throw IllegalArgumentException if the adaptor refuses the map.
     */
    private static IRentavikAdaptor ivdopia(Activity activity, String viewId, String... parameters) {
        IRentavikAdaptor adaptor = AdaptorFactory.createAdaptor(activity, "ivdopia", viewId);
        adaptor.setAdaptorListener(PRINTER);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        adaptor.setParameters(map);
        return adaptor;
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, "example-app");
        server.start();
        System.setProperty("elmelia.server", server.url());
        System.out.println("ad server stand-in on " + server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("-- ivdopia banner");
        IRentavikAdaptor banner = ivdopia(activity, "home-banner", "appKey", "example-app", "adType", "banner",
                "bannerSize", "320X48", "bannerLocation", "bottom");
        View ad = banner.getNewAd();
        activity.setContentView(ad);
        // Lets the banner's pending main-thread work run before its web view is looked for.
        Host.idleFor(100);
        WebView page = (WebView) Host.find(ad, v -> v instanceof WebView);
        // Robolectric's WebView renders nothing, so the page-finished callback is called by hand
        // through the client that the SDK installed.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (10, 10), with down time and event time both set to now, stands in
        // for the tap.
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));

        System.out.println("-- ivdopia in-app ad");
        IRentavikAdaptor inApp = ivdopia(activity, "level-end", "appKey", "example-app", "adType", "inApp");
        inApp.getNewAd();
        // The in-app ad is fetched off the main thread, so the test polls until an activity start
        // has been recorded.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("the SDK asked for " + shadowOf(activity).peekNextStartedActivity().getComponent()
                .getShortClassName() + "; the user taps Done");
        // getNextStartedActivity takes the intent that was only peeked at above, then the activity
        // is shown and closed.
        Host.tapDone(Host.show(shadowOf(activity).getNextStartedActivity()));

        // Both adaptors are destroyed before the server stops.
        banner.destroy();
        inApp.destroy();
        server.stop();
    }
}
