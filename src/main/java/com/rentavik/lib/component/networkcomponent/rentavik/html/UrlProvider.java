package com.rentavik.lib.component.networkcomponent.rentavik.html;

/**
 * Gives the landing page of a script-tracked click.
 */
public interface UrlProvider {

    String getUrl();
}
