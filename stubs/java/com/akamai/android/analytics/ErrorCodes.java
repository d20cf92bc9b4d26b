/*
 * Stand-in for the media-analytics plugin's error codes (the analytics service cannot be had here).
 */
package com.akamai.android.analytics;

public enum ErrorCodes {
	Application_Close
}
