package com.akamai.media.androidPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.akamai.android.analytics.ErrorCodes;
import com.akamai.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Date;

/**
 * OpenGL view that plays media through a {@link PlayerRenderer}.
 */
public class VideoPlayerView extends GLSurfaceView {
	
	public static final String VERSION  = "1.2c";

	private String mDebugUrl;
	private Context mContext = null;
	private Boolean mDebuggingActive = false;
	
	/** Drop wrong timestamp packets setting constant. Value: 0 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
	/** Drop wrong timestamp packets setting constant. Value: 1 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
	/** Drop wrong timestamp packets setting constant. Value: 2 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;
	
	/** Media rebuffering setting constant. Value: 0 */ 
	public static final int MEDIA_REBUFFERING_MODE_MANUAL = 0;
	/** Media rebuffering setting constant. Value: 1 Default value */
	public static final int MEDIA_REBUFFERING_MODE_AUTOMATIC = 1;
	
	/** Netsession setting constant. Value: 0 Default value */ 
	public static final int NETSESSION_MODE_DISABLED = 0;
	/** Netsession setting constant. Value: 1 */
	public static final int NETSESSION_MODE_ALLOWED = 1;
	/** Netsession setting constant. Value: 2 */
	public static final int NETSESSION_MODE_REQUIRED = 2;
	
	
	
	/** Media video quality setting constant. Value: 0  Default value */
	public static final int MEDIA_VIDEO_QUALITY_NORMAL = 0; 
	/** Media video quality setting constant. Value: 1 */
	public static final int MEDIA_VIDEO_QUALITY_MEDIUM = 1; 
	/** Media video quality setting constant. Value: 2 */
	public static final int MEDIA_VIDEO_QUALITY_HIGH = 2; 

	/** HLS Starting algorithm constant. Value: 0 Default value */ 
	public static final int HLS_STARTING_ALGORITHM_AKAMAI = 0;
	/** HLS Starting algorithm constant. Value: 1 */
	public static final int HLS_STARTING_ALGORITHM_APPLE = 1; 

	/** The renderer that decodes and draws the media. */
	private PlayerRenderer mPlayerRenderer;

	/**
	 * Constructor used when creating the view from code.
	 * 
	 * @param context
	 *            the context used to interact with the system
	 */
	public VideoPlayerView(Context context) {
		super(context);
		
		mContext = context;
		
		// Asks for an RGB 565 surface with no alpha, depth or stencil, the same pixel layout as
		// the RGB_565 bitmaps in captureFrame. GLSurfaceView requires the chooser to be set before
		// setRenderer, so these calls must stay in this order.
		setEGLConfigChooser(5, 6, 5, 0, 0, 0);

		setDebugFlags(0);

		mPlayerRenderer = new PlayerRenderer(mContext);
		setRenderer(mPlayerRenderer);
		
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file.
	 * 
	 * @param context
	 *            the context used to interact with the system
	 * @param attrs
	 *            an attribute set to read attributes from the XML file.
	 */
	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;

		// Same configuration and order as the single-argument constructor. Keep both constructors
		// in step.
		setEGLConfigChooser(5, 6, 5, 0, 0, 0);

		setDebugFlags(0);
		
		mPlayerRenderer = new PlayerRenderer(mContext);
		setRenderer(mPlayerRenderer);
	}

	/**
	 * Sets the event listener to receive notification of events.
	 * 
	 * @param oInPlayer
	 *            Event listener
	 */
	public void setEventsListener(IPlayerEventsListener oInPlayer) {
		mPlayerRenderer.setEventsListener(oInPlayer);
	}

	/**
	 * This method will be called when we want to start playing a media.
	 * */
	public void playUrl(String sInUrl) {
		Log.d("AkamaiPlayer", "calling playUrl: " +sInUrl);
		// Logs are cleared before playback starts, so a report sent by stop() covers only this
		// URL.
		if(mDebuggingActive) resetLog();
		mPlayerRenderer.playUrl(sInUrl);
	}

	/**
	 * This method will be called when we want to stop the play media.
	 * */
	public void stop() {
		mPlayerRenderer.stop();
		// The report is sent after the renderer has stopped, so its average FPS and last error
		// code describe the finished session.
		if(mDebuggingActive) postDebugData();
	}

