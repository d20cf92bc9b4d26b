/*
 * Plays an HLS stream in an Akamai VideoPlayerView, found from the link that launched the
 * activity. onCreate sets up the player and reads the saved quality. A link to a .m3u8 playlist is
 * played at once; any other link becomes a JSON query that ParseVideoUrlTask fetches off the UI
 * thread, and its onPostExecute passes the stream URL to play. play sets the bitrate cap before
 * the player starts and then tells ControllerFragment. The background task writes video, type and
 * analyticsData, and player events come back through onPlayerEvent.
 */
package se.norsazo.svti.android.svtplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.akamai.media.androidPlayer.IPlayerEventsListener;
import com.akamai.media.androidPlayer.VideoPlayerView;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.svti.android.svtplayer.json.Statistics;
import se.norsazo.svti.android.svtplayer.json.Video;
import se.norsazo.svti.android.svtplayer.json.VideoReference;
import se.norsazo.svti.android.svtplayer.util.JsonUtil;

public class PlayerActivity extends FragmentActivity implements IPlayerEventsListener {
    private static final String AKAMAI_DOWNLOAD_URL = "http://mediadev.edgesuite.net/akamaiffmpeg/";
    private static final String MEDIA_ANALYTICS_CONFIG_URL = "http://ma291-r.analytics.edgesuite.net/config/beacon-3445.xml";

    public static final String INTENT_EXTRA_VIDEO_URL = "se.norsazo.svti.android.svtplayer.videoUrl";
    public static final String INTENT_EXTRA_ERROR_CODE = "se.norsazo.svti.android.svtplayer.errorCode";
    public static final String INTENT_EXTRA_ERROR_MSG = "se.norsazo.svti.android.svtplayer.errorMsg";

    public static final String PREFERENCE_VIDEO_QUALITY = "VIDEO_QUALITY";
    public static final int REQUEST_PLAY_VIDEO = 10;
    public static final String SVTPLAYER_SCHEME = "svtplayer";
	public static final String SVTPLAYER_SVTPLAY_VIDEO_URL = "svtplayer://www.svtplay.se/video/";

	/**
	 * Used when the preferences hold no quality yet.
	 */
	public static final String DEFAULT_VIDEO_QUALITY = Quality.Låg.name();
	
    public static final String TAG = SvtPlayerActivity.class.getSimpleName();

    /**
     * DEBUG turns the player's own logging on or off; MEDIA_ANALYTICS decides whether the
     * analytics config URL is given to the player.
     */
    public final boolean DEBUG = false;
    public final boolean MEDIA_ANALYTICS = true;

    /**
     * Holds the URL last handed to play, after any rewriting in onPostExecute.
     */
    public String url = "";
    public Type type = Type.ON_DEMAND;
	public enum Type {ON_DEMAND, LIVE, DVR};

	public Quality quality;    
    /**
     * Each constant carries a bitrate cap in kbps; 0 means no fixed cap, and setMaxBitrate then
     * works one out from the screen size.
     */
    public static enum Quality {
		Automatisk(0), Låg(500);
		
		public static final List<String> valuesAsString = new ArrayList<String>();
		public static final String[] valuesAsStringArray = new String[values().length];

	    static{
	        // Enum static fields are set after the constants, so values() can be used here; the
	        // array is filled by ordinal, so showSettings can use an ordinal as the checked
	        // position.
	        for (Quality quality : values()) {
	        	valuesAsString.add(quality.toString());
	        	valuesAsStringArray[quality.ordinal()] = quality.toString();
	        }
	    }

		private int bitrate;

		Quality(int bitrate){
    		this.bitrate = bitrate;
    	};
    	
    	public int bitrate() {
    		return bitrate;
    	};

    	/**
    	 * Gives the dialog label, e.g. Låg shows as "Låg ( 500 kbps)" and Automatisk shows only
    	 * its name.
    	 */
    	public String toString() {
    		return name() + (bitrate > 0 ? String.format(" ( %s kbps)", bitrate) : "");
    	};
    	
    	/**
    	 * Matches the constant name ignoring case and returns null when nothing matches; name must
    	 * not be null, since equalsIgnoreCase is called on it.
    	 */
    	public static Quality parse(String name) {
    		for (Quality quality : Quality.values()) {
		    	if (name.equalsIgnoreCase(quality.name())) {
		    		return quality;
		    	}    			
    		}
    		
			return null;
		}
    	
    	/**
    	 * Same matching as parse, but returns the ordinal, or -1 when nothing matches.
    	 */
    	public static int getIndex(String name) {
    		for (Quality quality : Quality.values()) {
		    	if (name.equalsIgnoreCase(quality.name())) {
		    		return quality.ordinal();
		    	}    			
    		}

    		return -1;
		}
    };    

    public VideoPlayerView player;
    public TextView progressTime;

