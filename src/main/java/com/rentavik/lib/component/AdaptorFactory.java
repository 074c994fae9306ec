/*
 * Builds a network's adaptor by reflection from its name, using a constructor that takes (Context,
 * String).
 */
package com.rentavik.lib.component;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * Makes the adaptor of a network: networkcomponent.<name>.<Name>Adaptor.
 */
public final class AdaptorFactory {

    private AdaptorFactory() {
    }

    public static IRentavikAdaptor createAdaptor(Context context, String networkName, String viewId) {
        // For example, "ivdopia" becomes ...networkcomponent.ivdopia.IvdopiaAdaptor. An empty name
        // throws StringIndexOutOfBoundsException here.
        String className = "com.rentavik.lib.component.networkcomponent." + networkName + "."
                + Character.toUpperCase(networkName.charAt(0)) + networkName.substring(1) + "Adaptor";
        try {
            Constructor<?> constructor = Class.forName(className)
                    .getDeclaredConstructor(Context.class, String.class);
            constructor.setAccessible(true);
            return (IRentavikAdaptor) constructor.newInstance(context, viewId);
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor or a constructor that throws ends up here as
            // IllegalArgumentException.
            throw new IllegalArgumentException("No adaptor for network " + networkName, e);
        }
    }
}