	/**
	 * This method will be called when we want to pause the media.
	 * */
	public void pause() {
		mPlayerRenderer.pause();
	}

	/** This method will be called when we want to resume the media. */
	public void resume() {
		mPlayerRenderer.resume();
	}

	/**
	 * This method will be called to set fullscreen.
	 * 
	 * @param bInFullScreen
	 *            is a boolean variable used to set fullscreen.
	 */
	public void setFullScreen(Boolean bInFullScreen) {
		// The renderer only offers a toggle, so it is called only when the requested state differs
		// from the current one. Passing the current state does nothing except notify analytics.
		if (bInFullScreen == !isFullScreen()) {
			mPlayerRenderer.toggleFullscreen();
		} else if (!bInFullScreen == isFullScreen()) {
			mPlayerRenderer.toggleFullscreen();
		}
		
		// Analytics is told the resulting state, not the requested one.
		if (mPlayerRenderer.mAnalyticsPlugin != null)
			mPlayerRenderer.mAnalyticsPlugin.handleFullScreen(isFullScreen());
	}

	/**
	 * This method will be called to seek the media.
	 * 
	 * @param iInNewPos
	 *            seek position.
	 * @param iInRelPos
	 *            relative position
	 */
	public void seek(int iInNewPos, int iInRelPos) {
		Log.d("playUrl", "seek:  " + iInNewPos);
		
		if(isLive())
		{
			long iDuration = getDVRLength();
			if(iInNewPos > iDuration)
				return;
			
			// On live streams the position is passed negated and the relative offset dropped, so a
			// live seek always goes by absolute distance. For example, seek(30, 5) with a DVR
			// length of 120 reaches the renderer as (-30, 0). A request beyond the DVR length is
			// ignored.
			iInNewPos = -iInNewPos;
			iInRelPos = 0;
		}
		else
		{
			// For on-demand media, a target past the duration is ignored, whether absolute or
			// relative. For example, with a duration of 100, a position of 90 and a relative
			// offset of 15, the sum 105 exceeds 100 and nothing happens.
			int iDuration = getDuration();
			if(iInNewPos > iDuration || (getTimePosition() + iInRelPos) > iDuration)
				return;
		}
		
		mPlayerRenderer.seek(iInNewPos, iInRelPos);
	}

	/**
	 * This method can be called to move to the live stream.
	 * */
	public void seekToLive() {
		Log.d("playUrl", "seek to live!!!");
		
		mPlayerRenderer.seekToLive();
	}
	/**
	 * This method will be called to set a specific max bitrate.
	 * 
	 * @param bitrate
	 *            multiple of1000 that loosely corresponds to Kilobits. 500 will
	 *            roughly correspond to 500 Kb/s.
	 */
	public void setMaxBitrate(long bitrate) {
		mPlayerRenderer.setMaxBitrate(bitrate);
	}

	/**
	 * This method will be called to switch one level up in bitrate.
	 */
	public void switchBitrateUp() {
		// An event is fired after every manual switch, whether or not the level actually changed.
		mPlayerRenderer.switchBitrateUp();
		mPlayerRenderer.fireEvent(6);

	}

	/**
	 * This method will be called to switch one level down in bitrate.
	 */
	public void switchBitrateDown() {
		mPlayerRenderer.switchBitrateDown();
		mPlayerRenderer.fireEvent(6);
	}

	/**
	 * This method will be called to set sync timestamps for HLS streams.
	 * 
	 * @param adjust
	 *            True to enable TS adjustment, false to do nothing.
	 */
	public void setAdjustTimestamps(boolean adjust) {
		mPlayerRenderer.setAdjustTimestamps(adjust);
	}

	/**
	 * This method can be called to set the dynamic audio switching of TS files.
	 * Enabling this feature may cause problems if the stream has operations
	 * with audio.
	 * 
	 * @param disable
	 *            True to disable dynamic audio configuration from the ts file.
	 */
	public void setDisableDynamicAudioFeature(boolean disable)
	{
		mPlayerRenderer.setDisableDynamicAudioFeature(disable);
	}

