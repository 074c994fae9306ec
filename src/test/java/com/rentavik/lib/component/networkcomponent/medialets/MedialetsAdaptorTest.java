/*
 * These tests drive MedialetsAdaptor through AdaptorFactory, with AdManagerService bound through
 * Robolectric. The binding is delivered on the main looper, so setParameters is refused until
 * idleFor runs. They check that a loaded banner is reported and hidden on stop, and that a banner
 * with no ad fails and stays as it is. They also check how MedialetsConfigurator turns its
 * parameters, the layout size and client targeting into BannerAdView setter calls.
 */
package com.rentavik.lib.component.networkcomponent.medialets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.idleFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.medialets.advertising.AdManagerService;
import com.medialets.advertising.BannerAdView;
import com.rentavik.lib.component.AdaptorFactory;
import com.rentavik.lib.component.IRentavikAdaptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The medialets banner through the mediation start, on the Medialets stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MedialetsAdaptorTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void bindMedialetsService() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setupService creates the service. Its binder is registered for intents aimed at
        // AdManagerService, so the adaptor's bindService connects to this instance.
        AdManagerService service = Robolectric.setupService(AdManagerService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(activity, AdManagerService.class), new ComponentName(activity, AdManagerService.class),
                service.onBind(null));
    }

    private IRentavikAdaptor adaptor() {
        IRentavikAdaptor adaptor = AdaptorFactory.createAdaptor(activity, "medialets", "slot-2");
        // The recorder adds one string per listener call, made of the call name, the network, the
        // interstitial flag and any message.
        adaptor.setAdaptorListener(testsupport.Host.recorder(events));
        // The resolved 320x50 size is where the banner's minimum width of 320 comes from.
        adaptor.setLayoutParametersResolver(() -> new ViewGroup.LayoutParams(320, 50));
        return adaptor;
    }

    /**
     * Values are Objects because "clientTargeting" takes a Map.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void bannerLoadsOnceServiceIsConnectedAndIsDismissedOnStop() {
        IRentavikAdaptor adaptor = adaptor();
        Map<String, Object> params = params("appId", "medialets-app", "slotName", "top-slot");
        // Before the looper runs, the service connection has not arrived, so the first attempt is
        // refused. The same parameters are accepted after idleFor(10).
        try {
            adaptor.setParameters(params);
            fail("refused until connected");
        } catch (IllegalArgumentException e) {
            assertEquals("Not connected to Medialets service yet. Try later.", e.getMessage());
        }
        idleFor(10);
        adaptor.setParameters(params);

        View ad = adaptor.getNewAd();
        // The ad is a ViewGroup with the banner as its first child.
        View banner = ((ViewGroup) ad).getChildAt(0);
        activity.setContentView(ad);

        assertEquals(Arrays.asList("didLoad medialets false"), events);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(320, banner.getMinimumWidth());
        // stop hides a banner that loaded; destroy then releases the adaptor.
        adaptor.stop();
        assertEquals(View.GONE, banner.getVisibility());
        adaptor.destroy();
    }

    @Test
    public void bannerWithoutAdFailsAndStopKeepsIt() {
        IRentavikAdaptor adaptor = adaptor();
        idleFor(10);
        // Without a slotName no ad is served. In that case stop neither hides the banner nor drops
        // the adaptor's mBanner reference.
        adaptor.setParameters(params("appId", "medialets-app"));

        View banner = ((ViewGroup) adaptor.getNewAd()).getChildAt(0);
        adaptor.stop();

        assertEquals(Arrays.asList("failedToLoad medialets false No ads available"), events);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertSame(banner, ((MedialetsAdaptor) adaptor).mBanner);
    }

    @Test
    public void configuratorFillsSizeFromLayoutAndTakesKeywordsFromTargeting() {
        // Each configurator needs its own idleFor before it is connected.
        MedialetsConfigurator configurator = new MedialetsConfigurator("slot-3", activity);
        idleFor(10);
        configurator.setLayoutParametersResolver(() -> new ViewGroup.LayoutParams(300, 250));
        String[] applied = new String[4];
        // Captures the value that configure passes to each of the four setters, in the slots of
        // applied.
        BannerAdView banner = new BannerAdView(activity) {
            public void setSlotKeywords(String keywords) {
                applied[0] = keywords;
            }

            public void setWidth(int width) {
                applied[1] = String.valueOf(width);
            }

            public void setHeight(int height) {
                applied[2] = String.valueOf(height);
            }

            public void setBlockedKeywords(String keywords) {
                applied[3] = keywords;
            }
        };
        Map<String, String> targeting = new HashMap<>();
        targeting.put("keyWords", "sports news weather");

        // Only the height (90) is given, so the width comes from the layout, giving 300. With
        // targeting allowed and no slotKeywords, "sports news weather" becomes
        // "sports,news,weather".
        configurator.initConfigurator(params("appId", "a", "height", "90", "allowClientTargeting", "true",
                "clientTargeting", targeting, "blockedKeywords", "casino"));
        configurator.configure(banner);
        assertEquals(Arrays.asList("sports,news,weather", "300", "90", "casino"), Arrays.asList(applied));

        // Here slotKeywords "cars" wins over the targeting words. The width 320 is given and the
        // height comes from the layout (250). Without blockedKeywords, the setter is called with
        // null and overwrites "casino".
        configurator.initConfigurator(params("appId", "a", "width", "320", "allowClientTargeting", "true",
                "clientTargeting", targeting, "slotKeywords", "cars"));
        configurator.configure(banner);
        assertEquals(Arrays.asList("cars", "320", "250", null), Arrays.asList(applied));

        MedialetsConfigurator untargeted = new MedialetsConfigurator("slot-4", activity);
        idleFor(10);
        // With no layout resolver set, width and height are 0, and disallowed targeting leaves the
        // keywords null.
        untargeted.initConfigurator(params("appId", "a", "allowClientTargeting", "false", "clientTargeting", targeting));
        untargeted.configure(banner);
        assertEquals(Arrays.asList(null, "0", "0", null), Arrays.asList(applied));
    }
}
