/*
 * Base for the network adaptors that AdaptorFactory makes. It keeps the context and view id given
 * at construction, plus the listener and layout resolver that the app sets later. setParameters
 * only passes the map to the subclass's checkParameters, so a refused map throws before any state
 * changes. stop, resume and destroy only log under mTag.
 */
package com.rentavik.lib.component;

import android.content.Context;

import com.rentavik.lib.component.networkcomponent.AbstractLifecycleAdaptor;
import com.rentavik.lib.util.LoggerExt;

import java.util.Map;

/**
 * Holds what every adaptor is given: its context, view id, listener and layout resolver.
 */
public abstract class AbstractAdaptor implements IRentavikAdaptor {

    protected static final LoggerExt LOG = LoggerExt.getInstance();

    /**
     * Starts as the view id; protected so that subclasses can log under a tag of their own.
     */
    protected String mTag;

    private final Context mContext;
    private final String mViewId;
    private IAdaptorListener mAdaptorListener;
    private LayoutParametersResolver mLayoutParamsResolver;
    private AbstractLifecycleAdaptor<?> mBannerLifecycle;

    protected AbstractAdaptor(Context context, String viewId) {
        mContext = context;
        mViewId = viewId;
        mTag = viewId;
    }

    protected Context getContext() {
        return mContext;
    }

    protected String getViewId() {
        return mViewId;
    }

    /**
     * Null until the app calls setAdaptorListener, so callers must allow for that.
     */
    protected IAdaptorListener getAdaptorListener() {
        return mAdaptorListener;
    }

    protected LayoutParametersResolver getLayoutParamsResolver() {
        return mLayoutParamsResolver;
    }

    /**
     * Keeps the lifecycle adaptor that the current banner reports its load results to.
     */
    protected void setBannerLifecycle(AbstractLifecycleAdaptor<?> lifecycleAdaptor) {
        mBannerLifecycle = lifecycleAdaptor;
    }

    protected abstract void checkParameters(Map<String, ?> parameters)
            throws IllegalArgumentException;

    @Override
    public void setAdaptorListener(IAdaptorListener listener) {
        mAdaptorListener = listener;
    }

    @Override
    public void setLayoutParametersResolver(LayoutParametersResolver resolver) {
        mLayoutParamsResolver = resolver;
    }

    @Override
    public void setParameters(Map<String, ?> parameters) throws IllegalArgumentException {
        // Nothing from the map is stored here; a subclass that needs values must keep them inside
        // checkParameters.
        checkParameters(parameters);
    }

    @Override
    public void stop() {
        LOG.logDebug(mTag, "stop");
    }

    @Override
    public void resume() {
        LOG.logDebug(mTag, "resume");
    }

    @Override
    public void destroy() {
        LOG.logDebug(mTag, "destroy");
    }
}
