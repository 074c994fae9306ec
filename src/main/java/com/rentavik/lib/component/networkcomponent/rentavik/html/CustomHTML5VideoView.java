/*
 * Wrapped chrome and view clients do the work: after each page load the view client injects the
 * rentavik_* script functions, and the chrome client routes every alert message to dispatchAction.
 * A play alert builds a VideoViewPane, swaps it into the parent in place of the WebView and starts
 * the parsed path. onPrepared then starts a background thread that polls the position once a
 * second and pushes rentavik_videoDummy updates and timeupdate events through loadUrl, which posts
 * each load to the UI thread. Completion, the back key during playback, activity pause and destroy
 * each call destroyVideoView, which sets mStopped to end the polling loop and puts the WebView
 * back.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.html;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.rentavik.lib.component.networkcomponent.IActivityLifeCycleAware;
import com.rentavik.lib.component.networkcomponent.rentavik.NoForwardMediaController;
import com.rentavik.lib.component.networkcomponent.rentavik.wrapper.ChromeClientWrapper;
import com.rentavik.lib.component.networkcomponent.rentavik.wrapper.WebViewClientWrapper;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/**
 * WebView that treats JS alerts starting with "pVideo" as play commands. It swaps itself out of
 * its parent for a native VideoView pane and reports playback back to the page through
 * rentavik_videoDummy and dispatched DOM events.
 */
public class CustomHTML5VideoView extends WebView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, IActivityLifeCycleAware {

    private static final String TAG = "CustomHTML5VideoView";

    private static final LoggerExt LOG = LoggerExt.getInstance();

    private static final String PLAY = "pVideo";
    /**
     * Separator between the "pVideo" prefix and the quoted source in the alert text.
     */
    private static final String SPLITTER = "=\"";
    /**
     * Read by the polling thread and nulled on the UI thread, hence volatile.
     */
    private volatile VideoViewPane mVideoLayout;
    /**
     * Parent captured when playback starts; used later to put the WebView back in place of the
     * pane.
     */
    private ViewGroup mParent;

    /**
     * Loop flag for the polling thread; set by completion, teardown or reaching the duration.
     */
    private volatile boolean mStopped;
    /**
     * Checked inside the runnables posted by loadUrl, so loads queued before destroy() are skipped
     * when they run.
     */
    private volatile boolean mIsDestroyed;

    /**
     * Duration in milliseconds from the VideoView, with 0 replaced by 1000.
     */
    private volatile int mDuration;

    public CustomHTML5VideoView(Context context) {
        super(context);
        //allow alert events
        setWebChromeClient(new WebChromeClient());
        // This goes through the override below, which installs the page-finished hook that defines
        // the rentavik_* script functions.
        setWebViewClient(new WebViewClient());
    }

