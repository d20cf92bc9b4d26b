/*
 * Stand-in for the media-analytics plugin: it keeps its config URL and the custom data, and logs
 * each event it is told. It sends nothing anywhere; the analytics service cannot be had here.
 */
package com.akamai.android.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsPlugin {
	private static final String TAG = "MediaAnalytics";

	public final String configUrl;
	public final Map<String, String> data = new HashMap<String, String>();

	public AnalyticsPlugin(String configUrl) {
		this.configUrl = configUrl;
		Log.i(TAG, "config " + configUrl);
	}

	public void setData(String key, String value) {
		data.put(key, value);
		Log.i(TAG, "data " + key + "=" + value);
	}

	public void handleFullScreen(boolean fullScreen) {
		Log.i(TAG, "fullScreen " + fullScreen);
	}

	public void handleEnterBackground() {
		Log.i(TAG, "enterBackground");
	}

	public void handleExitBackground() {
		Log.i(TAG, "exitBackground");
	}

	public void handleError(String error) {
		Log.i(TAG, "error " + error);
	}
}
