/*
 * These tests check the settings and helpers that the client's jobs depend on. They cover how
 * PropertyList parses a plist and looks up dotted paths, how VDOCommons reads values from the
 * "chsettings" dictionary with their defaults and clamps, URL signing, how VDOParser reports
 * failure, and how VDOWebViewClient routes tapped links. PropertyList keeps its parsed map in the
 * static mPlistHashMap field, which every test reads and writes. The chsettings helper overwrites
 * the whole "chsettings" entry, so each assertion sees only the one key set just before it.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the client's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ElmeliaRulesTest {

    /**
     * Activities started through this context are recorded by its shadow, which is how follow()
     * reads back the intent a link produced.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after every test, because the parsed settings sit in a static field and
     * would otherwise carry over from one test to the next.
     */
    @Before
    @After
    public void clearSettings() {
        PropertyList.mPlistHashMap = null;
    }

    /**
     * Feeds the markup as UTF-8 bytes to PropertyList.parse, which fills the shared settings map.
     */
    private static void parse(String plist) {
        PropertyList.parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds a new single-key map on each call and stores it as the value of "chsettings", so any
     * key set earlier is dropped. The value keeps its Java type, and the tests depend on that: the
     * String "4" and the Integer 4 take different paths.
     */
    private static void chsettings(String key, Object value) {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put(key, value);
        PropertyList.setPropertyValueForKey("chsettings", settings);
    }

    @Test
    public void plistParsesNestedDictsArraysAndNeedsClosingTag() {
        // The markup nests a dict inside a dict, holds an integer array and a mixed array
        // containing a dict, and then has a top-level key "after". That last key checks that
        // parsing resumes correctly after the nested closing tags.
        parse("<plist><dict><key>a</key><dict><key>b</key><string>x</string><key>c</key><integer>3</integer>"
                + "<key>e</key><dict><key>f</key><string>g</string></dict></dict>"
                + "<key>nums</key><array><integer>1</integer><integer>2</integer></array><key>list</key><array><string>one</string><string>two</string>"
                + "<dict><key>d</key><string>y</string></dict></array>"
                + "<key>after</key><string>z</string></dict></plist>");

        // boLoaded is set only once a complete document has been parsed.
        assertTrue(VDO.boLoaded.get());
        assertEquals("x", PropertyList.getConfiguration("a.b"));
        assertEquals(Integer.valueOf(3), PropertyList.getConfigurationInteger("a.c"));
        // A missing middle key along a dotted path gives null, not an exception.
        assertNull(PropertyList.getConfigurationObject("a.missing.b"));
        assertEquals(Map.of("f", "g"), PropertyList.getHashConfiguration("a.e"));
        assertEquals(Arrays.asList(1, 2), PropertyList.getConfigurationObject("nums"));
        // The same integer array comes back as a List of Integer objects, or as their String forms
        // from getArrayConfiguration.
        assertArrayEquals(new String[] {"1", "2"}, PropertyList.getArrayConfiguration("nums"));
        Map<String, Object> inArray = new HashMap<>();
        inArray.put("d", "y");
        assertEquals(Arrays.asList("one", "two", inArray), PropertyList.getConfigurationObject("list"));
        assertEquals("z", PropertyList.getConfiguration("after"));

        // This document has no plist root element. Parsing it clears boLoaded and also drops the
        // earlier settings, and its own key "k" is not readable either.
        parse("<dict><key>k</key><string>v</string></dict>");

        assertFalse(VDO.boLoaded.get());
        assertNull(PropertyList.getConfiguration("after"));
        assertNull(PropertyList.getConfiguration("k"));
    }

    @Test
    public void preAppTimeOutIsClampedToTwoToTwentySecondsAndZeroMeansDefault() {
        assertEquals(5, VDOCommons.returnPreAppTimeOut());
        // Each pair is {setting, expected}. A value of 1 is raised to 2, 30 is lowered to 20, and
        // 7 is kept. A value of 0 counts as unset and gives the default of 5.
        int[][] cases = {{1, 2}, {30, 20}, {7, 7}, {0, 5}};
        for (int[] c : cases) {
            chsettings("preapptimeout", String.valueOf(c[0]));
            assertEquals("preapptimeout " + c[0], c[1], VDOCommons.returnPreAppTimeOut());
        }
        // A non-numeric string and an Integer (not a String) both fall back to 5, so only numeric
        // strings are read here.
        chsettings("preapptimeout", "soon");
        assertEquals(5, VDOCommons.returnPreAppTimeOut());
        chsettings("preapptimeout", 7);
        assertEquals(5, VDOCommons.returnPreAppTimeOut());
    }

    @Test
    public void closeButtonDelayTakesPositiveIntegerElseTwoSeconds() {
        // For "skipas" the rule is the reverse of "preapptimeout": only a positive Integer is
        // used. The value -1, the String "4" and a missing key all give 2.
        assertEquals(2, VDOCommons.showCloseButtonAfter());
        chsettings("skipas", 4);
        assertEquals(4, VDOCommons.showCloseButtonAfter());
        chsettings("skipas", -1);
        assertEquals(2, VDOCommons.showCloseButtonAfter());
        chsettings("skipas", "4");
        assertEquals(2, VDOCommons.showCloseButtonAfter());
        chsettings("other", 4);
        assertEquals(2, VDOCommons.showCloseButtonAfter());
    }

    @Test
    public void cacheHostListsAreReadAndMissingOnesGiveNull() {
        // The ArrayList is returned as a String[] in the same order. Each of the other three host
        // lists reads its own key, so each gives null.
        chsettings("cache_exclude_host_substring", new ArrayList<>(Arrays.asList("cdn", "img")));

        assertArrayEquals(new String[] {"cdn", "img"}, VDOCommons.returnCacheExcludeHost());
        assertNull(VDOCommons.returnCacheExcludeNonHost());
        assertNull(VDOCommons.returnCacheIncludeHost());
        assertNull(VDOCommons.returnCacheIncludeNonHost());
        chsettings("other", "x");
        // Once the key is gone, the result is null, not an empty array.
        assertNull(VDOCommons.returnCacheExcludeHost());
    }

    @Test
    public void adFetchTimeOutReadsStringOrNumberElseThreeSeconds() {
        // "vdoAdTO" accepts a numeric string such as "2.5", or an Integer such as 4 (read as 4.0).
        // An unparseable string and a missing key both give 3.0. The delta of 0 requires exact
        // equality.
        assertEquals(3.0, VDOCommons.returnMinAdFetchTO(), 0);
        chsettings("vdoAdTO", "2.5");
        assertEquals(2.5, VDOCommons.returnMinAdFetchTO(), 0);
        chsettings("vdoAdTO", 4);
        assertEquals(4.0, VDOCommons.returnMinAdFetchTO(), 0);
        chsettings("vdoAdTO", "soon");
        assertEquals(3.0, VDOCommons.returnMinAdFetchTO(), 0);
    }

    @Test
    public void signUrlSignsQueryBeforeTAndBlanksSignatureWithoutIt() throws Exception {
        // The expected signature is the MD5 of the query text before "&t=" followed by the fixed
        // suffix, here "a=1&b=2test string to check logging". It is written as 32 lowercase hex
        // digits; %032x restores any leading zeros that BigInteger drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("a=1&b=2test string to check logging".getBytes(StandardCharsets.UTF_8))));

        assertEquals("http://h/p?a=1&b=2&t=" + md5, VDOCommons.signUrl("http://h/p?a=1&b=2&t=[vdo_sign]"));
        assertEquals("http://h/p?a=1&b=2&t=" + md5, Elmelia.signUrl("http://h/p?a=1&b=2&t=[vdo_sign]"));
        // When nothing comes before "t=", the placeholder is replaced with an empty string instead
        // of a hash. Both signUrl entry points must agree on this.
        assertEquals("http://h/p?t=", VDOCommons.signUrl("http://h/p?t=[vdo_sign]"));
        assertEquals("http://h/p?t=", Elmelia.signUrl("http://h/p?t=[vdo_sign]"));
    }

    @Test
    public void parserFailsOnUnreadableDocumentOrMissingFormatType() {
        // One-element arrays let the lambdas hand results back. status starts as true, so
        // assertFalse also proves that each callback ran before initParser returned.
        Bundle[] result = new Bundle[1];
        boolean[] status = {true, true};
        // Markup cut off inside an attribute makes the parser report failure.
        new VDOParser().initParser(new ByteArrayInputStream("<html><meta name=".getBytes()),
                (ok, data) -> status[0] = ok);
        // A well-formed page whose only meta is vdoTitle is still reported as a failure, but the
        // bundle passed to the callback carries the title that was read.
        new VDOParser().initParser(new ByteArrayInputStream(
                "<html><meta name=\"vdoTitle\" content=\"T\"/></html>".getBytes()), (ok, data) -> {
                    status[1] = ok;
                    result[0] = data;
                });

        assertFalse(status[0]);
        assertFalse(status[1]);
        assertEquals("T", result[0].getString("vdoTitle"));
    }

    /**
     * Asserts that the client takes over the URL by returning true, then returns the next activity
     * started from the application, or null if none was started.
     */
    private Intent follow(WebView webView, String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bannerLinksStartTheirAppsAsNewTasks() {
        // The client is built on the application context, not an Activity, so the platform
        // requires every started activity to carry FLAG_ACTIVITY_NEW_TASK, and the test checks for
        // it.
        VDOWebViewClient client = new VDOWebViewClient(app, null, new Bundle(), null);
        WebView webView = (WebView) client.getChildAt(0);
        // Registers the mp4 extension so that the .mp4 link below can resolve to the video/mp4
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");

        // Each row pairs a link with the action that the intent wrapped inside the chooser must
        // use.
        String[][] choosers = {
            {"tel:5551234", Intent.ACTION_DIAL}, {"mailto:a@b.example", Intent.ACTION_SENDTO},
            {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW}};
        for (String[] link : choosers) {
            Intent chooser = follow(webView, link[0]);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(link[1], target.getAction());
            assertEquals(link[0], target.getDataString());
        }
        // An sms link is not wrapped in a chooser. It opens the messaging type and puts the number
        // after "sms:" in the "address" extra.
        Intent sms = follow(webView, "sms:5551234");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5551234", sms.getStringExtra("address"));
        Intent video = follow(webView, "http://h/clip.mp4");
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        // A "replay:" link is taken over by the client but starts nothing.
        assertNull(follow(webView, "replay:"));
    }

    @Test
    public void transparentViewLinkSwitchesToOverlayAndOtherLinksBack() {
        // A real, set-up Activity is used so that setContentView gives the client's views layout
        // params that can be measured.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VDOWebViewClient client = new VDOWebViewClient(activity, new Bundle(),
                new InterstitialHelper(activity, "interstitial", 44290));
        activity.setContentView(client);
        // The WebView is located by its type anywhere in the hierarchy.
        WebView webView = (WebView) testsupport.Host.find(client, v -> v instanceof WebView);
        WebViewClient links = shadowOf(webView).getWebViewClient();
        // The height before any link is followed is the baseline that later links must restore.
        int navigationHeight = webView.getLayoutParams().height;

        // A URL carrying vdotransparentview=true enlarges the WebView into an overlay. Any other
        // link restores the baseline height, clears ALIGN_PARENT_TOP (getRule gives 0 when a rule
        // is unset), and loads in the WebView itself.
        links.shouldOverrideUrlLoading(webView, "http://h/page?x=1&vdotransparentview=true");
        int overlayHeight = webView.getLayoutParams().height;
        links.shouldOverrideUrlLoading(webView, "http://h/other");

        assertTrue(overlayHeight > navigationHeight);
        assertEquals(navigationHeight, webView.getLayoutParams().height);
        assertEquals(0, ((RelativeLayout.LayoutParams) webView.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals("http://h/other", shadowOf(webView).getLastLoadedUrl());
    }
}
