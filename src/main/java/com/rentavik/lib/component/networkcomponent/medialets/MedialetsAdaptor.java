/*
 * Wraps the Medialets SDK as a banner ad adaptor. The constructor starts the shared AdManager
 * against the host activity and creates a MedialetsConfigurator, which binds to AdManagerService.
 * Each getNewAd call pushes the app id into the bound service through reflection, builds a fresh
 * BannerAdView, points the sync listener at it and starts a cache sync. The banner is prepared
 * only when that sync completes. Callbacks reach the adaptor through weak references and report
 * load success or failure to the adaptor listener. The reflective calls are skipped while the
 * service is not connected, so checkParameters must pass before getNewAd.
 */
package com.rentavik.lib.component.networkcomponent.medialets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import com.rentavik.lib.component.AbstractAdaptor;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.networkcomponent.ClickAwareWrapper;
import com.medialets.advertising.AdManager;
import com.medialets.advertising.AdManagerService;
import com.medialets.advertising.AdView;
import com.medialets.advertising.BannerAdView;
import com.medialets.advertising.ThriftSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

final class MedialetsAdaptor extends AbstractAdaptor {
  private static final String MEDIALETS_ADAPTOR_COLLECTED_BY_GC = "Medialets adaptor was collected by GC.";

  private static final String NETWORK_NAME = "medialets";

  /**
   * The current banner, replaced on every getNewAd; stop dismisses it only after it has become
   * visible.
   */
  BannerAdView mBanner;
  
  MedialetsLifecycleAdaptor mMedialetsLifecycleAdaptor;
  /**
   * Set to true by MedialetsListener.onAdVisible and reset by getNewAd, so stop leaves a banner
   * that is still loading alone.
   */
  boolean mShouldBeDestroyed;

  private AdManager mAdManager;
  private final MedialetsConfigurator mConfigurator;
  /**
   * Reflective handles on non-public AdManagerService methods, looked up once in the constructor;
   * getMethod leaves them null if the lookup fails.
   */
  private Method mRefreshMethod;
  private Method mSetId;
  private SynchronizationListener mSynchronizationListener;

  /**
   * The context must be an Activity, or the cast throws ClassCastException; the AdManager
   * singleton is pointed at and started on that activity before the service is bound.
   */
  MedialetsAdaptor(Context context, String logtag) {
    super(context, logtag);

    mTag = logtag + " MedialetsAdaptor";
    mSetId = getMethod("setApplicationId", String.class);
    mRefreshMethod = getMethod("runCleanSync");

    mAdManager = AdManager.getInstance();
    Activity activity = (Activity) getContext();
    mAdManager.setCurrentActivity(activity);
    mAdManager.start(activity);
    
    // Binds to Medialets service
    mConfigurator = new MedialetsConfigurator(mTag, getContext());
  }
  
  @Override
  public boolean supports(String capabilityName) {
    // Reports support for any capability name.
    return true;
  }

  @Override
  protected void checkParameters(Map<String, ?> params)
      throws IllegalArgumentException {
    // The resolver is set before initConfigurator so a zero width or height can fall back to the
    // slot's layout size.
    mConfigurator.setLayoutParametersResolver(getLayoutParamsResolver());
    // Throws IllegalArgumentException until onServiceConnected has stored the service, so
    // parameter checks fail while the bind is pending.
    mConfigurator.initConfigurator(params);
  }

  @Override
  public void destroy() {
    super.destroy();
    // Unbinding and stopping share one try, so a failed unbind also skips AdManager.stop; the
    // error is only logged.
    try {
      unBindFromMedialetsService();
      mAdManager.stop((Activity) getContext());
    } catch (Exception e) {
      LOG.logWarning(mTag, e.getMessage());
    }
    // These are cleared even when the calls above threw.
    mAdManager = null;
    mSetId = null;
    mConfigurator.setConnection(null);
  }

  @Override
  public IRentavikAdaptor.RentavikAdType getAdType() {
    return IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
  }
  
  @Override
  public String getNetworkName() {
    return NETWORK_NAME;
  }

  @Override
  public View getNewAd() {
    // Reset so stop will not dismiss the new banner before it is visible. The lifecycle adaptor
    // wraps a fresh MedialetsListener keyed by this view id.
    mShouldBeDestroyed = false;
    mMedialetsLifecycleAdaptor = new MedialetsLifecycleAdaptor(new MedialetsListener(this), getViewId());

    // Setting application id
    setNewApplicationId(mConfigurator.getApplicationId());

    // Creating banner object
    createBanner();
    setBannerLifecycle(mMedialetsLifecycleAdaptor);

    // Setting sync listener
    setSyncListener();

    // Synchronizing Medialets cache
    synchronizeMedialetsCache();

    // The caller gets the ClickAwareWrapper, not the banner; the wrapper is given the adaptor
    // listener, view id and network name.
    ClickAwareWrapper wrapper = new ClickAwareWrapper(getContext(), getAdaptorListener(),
        getViewId(), NETWORK_NAME);
    wrapper.addView(mBanner);
    return wrapper;
  }

