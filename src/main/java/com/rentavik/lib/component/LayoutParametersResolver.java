package com.rentavik.lib.component;

import android.view.ViewGroup;

/**
 * Handed in by the app: the layout parameters of the slot that the ad fills.
 */
public interface LayoutParametersResolver {

    ViewGroup.LayoutParams resolveParameters();
}
