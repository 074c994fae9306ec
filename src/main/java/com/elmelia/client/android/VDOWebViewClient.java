/*
 * Hosts an ad in a WebView inside a RelativeLayout, either as a banner (built from a Context) or
 * as an interstitial (built from an Activity and a settings Bundle). The interstitial constructor
 * reads its settings, starts in overlay mode (full screen with a close button) or navigation mode
 * (top bar with Done button and progress above a shorter web view), then slides the layout in and
 * reports to the helper when done. Link taps pass through one WebViewClient that launches intents
 * for special schemes and, for interstitials, switches between the two modes by a query flag.
 * Banner taps mark the next loadUrl as a click, which is sent to the banner view instead of
 * loading. The Done and close buttons both run exitFromActivity, whose exit animation ends by
 * destroying the web view and notifying the listener. setWebViewLayout must run before
 * createTopBarLayout or addCloseButton, since it fills the screen metrics they read.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Represents the WebViewClient which handles all the behaviour of the webview
 * it presents, based on whether it is a full screen ad, interstitial or a
 * banner.
 */
class VDOWebViewClient extends RelativeLayout implements
        AsyncImageLoader.AsyncImageCallback {

	
	
	/*
	 * New Animation for ad experience 
	 * appear() : Load ad into view
	 * disappear() : Remove ad
	 * animateToTransparentLayout : Have full screen ad as overlay
	 * animateToNavigationLayout : Make ad open up a browser window type ui
	 * 
	 *  
	 * */
	private final int viewstateBanner = 0;
	/**
	 * viewstateOverlay is the full-screen layout with a close button; viewstateNavigation is the
	 * layout with the top bar above a shortened web view.
	 */
	private final int viewstateOverlay = 1;
	private final int viewstateNavigation = 2;
	/**
	 * The banner constructor sets viewstateBanner, createAdExperience sets the starting
	 * interstitial mode, and the animateTo methods change it only when coming from the other
	 * interstitial mode.
	 */
	private int viewState;

	
	
	/**
	 * Created lazily by animateTopBar and nulled by destroy; the delayed Done-button task checks
	 * it for null before adding to it.
	 */
	private RelativeLayout topBar;

	private ProgressBar pb;



	/**
	 * Set only by the banner constructor; intent launches in setupWebView fall back to it, with
	 * FLAG_ACTIVITY_NEW_TASK, when activity is null.
	 */
	private Context ctx;
	String adFormat = null;
	private LayoutParams topBarLayoutParams, baseLayoutParams,
			webViewLayoutParams, doneButtonLayout, closeButtonLayout;
	/**
	 * Set only by the interstitial constructor; its window metrics size the web view, top bar and
	 * fallback close button.
	 */
	private Activity activity;

	private int skipBtnLoc;
	private int navBarLocation;
	private double bgAlpha;
	/**
	 * Delay in seconds before the Done and close buttons are added; multiplied by 1000 for
	 * postDelayed, so 5 gives 5000 ms.
	 */
	int skipAfter = 0;
	private String BarTitle;
	private int animationID;
	/**
	 * Stored by showAppearanceAnimation so exitFromActivity runs the matching exit; only 0 has an
	 * animation, and for other values both methods do nothing.
	 */
	int animationOption;

	private Button doneButton, btnClose;
	/**
	 * Slots of the top bar; setupTopBar fills them with the Done button and progress bar only
	 * while they are still null.
	 */
	private View topLeft, topRight;
	private WebView webView;
	/**
	 * Filled by setWebViewLayout; createTopBarLayout and addCloseButton read it, so
	 * setWebViewLayout must have run first.
	 */
	private DisplayMetrics metrics;

	/**
	 * 7.5% of the screen height, e.g. 1920 px gives 144; updateWebViewArea adds or subtracts it
	 * when the bar hides or shows.
	 */
	private int topBarheight;
	private int statusBarHeight;
	/**
	 * Starts from the vdoTransparentView setting to choose the first mode; isOverlay overwrites it
	 * for every link it checks.
	 */
	private Boolean isTransparent = false;

	/**
	 * Set once the close button is in the layout; onImageReceived ignores images that arrive after
	 * that.
	 */
	boolean boButtonAdded;
	Bundle interstitialData;
	
	/**
	 * Set on touch-up in the banner web view so the next loadUrl is treated as a click and
	 * diverted, not loaded.
	 */
	boolean boBannerClick=false;
	/**
	 * Ensures displayedBanner is called only for the first page that finishes loading.
	 */
	boolean boMessagePublished =false;

	/**
	 * Creator for setting up webview for interstitial
	 * 
	 * @param theActivity
	 *            :- Activity in which the UI is added
	 * @param bData
	 *            :- Bundle for fetching info
	 * @param helper
	 *            :- ActivityHelper to pass callbacks
	 */
	public VDOWebViewClient(Activity theActivity, Bundle bData,
			ActivityHelper helper) {
		super(theActivity);
		activity = theActivity;
		// Other code compares adFormat case-insensitively with "Banner", so this value selects
		// interstitial behaviour.
		adFormat = new String("interstitial");
		this.helper = helper;
		// A copy of the caller's bundle; it is what onEnterAnimationEnd later receives.
		interstitialData = new Bundle(bData);
		baseLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Settings must be read before createAdExperience, which uses isTransparent to pick the
		// mode and skipAfter to delay the buttons.
		loadPreferenceData(bData);
		createAdExperience();
		// The helper must implement animationEndListener or this cast throws ClassCastException;
		// animation 0 slides the layout in and calls onEnterAnimationEnd at its end.
		this.showAppearanceAnimation(0, (animationEndListener) this.helper);

	}
	/**
	 * Copy of the banner data; a banner click adds the clicked URL under "clickurl" and sends the
	 * bundle to the banner view.
	 */
	Bundle bannerAdData=null;

	/**
	 * <code>showAppearanceAnimation</code> shows the start animation of ad.
	 * @param animationNumber
	 * @param listener Listener to be notified in case there is change in view positions.
	 */
	public void showAppearanceAnimation(int animationNumber, final animationEndListener listener) {
		// Stored even for numbers with no animation, so a later exit also does nothing for them.
		animationOption = animationNumber;
		switch (animationNumber) {
		case 0: {
			appear(0f, 1f, 0f, 0f, 0.5f, 0.5f, 0.5f, 1000, true, listener);
			break;
		}

		default: {
			break;
		}
		}
	}

	public VDOWebViewClient(Context aContext,
			LayoutParams layoutParams, Bundle adData, VDOBannerView bannerView) {
		super(aContext);
		adFormat = new String("banner");	
		this.ctx = aContext;
		// Without caller layout params the web view fills this layout.
		if (layoutParams != null) {
			webViewLayoutParams = layoutParams;
		} else {
			webViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
		bannerAdData = new Bundle(adData);
		viewState = viewstateBanner;
		// aContext is typed Context, so the banner overload of createWebView is chosen; the
		// interstitial path passes an Activity and gets the other one.
		createWebView(aContext);
		setupWebView();
		addView(webView, webViewLayoutParams);
		webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		this.setId(1233);
	}

	/**
	 * isUrl chooses loadUrl, which runs the web view subclass's override, or loadData, which takes
	 * the string as HTML.
	 */
	public void loadAdData(String data, boolean isUrl) {
		if (isUrl) {
			webView.loadUrl(data);
		} else {
			webView.loadData(data, "text/html", "UTF-8");
		}
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	/**
	 * <code> removeOverlayLayout</code> removes the overlay into navigation
	 * 
	 */
	private void removeOverlayLayout() {
		// The top bar is created if needed before updateWebViewArea(false) reads topBar's id to
		// place the web view below it.
		animateCloseButton(false);
		animateTopBar(true, true);
		updateWebViewArea(false, true);
	}

	private void setWebViewLayout(Boolean fullScreen) {
		// Full screen: height is screen minus status bar with a top margin of the status bar, e.g.
		// 1920 and 50 give 1870 at margin 50; otherwise the top bar is also subtracted, giving
		// 1920 - 50 - 144 = 1726.
		statusBarHeight = VDOCommons.findStatusBarHeight(activity);

		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (fullScreen) {
			webViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
					metrics.heightPixels - statusBarHeight);
			webViewLayoutParams.topMargin = statusBarHeight;
		} else {
			// Called before the height below is computed because it sets topBarheight from the
			// metrics just read.
			createTopBarLayout();
			webViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
					metrics.heightPixels
							- statusBarHeight - topBarheight);
		}
	}

	/**
	 * <code>createTopBarLayout()</code> initializes the Layout Params for the
	 * top bar view.
	 */
	void createTopBarLayout() {
		// The cast truncates, e.g. 1000 px gives 75.
		topBarheight = (int) (metrics.heightPixels * 0.075);
		topBarLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				topBarheight);
		// Places the bar just below the status bar.
		topBarLayoutParams.topMargin = statusBarHeight;
	}

	/**
	 * <code>createAdExperience()</code> starts the interstitial either as an
	 * overlay or as a navigation view.
	 */
	private void createAdExperience() {
		// Only the starting mode is chosen here; later links can switch it through
		// shouldOverrideUrlLoading.
		if (startWithOverlay()) {
			viewState = viewstateOverlay;
			transformInTransparentOverlay();
		} else {
			viewState = viewstateNavigation;
			transformInNavigationView();
		}
	}

	private void transformInNavigationView() {
		createNavigationControls();
		animateToNavigationLayout();
	}

	private void transformInTransparentOverlay() {
		createFullPageControls();
		animateToTransparentLayout();
	}

	
	/**
	 * <code>createNavigationControls()</code> creates the navigation view of the ad.
	 */
	private void createNavigationControls() {
		// setWebViewLayout(false) prepares metrics and topBarLayoutParams, and animateTopBar
		// creates the bar and sets its id before the BELOW rule reads it.
		setWebViewLayout(false);
		createWebView(activity);
		setupWebView();
		animateTopBar(true, true);
		webViewLayoutParams.addRule(BELOW, topBar.getId());
		addView(webView, webViewLayoutParams);
		webView.setBackgroundColor(Color.BLACK);
		this.setId(1232);
	}

	/**
	 * <code>createFullPageControls()</code> creates the full screen view of the
	 * ad.
	 */
	private void createFullPageControls() {
		// Full screen sizing leaves topBarLayoutParams unset; animateTopBar creates it if the ad
		// later switches to navigation.
		setWebViewLayout(true);
		createWebView(activity);
		setupWebView();
		addView(webView, webViewLayoutParams);
		webView.setBackgroundColor(Color.BLACK);
		this.setId(1233);
		// Close button - Hence shown on full page view
		setUpCloseButton();
	}
	/**
	 * For option 0 the layout slides down and, at the end, this layout is cleared, the web view
	 * destroyed and onExitAnimationEnd(true) called; exceptions are only logged.
	 */
	void exitFromActivity(final animationEndListener listener) {
		try {

			switch (animationOption) {
			case 0: {

				disappear(0f, 0f, 0f, 1f, 0.5f, 0.5f, 0.5f, 500, false, this,
						listener);
				break;
			}
			default: {
				break;
			}
			}

		}
		catch(Exception e) {
			Elmelia.VLog.d(this, "Exception in exitFromActivity "+e);
		}
	}

	public void forceAndAbortActiveActivity() {
		// Same teardown as the end of disappear, done at once with no animation; the helper must
		// implement animationEndListener.
		removeAllViews();
		destroy();
		((animationEndListener) helper).onExitAnimationEnd(true);
	}

	/**
	 * <code>createWebView()</code> initializes the WebView used for the
	 * interstitial.
	 * 
	 * @param ctx
	 */
	private void createWebView(Activity ctx) {
		// Create the web view.
		webView = new WebView(ctx) {
			// Each load first clears what the interstitial web view shows.
			@Override
			public void loadUrl(String url) {
				clearView();
				super.loadUrl(url);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return super.onTouchEvent(ev);
			}
		};
	}
	/**
	 * <code>createWebView()</code> initializes the WebView used for the
	 * banner.
	 * 
	 * @param ctx
	 */
	private void createWebView(Context ctx) {
		// Create the web view.
		webView = new WebView(ctx) {

			// Without a prior touch-up the URL loads normally. After one, unless an ad is reported
			// as playing, the URL goes into bannerAdData under "clickurl", the banner view enters
			// the expanded state and receives message 4; if an ad is playing, the URL is dropped
			// and the flag stays set. bannerView must have been set through setEventListener.
			@Override
			public void loadUrl(String url) {
				if (boBannerClick) {
					if (!VDOCommons.checkIfAdIsPlaying(true)) {
					Message expandMsg = new Message();
					expandMsg.what = 4;
					bannerAdData.putString("clickurl", url);
					expandMsg.setData(bannerAdData);
					bannerView.setExpandState(true);
						bannerView.sendMessage(expandMsg);
						boBannerClick = false;
					}
				} else {
				super.loadUrl(url);
				}

			} 

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					// Any touch-up counts, so the next loadUrl after a tap is treated as its
					// click.
					boBannerClick = true;
					// In order to Discriminate between touch event and click
					// event
					break;
				}
				return super.onTouchEvent(ev);
			}
		};
	}
	/**
	 * <code>createProgressBar()</code> initializes the ProgressBar to be used
	 * to display the load status of the page.
	 */
	private void createProgressBar() {
		// 30 by 30 pixels and invisible until onProgressChanged reports progress below 100.
		pb = new ProgressBar(activity);
		LayoutParams pbLayout = new LayoutParams(
				30,
				30);
		pb.setLayoutParams(pbLayout);
		pb.setIndeterminate(true);
		pb.setClickable(false);
		pb.setVisibility(View.INVISIBLE);
	}

	/**
	 * <code>createDoneButton()</code> initializes the Done button which is
	 * placed on top in the default bar for interstitial.
	 */
	private void createDoneButton() {
		doneButton = new Button(activity);
		doneButton.setText("Done");
		doneButton.setTextSize(12.0f);
		// Vertical gradient with rounded corners; the pressed drawable below uses the same two
		// colours in reverse order.
		int[] grad_colors = { -1434804758, -1440455714 };
		GradientDrawable grad_drawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, grad_colors);
		grad_drawable.setCornerRadius(10f);
		GradientDrawable grad_pressed_drawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						-1440455714, -1434804758 });
		grad_pressed_drawable.setCornerRadius(10f);
		// Using state _pressed drawable to do the gradient effect inside out.
		StateListDrawable stateList = new StateListDrawable();
		int[] enabled_state_pressed = { android.R.attr.state_pressed };
		int[] default_state = {};
		// A state list uses the first entry that matches, so the pressed state must come before
		// the empty set, which matches every state.
		stateList.addState(enabled_state_pressed, grad_pressed_drawable);
		stateList.addState(default_state, grad_drawable);
		doneButton.setBackgroundDrawable(stateList);
		doneButton.setPadding(10, 0, 10, 0);
		doneButton.setTextColor(Color.WHITE);
		doneButton.setClickable(true);
		
		doneButton.setFocusable(true);
		doneButton.setFocusableInTouchMode(true);
		doneButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
					// The helper must implement animationEndListener for this cast to succeed.
					exitFromActivity((animationEndListener) helper);
			}
		});
	}

	/**
	 * <code>addDoneButton()</code> adds the left top bar view after
	 * <code>skipAfter</code> seconds.
	 */
	private void addDoneButton() {
		// Params are built and focus requested only the first time.
		if (doneButtonLayout == null) {
			doneButtonLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			doneButtonLayout.setMargins(10, 4, 0, 4);
			doneButtonLayout.addRule(CENTER_VERTICAL);
			doneButton.requestFocus();
		}
		// The Done button appears skipAfter seconds later, e.g. 3 posts at 3000 ms, and only if
		// topBar was not nulled by destroy meanwhile.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (topBar != null)
					topBar.addView(topLeft, doneButtonLayout);
			}
		}, skipAfter * 1000);
	}

	/**
	 * <code>setupTopBar()</code> initializes the top bar for interstitial like
	 * done button on left, title and progressBar on the right.
	 */
	private void setupTopBar() {
		// The progress bar and Done button must exist before they fill the empty slots below.
		createProgressBar();
		createDoneButton();
		topBar = new RelativeLayout(activity);
		// Placing pb in the topRight corner initially
		if (topRight == null) {
			topRight = pb;
		}
		if (topLeft == null) {
			topLeft = doneButton;
		}
		int[] grad_colors = { -10855846, -16645630 };
		GradientDrawable grad_drawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, grad_colors);
		topBar.setBackgroundDrawable(grad_drawable);
		
		addTopBarViews();
	}

	/**
	 * <code>addTopBarViews()</code> adds the done button, title and progress
	 * bar to the top bar based on their layout params.
	 */
	private void addTopBarViews() {

		// Copies the progress bar's 30 by 30 params so it keeps its size while gaining the
		// right-aligned rules.
		LayoutParams tpLayoutParams = new LayoutParams(
				topRight.getLayoutParams());
		tpLayoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
		tpLayoutParams.addRule(CENTER_IN_PARENT);
		topBar.addView(topRight, tpLayoutParams);

		TextView title = new TextView(activity);
		title.setText(BarTitle);

		// TextView Params
		LayoutParams textLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(CENTER_IN_PARENT);
		topBar.addView(title, textLayoutParams);
		// The Done button is added after skipAfter seconds, not with the title and progress bar.
		addDoneButton();
	}

	/**
	 * <code>setupWebView()</code> sets up the web View for basic setting and
	 * loading.
	 * 
	 * @return void
	 */
	private void setupWebView() {

		// Starts with empty history and cache, JavaScript on and no zoom controls; wide viewport
		// with initial scale 1 starts the page zoomed out.
		webView.clearHistory();
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setInitialScale(1);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setUseWideViewPort(true);

		// Every URL is consumed (true is returned); only the final branch loads it, through
		// view.loadUrl. Prefixes are tested in order: replay, tel, mailto, geo:0,0?q=, sms, then
		// any other URL.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("replay:")) {
					// replay: links are consumed without loading
				} else if (url.startsWith("tel:")) {
					// For making phone calls
					Elmelia.VLog.d(this, "Launching dialer for " + url);
					// From an Activity the chooser starts in its task; from the banner's plain
					// Context, Android needs FLAG_ACTIVITY_NEW_TASK to start an activity.
					Intent i = Intent.createChooser(new Intent(Intent.ACTION_DIAL,
							Uri.parse(url)), "Choose Dialer");

					if (activity != null) {
						activity.startActivity(i);
					} else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
					}

				} else if (url.startsWith("mailto:")) {
					// For launching mailer
					Elmelia.VLog.d(this, "Launching mailer for " + url);
					Intent i = Intent.createChooser(new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url)), "Send Message");

					if (activity != null) {
						activity.startActivity(i);
					} else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
					}
				} else if (url.startsWith("geo:0,0?q=")) {
					// For launching a maps application.
					Elmelia.VLog.d(this, "Launching app for " + url);
					Intent i = Intent.createChooser(new Intent(Intent.ACTION_VIEW,
							Uri.parse(url)), "Choose Viewer");

					if (activity != null) {
						activity.startActivity(i);
					} else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
					}
				} else if (url.startsWith("sms")) {
					// For launching sms application view.
					Elmelia.VLog.d(this, "Launching sms app for " + url);
					// The prefix also matches smsto:; the address is everything after the first
					// colon, e.g. "sms:12345" gives "12345".
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.putExtra("address",
							url.substring(url.indexOf(":") + 1));
					i.setType("vnd.android-dir/mms-sms");

					if (activity != null) {
						activity.startActivity(i);
					} else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
					}
				} else {
					// Check for mimeType before loading data
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(
									MimeTypeMap.getFileExtensionFromUrl(url));
					// The type comes from the URL's file extension, e.g. ".mp4" gives video/mp4;
					// it is null when the extension is missing or unknown.
					Elmelia.VLog.d(this, "URL = " + url + "\tMIMETYPE = "
							+ mimeType);
					// Video URLs go to an external viewer and are not loaded. Otherwise an
					// interstitial switches to overlay when the query carries the transparent flag
					// and to navigation when not, each only if not already there; banners never
					// switch.
					if (!handleMimeType(url, mimeType)){
						if (!(adFormat.equalsIgnoreCase("Banner"))) {
							if (isOverlay(url)) {
								if (viewState != viewstateOverlay) {
									animateToTransparentLayout();
								}
							} else {
								if (viewState != viewstateNavigation) {
									animateToNavigationLayout();
								}
							}
						}
						// This goes through the subclass's loadUrl, so on a banner a link followed
						// after a tap becomes an expand message.
						view.loadUrl(url);
					}
				}
				return true;

			}

			private boolean handleMimeType(String url, String mimeType) {
				boolean handleMimeType = false;
				// Only video/ types are handled here; any other or null type returns false so the
				// caller loads the URL.
				if (mimeType != null && mimeType.startsWith("video/")) {
					Elmelia.VLog.d(this, "Launching VIEW for video URL...");
					Intent appLauncher = new Intent(Intent.ACTION_VIEW);
					appLauncher.setDataAndType(Uri.parse(url), mimeType);
					if (activity != null) {
						activity.startActivity(appLauncher);
					} else {
						appLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(appLauncher);
					}
					handleMimeType = true;
				}
				return handleMimeType;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Notify the banner view once the page has loaded
				if (adFormat.equalsIgnoreCase("Banner") &&  !boMessagePublished ) {
					boMessagePublished = true;
					bannerView.displayedBanner();
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Elmelia.VLog.d(this, "onReceivedError in webview code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// In navigation mode the progress bar shows below 100 and hides at 100, and
				// showing also makes the top bar visible; with topRight still null, as on banners,
				// nothing happens.
				if (topRight instanceof ProgressBar) {
					if (progress == 100) // Hide the progress bar once loaded
						((ProgressBar) topRight).setVisibility(View.INVISIBLE);
					else {
						// Display it again while a page is loading
						topBar.setVisibility(View.VISIBLE);
						((ProgressBar) topRight).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * <code>animateTopBar</code> slides the top bar in or out, creating it
	 * first if needed.
	 * 
	 */
	public void animateTopBar(boolean show, boolean animation) {
		// The bar is built and added only once; later shows only replay the slide from 100 px
		// above over 700 ms. Hiding only slides it 100 px up and fillAfter holds it there; it is
		// not removed or made invisible.
		if (show) {
			if (topBar == null) {
				setupTopBar();
				// Null when the ad started as an overlay, because full-screen sizing skips
				// createTopBarLayout.
				if (topBarLayoutParams == null) {
					createTopBarLayout();
				}
				addView(topBar, topBarLayoutParams);
			}
			if (animation) {
				TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f,
						-100.0f, 0.0f);
				ta.setDuration(700L);
				ta.setFillAfter(true);
				topBar.startAnimation(ta);
			}
		} else {
			if (animation) {
				TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f,
						0.0f, -100.0f);
				ta.setDuration(700L);
				ta.setFillAfter(true);
				topBar.startAnimation(ta);
			}
		}
		// The hide path needs topBar to exist already, since it is used without a null check.
		topBar.setId(18);
	}

	private void animateToTransparentLayout() {
		// The state changes before the layout does; a call while already in overlay does nothing.
		if (viewState == viewstateNavigation) {
			viewState = viewstateOverlay;
			removeNavigationLayout();
		}
	}
	
	private void animateToNavigationLayout() {
		// Does nothing unless the current state is overlay, so repeated calls are harmless.
		if (viewState == viewstateOverlay) {
			removeOverlayLayout();
			viewState = viewstateNavigation;
		}
	}
	
	private void removeNavigationLayout() {
		// Order: bar slides out, close button slides in, and the web view grows by the bar height
		// to full screen.
		animateTopBar(false, true);
		animateCloseButton(true);
		updateWebViewArea(true, true);
	}
	
	/**
	 * <code>animateCloseButton()</code> decides whether the close button is to
	 * be shown or not.
	 */
	private void animateCloseButton(boolean show) {
		// With no button yet, setUpCloseButton creates one and schedules addCloseButton, which
		// calls back here with true to slide it in.
		if (btnClose != null) {
			if (show) {
				btnClose.setVisibility(View.VISIBLE);
				TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f,
						-100.0f, 0.0f);
				ta.setDuration(700L);
				ta.setFillAfter(true);
				btnClose.startAnimation(ta);
			} else {

				TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, 0.0f,
						-100.0f);
				ta.setDuration(700L);
				ta.setFillAfter(true);
				btnClose.startAnimation(ta);
				// At the end of the slide-out the button is also made invisible, since fillAfter
				// only keeps it translated.
				ta.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {

						btnClose.setVisibility(View.INVISIBLE);
					}
				});
			}
		} else {
			setUpCloseButton();
		}

	}

	/**
	 * <code>setUpCloseButton()</code> initializes the close button we need to
	 * show for an overlay ad.
	 * 
	 */
	private void setUpCloseButton() {
		// A new button replaces any previous one on every call.
		btnClose = new Button(activity);
		btnClose.setFocusable(true);
		btnClose.setFocusableInTouchMode(true);
		btnClose.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
					exitFromActivity((animationEndListener) helper);

			}
		});
		// With no cached image an async download starts and its result arrives in onImageReceived;
		// if it hasn't arrived when the delay ends, addCloseButton draws a text fallback.
		if (VDO.closeButtonImage == null) {
			new AsyncImageLoader("http://cdn.example/assets/closeButton.png", this);
		} else {
			Bitmap bit = VDO.closeButtonImage;
			Drawable d = new BitmapDrawable(bit);
			btnClose.setBackgroundDrawable(d);
			// The button takes the cached bitmap's exact size, below the status bar, at the left.
			closeButtonLayout = new LayoutParams(bit.getWidth(), bit.getHeight());
			closeButtonLayout.topMargin = statusBarHeight;
			closeButtonLayout.addRule(ALIGN_PARENT_LEFT);
		}
		Handler handler = new Handler();
		// Added only after skipAfter seconds, like the Done button.
		handler.postDelayed(new Runnable() {
			public void run() {
					addCloseButton();
			}
		}, skipAfter * 1000);
	}
	private void addCloseButton() {
		if (btnClose != null) {
			if (closeButtonLayout==null ) {
				// Fallback size is 9% of width by 6% of height, e.g. 1080 by 1920 gives 97 by 115.
				int width = (int) (metrics.widthPixels * 0.09);
				int height = (int) (metrics.heightPixels * 0.06);
				int[] grad_colors = { -1442840576,
						-1442840576 };

				GradientDrawable grad_drawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, grad_colors);
				grad_drawable.setCornerRadius(5f);
				GradientDrawable grad_pressed_drawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								-1442840575,
								-1442840575 });
				grad_pressed_drawable.setCornerRadius(5f);

				// Using state _pressed drawable to do the gradient effect inside out.
				StateListDrawable stateList = new StateListDrawable();
				int[] enabled_state_pressed = { android.R.attr.state_pressed };
				int[] default_state = {};
				stateList.addState(enabled_state_pressed, grad_pressed_drawable);
				stateList.addState(default_state, grad_drawable);
				btnClose.setBackgroundDrawable(stateList);
				btnClose.setTextColor(Color.RED);
				btnClose.setText("X");
				btnClose.setTextSize(12.0f);
				btnClose.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						exitFromActivity((animationEndListener) helper);

					}
					
				});
				LayoutParams fallbackLayout = new LayoutParams(width, height);
				fallbackLayout.addRule(ALIGN_PARENT_LEFT);
				fallbackLayout.topMargin = statusBarHeight;
				// Same position rules as the image layout: left-aligned, below the status bar.
				addView(btnClose, fallbackLayout);	
			} else {
				addView(btnClose, closeButtonLayout);	
			}

			btnClose.requestFocus();
			// From here on, late image callbacks are ignored.
			boButtonAdded = true;
			animateCloseButton(true);
		}
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}
	/**
	 * Returns whether a back step was taken, letting the caller handle back itself when false.
	 */
	public Boolean goBack() {
		boolean goingBack = false;
		if(webView.canGoBack()) {
			webView.goBack();
			goingBack = true;
		}
		return goingBack;
	}
	
	private boolean startWithOverlay() {
		return isTransparent;
	}

	/**
	 * Afterwards webView is null, so later calls that use it, such as loadUrl, canGoBack or
	 * updateWebViewArea, throw NullPointerException.
	 */
	public void destroy() {
		webView.stopLoading();
		webView.destroy();
		topBar = null;
		webView = null;
		btnClose = null;
	}
	
	/**
	 * Adjusts the current height rather than setting it, so calls must alternate: 1726 + 144 gives
	 * 1870 when the bar hides, and back to 1726 when it shows.
	 */
	void updateWebViewArea(boolean reduce, boolean shouldAnimate) {
		if (reduce) {
			webViewLayoutParams.height = webViewLayoutParams.height + topBarheight;
			webViewLayoutParams.addRule(ALIGN_PARENT_TOP);
			webViewLayoutParams.topMargin = statusBarHeight;
			webView.setLayoutParams(webViewLayoutParams);
			webView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			webViewLayoutParams.height = webViewLayoutParams.height - topBarheight;
			// Passing 0 removes the ALIGN_PARENT_TOP rule before the web view is placed below the
			// bar.
			webViewLayoutParams.addRule(ALIGN_PARENT_TOP, 0);
			webViewLayoutParams.addRule(BELOW, topBar.getId());
			webViewLayoutParams.topMargin = 0;
			webView.setLayoutParams(webViewLayoutParams);
			webView.setBackgroundColor(Color.WHITE);
		}
	}
	
	/**
	 * The translation takes x from fromXDelta to fromXDelta and y from toXDelta to toYDelta, in
	 * multiples of this layout's size; with showAppearanceAnimation's values the layout rises from
	 * one height below into place over 1000 ms while fading from half to full opacity.
	 */
	public void appear(final double fromXDelta, final double toXDelta,
		      final double fromYDelta,final double toYDelta, final double fromAlpha, final double toAlpha,final double animationTime,final int duration,final boolean onCreation, final animationEndListener listener) {
		AnimationSet sp = new AnimationSet(true);
		TranslateAnimation sAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF ,(float)fromXDelta,TranslateAnimation.RELATIVE_TO_SELF, (float)fromXDelta , 
				TranslateAnimation.RELATIVE_TO_SELF, (float)toXDelta, 
	                 TranslateAnimation.RELATIVE_TO_SELF, (float)toYDelta);
	      sAnim.setDuration(duration);
			sp.addAnimation(sAnim);
			sAnim.setInterpolator(new AccelerateInterpolator());

			AlphaAnimation sAlAnim = new AlphaAnimation(0.5f, 1.0f);
			sp.addAnimation(sAlAnim);
			sp.setFillAfter(true);
			sp.setAnimationListener(new Animation.AnimationListener() {
		         public void onAnimationEnd(Animation animation) {
		        	 
		        	// clearAnimation drops the held end state; the posted runnable then sets a
		        	// black backdrop at alpha 128 of 255 and a transparent web view before the
		        	// listener is told.
		        	clearAnimation();
		        	
		        	post(new Runnable() {

						public void run() {
				        	ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.BLACK);
				        	colorDrawable.setAlpha(128);
				        	setBackgroundDrawable(colorDrawable);
							webView.setBackgroundColor(Color.TRANSPARENT);
							listener.onEnterAnimationEnd(interstitialData);
							
						}
					});
		      }
		         public void onAnimationRepeat(Animation animation) {
		      }
		      public void onAnimationStart(Animation animation) {
		      }
		   });
			this.startAnimation(sp);
		}

	/**
	 * Mapped like appear; with exitFromActivity's values the layout slides down by its own height
	 * over 500 ms.
	 */
	public void disappear(final double fromXDelta, final double toXDelta,
		      final double fromYDelta,final double toYDelta, final double fromAlpha, final double toAlpha,final double animationTime,final int duration,final boolean onCreation, final RelativeLayout container, final animationEndListener listener) {
		AnimationSet sp = new AnimationSet(true);
		TranslateAnimation sAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF ,(float)fromXDelta,TranslateAnimation.RELATIVE_TO_SELF, (float)fromXDelta , 
				TranslateAnimation.RELATIVE_TO_SELF, (float)toXDelta, 
	                 TranslateAnimation.RELATIVE_TO_SELF, (float)toYDelta);
	      sAnim.setDuration(duration);
			sp.addAnimation(sAnim);
			sAnim.setInterpolator(new AccelerateInterpolator());

			sAnim.setFillAfter(true);
			sp.setAnimationListener(new Animation.AnimationListener() {
		         public void onAnimationEnd(Animation animation) {
		        	
		        	 post(new Runnable() {

							public void run() {
								// container is this layout in exitFromActivity, so all its views
								// are removed before destroy and the listener call.
								container.removeAllViews();
								destroy();
								listener.onExitAnimationEnd(true);
								
							}
						});

		      }
		         public void onAnimationRepeat(Animation animation) {
		      }
		      public void onAnimationStart(Animation animation) {
		      }
		   });
			this.startAnimation(sp);
		}

	/**
	 * Implemented by the interstitial helper; onEnterAnimationEnd receives interstitialData after
	 * appear, onExitAnimationEnd receives true after teardown.
	 */
	public interface animationEndListener {
		public void onEnterAnimationEnd(Bundle adData);
		public void onExitAnimationEnd(boolean navState);
	}
	/**
	 * Set only by the interstitial constructor and cast to animationEndListener for every
	 * callback.
	 */
	private ActivityHelper helper;
	int adType;

	/**
	 * Set through setEventListener; banner clicks and onPageFinished use it without a null check.
	 */
	VDOBannerView bannerView;
	
	/**
	 * Message 1 carries the downloaded close image in obj and its size in the data bundle; it sets
	 * btnClose's background and closeButtonLayout, so a later addCloseButton uses the image
	 * instead of the text fallback.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle extra = msg.getData();
				int width = extra.getInt("width");
				int height = extra.getInt("height");
				Bitmap bit = (Bitmap) msg.obj;
				Drawable d = new BitmapDrawable(bit);
				btnClose.setBackgroundDrawable(d);
				closeButtonLayout = new LayoutParams(width, height);
				closeButtonLayout.topMargin = statusBarHeight;
				closeButtonLayout.addRule(ALIGN_PARENT_LEFT);
			}
		}
	};

	@Override
	public void onImageReceived(String url, Bitmap icon, int width, int height) {
		try {
		if (!boButtonAdded) {
		if (icon == null)
		{
			Elmelia.VLog.d(this, "Could not load picture '" + url + "'!");
		} else {
			if (VDO.closeButtonImage == null) {
				VDO.closeButtonImage = Bitmap.createBitmap(icon);
			}
			Bundle data = new Bundle();
			data.putInt("width", width);
			data.putInt("height", height);
			Message msg = new Message();
			msg.setData(data);
			msg.obj = icon;
			msg.what = 1;
			handler.sendMessageAtFrontOfQueue(msg);

		}
	}
		}catch(Exception e) {
			Elmelia.VLog.d(this, "Exception in onImageReceived "+e);
		}

	}

	/**
	 * <code>setEventListener</code> sets the banner view to be notified of
	 * banner events.
	 * 
	 * @param view
	 */
	public void setEventListener(VDOBannerView view) {

		// Needed before any banner click or page finish, both of which call the banner view.
		bannerView = view;
	}
	public void setEventListener(VDOAdObject adContr) {
	}

	/**
	 * Reads only the text between the first and second '?', split on '&', and returns true if any
	 * part starts with vdotransparentview and ends with true, e.g. "a?x=1&vdotransparentview=true"
	 * gives true; no query gives false. The match is case-sensitive, and the result also
	 * overwrites isTransparent.
	 */
	public boolean isOverlay(String url) {
		isTransparent = false;
		try {

			String[] queryURLfrags = url.split("\\?");
			if (queryURLfrags.length >= 2) {
				String queryString = new String(queryURLfrags[1]);
				String[] conditions = queryString.split("\\&");
				if (conditions != null) {
					String[] vars = new String[conditions.length];
					if (conditions.length == 0) {
						vars = new String[1];
						vars[0] = new String(queryString);
					} else {
						for (int i = 0; i < conditions.length; i++) {
							if (conditions[i].startsWith("vdotransparentview")
									&& conditions[i].endsWith("true")) {
								isTransparent = true;
								break;
							} 
						}
					}
				}
			}
		}catch(Exception e) {
			// On an exception the value already in isTransparent is returned.
			Elmelia.VLog.d(this, "Exception in isOverlay "+e);
		}
		return isTransparent;

	}

	/**
	 * Each setting starts from a VDOCommons default and is replaced when the bundle has that key;
	 * values are cast to String and parsed, so a non-String value throws ClassCastException and a
	 * non-numeric one NumberFormatException, neither caught here.
	 */
	public void loadPreferenceData(Bundle data) {

		if (data.get("vdoTitle") != null) {
			// The bundle's title wins over the default title.
			BarTitle = new String((String) data.get("vdoTitle"));
		} else {
			BarTitle = new String(VDOCommons.returnAdTitle());
		}

		skipBtnLoc = VDOCommons.returnBtnLoc();
		if (data.get("skBtnLoc") != null) {
			skipBtnLoc = Integer.parseInt((String) data.get("skBtnLoc"));
		}
		navBarLocation = VDOCommons.returnSkBarLoc();
		if (data.get("skBarLoc") != null) {
			navBarLocation = Integer.parseInt((String) data.get("skBarLoc"));
		}
		animationID = VDOCommons.returnAnimationID();
		if (data.get("animationID") != null) {
			animationID = Integer.parseInt((String) data.get("animationID"));
		}
		bgAlpha = VDOCommons.returnAlpha();
		if (data.get("vdoAlpha") != null) {
			bgAlpha = Double.parseDouble((String) data.get("vdoAlpha"));
		}
		skipAfter = VDOCommons.showCloseButtonAfter();
		if (data.get("skipas") != null) {
			// e.g. skipas "5" delays both buttons by 5 seconds.
			skipAfter = Integer.parseInt((String) data.get("skipas"));
		}
		if (data.get("vdoTransparentView") != null) {
			// parseBoolean gives true only for "true" in any case; any other text gives false.
			isTransparent = Boolean.parseBoolean((String) data
					.get("vdoTransparentView"));
		} else {
			isTransparent = false;
		}
	}

}
