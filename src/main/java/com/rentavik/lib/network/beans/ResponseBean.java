package com.rentavik.lib.network.beans;

/**
 * The answer to an ad request, with the revenue data of the ad it names.
 */
public class ResponseBean {

    public static class ResponseData {
    }
}
