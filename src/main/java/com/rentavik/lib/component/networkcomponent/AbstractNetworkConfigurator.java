package com.rentavik.lib.component.networkcomponent;

import java.util.Map;

/**
 * Reads a network's parameters and applies them to the network's ad object of type T.
 */
public abstract class AbstractNetworkConfigurator<T> {

    private static final String ALLOW_CLIENT_TARGETING = "allowClientTargeting";
    private static final String CLIENT_TARGETING = "clientTargeting";

    public abstract void initConfigurator(Map<String, ?> parameters) throws IllegalArgumentException;

    public abstract void configure(T network);

    protected abstract void applyClientTargetingParamsToNetwork(Map<String, String> params);

    /**
     * The "clientTargeting" map goes on to the network only when "allowClientTargeting" is "true".
     */
    @SuppressWarnings("unchecked")
    protected void applyClientTargetingIfAllowed(Map<String, ?> parameters) {
        Object targeting = parameters.get(CLIENT_TARGETING);
        if ("true".equals(parameters.get(ALLOW_CLIENT_TARGETING)) && targeting != null) {
            applyClientTargetingParamsToNetwork((Map<String, String>) targeting);
        }
    }
}
