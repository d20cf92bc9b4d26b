/*
 * Stand-in for the player library's event listener interface (the library itself cannot be had
 * here). Event codes: 1 finished, 2 started playing, 3 error, 6 manual bitrate switch,
 * 7 bitrate changed.
 */
package com.akamai.media.androidPlayer;

public interface IPlayerEventsListener {
	void onPlayerEvent(int event);
}
