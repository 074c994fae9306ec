/*
 * success and fail each log the code under the tag, then pass the code and any extra arguments to
 * the subclass's implementation. The log line always comes before the subclass runs.
 */
package com.rentavik.lib.component.networkcomponent;

import com.rentavik.lib.util.LoggerExt;

/**
 * Receives a network's load results as success or fail with a code of type T.
 */
public abstract class AbstractLifecycleAdaptor<T> {

    private static final LoggerExt LOG = LoggerExt.getInstance();

    private final String mTag;

    protected AbstractLifecycleAdaptor(String tag) {
        mTag = tag;
    }

    protected void success(T code, Object... args) {
        // The {0} placeholder is filled by LoggerExt's MessageFormat.
        LOG.logDebug(mTag, "Ad loaded: {0}", code);
        invokeSuccessImpl(code, args);
    }

    protected void fail(T code, Object... args) {
        LOG.logDebug(mTag, "Ad failed: {0}", code);
        invokeFailImpl(code, args);
    }

    protected abstract void invokeSuccessImpl(T code, Object... args);

    protected abstract void invokeFailImpl(T code, Object... args);
}