    private View mainView;
	private View pdView;

    public AnalyticsData analyticsData;

    public Video video;
    
	/**
	 * Created with the activity, so posted runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();

	private int sdkVersion = Build.VERSION.SDK_INT;
    
	private ControllerFragment controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.player);

        mainView = findViewById(R.id.mainView);
        pdView = findViewById(R.id.progressSpinner);
        progressTime = (TextView) findViewById(R.id.progressTime);
        
        controller = (ControllerFragment) getSupportFragmentManager().findFragmentById(R.id.controllerFragment);
                
        mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMainViewClick(v);
			}
		});
        
        
    	player = (VideoPlayerView) findViewById(R.id.playerView);
    	player.setLogEnabled(DEBUG);
    	player.setKeepScreenOn(true);

        // Player events are delivered to onPlayerEvent.
        player.setEventsListener(this);
    	
        player.setManualSwitching(false);
        player.setRebufferingMode(VideoPlayerView.MEDIA_REBUFFERING_MODE_AUTOMATIC); 
        player.setHLSStartingAlgorithm(VideoPlayerView.HLS_STARTING_ALGORITHM_AKAMAI); // Enable HLS Starting routine algorithm for starting bitrate choice
        player.setUseBufferingWhenStarting(false);         
        player.setDropFrames(true);
        player.setDropWrongTimestampPacketsMode(VideoPlayerView.DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD);
        player.setAdjustTimestamps(true);      
        player.setDisableDynamicAudioFeature(false);
        player.setAvoidAudioOnlyStreams(true);        
        if (MEDIA_ANALYTICS)
        	player.setMediaAnalyticsConfigUrl(MEDIA_ANALYTICS_CONFIG_URL);
        
    	// getPreferences is private to this activity and is the same store that showSettings
    	// writes; a stored name matching no constant leaves quality null.
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	String name = prefs.getString(PREFERENCE_VIDEO_QUALITY, DEFAULT_VIDEO_QUALITY);
    	quality = Quality.parse(name);
    	    	
        Uri uri = getIntent().getData();
        // A direct playlist link either ends in .m3u8 or has .m3u8 right before its query, e.g.
        // ".../index.m3u8?t=1".
        if (uri != null && (uri.toString().endsWith(".m3u8") || uri.toString().contains(".m3u8?"))) {
    		url = uri.toString();
    		play(url);
		} else {
            String jsonQuery = parseJsonQuery(getIntent().getData());
            // No usable query means the error dialog, whose OK closes the activity; the return
            // keeps the task from starting.
            if (jsonQuery == null || jsonQuery.isEmpty()) {
            	errorDialog(getString(R.string.text_link_error));
            	return;
            }

        	ParseVideoUrlTask videoUrlTask = new ParseVideoUrlTask();
        	videoUrlTask.execute(jsonQuery);            	
		}        			
    }

	/**
	 * A tap on the main view toggles the controller.
	 */
	public void onMainViewClick(View view) {
		if (controller.isControllerVisible()) {
			controller.hideController();
		} else {
			controller.showController();						
		}
	}

    public void play(String url) {
	    Log.i(TAG, String.format("Start playing url [%s]", url));
	    // The cap is set before playUrl so the first bitrate choice already respects it.
	    setMaxBitrate();
        
        player.setAdjustTimestamps(true);
	    player.playUrl(url);
	    controller.onPlay();
	}

