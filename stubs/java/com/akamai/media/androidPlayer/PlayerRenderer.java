/*
 * Stand-in for the player library's renderer, whose native decoder cannot be had here. It loads
 * the HLS media playlist for real (off the UI thread, as the real player does), takes the duration
 * from its #EXTINF lines and tells live from on-demand by #EXT-X-ENDLIST, and keeps a position clock
 * on SystemClock.uptimeMillis(). It decodes and draws nothing: while a stream plays the frame is a
 * fixed 640x360 of one colour, and the statistics are zero or empty.
 */
package com.akamai.media.androidPlayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import com.akamai.android.analytics.AnalyticsPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ShortBuffer;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * playUrl clears every state flag and starts a thread to load the playlist. When a load ends, its
 * result is dropped if its URL no longer matches mUrl (and, on success, if the player was
 * stopped), so only the latest call sets state or fires events. A good load fires 2 then 7. A
 * failed one stores the HTTP status, or 0 when no non-200 status came back, and fires 3. While
 * running, the position is mPosition plus the time since mClockStart; pause, resume, stop and
 * every seek reset both through moveTo. The end of an on-demand stream is found only when
 * getTimePosition is called, which clamps to the duration and fires 1 once.
 */
public class PlayerRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "AkamaiPlayer";
	private static final int FRAME_WIDTH = 640;
	private static final int FRAME_HEIGHT = 360;
	private static final short FRAME_COLOUR = (short) 0x001F;

	public AnalyticsPlugin mAnalyticsPlugin;

	private IPlayerEventsListener mListener;
	private volatile String mUrl = "";
	private volatile boolean mLoaded, mError, mPaused, mStopped, mFinished, mLive, mFullScreen;
	private volatile double mDuration;
	private volatile int mLastErrorCode;
	private long mMaxBitrate;

	// Position in seconds at mClockStart; it moves on from there while playing.
	private double mPosition;
	private long mClockStart;
	private long mLoadedAt;

	public PlayerRenderer(Context context) {
	}

	public void setEventsListener(IPlayerEventsListener listener) {
		mListener = listener;
	}

	public void fireEvent(int event) {
		if (mListener != null)
			mListener.onPlayerEvent(event);
	}

	public void playUrl(final String url) {
		mUrl = url;
		mLoaded = mError = mPaused = mStopped = mFinished = mLive = false;
		mLastErrorCode = 0;
		new Thread() {
			@Override
			public void run() {
				load(url);
			}
		}.start();
	}

	private void load(String url) {
		int status = 0;
		double duration = 0;
		boolean ended = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF:"))
					duration += Double.parseDouble(line.substring(8).split(",")[0]);
				else if (line.startsWith("#EXT-X-ENDLIST"))
					ended = true;
			}
			reader.close();
		} catch (Exception e) {
			Log.e(TAG, "cannot load " + url + ": " + e);
			if (!url.equals(mUrl))
				return;
			mLastErrorCode = status == HttpURLConnection.HTTP_OK ? 0 : status;
			mError = true;
			fireEvent(3);
			return;
		}
		synchronized (this) {
			if (!url.equals(mUrl) || mStopped)
				return;
			mDuration = duration;
			mLive = !ended;
			mLoadedAt = mClockStart = SystemClock.uptimeMillis();
			mPosition = mLive ? duration : 0;
			mLoaded = true;
		}
		fireEvent(2);
		fireEvent(7);
	}

	private boolean running() {
		return mLoaded && !mPaused && !mStopped && !mFinished;
	}

	private synchronized double position() {
		double pos = mPosition;
		if (running())
			pos += (SystemClock.uptimeMillis() - mClockStart) / 1000.0;
		return pos;
	}

	private synchronized void moveTo(double pos) {
		mPosition = Math.max(0, pos);
		mClockStart = SystemClock.uptimeMillis();
	}

	private double liveEdge() {
		return mDuration + (SystemClock.uptimeMillis() - mLoadedAt) / 1000.0;
	}

	public double getTimePosition() {
		double pos = position();
		if (mLoaded && !mLive && pos >= mDuration) {
			pos = mDuration;
			boolean fire = false;
			synchronized (this) {
				if (!mFinished && !mStopped) {
					mPosition = pos;
					mFinished = fire = true;
				}
			}
			if (fire)
				fireEvent(1);
		}
		return pos;
	}

	public Date getTimePositionAsDate() {
		if (!mLoaded)
			return null;
		double behind = mLive ? liveEdge() - position() : 0;
		return new Date(System.currentTimeMillis() - (long) (behind * 1000));
	}

	public void seek(int pos, int rel) {
		if (rel != 0)
			moveTo(position() + rel);
		else if (pos < 0)
			moveTo(liveEdge() + pos);
		else
			moveTo(pos);
	}

	public void seekToLive() {
		moveTo(liveEdge());
	}

	public void pause() {
		moveTo(position());
		mPaused = true;
	}

	public void resume() {
		moveTo(position());
		mPaused = false;
	}

	public void stop() {
		moveTo(position());
		mStopped = true;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public boolean isPlaying() {
		return running();
	}

	public boolean isFinished() {
		return mFinished;
	}

	public boolean isError() {
		return mError;
	}

	public boolean isSeeking() {
		return false;
	}

	public boolean isLive() {
		return mLive;
	}

	public int getDuration() {
		return (int) mDuration;
	}

	public long getDVRLength() {
		return mLive ? (long) mDuration : 0;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getLastHttpErrorCode() {
		return mLastErrorCode;
	}

	public int getLastErrorCode() {
		return mLastErrorCode;
	}

	public int getVideoWidth() {
		return mLoaded && !mStopped ? FRAME_WIDTH : 0;
	}

	public int getVideoHeight() {
		return mLoaded && !mStopped ? FRAME_HEIGHT : 0;
	}

	public void captureFrame(ShortBuffer buffer, int width, int height) {
		for (int i = 0; i < width * height; i++)
			buffer.put(i, FRAME_COLOUR);
	}

	public void toggleFullscreen() {
		mFullScreen = !mFullScreen;
	}

	public boolean isFullScreen() {
		return mFullScreen;
	}

	public void setMaxBitrate(long bitrate) {
		mMaxBitrate = bitrate;
	}

	public long getCurrentBitrate() {
		return mMaxBitrate;
	}

	public void setMediaAnalyticsConfigUrl(String configUrl) {
		mAnalyticsPlugin = new AnalyticsPlugin(configUrl);
	}

	public void setMediaAnalyticsData(String key, String value) {
		if (mAnalyticsPlugin != null)
			mAnalyticsPlugin.setData(key, value);
	}

	/** No licence can be had for the stand-in, so it never reports a valid one. */
	public boolean isLicenseExpired() {
		return true;
	}

	public String getNativeComponentVersion() {
		return "stand-in renderer, no native decoder";
	}

	// Settings the stand-in keeps no use for: it decodes nothing.
	public void setVideoQuality(int quality) {}
	public void setHLSStartingAlgorithm(int mode) {}
	public void setRebufferingMode(int mode) {}
	public void setRebufferingSize(int size) {}
	public void setDropFrames(boolean value) {}
	public void setManualSwithing(boolean value) {}
	public void setBitrateToPlay(int bitrate) {}
	public void setAdjustTimestamps(boolean adjust) {}
	public void setDisableDynamicAudioFeature(boolean disable) {}
	public void setDropWrongTimestampPacketsMode(int mode) {}
	public void setAvoidAudioOnlyStreams(boolean value) {}
	public void setNetSessionMode(int mode) {}
	public void setLogEnabled(boolean value) {}
	public void setUseBufferingWhenStarting(boolean value) {}
	public void setDefaultAudioConfig(int sampleRate, int channels) {}
	public void switchBitrateUp() {}
	public void switchBitrateDown() {}

	// Statistics: the stand-in decodes nothing, so they stay zero or empty.
	public double getBufferingPercentage() { return 0; }
	public int getBitratesSwitchesUp() { return 0; }
	public int getBitratesSwitchesDown() { return 0; }
	public int getRebuffers() { return 0; }
	public double getRebufferingTime() { return 0; }
	public long getFPS() { return 0; }
	public long getAvgFPS() { return 0; }
	public long getBytesLoaded() { return 0; }
	public double getEncodedFPS() { return 0; }
	public String getProtocol() { return ""; }
	public String getServerIp() { return ""; }
	public int getServerPort() { return 0; }
	public String getStreamsInfo() { return ""; }
	public boolean isAudioOnly() { return false; }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	@Override
	public void onDrawFrame(GL10 gl) {}
}
