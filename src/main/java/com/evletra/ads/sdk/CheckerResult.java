/*
 * Pairs the update-needed flag with the JSON data returned by the version check.
 */
package com.evletra.ads.sdk;

import org.json.JSONObject;

public class CheckerResult{
	public boolean needUpdate;
	public JSONObject js;
	public CheckerResult(boolean needUpdate, JSONObject js){
		this.needUpdate = needUpdate;
		this.js = js;
	}
}