    /**
     * For `pVideo="clip.mp4"`, the split gives ["pVideo", `clip.mp4"`] and dropping the last
     * character yields clip.mp4. Only the piece after the first separator and before any second
     * one is used. With no separator, s[1] throws and the catch returns null.
     */
    private String getVideoUrl(String action) {
        String[] s = action.split(SPLITTER);
        try {
            String url;
            if (s.length < 2 || s[1].length() != 0) {
                url = s[1].substring(0, s[1].length() - 1);
            } else {
                url = null;
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Swaps the WebView out and the pane in, filling the parent; hideVideoView does the reverse.
     */
    private void showVideoView() {
        mParent.removeView(this);
        mParent.addView(mVideoLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
    }

    /**
     * One-second polling interval; an interrupt ends the wait early and is otherwise ignored.
     */
    static void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void destroy() {
        // Set before teardown so that posted loads which run afterwards do nothing.
        mIsDestroyed = true;
        destroyVideoView();
        super.destroy();
    }

    public void destroyVideoView() {
        // Set first so the polling thread exits on its next pass. hideVideoView runs before the
        // pane is dropped because it needs the pane to remove it. A repeat call finds mVideoLayout
        // null and only sets the flag.
        mStopped = true;
        hideVideoView();
        VideoView view;
        if (mVideoLayout != null) {
            view = mVideoLayout.getVView();
            view.stopPlayback();
            mVideoLayout.hideProgress();
        }
        mVideoLayout = null;
    }

    void dispatchAction(String action) {
        // Alerts without the prefix are ignored. A valid one gets a fresh pane each time, with
        // this view as both its prepared and completion listener.
        if (action.startsWith(PLAY)) {
            String videoUrl = getVideoUrl(action);
            if (videoUrl != null) {
                mVideoLayout = new VideoViewPane(getContext());
                mVideoLayout.createVideoLayout(this, this);
                // The parent is read here, while the WebView is still attached, because
                // showVideoView detaches it next.
                mParent = (ViewGroup) getParent();
                showVideoView();
                VideoView vView = mVideoLayout.getVView();
                vView.setVideoPath(videoUrl);
                // Playback is requested before preparation ends; the loading overlay stays until
                // onPrepared hides it.
                vView.start();
            }
        }
    }

    void hideVideoView() {
        if (mParent != null && mVideoLayout != null) {
            mParent.removeView(mVideoLayout);
            // The WebView is re-added only if nothing else has attached it, and it goes at the end
            // of the parent's children with default layout params.
            if (getParent() == null) {
                //may be an issue with another views:
                mParent.addView(this);
            }
        }
    }

    public boolean isPlaying() {
        return mVideoLayout != null && mVideoLayout.getVView().isPlaying();
    }

    /**
     * Posts the call to the UI thread, so it may be called from any thread.
     */
    @Override
    public void loadUrl(final String url) {
        // mIsDestroyed is checked when the runnable runs, not when it is posted.
        this.post(new Runnable() {
            
            @Override
            public void run() {
                if(!mIsDestroyed){
                    CustomHTML5VideoView.super.loadUrl(url);
                }
            }
        });
    }

    /**
     * Posts the call to the UI thread, so it may be called from any thread.
     */
    @Override
    public void loadUrl(final String url, final Map<String, String> extraHeaders) {
        this.post(new Runnable() {
            
            @Override
            public void run() {
                if(!mIsDestroyed){
                    CustomHTML5VideoView.super.loadUrl(url,extraHeaders);
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Uses the same 0-to-1000 fallback as onPrepared. The data object is set to the final time
        // before timeupdate and ended are dispatched, so handlers for those events read duration
        // == currentTime. The three loads are posted in this order.
        int duration = (mDuration == 0 ? 1000 : mDuration);
        updateDataObject(duration, duration);
        loadUrl("javascript:rentavik_dispatchTimeupdate();");
        loadUrl("javascript:rentavik_dispatchEnded();");
        mStopped = true;
        destroyVideoView();
    }

    @Override
    public void onDestroy(Activity activity) {
        destroy();
    }

    @Override
    public boolean onKey(Activity activity, int keyCode, KeyEvent event) {
        // The back key is consumed only while the video is playing, and it closes the video
        // instead of leaving the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPlaying()) {
            destroyVideoView();
            return true;
        }
        return false;
    }

    @Override
    public void onPause(Activity activity) {
        // WebView.onPause() is only available from API level 11
        if (Build.VERSION.SDK_INT > 10) {
            onPause();
        }
        // Playback is torn down on every pause; onResume does not restart it.
        destroyVideoView();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoLayout.hideProgress();
        // Reset so the new polling loop runs; a previous teardown left it true.
        mStopped = false;
        final VideoView video = mVideoLayout.getVView();
        Thread updateTimes = new Thread(new Runnable() {
            @Override
            public void run() {
                // A duration of 0 becomes 1000, so the loop below still has a positive bound.
                mDuration = video.getDuration();
                mDuration = mDuration == 0 ? 1000 : mDuration;

                updateDataObject(mDuration, 0);
                // The play event fires only after the data object holds the duration and a zero
                // position.
                loadUrl("javascript:rentavik_dispatchPlay();");
                VideoView view;
                while (!mStopped) {
                    // destroyVideoView may null mVideoLayout on the UI thread at any time, so each
                    // pass reads it once and rechecks it.
                    VideoViewPane layout = mVideoLayout;
                    if (layout != null) {
                        view = layout.getVView();
                    } else {
                        view = null;
                    }
                    if (view == null) {
                        break;
                    }
                    final int currentPosition = view.getCurrentPosition();
                    // With a duration of 60000 ms, a position of 59500 pushes an update, while
                    // 60000 stops the loop. Values are milliseconds as returned by the VideoView,
                    // and at most one timeupdate is sent per second.
                    if (currentPosition < mDuration) {
                        updateDataObject(mDuration, currentPosition);
                        loadUrl("javascript:rentavik_dispatchTimeupdate();");
                    } else {
                        mStopped = true;
                    }
                    sleep();
                }
            }
        });
        
        Utils.lowerThreadPriority(updateTimes);
        updateTimes.start();
    }

    @Override
    public void onResume(Activity activity) {
        // WebView.onResume() is only available from API level 11
        if (Build.VERSION.SDK_INT > 10) {
            onResume();
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Every client passed in, including the one from the constructor, is wrapped so that
        // alerts and console messages pass through here.
        super.setWebChromeClient(new ChromeClientWrapper(client) {
            @Override
            public void onConsoleMessage(String message, int lineNumber,
                    String sourceID) {
                LOG.logDebug(TAG, "console.log({0}, line {1})", message, lineNumber);
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LOG.logDebug(TAG, "console.log({0}, line {1})", consoleMessage.message(), consoleMessage.lineNumber());
                super.onConsoleMessage(consoleMessage);
                // Returning true marks the console message as handled.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                // Each alert message goes to dispatchAction first. Confirming the result and
                // returning true lets the script continue without the WebView's own dialog.
                dispatchAction(message);
                super.onJsAlert(view,url, message,result);
                result.confirm();
                return true;
            }
        });
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new WebViewClientWrapper(client) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // These functions expect the page to define rentavik_videoElement as the id of its
                // video element. rentavik_videoPlay sends the source through an alert with the
                // "pVideo=" prefix that getVideoUrl parses.
                view.loadUrl("javascript:function rentavik_videoPlay() {alert(\"pVideo=\"+ findVideoSrc()); return false; }");
                view.loadUrl("javascript:function rentavik_dispatchPlay() { var rentavik_evt = document.createEvent('Event'); rentavik_evt.initEvent('play', true, true); return document.getElementById(rentavik_videoElement).dispatchEvent(rentavik_evt); }");
                view.loadUrl("javascript:function rentavik_dispatchTimeupdate() { var rentavik_evt = document.createEvent('Event'); rentavik_evt.initEvent('timeupdate', true, true); return document.getElementById(rentavik_videoElement).dispatchEvent(rentavik_evt); }");
                view.loadUrl("javascript:function rentavik_dispatchEnded() { var rentavik_evt = document.createEvent('Event'); rentavik_evt.initEvent('ended', true, true); return document.getElementById(rentavik_videoElement).dispatchEvent(rentavik_evt); }");
                // Defines rentavik_videoDummy before the getters below, so they return 0 until
                // playback starts. Each page finish re-injects all of these functions.
                updateDataObject(0, 0);
                view.loadUrl("javascript:function rentavik_videoDuration() { return rentavik_videoDummy.duration; }");
                view.loadUrl("javascript:function rentavik_videoCurrentTime() { return rentavik_videoDummy.currentTime; }");
                // The match takes the first quoted src and keeps the quotes, so
                // `src="clip.mp4" type="video/mp4"` gives `"clip.mp4"`. Without a match, the
                // element's own src is used, quoted the same way.
                String videoSrc = "javascript:function findVideoSrc() {"
                        + "var rentavik_videoElementObject = document.getElementById(rentavik_videoElement);"
                        + "if (rentavik_videoElementObject) {"
                        + "var content = rentavik_videoElementObject.innerHTML,"
                        + "srcs = content.match(/src=(\"[^\"]*\")/);"
                        + "if (srcs == null || srcs.length < 2) {"
                        + "return '\"' + rentavik_videoElementObject.src + '\"';"
                        + "}"
                        + "return srcs[1]; }"
                        + "}";
                view.loadUrl(videoSrc);
            }
        });
    }

    void updateDataObject(int duration, int currentPosition) {
        // For (60000, 1500) this runs `var rentavik_videoDummy = { "duration" : 60000,
        // "currentTime" : 1500};`, replacing the global object on each call.
        loadUrl("javascript:var rentavik_videoDummy = { \"duration\" : " + duration + ", \"currentTime\" : " + currentPosition + "};");
    }

    /**
     * Stacks a VideoView and a loading overlay that stays on top until hideProgress removes it.
     */
    private static class VideoViewPane extends FrameLayout {

        private volatile VideoView mVView;
        private FrameLayout mProgressDialog;
        NoForwardMediaController mController;

        VideoViewPane(Context context) {
            super(context);
        }

        private void createLoadingView() {
            Context context = getContext();
            mProgressDialog = new FrameLayout(context);
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            mProgressDialog.addView(progressBar);
            progressBar.willNotCacheDrawing();
        }

        void createVideoLayout(MediaPlayer.OnPreparedListener preparedListener, final MediaPlayer.OnCompletionListener completionListener) {
            Context context = getContext();

            // The controller is hidden after a configuration change such as rotation.
            mVView = new VideoView(context) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    if (mController != null) {
                        mController.hide();
                    }
                }
            };
            mVView.setOnPreparedListener(preparedListener);
            // Backward-only seeking through the wrapped player control.
            mController = new NoForwardMediaController(context);
            mVView.setMediaController(mController);
            mVView.setOnCompletionListener(completionListener);

            addView(mVView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
            createLoadingView();
            // Added after the video so the overlay draws above it.
            addView(mProgressDialog, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
        }

        VideoView getVView() {
            return mVView;
        }

        void hideProgress() {
            removeView(mProgressDialog);
        }
    }
}