  @Override
  public View precacheAd() {
    // Same as getNewAd() for Medialets
    return getNewAd();
  }

  @Override
  public void resume() {
    mAdManager.resume((Activity) getContext());
  }

  @Override
  public void stop() {
    super.stop();
    // Dismisses and drops the banner only once onAdVisible has fired for it; the wake lock is
    // released in every case.
    if (mBanner != null && mShouldBeDestroyed) {
      mBanner.dismiss();
      mBanner = null;
    }
    releaseWakeLock();
  }

  private void createBanner() {
    mBanner = new BannerAdView(getContext());
    // The lifecycle adaptor receives the banner's callbacks and forwards them to
    // MedialetsListener.
    mBanner.setAdListener(mMedialetsLifecycleAdaptor);
    mConfigurator.setLayoutParametersResolver(getLayoutParamsResolver());
    mConfigurator.configure(mBanner);
  }

  /**
   * Looks up a declared, possibly private, method on AdManagerService and makes it accessible; on
   * SecurityException or NoSuchMethodException it logs and returns null.
   */
  private static Method getMethod(String name, Class<?>... parameters) {
    try {
      Method method = AdManagerService.class.getDeclaredMethod(name, parameters);
      method.setAccessible(true);
      return method;
    } catch (SecurityException e) {
      LOG.logError("MedialetsAdaptor", e.getMessage());
    } catch (NoSuchMethodException e) {
      LOG.logError("MedialetsAdaptor", e.getMessage());
    }
    return null;
  }

  /**
   * Does nothing while the service is not connected; reflection errors are logged rather than
   * thrown, so the caller cannot tell whether the call ran.
   */
  private void invokeServiceMethod(Method method, Object... parameters) {
    AdManagerService adManagerService = mConfigurator.getConnection().getService();
    if (adManagerService != null) {
      try {
        method.invoke(adManagerService, parameters);
      } catch (IllegalArgumentException e) {
        LOG.logError(mTag, e.getMessage());
      } catch (IllegalAccessException e) {
        LOG.logError(mTag, e.getMessage());
      } catch (InvocationTargetException e) {
        LOG.logError(mTag, e.getMessage());
      }
    }
  }

  /**
   * Reads the private field "f" of the connected service, then the field "b" of that value as
   * declared on ThriftSource, and casts it to a WakeLock. The lock is released only if it is held.
   * Any failure, including a null service or a missing field, is logged with its stack trace.
   */
  private void releaseWakeLock() {
    try {
      Field thriftSourceField = AdManagerService.class.getDeclaredField("f");
      thriftSourceField.setAccessible(true);
      Field wakeLockField = ThriftSource.class.getDeclaredField("b");
      wakeLockField.setAccessible(true);

      Object thriftSource = thriftSourceField.get(mConfigurator.getConnection().getService());
      PowerManager.WakeLock lock = (PowerManager.WakeLock) wakeLockField.get(thriftSource);
      if (lock != null && lock.isHeld()) {
        lock.release();
        LOG.logDebug(mTag, "Wake lock released.");
      }
    } catch (Exception e) {
      LOG.logWarning(mTag, Log.getStackTraceString(e));
    }
  }

  private void setNewApplicationId(String applicationId) {
    invokeServiceMethod(mSetId, applicationId);
  }
  
  /**
   * One listener per adaptor, created lazily and re-pointed at each new banner and lifecycle
   * adaptor before the sync starts, so onSyncComplete prepares the current banner.
   */
  private void setSyncListener() {
    if (mSynchronizationListener == null) {
      mSynchronizationListener = new SynchronizationListener(this);
    }
    mSynchronizationListener.setBannerView(mBanner);
    mSynchronizationListener.setLifecycleAdaptor(mMedialetsLifecycleAdaptor);
    mAdManager.setSyncListener(mSynchronizationListener);
  }

  private void synchronizeMedialetsCache() {
    // Any held wake lock is released before the clean sync is invoked on the service.
    releaseWakeLock();
    invokeServiceMethod(mRefreshMethod);
  }

  private void unBindFromMedialetsService() {
    // Android's unbindService throws IllegalArgumentException for a connection that is not bound;
    // destroy catches it.
    getContext().unbindService(mConfigurator.getConnection());
  }

  /**
   * mService is set on connect and cleared on disconnect; the configurator treats a null service
   * as not connected.
   */
  static class MidialetsServiceConnection implements ServiceConnection {
    private AdManagerService mService;
    private final String mLogTag;

