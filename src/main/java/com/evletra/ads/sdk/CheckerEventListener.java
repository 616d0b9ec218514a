/*
 * Callbacks through which update checks and recommendations report results. CheckUpdateTask uses
 * only hasUpdate and noUpdateNotification.
 */
package com.evletra.ads.sdk;

import java.util.List;

import org.json.JSONObject;

public interface CheckerEventListener {
	void hasUpdate(final JSONObject js);
	void onFetchedData(final JSONObject js);
	void noUpdateNotification();
	void onPkgUpdateNotifcation(final List<String> uplist);
	void onFetchedRecommendApp(final RecommendApp recommendApp);
	void onSavedRecommendAppData(final List<RecommendApp> recommendapplist);
}
