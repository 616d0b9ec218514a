/*
 * Holds the app server host used to build the featured apps URL.
 */
package com.evletra.ads.sdk;

public class Config {
	public static final String AppServer = "f.adserver.example";
}