	/**
	 * This method can be called to set when packets with wrong timestamps
	 * are dropped.
	 *
	 * @param mode 
	 * 			The only valid valued are: DROP_WRONG_TIMESTAMP_PACKETS_NEVER,
	 * 			DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD and DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS
	 */
	public void setDropWrongTimestampPacketsMode(int mode)
	{
		mPlayerRenderer.setDropWrongTimestampPacketsMode(mode);
	}

	/**
	 * This method will be called to switch the internal buffering mode.
	 * 
	 * If MEDIA_REBUFFERING_MODE_AUTOMATIC is used, the buffer size will be
	 * calculated based on the network bandwidth. If
	 * MEDIA_REBUFFERING_MODE_MANUAL is used, setRebufferingSize must also be
	 * called.
	 * 
	 * @param iInMode
	 *            the reffering mode (MEDIA_REBUFFERING_MODE_MANUAL or
	 *            MEDIA_REBUFFERING_MODE_AUTOMATIC)
	 */
	public void setRebufferingMode(int iInMode) {
		mPlayerRenderer.setRebufferingMode(iInMode);
	}

	/**
	 * This method will be called to set the size of the manual internal
	 * rebuffering mode.
	 * 
	 * @param iInRebufferSize
	 *            the buffer seconds ( > 0 && < 60)
	 */
	public void setRebufferingSize(int iInRebufferSize) {
		mPlayerRenderer.setRebufferingSize(iInRebufferSize);
	}

	/**
	 * This method will be called to set the player to drop frames in low
	 * bandwith.
	 * 
	 * @param value
	 *            True (default value) if you want to drop frames in low
	 *            bandwidth situations.
	 */
	public void setDropFrames(boolean value) {
		mPlayerRenderer.setDropFrames(value);
	}

	/**
	 * This method will be called to change the video quality of the stream.
	 * 
	 * @param iInQuality
	 *            the video quality (MEDIA_VIDEO_QUALITY_HIGH,
	 *            MEDIA_VIDEO_QUALITY_MEDIUM or MEDIA_VIDEO_QUALITY_NORMAL)
	 */
	public void setVideoQuality(int iInQuality) {
		mPlayerRenderer.setVideoQuality(iInQuality);
	}

	/**
	 * This method will be called to set the manual Bitrate Switching.
	 * */
	public void setManualSwitching(boolean bInValue) {
		mPlayerRenderer.setManualSwithing(bInValue);
	}

	/**
	 * This method will be called to set the bitrate to play.
	 * */
	public void setBitrateToPlay(int bitrate) {
		mPlayerRenderer.setBitrateToPlay(bitrate);
	}

	/**
	 * This method will be called to know whether we are Seeking.
	 * 
	 * @return mPlayerRenderer.isSeeking()
	 */
	public boolean isSeeking() {
		return mPlayerRenderer.isSeeking();
	}

	/**
	 * This method will be called to know whether we are finished or not.
	 * 
	 * @return mPlayerRenderer.isFinished()
	 */
	public boolean isFinished() {
		return mPlayerRenderer.isFinished();
	}

	/**
	 * This method will be called to know whether we are playing or not .
	 * 
	 * @return mPlayerRenderer.isPlaying()
	 */
	public boolean isPlaying() {
		return mPlayerRenderer.isPlaying();
	}

	/**
	 * This method will be called to know whether we are paused or not.
	 * 
	 * @return mPlayerRenderer.isPaused()
	 */
	public boolean isPaused() {
		return mPlayerRenderer.isPaused();
	}

	/**
	 * This method will be called to know whether we have an error or not.
	 * 
	 * @return mPlayerRenderer.isError()
	 */
	public boolean isError() {
		return mPlayerRenderer.isError();
	}

	/**
	 * This method will be called to know the video height.
	 * 
	 * @return mPlayerRenderer.getVideoHeight()
	 */
	public int getVideoHeight() {
		return mPlayerRenderer.getVideoHeight();
	}

	/**
	 * This method will be called to know the video width.
	 * 
	 * @return mPlayerRenderer.getVideoWidth()
	 */
	public int getVideoWidth() {
		return mPlayerRenderer.getVideoWidth();
	}

