/*
 * Playback-control overlay for the VideoPlayerView of the hosting PlayerActivity. Its buttons
 * seek, pause, resume and lock the orientation, and its seek bar shows and sets the position in
 * seconds. After the player reports a start, onEventStartPlaying sets the time labels and the
 * seek-bar range, then starts a background thread that posts updateUiTask to uiHandler every 500
 * ms. The flags uiInit, userScroll and playing are shared between those tasks and the thread and
 * decide which updates happen. Each user action calls onControllerAction, which reschedules
 * hideControllerTask so the overlay hides after 5 s of inactivity.
 */
package se.norsazo.svti.android.svtplayer;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.media.androidPlayer.VideoPlayerView;

import se.norsazo.svti.android.svtplayer.util.Util;

public class ControllerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    static final String TAG = ControllerFragment.class.getSimpleName();
    public static final int DEFAULT_REWIND_TIME_S = 30;
    public static final int DEFAULT_FORWARD_TIME_S = 30;

    /**
     * Sleep in milliseconds between the update thread's posts of updateUiTask.
     */
    private final int UI_TASK = 500;
    /**
     * Milliseconds with no controller action before hideControllerTask hides the overlay.
     */
    private final int CONTROLLER_INACTIVITY_TIME = 5000;

    private VideoPlayerView player;

    // UI elements
    private ImageButton btnRewind;
    private ImageButton btnForward;
    private ImageButton btnPlay;
    private ImageButton btnFullScreen;
    private ImageButton btnScreenLock;
    private ImageView iconLive;
    private SeekBar progressBar;
    private TextView currentTime;
    private TextView totalTime;
    private View timeView;
    private View controllerView;

    /**
     * activateLive switches this to LIVE, which changes the play-button icons and stops later
     * start events from re-initialising the display.
     */
    private SvtPlayerActivity.Type type = SvtPlayerActivity.Type.ON_DEMAND;

    private Handler uiHandler = new Handler();

    // UI variables
    private boolean uiInit = false;
    /**
     * Keeps the update thread's loop running; it is set true just before the thread starts, and
     * onDestroy clears it, which ends the loop after its current sleep.
     */
    private boolean playing = false;
    /**
     * True while the user drags the seek bar and for a short time after, so updateUiTask leaves
     * the dragged position alone.
     */
    private boolean userScroll = false;
    private boolean screenLock = false;

    // Threads
    private Thread thread;

    private PlayerActivity playerActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a PlayerActivity, otherwise this cast throws. The player is
        // taken here, after onCreateView, so the click handlers only work once this has run.
        playerActivity = (PlayerActivity) getActivity();
        player = playerActivity.getPlayerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.controller, container, false);
        playerActivity = (PlayerActivity) getActivity();

        uiHandler = new Handler();
        btnRewind = (ImageButton) view.findViewById(R.id.btnRewind);
        btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
        btnForward = (ImageButton) view.findViewById(R.id.btnFastForward);
        btnScreenLock = (ImageButton) view.findViewById(R.id.btnScreenLock);
        iconLive = (ImageView) view.findViewById(R.id.iconLive);
        progressBar = (SeekBar) view.findViewById(R.id.progressBar);
        timeView = view.findViewById(R.id.timeView);
        currentTime = (TextView) view.findViewById(R.id.textCurrentTime);
        totalTime = (TextView) view.findViewById(R.id.textTotalTime);
        controllerView = view.findViewById(R.id.controller_layout);

        progressBar.setOnSeekBarChangeListener(this);

        // Rewind and forward may be missing from the layout, so listeners are attached only when
        // those buttons exist. The play, screen-lock and controller views are dereferenced without
        // a check.
        if (btnRewind != null) {
            btnRewind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnRewindClick(v);
                }
            });
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnPlayClick(v);
            }
        });

        if (btnForward != null) {
            btnForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnForwardClick(v);
                }
            });
        }

        btnScreenLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnScreenLockClick(v);
            }
        });

        controllerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControllerViewClick(v);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing playing lets the update thread leave its loop. Nulling the reference means the
        // next onEventStartPlaying would start a new thread.
        playing = false;
        thread = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * For live streams this shows a stop icon; for on-demand it shows pause and resets both time
     * labels. uiInit is cleared so the next start event initialises the display again, and the
     * spinner stays until onEventStartPlaying stops it.
     */
    public void onPlay() {
        if (type == SvtPlayerActivity.Type.LIVE) {
            btnPlay.setImageResource(R.drawable.btn_selector_stop);
        } else {
            btnPlay.setImageResource(R.drawable.btn_selector_pause);
            currentTime.setText(R.string.default_time);
            totalTime.setText(R.string.default_time);
        }

        uiInit = false;

        playerActivity.startProgressSpinner();
    }

    /**
     * Hides the seek bar and time labels and shows the live icon; the type change also affects the
     * icons and re-initialisation in onPlay, onBtnPlayClick and onEventStartPlaying.
     */
    public void activateLive() {
        type = SvtPlayerActivity.Type.LIVE;
        progressBar.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        iconLive.setVisibility(View.VISIBLE);
    }

    public void onBtnRewindClick(View view) {
        int time = (int)player.getTimePosition();

        // Positions are in whole seconds and clamp at zero: at 20 s, 20 - 30 < 0 gives 0; at 100 s
        // it gives 70.
        int seekTime = (time - DEFAULT_REWIND_TIME_S < 0) ? 0 : (time - DEFAULT_REWIND_TIME_S);

        player.seek(seekTime, 0);

        onControllerAction();
    }

    public void onBtnForwardClick(View view) {
        int total = player.getDuration();
        int time = (int)player.getTimePosition();

        // Clamps at the duration: with a total of 600 and a position of 590, 620 exceeds 600, so
        // the seek goes to 600.
        int seekTime = (time + DEFAULT_FORWARD_TIME_S > total) ? total : (time + DEFAULT_FORWARD_TIME_S);

        player.seek(seekTime, 0);

        onControllerAction();
    }

    public void onBtnPlayClick(View view) {
        // When paused, playback resumes; a live stream also jumps to the live edge. If a drag left
        // userScroll set, it is cleared 500 ms later.
        if (player.isPaused()) {
            startUiTask();

            if (type == SvtPlayerActivity.Type.LIVE) {
                btnPlay.setImageResource(R.drawable.btn_selector_stop);
                player.resume();
                player.seekToLive();
            } else {
                btnPlay.setImageResource(R.drawable.btn_selector_pause);
                player.resume();
            }

            if (userScroll)
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userScroll = false;
                    }
                }, 500);

        } else {
            // Pauses the player and stops the UI updates
            player.pause();

            stopUiTask();
            btnPlay.setImageResource(R.drawable.btn_selector_play);
        }

        onControllerAction();
    }

    public void onBtnScreenLockClick(View view) {
        // Unlocking goes back to sensor-driven orientation. Locking passes a portrait or undefined
        // value through unchanged and requests landscape for anything else.
        if (screenLock) {
            screenLock = false;
            playerActivity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
            );
            btnScreenLock.setImageResource(R.drawable.btn_selector_screen_lock);
        } else {
            screenLock = true;
            int currentOrientation = getResources().getConfiguration()
                    .orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                playerActivity.setRequestedOrientation(currentOrientation);
            } else if (currentOrientation == Configuration.ORIENTATION_UNDEFINED) {
                playerActivity.setRequestedOrientation(currentOrientation);
            } else {
                playerActivity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                );
            }
            btnScreenLock.setImageResource(R.drawable.btn_selector_screen_unlock);
        }

        onControllerAction();
    }

    public void onBtnFullScreenClick(View view) {
        // Toggles full screen on the player and swaps the button icon to match.
        if (player.isFullScreen()) {
            player.setFullScreen(false);
            btnFullScreen.setImageResource(R.drawable.btn_full_screen);
        } else {
            player.setFullScreen(true);
            btnFullScreen.setImageResource(R.drawable.btn_return_from_full_screen);
        }

        onControllerAction();
    }

    public void onControllerViewClick(View view) {
        onControllerAction();
    }

    public void onControllerAction() {

        // Removing before posting keeps only one hide pending, so the overlay hides 5000 ms after
        // the latest action.
        uiHandler.removeCallbacks(hideControllerTask);
        uiHandler.postDelayed(hideControllerTask, CONTROLLER_INACTIVITY_TIME);
    }

    private Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            hideController();
        }
    };

    public void onEventStartPlaying() {
        // The UI work is posted to uiHandler so that it runs on that handler's thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                playerActivity.stopProgressSpinner();

                // Initialize unless already initialized for a live stream
                if (!uiInit || type != SvtPlayerActivity.Type.LIVE) {
                    int total = player.getDuration();
                    double time = player.getTimePosition();

                    totalTime.setText(Util.msToTime("mm:ss", total * 1000));
                    progressBar.setMax(player.getDuration());

                    Log.i(TAG, String.format("Start playing event, total [%s], time[%s]", total, time));

                    uiInit = true;
                    startUiTask();

                    // Shows the overlay with a 2 s hide already queued.
                    showController(2);
                }
            }
        });

        // Only one update thread exists at a time. It posts updateUiTask every UI_TASK ms while
        // playing is true, and an interrupt only logs and keeps looping.
        if (thread == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    while (playing) {
                        uiHandler.post(updateUiTask);

                        try {
                            Thread.sleep(UI_TASK);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread = new Thread(r);
            playing = true;
            thread.start();
        }
    }

    private Runnable updateUiTask = new Runnable() {
        @Override
        public void run() {

            // Does nothing until onEventStartPlaying sets uiInit. The time label always updates,
            // but the seek bar is left alone during a drag.
            if (uiInit) {
                int time = (int) player.getTimePosition();
                String sTime = Util.msToTime("mm:ss", time * 1000);
                currentTime.setText(sTime);

                if (!userScroll) {
                    progressBar.setProgress(time);
                }
            }
        }
    };

    private void startUiTask() {
    }

    private void stopUiTask() {
        // This removes only posts still pending; the thread keeps posting, and uiInit and
        // userScroll decide what each run changes.
        uiHandler.removeCallbacks(updateUiTask);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags update the activity's progressTime label, converting seconds to milliseconds;
        // programmatic progress from updateUiTask is ignored.
        if (fromUser) {
            playerActivity.progressTime.setText(Util.msToTime(progress * 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // During a drag, pending updates are dropped, the time label is shown and the auto-hide is
        // cancelled so the overlay stays up.
        userScroll = true;

        stopUiTask();

        playerActivity.progressTime.setVisibility(View.VISIBLE);

        uiHandler.removeCallbacks(hideControllerTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        playerActivity.progressTime.setVisibility(View.GONE);
        int time = seekBar.getProgress();

        // Seeks to the dropped position in seconds.
        player.seek(time, 0);

        // Only start ui again if its playing
        if (!player.isPaused()) {
            startUiTask();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    userScroll = false;
                }
            }, 1000);
        }

        onControllerAction();
    }

    public boolean isControllerVisible() {
        return controllerView.getVisibility() == View.VISIBLE;
    }

    public void showController() {
        controllerView.setVisibility(View.VISIBLE);
    }

    /**
     * Schedules the hide as hideControllerTask, so a touch in the meantime (onControllerAction)
     * moves it on.
     */
    public void showController(int secondsToShow) {
        showController();

        // Nothing pending is removed first, so an earlier queued hide can still fire sooner.
        uiHandler.postDelayed(hideControllerTask, secondsToShow * 1000);

    }

    public void hideController() {
        // GONE also takes the overlay out of layout, and isControllerVisible then reports false.
        controllerView.setVisibility(View.GONE);
    }

}
