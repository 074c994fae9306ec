/*
 * These tests check how CustomHTML5VideoView plays page video natively. A JavaScript alert of the
 * form pVideo="url" swaps the WebView out of its parent for a VideoView. Play, time update and end
 * are reported back to the page as javascript: URLs along with a duration/currentTime object.
 * Completion, back, pause and destroy put the page back. The overridden loadUrl records every URL,
 * and the tests assert on that record. Other tests run the injected findVideoSrc script in Rhino,
 * check that NoForwardMediaController drops forward seeks, and check which URL each click-response
 * handler opens.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.find;
import static testsupport.Host.idleFor;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rentavik.lib.component.networkcomponent.rentavik.NoForwardMediaController;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikTrackClickResponseHandler;
import com.rentavik.lib.network.beans.ResponseBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

/** Page video played natively, and the landing page of a tracked click. */
@RunWith(RobolectricTestRunner.class)
public class CustomHTML5VideoViewTest {
    private static final String CLIP = "http://127.0.0.1/clip.mp4";

    /**
     * A thread-safe list, because await polls it while the view adds URLs.
     */
    private final List<String> loaded = new CopyOnWriteArrayList<>();
    private Activity activity;
    private FrameLayout page;
    private CustomHTML5VideoView webView;

    @Before
    public void showPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        // Records each URL before passing it on, so javascript: calls can be checked even though
        // they render nothing.
        webView = new CustomHTML5VideoView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
                super.loadUrl(url);
            }
        };
        page.addView(webView);
    }

    private void alert(String message) {
        boolean[] confirmed = {false};
        // The alert must be reported as handled, and its result confirmed, for the message to
        // count.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://h/", message,
                new android.webkit.JsResult(result -> confirmed[0] = true)));
        assertTrue(confirmed[0]);
    }

    private VideoView videoView() {
        // Gives null when no VideoView is attached.
        return (VideoView) find(page, v -> v instanceof VideoView);
    }

    @Test
    public void alertPlaysVideoInPlaceOfPageAndReportsItsProgressToThePage() throws Exception {
        alert("pVideo=\"" + CLIP + "\"");

        // While the video plays, the WebView is detached from the page.
        assertEquals(null, webView.getParent());
        assertEquals(CLIP, shadowOf(videoView()).getVideoPath());
        assertTrue(webView.isPlaying());

        // With a 5000 ms duration, onPrepared first reports the dummy with currentTime 0,
        // dispatches play, and only later dispatches timeupdate.
        shadowOf(videoView()).setDuration(5000);
        webView.onPrepared(null);
        await(() -> loaded.contains("javascript:rentavik_dispatchTimeupdate();"));
        assertTrue(loaded.contains("javascript:var rentavik_videoDummy = { \"duration\" : 5000, \"currentTime\" : 0};"));
        assertTrue(loaded.indexOf("javascript:rentavik_dispatchPlay();")
                < loaded.indexOf("javascript:rentavik_dispatchTimeupdate();"));

        loaded.clear();
        // On completion, currentTime equals the duration (5000), ended is the last URL loaded, the
        // WebView is back in the page and the VideoView is gone.
        webView.onCompletion(null);

        assertEquals("javascript:rentavik_dispatchEnded();", loaded.get(loaded.size() - 1));
        assertTrue(loaded.contains("javascript:var rentavik_videoDummy = { \"duration\" : 5000, \"currentTime\" : 5000};"));
        assertSame(page, webView.getParent());
        assertEquals(null, videoView());
    }

    @Test
    public void backPauseAndDestroyCloseTheVideo() {
        // With no video playing, back returns false and is left to the activity. While a video
        // plays, menu is also passed on, but back is consumed and closes the video.
        assertFalse(webView.onKey(activity, KeyEvent.KEYCODE_BACK, null));

        alert("pVideo=\"" + CLIP + "\"");
        assertFalse(webView.onKey(activity, KeyEvent.KEYCODE_MENU, null));
        assertTrue(webView.onKey(activity, KeyEvent.KEYCODE_BACK, null));
        assertSame(page, webView.getParent());

        alert("pVideo=\"" + CLIP + "\"");
        webView.onPause(activity);
        assertSame(page, webView.getParent());

        alert("pVideo=\"" + CLIP + "\"");
        // After destroy, the VideoView is gone and a later loadUrl leaves no loaded URL on the
        // WebView, even after idling.
        webView.onDestroy(activity);
        assertEquals(null, videoView());
        loaded.clear();
        webView.loadUrl("javascript:late();");
        idleFor(10);
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void alertsWithoutAVideoUrlPlayNothing() {
        // A missing "=", a lone opening quote, or a different key each leave the page in place
        // with no video.
        for (String message : new String[] {"pVideo", "pVideo=\"", "hello=\"" + CLIP + "\""}) {
            alert(message);
            assertSame(message, page, webView.getParent());
            assertEquals(message, null, videoView());
        }
    }

    /** Runs the page's findVideoSrc() on a video element with the given inner markup and src. */
    private static String findVideoSrc(String script, String innerHtml, String src) {
        // Each enter() is paired with exit() in finally, so the Rhino context is released even if
        // the script throws.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setInterpretedMode(true);
            Scriptable scope = js.initStandardObjects();
            ScriptableObject.putProperty(scope, "innerHtml", innerHtml);
            ScriptableObject.putProperty(scope, "src", src);
            // The fake document's getElementById returns the given innerHTML and src for any id.
            // The "javascript:" prefix is cut from the injected script before it runs.
            return org.mozilla.javascript.Context.toString(js.evaluateString(scope, "var rentavik_videoElement = 'v';"
                    + "var document = {getElementById: function(id) { return {innerHTML: innerHtml, src: src}; }};"
                    + script.substring("javascript:".length()) + "; findVideoSrc();", "page", 1, null));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void pageFinishedDefinesTheScriptFunctionsThatFindTheVideo() {
        // Finishing the page injects the script functions through loadUrl.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://h/");

        assertTrue(loaded.stream().anyMatch(url -> url.startsWith("javascript:function rentavik_videoPlay()")));
        String script = loaded.stream().filter(url -> url.startsWith("javascript:function findVideoSrc()")).findFirst().get();
        // Two element shapes: a source child inside innerHTML with an empty src, or empty
        // innerHTML with src on the element. Each must yield the clip.
        String[][] elements = {{"<source src=\"" + CLIP + "\" type=\"video/mp4\">", ""}, {"", CLIP}};
        for (String[] element : elements) {
            // The script's return value goes after "pVideo=" unchanged. destroyVideoView resets
            // the view before the next shape.
            alert("pVideo=" + findVideoSrc(script, element[0], element[1]));
            assertEquals(CLIP, shadowOf(videoView()).getVideoPath());
            webView.destroyVideoView();
        }
    }

    @Test
    public void mediaControllerDropsForwardSeeks() throws Exception {
        List<Integer> seeks = new ArrayList<>();
        // The player always reports position 10000 and records every seek that reaches it.
        MediaController.MediaPlayerControl player = new VideoView(activity) {
            @Override
            public int getCurrentPosition() {
                return 10_000;
            }

            @Override
            public void seekTo(int position) {
                seeks.add(position);
            }
        };
        NoForwardMediaController controller = new NoForwardMediaController(activity);
        controller.setMediaPlayer(player);
        // Reflection reads MediaController's private mPlayer field to reach the player wrapper
        // that NoForwardMediaController installed.
        Field field = MediaController.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        MediaController.MediaPlayerControl wrapped = (MediaController.MediaPlayerControl) field.get(controller);

        // 25000 is ahead of the current position and is dropped. 10000 equals it and is also
        // dropped. Only 4000, behind it, passes through.
        wrapped.seekTo(25_000);
        wrapped.seekTo(10_000);
        wrapped.seekTo(4_000);

        assertFalse(wrapped.canSeekForward());
        assertEquals(List.of(4_000), seeks);
    }

    @Test
    public void clickResponseOpensProvidedUrlElseResponseLocation() {
        // A 302 response whose Location header points elsewhere than the landing URL.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
        response.addHeader("Location", "http://127.0.0.1/from-response");

        // When given a landing URL supplier, the script handler opens that URL instead of the
        // Location header, with NEW_TASK because it starts from the application context. That
        // intent is taken before the second handler runs, because started activities are read back
        // in order.
        new RentavikScriptTrackClickResponseHandler(activity.getApplication(), new ResponseBean.ResponseData(),
                () -> "http://127.0.0.1/landing", new ResponseBean()).handleResponse(response);
        Intent script = shadowOf(activity.getApplication()).getNextStartedActivity();
        new RentavikTrackClickResponseHandler(activity.getApplication(), new ResponseBean.ResponseData(),
                new ResponseBean()).handleResponse(response);

        assertEquals(Intent.ACTION_VIEW, script.getAction());
        assertEquals("http://127.0.0.1/landing", script.getDataString());
        assertTrue((script.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The plain handler opens the response's Location.
        assertEquals("http://127.0.0.1/from-response", shadowOf(activity.getApplication()).getNextStartedActivity()
                .getDataString());
    }
}