	/**
	 * This method will be called to set whether avoid or not AudioOnly
	 * 
	 * @param bInValue
	 *            True to avoid audio only streams
	 */
	public void setAvoidAudioOnlyStreams(boolean bInValue) {
		mPlayerRenderer.setAvoidAudioOnlyStreams(bInValue);
	}

	/**
	 * This method will be called to set the starting algorithm
	 *  
	 * @param mode
	 *            The only valid values are HLS_STARTING_ALGORITHM_AKAMAI and HLS_STARTING_ALGORITHM_APPLE
	 */
	public void setHLSStartingAlgorithm(int mode) {
		mPlayerRenderer.setHLSStartingAlgorithm(mode);
	}

	/**
	 * This method will be called to know whether the stream is audio only.
	 * 
	 * @return mPlayerRenderer.isAudioOnly()
	 */
	public boolean isAudioOnly() {
		return mPlayerRenderer.isAudioOnly();
	}

	/**
	 * This method will be called to know whether is in fullscreen mode
	 * 
	 * @return mPlayerRenderer.isFullScreen()
	 */
	public boolean isFullScreen() {
		return mPlayerRenderer.isFullScreen();
	}

	/**
	 * This method will be called to set if NetSession is on(mode=2),
	 * off(mode=0) or optional(mode=1). In optional mode we will collect
	 * NetSession information if is available.
	 * 
	 * @param mode
	 *            NETSESSION_MODE_DISABLED, NETSESSION_MODE_ALLOWED or
	 *            NETSESSION_MODE_REQUIRED
	 */
	public void setNetSessionMode(int mode) {
		mPlayerRenderer.setNetSessionMode(mode);

	}

	/** This method will be called to enable or disable logging */
	public void setLogEnabled(boolean value) {
		mPlayerRenderer.setLogEnabled(value);
	}

	/** This method will be called to use buffering when starting */
	public void setUseBufferingWhenStarting(boolean value) {
		mPlayerRenderer.setUseBufferingWhenStarting(value);
	}

	/**
	 * This method will be called to know the current time position of the
	 * stream.
	 * 
	 * @return The current position
	 */
	public double getTimePosition() {
		return mPlayerRenderer.getTimePosition();
	}
	
	/**
	 * This method will be called to know the current time position of the
	 * stream in the form of Date.
	 * 
	 * @return The current position as Date
	 */
	public Date getTimePositionAsDate() {
		return mPlayerRenderer.getTimePositionAsDate();
	}
	
	/**
	 * This method will be called to know the current DVR seek of a live
	 * stream.
	 * 
	 * @return The current dvr seek of a live stream
	 */
	public long getPositionInDVR() {
		
		// Stays 0 for on-demand media and when the renderer has no date for the current position.
		long returnValue = 0;
		
		// Get the real position in live streams
		if(isLive())
		{
			Date currentPosition = getTimePositionAsDate();
			if(currentPosition != null)
			{
				Date currentTime = new Date();
				// Age of the shown frame in milliseconds, converted below to whole seconds and
				// taken away from the DVR length. For example, a DVR length of 300 and a frame 47
				// s old give 253, rounded to 250. Integer division truncates toward zero, so a
				// small negative result such as -7 becomes 0.
				long ms = currentTime.getTime() - currentPosition.getTime();
				ms = ms / 1000;
				ms = getDVRLength() - ms;
				// Round down to a multiple of 10 seconds
				ms = (ms / 10) * 10;
				
				returnValue = ms;
				
			}
		}
		
		return returnValue;

	}

	/**
	 * This method will be called to know the current duration of the video.
	 * 
	 * @return The dutation of the media
	 */
	public int getDuration() {
		return mPlayerRenderer.getDuration();
	}

	/**
	 * This method will be called to know whether the stream is live.
	 * 
	 * @return True if the stream is live
	 */
	public boolean isLive() {
		return mPlayerRenderer.isLive();
	}

	/**This method will return all the information about the different streams
	 * @return The information of the different files used by the player to process the media files
	 */
	public String getStreamsInfo() {
		return mPlayerRenderer.getStreamsInfo();
	}

	/**
	 * This method will be called to know the current bitrate of the media.
	 * 
	 * @return The current bitrate
	 */
	public long getCurrentBitrate() {
		return mPlayerRenderer.getCurrentBitrate();
	}

