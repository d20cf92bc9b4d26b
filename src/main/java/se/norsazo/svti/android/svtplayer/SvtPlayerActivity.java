/*
 * Plays an HLS stream in an Android activity. onCreate configures the Akamai VideoPlayerView, then
 * either plays a .m3u8 link from the launching intent as is, or turns the link into a JSON query
 * that ParseVideoUrlTask resolves in the background into a stream URL with a bitrate range
 * appended. The player reports back through onPlayerEvent: the start event hides the spinner,
 * fills in the duration and starts a thread that posts updateUiTask to uiHandler every UI_TASK ms
 * while playing is true. The buttons, seek bar and menu act on the player and re-arm
 * hideControllerTask, so the controls hide after a pause in touches. The quality picked in
 * settings is stored in the activity's private preferences and is combined with a cap from the
 * screen size into maxBitrate.
 */
package se.norsazo.svti.android.svtplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import se.norsazo.svti.android.svtplayer.util.Util;

public class SvtPlayerActivity extends Activity implements IPlayerEventsListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Pause in milliseconds between two posts of updateUiTask by the polling thread started in
     * onEventStartPlaying.
     */
    private final int UI_TASK = 500;
    /**
     * Delay in milliseconds after the last controller action before hideControllerTask hides the
     * controls.
     */
    private final int CONTROLLER_INACTIVITY_TIME = 5000;
    /**
     * Marker for "no cap" in maxBitrate and getMaxBitrateBySize. Code compares against it with ==
     * and >, so any real cap must be positive.
     */
    private final int BITRATE_NO_LIMIT = -1;
    /**
     * The kbps used as the top of the range whenever maxBitrate carries no limit, both in the
     * stream URL's b= parameter and in setVideoQuality.
     */
    private final int MAX_BITRATE_NO_LIMIT = 3000;

    private final boolean DEBUG = false;
    /**
     * When true, onCreate gives the player the analytics config URL and ParseVideoUrlTask sends
     * per-video metadata through setAnalyticsCustomData.
     */
    private final boolean MEDIA_ANALYTICS = true;
    /**
     * Built by ParseVideoUrlTask from the statistics in the JSON response; stays null if that step
     * throws.
     */
    private AnalyticsData analyticsData = null;

    public static final int REQUEST_PLAY_VIDEO = 10;
    public static final String INTENT_EXTRA_VIDEO_URL = "se.norsazo.svti.android.svtplayer.videoUrl";
    public static final String INTENT_EXTRA_ERROR_MSG = "se.norsazo.svti.android.svtplayer.errorMsg";
    public static final String INTENT_EXTRA_ERROR_CODE = "se.norsazo.svti.android.svtplayer.errorCode";
    public static final String SVTPLAYER_SVTPLAY_VIDEO_URL = "svtplayer://www.svtplay.se/video/";
    public static final String SVTPLAYER_SCHEME = "svtplayer";
    /**
     * Seconds skipped by the rewind and forward buttons. Player positions here are in seconds,
     * which is why they are multiplied by 1000 before Util.msToTime.
     */
    public static final int DEFAULT_REWIND_TIME_S = 30;
    public static final int DEFAULT_FORWARD_TIME_S = 30;

    private static final String AKAMAI_DOWNLOAD_URL = "http://mediadev.edgesuite.net/akamaiffmpeg/";
    private static final String MEDIA_ANALYTICS_CONFIG_URL = "http://ma291-r.analytics.edgesuite.net/config/beacon-3445.xml";

    /**
     * Key in this activity's private SharedPreferences for the chosen Quality name;
     * DEFAULT_VIDEO_QUALITY is read when nothing is stored yet.
     */
    public static final String PREFERENCE_VIDEO_QUALITY = "VIDEO_QUALITY";
    public static final String DEFAULT_VIDEO_QUALITY = Quality.Låg.name();

    /**
     * Quality levels offered in settings. The bitrate is a cap in kbps for calculateMaxBitrate;
     * Automatisk carries 0 and is treated there as no cap.
     */
    public enum Quality
    {
        Automatisk(0),
        Låg(500);

        /**
         * Display strings built once by the static block. The array is indexed by ordinal, so a
         * position in the settings dialog maps straight to values()[item].
         */
        public final static List<String> valuesAsString = new ArrayList<String>();
        public static final String[] valuesAsStringArray = new String[Quality.values().length];

        private int bitrate;

        /**
         * Runs after the enum constants exist, so values() is complete; for example Låg becomes
         * "Låg ( 500 kbps)" at index 1 and Automatisk stays "Automatisk" at index 0.
         */
        static
        {
            for ( Quality q : values() )
            {
                valuesAsString.add(q.toString());
                valuesAsStringArray[q.ordinal()] = q.toString();
            }
        }

        private Quality(int bitrate)
        {
            this.bitrate = bitrate;
        }

        public int bitrate()
        {
            return bitrate;
        }

        /**
         * The bitrate is appended only when positive, so Automatisk shows its bare name. Note the
         * space after the opening parenthesis in the format.
         */
        public String toString()
        {
            return new StringBuilder( name() ).append( bitrate > 0 ? String.format( " ( %s kbps)", bitrate) : "" ).toString();
        }

        /**
         * Matches case-insensitively on name(), not on the display string from toString(), so
         * "låg" finds Låg but "Låg ( 500 kbps)" does not. Returns null when nothing matches.
         */
        public static Quality parse( String name )
        {
            for( Quality q : values() )
            {
                if( name.equalsIgnoreCase( q.name() ) )
                {
                    return q;
                }
            }
            return null;
        }

        /**
         * Same matching as parse, but yields the ordinal, or -1 when no name matches.
         */
        public static int getIndex( String name )
        {
            for ( Quality q : values() )
            {
                if( name.equalsIgnoreCase( q.name() ) )
                {
                    return q.ordinal();
                }
            }
            return -1;
        }
    }

    public static final String TAG = SvtPlayerActivity.class.getSimpleName();
    /**
     * Set by ParseVideoUrlTask on its background thread; stays null when the intent already
     * pointed at a .m3u8 file.
     */
    private Video video;
    private Quality quality;
    private VideoPlayerView player;
    /**
     * Polling thread that drives updateUiTask. Null means none has been started, which
     * onEventStartPlaying checks so repeated start events don't create a second thread.
     */
    private Thread thread;

    private View mainView;
    private View pdView;
    private View controllerView;
    private View timeView;

    private TextView currentTime;
    private TextView progressTime;
    private TextView totalTime;
    private ImageView iconLive;

    private ImageButton btnRewind;
    private ImageButton btnPlay;
    private ImageButton btnForward;
    private ImageButton btnFullScreen;
    private ImageButton btnScreenLock;

    private SeekBar progressBar;

    /**
     * The type picks the play-button icon, whether resume jumps to the live edge, and whether the
     * seek bar and time text are hidden.
     */
    public enum Type
    {
        ON_DEMAND,
        LIVE,
        DVR
    }

    /**
     * Stream URL handed to play by onPostExecute; stays empty until one is found.
     */
    private String url = "";

    /**
     * Lower end, in kbps, of the "b=min-max" range appended to stream URLs.
     */
    private int minBitrate = 100;
    /**
     * Cap in kbps, recomputed in ParseVideoUrlTask and after a settings change. For a direct .m3u8
     * link it stays at no limit.
     */
    private int maxBitrate = BITRATE_NO_LIMIT;

    private Type type = Type.ON_DEMAND;

    /**
     * Created with the activity, so runnables posted from the polling thread or from player
     * callbacks run on the main thread, where views may be touched.
     */
    private Handler uiHandler = new Handler();
    /**
     * False until the first start event has set the total time and seek bar maximum; updateUiTask
     * does nothing before that, and onPlay clears it again for each new play.
     */
    private boolean uiInit = false;
    /**
     * Loop condition of the polling thread; onDestroy clears it so the loop ends after its current
     * sleep.
     */
    private boolean playing = false;
    /**
     * True while the user drags the seek bar and for a short time after, so updateUiTask leaves
     * the thumb where the user put it.
     */
    private boolean userScroll = false;
    /**
     * Whether onBtnScreenLockClick has pinned the screen orientation.
     */
    private boolean screenLock = false;

    private int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Posted every UI_TASK ms. The position is cast to int, dropping fractions: 75.6 s becomes 75,
     * and 75000 ms is passed to Util.msToTime with the "mm:ss" pattern. The seek bar uses the same
     * seconds.
     */
    private Runnable updateUiTask = new Runnable()
    {

        @Override
        public void run()
        {
            if ( uiInit )
            {
                int currentTimeSec = (int) player.getTimePosition();

                String currentTimeStr = Util.msToTime( "mm:ss", currentTimeSec * 1000 );

                currentTime.setText( currentTimeStr );
                if ( !userScroll )
                    progressBar.setProgress( currentTimeSec );
            }
        }
    };

    /**
     * Kept as one instance so removeCallbacks in onControllerAction and onStartTrackingTouch can
     * cancel a pending hide.
     */
    private Runnable hideControllerTask = new Runnable()
    {
        @Override
        public void run()
        {
            hideController();
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.main );

        mainView = findViewById( R.id.mainLayout );

        // All player options are set here, before any playUrl call further down.
        player = (VideoPlayerView) findViewById( R.id.playerView );
        player.setLogEnabled( DEBUG );
        player.setKeepScreenOn( true );
        player.setEventsListener( this );
        player.setManualSwitching( false );
        player.setRebufferingMode( VideoPlayerView.MEDIA_REBUFFERING_MODE_AUTOMATIC );
        player.setHLSStartingAlgorithm( VideoPlayerView.HLS_STARTING_ALGORITHM_AKAMAI );
        player.setUseBufferingWhenStarting( false );
        player.setDropFrames( true );
        player.setDropWrongTimestampPacketsMode( VideoPlayerView.DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD );
        player.setAdjustTimestamps( true );
        player.setDisableDynamicAudioFeature( false );
        player.setAvoidAudioOnlyStreams( true );
        if ( MEDIA_ANALYTICS )
            player.setMediaAnalyticsConfigUrl( MEDIA_ANALYTICS_CONFIG_URL );

        btnRewind = (ImageButton) findViewById( R.id.btnRewind );
        btnPlay = (ImageButton) findViewById( R.id.btnPlay );
        btnForward = (ImageButton) findViewById( R.id.btnFastForward );
        btnScreenLock = (ImageButton) findViewById( R.id.btnScreenLock );

        iconLive = (ImageView) findViewById( R.id.iconLive );

        progressBar = (SeekBar) findViewById( R.id.progressBar );
        progressTime = (TextView) findViewById( R.id.progressTime );
        timeView = findViewById( R.id.timeView );

        currentTime = (TextView) findViewById( R.id.textCurrentTime );
        totalTime = (TextView) findViewById( R.id.textTotalTime );

        controllerView = findViewById( R.id.controller_layout );
        pdView = findViewById( R.id.progressSpinner );

        // Registers this activity for drags on the seek bar.
        progressBar.setOnSeekBarChangeListener( this );

        // getPreferences is this activity's own preferences file; showSettings writes the choice
        // to the same file.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        String name = prefs.getString( PREFERENCE_VIDEO_QUALITY, DEFAULT_VIDEO_QUALITY );

        // parse returns null if the stored name matches no Quality.
        quality = Quality.parse( name );
        Uri uri = getIntent().getData();
        // A link that ends in .m3u8, or has .m3u8 before a query string, is played as is. There is
        // no JSON lookup, type stays ON_DEMAND and maxBitrate stays at no limit, so
        // setVideoQuality sends MAX_BITRATE_NO_LIMIT.
        if (uri != null && (uri.toString().endsWith( ".m3u8" ) || uri.toString().contains( ".m3u8?" )))
        {
            url = uri.toString();
            play( url );
        }
        else
        {
            // Otherwise the link is turned into a JSON query. It is empty when there is no URI, no
            // "play" parameter and no first path segment starting with live, klipp or video; then
            // the error dialog shows and OK finishes the activity.
            String jsonQuery = parseJsonQuery( getIntent().getData() );
            if ( jsonQuery == null || jsonQuery.isEmpty() )
            {
                errorDialog( getString( R.string.text_link_error ) );
                return;
            }
            // The lookup runs in an AsyncTask, and playback starts from onPostExecute on the main
            // thread.
            ParseVideoUrlTask videoUrlTask = new ParseVideoUrlTask();
            videoUrlTask.execute( jsonQuery );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.main_menu, menu );

        return true;
    }

    /**
     * Handles the about and settings items; anything else goes to super.onOptionsItemSelected.
     */
    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.about:
                showAbout();
                return true;
            case R.id.settings:
                showSettings();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * About dialog that uses a title and message rather than the custom layout that showAbout
     * inflates.
     */
    @SuppressWarnings("unused")
    public void showAboutMessage()
    {
        AlertDialog dialog = new AlertDialog.Builder( this ).create();
        String version = "";
        // If the own package can't be found, the empty catch leaves version as "" and the dialog
        // still shows.
        try
        {
            version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }
        dialog.setTitle( String.format( "%s %s", getString( R.string.app_name ), version ) );
        dialog.setMessage( String.format( "%s \n\n%s \n\n%s", player.getVersionDescription(), player.about(), AKAMAI_DOWNLOAD_URL ) );
        dialog.setIcon( R.drawable.ic_lancher_svtplay );
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.text_button_ok ), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();

            }
        } );
        dialog.show();
    }

    /**
     * Inflates R.layout.about and fills its aboutText with the app name, the player's version
     * description, the player's about text and the download link, separated by blank lines.
     */
    public void showAbout()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        View custom = inflater.inflate( R.layout.about, null );
        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }
        TextView text = (TextView) custom.findViewById( R.id.aboutText );
        text.setText( String.format( "%s \n\n%s \n\n%s \n\n%s", getString( R.string.app_name ), player.getVersionDescription(), player.about(),
                AKAMAI_DOWNLOAD_URL ) );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setView( custom );
        AlertDialog dialog = builder.create();
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.text_button_ok ), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
            }
        } );
        dialog.show();
    }

    /**
     * Single-choice dialog over valuesAsStringArray, preselected at the current quality's ordinal.
     * Picking the item already in use only closes the dialog.
     */
    public void showSettings()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( getString( R.string.text_quality_selector ) );
        // The dialog index matches valuesAsStringArray, which is filled by ordinal.
        int i = quality.ordinal();

        builder.setSingleChoiceItems( Quality.valuesAsStringArray, i, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int item )
            {
                // Compares by name, so only a real change is stored and applied.
                if ( !quality.name().equalsIgnoreCase( Quality.values()[item].name() ) )
                {
                    quality = Quality.values()[item];
                    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString( PREFERENCE_VIDEO_QUALITY, quality.name() );
                    // commit writes the preference at once, before the dialog closes.
                    editor.commit();

                    // Order matters: setVideoQuality reads maxBitrate, so it must be recalculated
                    // first. Only the player's cap changes here; the b= range in the URL already
                    // playing keeps its old values.
                    maxBitrate = calculateMaxBitrate();
                    setVideoQuality();
                }
                dialog.dismiss();
            }
        } );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pressing OK dismisses the dialog and also finishes the activity, so every message shown here
     * ends the player screen.
     */
    public void errorDialog( String msg )
    {
        AlertDialog dialog = new AlertDialog.Builder( this ).create();
        dialog.setTitle( "" );
        dialog.setMessage( msg );
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                finish();
            }
        } );
        dialog.show();
    }

    /**
     * Called from onPostExecute for LIVE before play: hides the seek bar and times and shows the
     * live icon.
     */
    public void activateLive()
    {
        progressBar.setVisibility( View.GONE );
        timeView.setVisibility( View.GONE );
        iconLive.setVisibility( View.VISIBLE );
    }

    /**
     * Quality is applied before playUrl so the cap and starting algorithm are in place when
     * loading begins; onPlay then resets the controls and shows the spinner until the start event.
     */
    public void play( String url )
    {
        Log.i( TAG, String.format( "Start playing url [%s]", url ) );

        setVideoQuality();

        player.setAdjustTimestamps( true );
        player.playUrl( url );
        onPlay();
    }

    /**
     * No limit (-1) is sent to the player as MAX_BITRATE_NO_LIMIT, the top of the query's range, so
     * a cap set earlier is lifted.
     */
    private void setVideoQuality()
    {
        // For example, a maxBitrate of 1000 is sent as 1000, and -1 (no limit) is sent as 3000.
        player.setMaxBitrate( maxBitrate > BITRATE_NO_LIMIT ? maxBitrate : MAX_BITRATE_NO_LIMIT );
        // Låg uses the Akamai starting algorithm with normal quality, Automatisk uses the Apple
        // algorithm with medium quality; each of the two Quality values takes one branch.
        if ( quality.name().equalsIgnoreCase( Quality.Låg.name() ) )
        {
            player.setHLSStartingAlgorithm( VideoPlayerView.HLS_STARTING_ALGORITHM_AKAMAI );
            player.setVideoQuality( VideoPlayerView.MEDIA_VIDEO_QUALITY_NORMAL );
        }
        else if ( quality.name().equalsIgnoreCase( Quality.Automatisk.name() ) )
        {
            player.setHLSStartingAlgorithm( VideoPlayerView.HLS_STARTING_ALGORITHM_APPLE );
            player.setVideoQuality( VideoPlayerView.MEDIA_VIDEO_QUALITY_MEDIUM );
        }
        // Logs "-" in place of the cap when maxBitrate is not positive.
        Log.i( TAG, String.format( "Video quality [%s], max bitrate [%s] kbps", quality.name(), maxBitrate > 0 ? String.valueOf( maxBitrate ) : "-" ) );
    }

    /**
     * Takes the lower of the quality cap and the screen-size cap, with -1 meaning none. Låg (500)
     * on a screen whose long side is 720 px gives 500 and 1000, so 500; Automatisk on 1280 px
     * gives -1 and -1, so -1; Automatisk on 320 px gives 500.
     */
    private int calculateMaxBitrate()
    {
        int maxBitrate = BITRATE_NO_LIMIT;
        // get limit from quality ( settings )
        if ( quality != null && quality != Quality.Automatisk )
            maxBitrate = quality.bitrate();

        // get limit from screen size
        int sizeMaxBitrate = getMaxBitrateBySize();
        if ( sizeMaxBitrate != BITRATE_NO_LIMIT )
        {
            // use the lowest
            if ( maxBitrate == BITRATE_NO_LIMIT )
                maxBitrate = sizeMaxBitrate;
            else
            {
                if ( sizeMaxBitrate < maxBitrate )
                    maxBitrate = sizeMaxBitrate;
            }
        }

        return maxBitrate;
    }

    /**
     * Live streams get the stop icon; others get the pause icon and have both time texts reset to
     * the default string.
     */
    private void onPlay()
    {
        if ( type == Type.LIVE )
            btnPlay.setImageResource( R.drawable.btn_selector_stop );
        else
        {
            btnPlay.setImageResource( R.drawable.btn_selector_pause );
            currentTime.setText( R.string.default_time );
            totalTime.setText( R.string.default_time );
        }

        // Clearing uiInit stops updateUiTask from writing until onEventStartPlaying has read the
        // new duration.
        uiInit = false;
        startProgressSpinner();
    }

    /**
     * Clamps at zero: at 20 s, 20 - 30 is negative, so it seeks to 0; at 95 s it seeks to 65. The
     * toast shows the target time.
     */
    public void onBtnRewindClick( View view )
    {
        int time = (int) player.getTimePosition();
        int rewindTime;

        if ( time - DEFAULT_REWIND_TIME_S < 0 )
            rewindTime = 0;
        else
            rewindTime = time - DEFAULT_REWIND_TIME_S;

        player.seek( rewindTime, 0 );

        showToast( this, Util.msToTime( rewindTime * 1000 ), Toast.LENGTH_SHORT );

        onControllerAction();
    }

    /**
     * Clamps at the duration: at 100 s of 120 s, 100 + 30 exceeds 120, so it seeks to 120.
     */
    public void onBtnForwardClick( View view )
    {
        int total = player.getDuration();
        int time = (int) player.getTimePosition();
        int forwardTime;

        if ( time + DEFAULT_FORWARD_TIME_S > total )
            forwardTime = total;
        else
            forwardTime = time + DEFAULT_FORWARD_TIME_S;

        player.seek( forwardTime, 0 );

        showToast( this, Util.msToTime( forwardTime * 1000 ), Toast.LENGTH_SHORT );

        onControllerAction();
    }

    /**
     * Toggles pause and resume. For LIVE, resume is followed by seekToLive, so playback continues
     * at the live edge and not where it paused.
     */
    public void onBtnPlayClick( View view )
    {
        if ( player.isPaused() )
        {
            startUiTask();
            if ( type == Type.LIVE )
            {
                btnPlay.setImageResource( R.drawable.btn_selector_stop );
                player.resume();
                player.seekToLive();
            }
            else
            {
                btnPlay.setImageResource( R.drawable.btn_selector_pause );
                player.resume();
            }
            // If a drag left userScroll set, it is cleared half a second after resuming, so
            // updateUiTask moves the thumb again from then on.
            if ( userScroll )
            {
                uiHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        userScroll = false;

                    }
                }, 500 );
            }
        }
        else
        {
            // pause the player
            player.pause();
            stopUiTask();
            btnPlay.setImageResource( R.drawable.btn_selector_play );
        }

        onControllerAction();
    }

    /**
     * Locking pins the orientation in use at that moment; an orientation that is neither portrait
     * nor landscape falls back to landscape. Unlocking hands rotation back to the sensor.
     */
    public void onBtnScreenLockClick( View view )
    {
        if ( screenLock )
        {
            screenLock = false;
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
            btnScreenLock.setImageResource( R.drawable.btn_selector_screen_lock );
        }
        else
        {
            screenLock = true;
            int orientation = this.getResources().getConfiguration().orientation;

            if ( orientation == Configuration.ORIENTATION_PORTRAIT )
            {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }
            else if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            }
            else
            {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            }
            btnScreenLock.setImageResource( R.drawable.btn_selector_screen_unlock );
        }

        onControllerAction();
    }

    public void onBtnFullScreenClick( View view )
    {
        if ( player.isFullScreen() )
        {
            player.setFullScreen( false );
            btnFullScreen.setImageResource( R.drawable.btn_full_screen );
        }
        else
        {
            player.setFullScreen( true );
            btnFullScreen.setImageResource( R.drawable.btn_return_from_full_screen );
        }
        onControllerAction();
    }

    /**
     * A tap on the video toggles the controls. Showing them here schedules no hide; the next
     * controller action starts the timer.
     */
    public void onMainViewClick( View view )
    {
        if ( controllerView.getVisibility() == View.VISIBLE )
        {
            hideController();
        }
        else
        {
            showController();
        }
    }

    public void onControllerViewClick( View view )
    {
        onControllerAction();
    }

    /**
     * Restarts the inactivity timer: any pending hide is dropped before a new one is posted, so
     * taps at 0 s and 3 s hide the controls at 8 s.
     */
    public void onControllerAction()
    {
        uiHandler.removeCallbacks( hideControllerTask );
        uiHandler.postDelayed( hideControllerTask, CONTROLLER_INACTIVITY_TIME );
    }

    @Override
    protected void onDestroy()
    {
        // Stops the player and clears playing so the polling thread leaves its loop; dropping the
        // thread reference lets a later start event create a new one.
        player.stop();
        playing = false;
        thread = null;
        finish();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Stops the player before finishing, so playback does not go on while the activity closes.
        player.stop();
        finish();
        super.onBackPressed();
    }

    /**
     * Event codes are mapped by the case comments below. Handlers that touch views go through
     * uiHandler.post.
     */
    @Override
    public void onPlayerEvent( int event )
    {
        switch ( event )
        {
            // started playing
            case 2:
                onEventStartPlaying();
                break;
            // bitrate changed
            case 7:
                String audioOnly = "";
                if ( player.isAudioOnly() )
                    audioOnly = getString( R.string.text_audio_only );
                // The localized text and the format pattern are joined first, then formatted with
                // the current bitrate and an audio-only note that is empty for normal streams.
                String str = String.format( getString( R.string.text_player_changed_bitrate ) + " [%s] bps. %s",
                        player.getCurrentBitrate(), audioOnly );

                Log.i( TAG, str );
                break;
            // finished playing
            case 1:
                onEventFinished();
                break;
            // media error
            case 3:
                // The HTTP error code only reaches the log; the user sees the general
                // playing-error text, and OK closes the activity.
                String errorMsg = String.format( getString( R.string.text_playing_error ) + ", HTTP " + getString( R.string.text_error_code ) + "[%s]",
                        player.getLastHttpErrorCode() );
                Log.e( TAG, errorMsg );
                onEventError( getString( R.string.text_playing_error ) );
                break;
            default:
                break;
        }
    }

    /**
     * Builds the JSON query URL from an incoming link, or returns "" when no rule applies.
     */
    public static String parseJsonQuery( Uri uri )
    {
        String jsonQuery = "";
        // query given in the "play" parameter, get verbatim
        if ( uri != null && uri.getQueryParameter( "play" ) != null )
        {
            jsonQuery = uri.getQueryParameter( "play" );
            Uri playUri = Uri.parse( jsonQuery );
            if ( playUri.getScheme() == null && playUri.getHost() == null )
            {
                String port = uri.getPort() > -1 ? ":" + String.valueOf( uri.getPort() ) : "";
                jsonQuery = uri.getScheme() + "://" + uri.getHost() + port + jsonQuery;
            }
        }
        else if ( uri != null && !uri.getPathSegments().isEmpty()
                && (uri.getPathSegments().get( 0 ).startsWith( "live" ) || uri.getPathSegments().get( 0 ).startsWith( "klipp" ) || uri.getPathSegments().get(
                        0 ).startsWith( "video" )) )
        {
            // build json query from the url path
            jsonQuery = JsonUtil.buildJsonQuery( uri );
        }
        // Stays "" for a null URI or a path whose first segment starts with none of live, klipp or
        // video.
        return jsonQuery;
    }

    /**
     * Resolves a playable URL from an intent in one call on the calling thread, using the same two
     * link rules as parseJsonQuery and then the INTENT_EXTRA_VIDEO_URL extra as a fallback.
     */
    String parseUrl( Intent intent )
    {
        String url = "";

        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();
        Log.i( TAG, String.format( "Intent [%s], uri [%s]", intent, uri ) );

        // query given in the "play" parameter, get verbatim
        if ( uri != null && uri.getQueryParameter( "play" ) != null )
        {
            String jsonQuery = uri.getQueryParameter( "play" );
            Uri playUri = Uri.parse( jsonQuery );
            if ( playUri.getScheme() == null && playUri.getHost() == null )
            {
                String port = uri.getPort() > -1 ? ":" + String.valueOf( uri.getPort() ) : "";
                jsonQuery = uri.getScheme() + "://" + uri.getHost() + port + jsonQuery;
            }
            String json = JsonUtil.getJsonResponse( jsonQuery );
            // Of the references in the response, the one labelled "ios" is used, as in
            // ParseVideoUrlTask.
            VideoReference video = JsonUtil.getVideoReference( "ios", json );
            if ( video != null )
                url = video.url;
        }
        // build json query from the url path
        else if ( uri != null && !uri.getPathSegments().isEmpty()
                && (uri.getPathSegments().get( 0 ).startsWith( "live" ) || uri.getPathSegments().get( 0 ).startsWith( "klipp" ) || uri.getPathSegments().get(
                        0 ).startsWith( "video" )) )
        {
            String jsonQuery = JsonUtil.buildJsonQuery( uri );
            String json = JsonUtil.getJsonResponse( jsonQuery );
            VideoReference video = JsonUtil.getVideoReference( "ios", json );
            if ( video != null )
                url = video.url;
            // Only the path-based branch sets type, to LIVE when the JSON marks the video live.
            if ( JsonUtil.getVideo( json ).live )
                type = Type.LIVE;
        }
        // url given as intent extra
        else if ( extras != null && extras.getString( SvtPlayerActivity.INTENT_EXTRA_VIDEO_URL ) != null )
        {
            url = extras.getString( SvtPlayerActivity.INTENT_EXTRA_VIDEO_URL );
            Log.i( TAG, String.format( "Intent, parameter [%s], value [%s]", SvtPlayerActivity.INTENT_EXTRA_VIDEO_URL, url ) );
        }

        if ( url.startsWith( "HTTP://" ) )
            url = url.replaceFirst( "HTTP://", "http://" );

        return url;
    }

    /**
     * The view work is posted to the main thread; the polling thread is started at most once while
     * thread stays non-null.
     */
    private void onEventStartPlaying()
    {
        uiHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                stopProgressSpinner();
                // On-demand streams refresh the total time and seek bar on every start event; LIVE
                // does so only for the first one after onPlay cleared uiInit.
                if ( uiInit == false || type != Type.LIVE )
                {
                    int total = player.getDuration();
                    double time = player.getTimePosition();
                    totalTime.setText( Util.msToTime( "mm:ss", total * 1000 ) );
                    // The maximum is set from getDuration, in the same seconds that updateUiTask
                    // passes to setProgress, so one unit on the bar is one second.
                    progressBar.setMax( player.getDuration() );
                    Log.i( TAG, String.format( "Start playing event, total [%s], time[%s]", total, time ) );

                    uiInit = true;
                    startUiTask();
                    // Shows the controls and schedules their hide after 2 seconds.
                    showController( 2 );
                }
            }
        } );

        // playing is set before start, so the new thread enters its loop at once.
        if ( thread == null )
        {
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    while ( playing )
                    {
                        uiHandler.post( updateUiTask );
                        try
                        {
                            Thread.sleep( UI_TASK );
                        }
                        catch( InterruptedException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread = new Thread( task );
            playing = true;
            thread.start();
        }
    }

    /**
     * The end of the stream closes the activity.
     */
    private void onEventFinished()
    {
        finish();
    }

    /**
     * The message is posted so the dialog is built on the main thread.
     */
    private void onEventError( final String msg )
    {
        uiHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                errorDialog( msg );
            }
        } );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    public void startProgressSpinner()
    {
        pdView.setVisibility( View.VISIBLE );
    }

    public void stopProgressSpinner()
    {
        pdView.setVisibility( View.GONE );
    }

    private void startUiTask()
    {
    }

    /**
     * Removes only updateUiTask posts still waiting in the queue.
     */
    private void stopUiTask()
    {
        uiHandler.removeCallbacks( updateUiTask );
    }

    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        // Only drags update the floating time; setProgress calls from updateUiTask come in with
        // fromUser false and are ignored.
        if ( fromUser )
        {
            progressTime.setText( Util.msToTime( progress * 1000 ) );
        }
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
        // While dragging, updates and the pending hide are stopped, so the thumb stays put and the
        // controls stay visible.
        userScroll = true;
        stopUiTask();
        progressTime.setVisibility( View.VISIBLE );
        uiHandler.removeCallbacks( hideControllerTask );
    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
        progressTime.setVisibility( View.GONE );

        // Progress is in seconds, so it is passed straight to seek.
        int time = seekBar.getProgress();

        player.seek( time, 0 );

        // If playing, userScroll is cleared after a second; if paused, it stays set until the play
        // button clears it on resume.
        if ( !player.isPaused() )
        {
            startUiTask();
            uiHandler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    userScroll = false;
                }
            }, 1000 );
        }
        // Re-arms the hide that onStartTrackingTouch cancelled.
        onControllerAction();
    }

    private void showController()
    {
        controllerView.setVisibility( View.VISIBLE );
    }

    /**
     * Shows the controller and hides it after s seconds, through hideControllerTask, so a touch in
     * the meantime (onControllerAction) moves the hide on.
     */
    private void showController( int s )
    {
        showController();
        uiHandler.postDelayed( hideControllerTask, s * 1000 );
    }

    private void hideController()
    {
        // Only changes visibility; a pending hideControllerTask is not cancelled here.
        controllerView.setVisibility( View.GONE );
    }

    /**
     * Toast centered on the screen; showToastGently below puts it at the top right.
     */
    public static void showToast( Context context, String msg, int duration )
    {
        Toast toast = Toast.makeText( context, msg, duration );
        toast.setGravity( Gravity.CENTER, 0, 0 );
        toast.show();
    }

    public static void showToastGently( Context context, String msg, int duration )
    {
        Toast toast = Toast.makeText( context, msg, duration );
        toast.setGravity( Gravity.TOP | Gravity.RIGHT, 0, 0 );
        toast.show();
    }

    /**
     * Turns a JSON query into a stream URL in the background, or into "" when none is found, and
     * starts playback from onPostExecute.
     */
    private class ParseVideoUrlTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground: the spinner shows while the lookup
            // runs.
            startProgressSpinner();
            hideController();
        }

        @Override
        protected String doInBackground( String... query )
        {
            String url = "";

            String jsonQuery = query[0];
            String json = JsonUtil.getJsonResponse( jsonQuery );
            VideoReference video = JsonUtil.getVideoReference( "ios", json );
            // A missing "ios" reference or an empty URL leaves url as "", which onPostExecute
            // reports as "no stream found".
            if ( video != null && !"".equals( video.url ) )
            {
                url = video.url;
                SvtPlayerActivity.this.video = JsonUtil.getVideo( json );
                // Live with or without DVR maps to LIVE; everything else is ON_DEMAND.
                if ( SvtPlayerActivity.this.video.dvr && SvtPlayerActivity.this.video.live )
                {
                    type = Type.LIVE;
                }
                else if ( SvtPlayerActivity.this.video.live )
                {
                    type = Type.LIVE;
                }
                else
                {
                    type = Type.ON_DEMAND;
                }

                if ( MEDIA_ANALYTICS )
                {
                    // Any exception while collecting analytics is only printed, and the URL lookup
                    // goes on.
                    try
                    {
                        Statistics statistics = JsonUtil.getStatistics( json );
                        PackageInfo pi = getPackageManager().getPackageInfo( getPackageName(), 0 );
                        // The show is the part of folderStructure before the first dot: "a.b.c"
                        // gives "a", and the title becomes "a - title (programId)".
                        analyticsData = new AnalyticsData(
                                String.format( "Android %s", Build.VERSION.SDK_INT ),
                                String.format( "%s - %s (%s)", statistics.folderStructure.split( "\\." )[0], statistics.title, statistics.programId ),
                                statistics.folderStructure.split( "\\." )[0],
                                statistics.category,
                                statistics.mmsCategory,
                                statistics.title,
                                String.format( "%s %s-%s-%s", "svtplayer-android", pi.versionName, pi.versionCode, player.getVersionDescription() ) );

                        setAnalyticsCustomData( analyticsData );
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }

                // get max bitrate from quality and screen size and add it to the query
                maxBitrate = calculateMaxBitrate();
                String queryBitrate;
                // For example, a cap of 500 gives "b=100-500", and no cap gives "b=100-3000".
                if ( maxBitrate > BITRATE_NO_LIMIT )
                    queryBitrate = String.format( "b=%s-%s", minBitrate, maxBitrate );
                else
                {
                    queryBitrate = String.format( "b=%s-%s", minBitrate, MAX_BITRATE_NO_LIMIT );
                }

                // A URL ending in .m3u8 without a query gets "?b=..."; one with .m3u8? and a query
                // but no b parameter gets "&b=..."; any other URL, such as one already carrying b,
                // is left as it is.
                Uri uri = Uri.parse( url );
                if ( uri.getQuery() == null && uri.toString().endsWith( ".m3u8" ) )
                    url = uri.toString() + String.format( "?%s", queryBitrate );
                // add to already built query
                else if ( uri.getQuery() != null && uri.toString().contains( ".m3u8?" ) && uri.getQueryParameter( "b" ) == null )
                {
                    url = uri.toString() + String.format( "&%s", queryBitrate );
                }
            }
            return url;
        }

        @Override
        protected void onPostExecute( String result )
        {
            // Without a stream only the error dialog shows; the activity finishes when the user
            // taps OK.
            if ( result == null || result.isEmpty() )
            {
                errorDialog( getString( R.string.text_link_no_stream_found_error ) );
                return;
            }

            // The result is stored in the field that play uses. For LIVE the seek bar is hidden
            // before playback starts, and the controls shown here stay until an action or the
            // start event schedules their hide.
            url = result;
            if ( url.startsWith( "HTTP://" ) )
                url = url.replaceFirst( "HTTP://", "http://" );

            if ( Type.LIVE == type )
                activateLive();
            play( url );
            showController();
        }

    }

    /**
     * Returns the longer side in pixels whatever the orientation, so the cap does not change on
     * rotation.
     */
    private int getMaxSize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( dm );
        int xPx = dm.widthPixels;
        int yPx = dm.heightPixels;
        return xPx > yPx ? xPx : yPx;
    }

    private int getMaxBitrateBySize()
    {
        int maxBitrate;

        int maxPx = getMaxSize();

        // Long side up to 400 px gives 500 kbps, 401 to 800 px gives 1000, anything larger no cap;
        // an 800x480 screen gives 800, so 1000.
        if ( maxPx <= 400 )
            maxBitrate = 500;
        else if ( maxPx > 400 && maxPx <= 800 )
            maxBitrate = 1000;
        else
            maxBitrate = BITRATE_NO_LIMIT;

        return maxBitrate;
    }

    /**
     * Hands the seven AnalyticsData fields to the player as key and value pairs under fixed keys.
     */
    private void setAnalyticsCustomData( AnalyticsData analyticsData )
    {
        player.setMediaAnalyticsData( "device", analyticsData.device );
        player.setMediaAnalyticsData( "title", analyticsData.title );
        player.setMediaAnalyticsData( "show", analyticsData.show );
        player.setMediaAnalyticsData( "category", analyticsData.category );
        player.setMediaAnalyticsData( "length", analyticsData.length );
        player.setMediaAnalyticsData( "eventName", analyticsData.eventName );
        player.setMediaAnalyticsData( "playerId", analyticsData.playerId );
    }

}
