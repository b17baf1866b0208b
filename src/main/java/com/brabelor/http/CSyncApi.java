package com.brabelor.http;

/**
 * Base URLs of the offerwall server (placeholder hosts, as Net's). BrabelorSession.init points
 * HttpManager at the everytalk.api setting instead when it is set.
 */
public class CSyncApi {
    public static final String API_HOST = "https://api.rewardhub.example/";
    public static final String API_HOST_DEV = "https://dev.rewardhub.example/";
}