	/**
	 * This method will be called to know the current % Buffering .
	 * 
	 * @return The current % Buffering
	 */
	public double getBufferingPercentage() {
		return mPlayerRenderer.getBufferingPercentage();
	}

	/**
	 * This method will be called to know the number of times the bitrate
	 * switched up.
	 * 
	 * @return The number of times the bitrate switched up
	 */
	public int getBitratesSwitchesUp() {
		return mPlayerRenderer.getBitratesSwitchesUp();
	}

	/**
	 * This method will be called to know the number of times the bitrate
	 * switched down.
	 * 
	 * @return The number of times the bitrate switched down
	 */
	public int getBitratesSwitchesDown() {
		return mPlayerRenderer.getBitratesSwitchesDown();
	}

	/**
	 * This method will be called to know the number of times the player
	 * rebuffered.
	 * 
	 * @return The number of times the player rebuffered
	 */
	public int getRebuffers() {
		return mPlayerRenderer.getRebuffers();
	}

	/**
	 * This method will be called to know rebuffer time.
	 * 
	 * @return The time spent rebuffering in seconds
	 */
	public double getRebufferingTime() {
		return mPlayerRenderer.getRebufferingTime();
	}

	/**
	 * This method will be called to know fps.
	 * 
	 * @return The current fps displayed in realtime
	 */
	public long getFPS() {
		return mPlayerRenderer.getFPS();
	}

	/**
	 * This method will be called to know avgfps.
	 * 
	 * @return The average fps until that moment
	 */
	public long getAvgFPS() {
		return mPlayerRenderer.getAvgFPS();
	}

	/**
	 * This method will called after caling playUrl to know if the bytes loaded
	 * by the player and if it is making progress. An alternative to use it to
	 * get the bytes loaded by the media file is Getting series of getBytesLoaded
	 * commands in a 2-sec interval gives the current real-time download bitrate.
	 * You can compare that to media file bitrate and decide whether you have a
	 * bandwidth issue or not. 
	 * 
	 * @return The bytes loaded by the player
	 */
	public long getBytesLoaded() {
		return mPlayerRenderer.getBytesLoaded();
	}

	/**
	 * This method will called after caling playUrl to know if the player is stuck.
	 * A get fps reported in a 2-sec interval might show a lower number if you
	 * have a CPU issue getting you too many frames per sec. 
	 * 
	 * @return The encoded fps
	 */
	public double getEncodedFPS() {
		return mPlayerRenderer.getEncodedFPS();
	}

	/**
	 * This method will return the protocol used by the player
	 */
	public String getProtocol() {
		return mPlayerRenderer.getProtocol();
	}

	/** This method will return the Ip of the server that is sending the streams */
	public String getServerIp() {
		return mPlayerRenderer.getServerIp();
	}

	/** This method will return the port used */
	public int getServerPort() {
		return mPlayerRenderer.getServerPort();
	}

	/**
	 * This method will return the last http error. Be aware that the player
	 * might still recover
	 */
	public int getLastHttpErrorCode() {
		return mPlayerRenderer.getLastHttpErrorCode();
	}

	/**
	 * This method can be used to capture a frame of the video and return it as
	 * an android bitmap.
	 * 
	 * Note that if the parameters are different from the video parameters, the
	 * captured frame will be scaled.
	 * 
	 * @param iInCaptureWidth
	 *            Width of the returned bitmap.
	 * @param iInCaptureHeight
	 *            Height of the return bitmap.
	 */
	public Bitmap captureFrame(int iInCaptureWidth, int iInCaptureHeight) {
		Bitmap outBmp = null;
		int originalWidth = mPlayerRenderer.getVideoWidth();
		int originalHeight = mPlayerRenderer.getVideoHeight();
	
		// Returns null while the video size is still unknown (zero).
		if(originalWidth > 0 && originalHeight > 0) {
			Bitmap capturedBmp = Bitmap.createBitmap(originalWidth, originalHeight,
					Bitmap.Config.RGB_565);
				
			// Uses 2 bytes per pixel, matching RGB_565. For example, 640x360 needs 460,800 bytes.
			// The buffer must hold at least the bitmap's byte count, or copyPixelsFromBuffer
			// throws.
			ShortBuffer pixelBuffer = ByteBuffer.allocateDirect(originalWidth
					* originalHeight * 2).asShortBuffer();
						
			if(capturedBmp != null && pixelBuffer != null) {	
				mPlayerRenderer.captureFrame(pixelBuffer, originalWidth,
						originalHeight);
				capturedBmp.copyPixelsFromBuffer(pixelBuffer);
		
				// The frame is always captured at the video's own size and then scaled, so the
				// requested size only affects the copy that is returned.
				outBmp = getResizedBitmap(capturedBmp, iInCaptureWidth, iInCaptureHeight);
			}	
		}
		
		return outBmp;
	}
	