	/**
	 * A fixed quality uses its own bitrate; a null quality or Automatisk falls back to the
	 * screen-size rule.
	 */
	private void setMaxBitrate() {
		int maxBitrate = 0;

		if (quality != null && quality != Quality.Automatisk) {
			maxBitrate = quality.bitrate();
		} else {
			maxBitrate = getMaxBitrateBySize();
		}
		
		// Zero or negative means no cap: 0, Automatisk's bitrate, is sent then, so a cap set
		// earlier is lifted.
		// From [kbps] to [bps]
		player.setMaxBitrate((maxBitrate > 0) ? maxBitrate * 1000 : 0);

		Log.i(TAG, String.format("Video quality [%s], max bitrate [%s] kbps", quality.name(), (maxBitrate > 0) ? String.valueOf(maxBitrate) : "-"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	   getMenuInflater().inflate(R.menu.main_menu, menu);
	   return true;
	}
	
	/**
	 * Only the about and settings items are handled here; any other item goes to the superclass
	 * and its result is returned.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.about:
			showAbout();
			break;
		case R.id.settings:
			showSettings();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
		
	/**
	 * The version stays empty if the package lookup fails; the message joins the player's version
	 * description, its about text and the download URL.
	 */
	public void showAboutMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException whatever) {}

		alertDialog.setTitle(String.format("%s %s", getString(R.string.app_name), versionName));
		
		alertDialog.setMessage(String.format("%s \n\n%s \n\n%s", player.getVersionDescription(), player.about(), AKAMAI_DOWNLOAD_URL));

		alertDialog.setIcon(R.drawable.ic_lancher_svtplay);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Shows the same details as showAboutMessage, but inside the inflated about layout, with the
	 * app name and version added to the text.
	 */
	public void showAbout() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.about, null);
		
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException whatever) {}

		TextView aboutText = (TextView) view.findViewById(R.id.aboutText);
		aboutText.setText(String.format("%s %s\n\n%s \n\n%s \n\n%s",
										getString(R.string.app_name), versionName,
										player.getVersionDescription(), player.about(), AKAMAI_DOWNLOAD_URL));
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
        alertDialog.show();
	}

	public void showSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.text_quality_selector));

		// The checked row is the current quality's ordinal, which matches the order of
		// valuesAsStringArray.
		int i = quality.ordinal(); 
		
		builder.setSingleChoiceItems(Quality.valuesAsStringArray, i, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Only a real change is saved and pushed to the player; commit writes the
				// preference before returning, and setMaxBitrate sends the new cap straight away.
				if (!quality.name().equalsIgnoreCase(Quality.values()[item].name())) {
			    	quality = Quality.values()[item];

			    	SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			    	editor.putString(PlayerActivity.PREFERENCE_VIDEO_QUALITY, quality.name());
			    	editor.commit();
			    	    			    	
			    	setMaxBitrate();
				}
		    	dialog.dismiss();	    	
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}

	/**
	 * Every error path ends here, and pressing OK finishes the activity.
	 */
	public void errorDialog(String error){
		AlertDialog dialogBox = new AlertDialog.Builder(this).create();

		dialogBox.setTitle("");
		dialogBox.setMessage(error);

		// quit when the close button is clicked
		dialogBox.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PlayerActivity.this.finish();
			}
		});

		dialogBox.show();
	}
	
	@Override
	protected void onDestroy() {
		// Playback is stopped before the activity goes away.
		player.stop();
		finish();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		player.stop();
		finish();
		super.onBackPressed();
	}

	private void onEventFinished() {
		finish();
	}
    
	/**
	 * The dialog is built in a runnable posted to the handler, so it is created on the activity's
	 * thread.
	 */
	private void onEventError(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				errorDialog(error);						
			}
		});
	}

    @Override
    public void onPlayerEvent(int event) {
		// Codes not listed here are ignored; 3 logs the last HTTP error code but shows only the
		// generic message, and 7 only logs the new bitrate.
		switch (event) {
			case 1: // playback finished
				onEventFinished();
				break;
			case 2: // playback started
				controller.onEventStartPlaying();
				break;
			case 3: // playback error
				String msg = getString(R.string.text_playing_error) + ", HTTP " + getString(R.string.text_error_code) + "[%s]"; 
			    Log.e(TAG, String.format(msg, player.getLastHttpErrorCode()));
				onEventError(getString(R.string.text_playing_error));
				break;
			case 7: // bitrate changed
				String audioOnlyText = player.isAudioOnly() ? getString(R.string.text_audio_only) : ""; 
				msg = getString(R.string.text_player_changed_bitrate) + " [%s] bps. %s";
				Log.i(TAG, String.format(msg, player.getCurrentBitrate(), audioOnlyText));
				break;
		}
	}
    
	/**
	 * Reads a link in one of two forms: a "play" parameter that holds the JSON location, or a path
	 * whose first segment starts with live, klipp or video, which JsonUtil turns into a query. Any
	 * other link, or a null one, gives an empty string.
	 */
	public static String parseJsonQuery(Uri uri) {
		String jsonQuery = "";

        if (uri != null && uri.getQueryParameter("play") != null) {
        	jsonQuery = uri.getQueryParameter("play");
        	
        	// A relative path gets the scheme, host and port of the original link
        	Uri parsed = Uri.parse(jsonQuery);
        	if (parsed.getScheme() == null && parsed.getHost() == null) {
        		// getPort gives -1 when the link has no port, so no colon is added.
        		String port = (uri.getPort() > -1) ? ":" + String.valueOf(uri.getPort()) : "";
        		jsonQuery = uri.getScheme() + "://" + uri.getHost() + port + jsonQuery;
        	}        
        } else if (uri != null && !uri.getPathSegments().isEmpty() && (uri.getPathSegments().get(0).startsWith("live") || uri.getPathSegments().get(0).startsWith("klipp") || uri.getPathSegments().get(0).startsWith("video"))) {
        	jsonQuery = JsonUtil.buildJsonQuery(uri);
        }
        
        return jsonQuery;
	}
	
	public VideoPlayerView getPlayerView() {
		return player;
	}

	public void startProgressSpinner() {
		pdView.setVisibility(View.VISIBLE);
	}

	public void stopProgressSpinner() {
		pdView.setVisibility(View.GONE);
	}
	
	public static void showToast(Context context, String msg, int lengthLong) {
		Toast toast = Toast.makeText(context, msg, lengthLong);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToastGently(Context context, String msg, int lengthLong) {
		Toast toast = Toast.makeText(context, msg, lengthLong);
		toast.setGravity(Gravity.RIGHT|Gravity.TOP, 0, 0);
		toast.show();
	}

	/**
	 * Takes the longer side of the display, so the result does not change with orientation.
	 */
	private int getMaxSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int xPx = displayMetrics.widthPixels;
		int yPx = displayMetrics.heightPixels;
		return (xPx > yPx) ? xPx : yPx;
	}
		
	/**
	 * A longer side up to 400 px gives 500 kbps and 401 to 800 px gives 1000; larger screens get
	 * -1, e.g. 1280x720 gives 1280 and then -1, which setMaxBitrate treats as no cap.
	 */
	private int getMaxBitrateBySize() {
		int maxPx = getMaxSize();
		
		int maxBitrate = -1;
		if (maxPx <= 400) {
			maxBitrate = 500;
		} else if (maxPx > 400 && maxPx <= 800) {
			maxBitrate = 1000;
		}
		
		return maxBitrate;
	}

	/**
	 * Runs the JSON lookup in the background, then plays the result on the UI thread; onPreExecute
	 * shows the spinner and hides the controller until a result arrives.
	 */
	private class ParseVideoUrlTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        	startProgressSpinner();
        	controller.hideController();
        }

		@Override
        protected String doInBackground (String... jsonUrl) {
        	String videoUrl = "";
        	        	
        	String jsonQuery = jsonUrl[0];        	       	
    		String json = JsonUtil.getJsonResponse(jsonQuery);

    		
    		// Takes the stream URL from the "ios" video reference; without one the empty string
    		// leads to the no-stream error.
    		VideoReference videoRef = JsonUtil.getVideoReference("ios", json);
    		if (videoRef != null) {
    			videoUrl = videoRef.url;
    		}

    		video = JsonUtil.getVideo(json);
			// DVR needs both flags, live alone gives LIVE, and anything else is ON_DEMAND.
			if (video.dvr && video.live) {
				type = Type.DVR;
			} else if (video.live) {
				type = Type.LIVE;
			} else {
				type = Type.ON_DEMAND;
			}
    		
			// Any failure while building the analytics data is only printed, so playback still
			// goes ahead without it.
			try {
	    		Statistics statistics = JsonUtil.getStatistics(json);

	    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	            // The show is the part of folderStructure before the first dot, e.g. "a.b" gives
	            // "a"; the player id joins the app version name and code with the player's version
	            // description.
	            analyticsData = new AnalyticsData(
	            		String.format("Android %s", Build.VERSION.SDK_INT), 
	    				String.format("%s - %s (%s)", statistics.folderStructure.split("\\.")[0], statistics.title, statistics.programId),
						statistics.folderStructure.split("\\.")[0],
						statistics.category,
						statistics.mmsCategory,
	    				statistics.title,
	    				String.format("%s %s-%s-%s",  
	    					"svtplayer-android", 
							pInfo.versionName, 
							pInfo.versionCode,
							player.getVersionDescription())
	    				);

	            setAnalyticsCustomData(analyticsData);	    		
			} 
			catch (Exception e) {
				e.printStackTrace();
			}

    		return videoUrl;
        }

        @Override
        protected void onPostExecute(String videoUrl) {
        	// Without a stream only the error dialog shows; play is not called.
        	if (videoUrl == null || videoUrl.isEmpty()) {
        		errorDialog(getString(R.string.text_link_no_stream_found_error));
        		return;
        	}
        	
        	url = videoUrl;
        	if (url.startsWith("HTTP://")) {
        		url = url.replaceFirst("HTTP://", "http://");
        	}
			// Only LIVE switches the controller to live mode here; DVR and on-demand streams play
			// with the controller as it is.
			if (type == Type.LIVE) {
				controller.activateLive();
			}
        	play(url);
        	controller.showController();
        }
    }
	
    /**
     * Copies each field into the player's analytics under a fixed key; the task does this in
     * doInBackground, so it happens before onPostExecute calls play.
     */
    private void setAnalyticsCustomData(AnalyticsData analyticsData) {
        player.setMediaAnalyticsData("device", analyticsData.device);        	
        player.setMediaAnalyticsData("title", analyticsData.title);
        player.setMediaAnalyticsData("show", analyticsData.show);
        player.setMediaAnalyticsData("category", analyticsData.category);
        player.setMediaAnalyticsData("length", analyticsData.length);
        player.setMediaAnalyticsData("eventName", analyticsData.eventName);
        player.setMediaAnalyticsData("playerId", analyticsData.playerId);        	
    }    
}