    MidialetsServiceConnection(String logtag) {
      mLogTag = logtag;
    }

    AdManagerService getService() {
      return mService;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Assumes the binder is an AdManagerService.AdBinder; any other binder throws
      // ClassCastException.
      mService = ((AdManagerService.AdBinder) service).getService();
      LOG.logDebug(mLogTag, "Connected to Medialets service.");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mService = null;
      LOG.logDebug(mLogTag, "Disconnected from Medialets service.");
    }
  }

  private static class MedialetsListener implements AdView.AdListener {
    private static final String LOG_TAG = "MedialetsListener";

    /**
     * Held weakly so an SDK-held listener does not keep the adaptor alive; once it is collected,
     * callbacks only log.
     */
    private final WeakReference<MedialetsAdaptor> mAdaptor;
    
    MedialetsListener(MedialetsAdaptor adaptor) {
      mAdaptor = new WeakReference<MedialetsAdaptor>(adaptor);
    }

    @Override
    public void onAdVisible(AdView banner) {
      MedialetsAdaptor adaptor = mAdaptor.get();
      if (adaptor == null) {
        LOG.logDebug(LOG_TAG, MEDIALETS_ADAPTOR_COLLECTED_BY_GC);
      } else {
        // Marks the banner as dismissable in stop before reporting the load.
        adaptor.mShouldBeDestroyed = true;
        adaptor.getAdaptorListener().didLoad(NETWORK_NAME, false);
      }
    }

    @Override
    public void onFinishedLoadingView(AdView banner) {
      LOG.logDebug(LOG_TAG, "onFinishedLoadingView");
    }

    @Override
    public void onInterstitialDismissed(AdView interstitialAd) {
      LOG.logDebug(LOG_TAG, "onInterstitialDismissed");
    }

    @Override
    public void onNoAdsAvailable(AdView banner) {
      MedialetsAdaptor adaptor = mAdaptor.get();
      if (adaptor == null) {
        LOG.logDebug(LOG_TAG, MEDIALETS_ADAPTOR_COLLECTED_BY_GC);
      } else {
        adaptor.getAdaptorListener().failedToLoad(NETWORK_NAME, false, "No ads available");
      }
    }
  }

  private static class SynchronizationListener implements AdManager.SyncListener {
    private static final String LOG_TAG = "MedialetsSynchronizationListener";

    private final WeakReference<MedialetsAdaptor> mAdaptor;
    /**
     * The banner and lifecycle adaptor are also held weakly, so a superseded banner can be
     * collected while a sync is running.
     */
    private WeakReference<BannerAdView> mBannerView;
    private WeakReference<MedialetsLifecycleAdaptor> mLifecycleAdaptor;

    SynchronizationListener(MedialetsAdaptor adaptor) {
      mAdaptor = new WeakReference<MedialetsAdaptor>(adaptor);
    }

    private void setBannerView(BannerAdView bannerView) {
      mBannerView = new WeakReference<BannerAdView>(bannerView);
    }

    private void setLifecycleAdaptor(MedialetsLifecycleAdaptor lifecycleAdaptor) {
      mLifecycleAdaptor = new WeakReference<MedialetsLifecycleAdaptor>(lifecycleAdaptor);
    }

    @Override
    public void onSyncComplete() {
      MedialetsAdaptor adaptor = mAdaptor.get();
      BannerAdView bannerView = mBannerView.get();
      MedialetsLifecycleAdaptor lifecycleAdaptor = mLifecycleAdaptor.get();
      // The banner is prepared only if the adaptor, banner and lifecycle adaptor are all still
      // reachable; otherwise the callback only logs.
      if (adaptor == null || bannerView == null || lifecycleAdaptor == null) {
        LOG.logDebug(LOG_TAG, MEDIALETS_ADAPTOR_COLLECTED_BY_GC);
      } else {
        LOG.logDebug(adaptor.mTag, "onSyncComplete");
        bannerView.prepare();
      }
    }

    @Override
    public void onSyncFailed(int errorCode) {
      MedialetsAdaptor adaptor = mAdaptor.get();
      if (adaptor == null) {
        LOG.logDebug(LOG_TAG, MEDIALETS_ADAPTOR_COLLECTED_BY_GC);
      } else {
        // A failed sync is only logged; no failedToLoad is sent from here.
        LOG.logDebug(adaptor.mTag, "onSyncFailed");
      }
    }

    @Override
    public void onSyncStarted() {
      MedialetsAdaptor adaptor = mAdaptor.get();
      if (adaptor == null) {
        LOG.logDebug(LOG_TAG, MEDIALETS_ADAPTOR_COLLECTED_BY_GC);
      } else {
        LOG.logDebug(adaptor.mTag, "onSyncStarted");
      }
    }
  }
}