	/**
	 * Returns the notice about the FFmpeg code used by this software.
	 * @return String with the notice
	 */
	public String about(){
		
		
		String disclaimer = "This software uses source code of FFmpeg licensed under the LGPLv3 "
				+ "and its source code can be downloaded from the following url: ";	
	
		return (disclaimer);
		
	}
	
	/**
	 * This method returns a resized Bitmap from of the bm received.
	 * 
	 * @param bm
	 * @param desiredWidth
	 * @param desiredHeight
	 * @return
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int desiredWidth,
			int desiredHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// The scale factors are applied separately, so the aspect ratio is not kept. For example,
		// 640x360 resized to 320x320 gives factors of 0.5 and about 0.889.
		float scaleWidth = ((float) desiredWidth) / width;
		float scaleHeight = ((float) desiredHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// Filtering is off, so scaling uses the nearest pixel.
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	private void resetLog() {
	    // Clears logcat so the later report holds only lines from this playback. Any failure to
	    // run the command is ignored.
	    try {
	      Runtime.getRuntime().exec(
	          new String[]{"logcat", "-c"});
	    } catch (IOException e) {
	    	
	    }
	  }
	
	private void postDebugData()
	{
		// The report is sent on its own thread because Android does not allow network access on
		// the main thread. The caller is therefore not blocked, and it never learns whether the
		// upload succeeded.
		Thread t = new Thread()
		{
		
			@Override
		    public void run() { 
		       
				String sDeviceId = Utils.getDeviceId(mContext);
				
				String sInfo = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", sDeviceId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI, getWidth() , getHeight(), getAvgFPS(), mPlayerRenderer.getUrl(), getStreamsInfo(),mPlayerRenderer.getLastErrorCode());
				
				Log.d("Android Player Report", sInfo);
				
				  String lineEnd = "\r\n";
				  String twoHyphens = "--";
				  String boundary =  "*****";

				 
				    try
				    {
				          // setDebugUrl must have been called before stop() runs with debugging
				          // active. The %DEVICE, %TIME and %ERRORCODE placeholders are filled in
				          // here, and each replace call swaps every occurrence.
				          String sUrl = mDebugUrl.replace("%DEVICE", sDeviceId);
				          sUrl = sUrl.replace("%TIME",String.valueOf(System.currentTimeMillis()));
				          sUrl = sUrl.replace("%ERRORCODE",String.valueOf(mPlayerRenderer.getLastErrorCode()));
				          
				    	  URL url = new URL(sUrl);
				          // Open a HTTP  connection to  the URL
				          HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
				          conn.setDoInput(true); // Allow Inputs
				          conn.setDoOutput(true); // Allow Outputs
				          conn.setUseCaches(false); // Don't use a Cached Copy
				          conn.setRequestMethod("POST");
				         
				       
				          conn.setRequestProperty("Connection", "Keep-Alive");
				          conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary="+boundary);

				          DataOutputStream  dos = new DataOutputStream( conn.getOutputStream() );

				          // The body opens with "--" plus the boundary declared in the
				          // Content-Type header. It closes further down with "--boundary--", and
				          // both markers must match that header.
				          dos.writeBytes(twoHyphens + boundary + lineEnd);
				          dos.writeBytes(lineEnd);
				          dos.writeBytes(sInfo);
				          dos.writeBytes(lineEnd);
				          
				          // The log dump follows the device summary inside the same single part.
				          dos.writeBytes("\n\n\n********* LOG **********\n");
				          dos.writeBytes(getLogLines()); 
				          
				          dos.writeBytes(twoHyphens + boundary +
				                          twoHyphens + lineEnd);
				          
				       
				          // Responses from the server (code and message)
				          dos.flush();
				          // Reading the response is what completes the request, so the upload is
				          // only known to have finished after this call. The codes are only
				          // logged.
				          Log.d("Android Player Report", conn.getResponseMessage());
				          Log.d("Android Player Report", ""+conn.getResponseCode());
				          
				          dos.close();
				     }
				catch (MalformedURLException e)
				{

				                 // Failures are printed and dropped, so a bad debug URL or a
				                 // network error never reaches the player.
				                 e.printStackTrace();
				}
				catch (IOException e)
				{

				         e.printStackTrace();
				}
				
		    }
		};
		  
		t.start();

	}

	private String getLogLines()
	{
		StringBuilder log=new StringBuilder();
	    
		
		BufferedReader reader = null;
		try
		{
		    // The -d flag dumps the buffer and exits, so the read loop ends. The filter keeps
		    // AndroidRuntime errors and every AkamaiPlayer line, and silences all other tags.
		    Process logcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});

		    reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

		    String line;
		    final String SEPARATOR = System.getProperty("line.separator");

		    while ((line = reader.readLine()) != null) 
		    {
		      log.append(line);
		      log.append(SEPARATOR);
		    }
		}
		catch ( IOException e )
		{
		}
		finally
		{
		// Closed in finally so the reader is released even when reading fails. A failed close is
		// ignored, and whatever text was gathered is still returned.
		if(reader != null)
		  {
		    try
		    {
		      reader.close();
		    }
		    catch ( IOException e )
		    {
		    }
		  }
		}

		return log.toString();
		
	}

	public void setMediaAnalyticsConfigUrl(String configUrl)
	{
		mPlayerRenderer.setMediaAnalyticsConfigUrl(configUrl);		
	}

	public void setMediaAnalyticsData(String key, String value)
	{
		mPlayerRenderer.setMediaAnalyticsData(key, value);
	}
	
	public void setDefaultAudioConfig(int sample_rate, int channels)
	{
		mPlayerRenderer.setDefaultAudioConfig(sample_rate, channels);
	}

	public void setDebugUrl(String value)
	{
		mDebugUrl = value;
	}

	public void setDebugingActive(Boolean value)
	{
		mDebuggingActive = value;
	}
	
	public boolean isLicenseExpired()
	{
		return mPlayerRenderer.isLicenseExpired();
	}
	
	public long getDVRLength()
	{
		return mPlayerRenderer.getDVRLength();
	}
	
	public String getVersionDescription()
	{
		String sAVStreamVersionNative = mPlayerRenderer.getNativeComponentVersion();
		
		// The text joins the Java constant VERSION with the version string reported by the native
		// component.
		return "Java Lib Version: " + VERSION + " - Native Library Version: " + sAVStreamVersionNative;
	}

	/**
	 * This method resumes the OpenGL renderer after a Pause and also 
	 * triggers any Event handling needed (analytics)
	 *  
	 */
	@Override
	public void onResume()
	{
		// The superclass call resumes the GL rendering thread and must come first. Analytics is
		// told after that, and only when a plugin exists.
		super.onResume();
		
		if (mPlayerRenderer.mAnalyticsPlugin != null)
			mPlayerRenderer.mAnalyticsPlugin.handleExitBackground();

	}
	
	/**
	 * This method stops the OpenGL renderer triggered by Pause/Background and also 
	 * triggers any Event handling needed (analytics)
	 *  
	 */
	@Override
	public void onPause()
	{
		// The superclass call pauses the GL rendering thread. The analytics background event
		// follows it.
		super.onPause();
		
		if (mPlayerRenderer.mAnalyticsPlugin != null)
			mPlayerRenderer.mAnalyticsPlugin.handleEnterBackground();

	}

	/**
	 * This method triggers the error event triggered by Destroy/Stop the App and also 
	 * triggers any Event handling needed (analytics)
	 *  
	 */
	public void onDestroy()
	{	
		if (mPlayerRenderer.mAnalyticsPlugin != null)
		{
			mPlayerRenderer.mAnalyticsPlugin.handleError(ErrorCodes.Application_Close.toString());
		}

	}
	
}
