/*
 * Holds the tests that both player activities share; JUnit runs them once for each concrete
 * subclass, which supplies the activity class, the tap target and the range text. open builds the
 * activity from an ACTION_VIEW intent through Host and picks up its VideoPlayerView; start also
 * waits until the progress spinner has gone. Time moves only through Host.pass, which advances the
 * looper clock that the player's position follows, so timings such as a 5 s hide or a 10 s
 * position come out exact. After each test, every opened activity is destroyed.
 */
package se.norsazo.svti.android.svtplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.SeekBar;

import com.akamai.media.androidPlayer.VideoPlayerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norsazo.svti.android.svtplayer.Host.SITE;

/**
 * The jobs that both player screens share, each run through the screen's own code: the
 * subclass names the activity and the view that a tap on the video goes to.
 */
public abstract class PlayerScreenTest<T extends Activity> {
    /**
     * Reassigned by each open, so a test that opens twice checks the latest activity and player.
     */
    protected T activity;
    protected VideoPlayerView player;

    protected abstract Class<T> type();

    protected abstract int mainViewId();

    /** What the screen adds to a stream URL that has a query but no bitrate range. */
    protected abstract String addedRange();

    @After
    public void close() {
        // Destroying every opened activity keeps their polling threads from running on into the
        // next test.
        Host.closeAll();
    }

    protected void open(String link) {
        activity = Host.open(type(), link);
        player = (VideoPlayerView) activity.findViewById(R.id.playerView);
    }

    protected void start(String link) throws InterruptedException {
        open(link);
        // Fails the test if the spinner has not gone within Host.runUntil's 10 s.
        assertTrue(Host.started(activity));
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return Host.text(activity, id);
    }

    /** After the start: the controller hides, and the current time and the seek bar follow the position. */
    protected void assertTheControllerHidesAndThePositionIsFollowed() throws InterruptedException {
        // Right after the start the controller shows and the current time still shows its default
        // text.
        assertEquals(View.VISIBLE, view(R.id.controller_layout).getVisibility());
        assertEquals(Host.string(R.string.default_time), text(R.id.textCurrentTime));
        Host.pass(10);
        assertEquals(View.GONE, view(R.id.controller_layout).getVisibility());
        // runUntil is needed because the time label updates on the looper after the clock moves;
        // the seek bar then reads 10, one step per second.
        assertTrue(Host.runUntil(() -> text(R.id.textCurrentTime).equals("00:10")));
        assertEquals(10, ((SeekBar) view(R.id.progressBar)).getProgress());
    }

    @Test
    public void playLinksResolveRelativeAndAbsoluteJsonPathsAndKeepAGivenRange() throws Exception {
        start("http://" + SITE + "/?play=/klipp/2002");
        // The relative JSON path "/klipp/2002" is resolved against the link's host. Its playlist
        // URL "?alt=1" gets the screen's range appended, while the absolute path below yields a
        // URL that already has b=200-800, which both screens keep.
        assertEquals("http://" + SITE + "/hls/2002.m3u8?alt=1" + addedRange(), Host.url(activity));

        start("svtplayer://" + SITE + "/?play=http://" + SITE + "/klipp/2003");
        assertEquals("http://" + SITE + "/hls/2002.m3u8?b=200-800", Host.url(activity));
    }

    @Test
    public void liveLinkShowsTheLiveIconAndStopAndResumesAtTheLiveEdge() throws Exception {
        start("svtplayer://" + SITE + "/live/3003");
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, view(R.id.timeView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iconLive).getVisibility());
        // A live stream hides the progress bar and time and shows the live icon, and the play
        // button shows stop.
        assertEquals(R.drawable.btn_selector_stop, Host.image(activity, R.id.btnPlay));

        view(R.id.btnPlay).performClick();
        assertEquals(R.drawable.btn_selector_play, Host.image(activity, R.id.btnPlay));
        // While stopped, 20 s of clock drop the DVR position from 60 to 40; pressing again resumes
        // at 60, the live edge, not where it stopped.
        Host.pass(20);
        assertEquals(40, player.getPositionInDVR());
        view(R.id.btnPlay).performClick();
        assertFalse(player.isPaused());
        assertEquals(60, player.getPositionInDVR());
        assertEquals(R.drawable.btn_selector_stop, Host.image(activity, R.id.btnPlay));
    }

    @Test
    public void playPauseAndSkipsClampedToTheStream() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        view(R.id.btnPlay).performClick();
        assertTrue(player.isPaused());
        assertEquals(R.drawable.btn_selector_play, Host.image(activity, R.id.btnPlay));
        view(R.id.btnPlay).performClick();
        assertFalse(player.isPaused());
        assertEquals(R.drawable.btn_selector_pause, Host.image(activity, R.id.btnPlay));

        Host.pass(10);
        // After 10 s, rewind stops at 0; after another 80 s, from 80, fast-forward stops at 95,
        // the stream's end.
        view(R.id.btnRewind).performClick();
        assertEquals(0, (int) player.getTimePosition());
        Host.pass(80);
        view(R.id.btnFastForward).performClick();
        assertEquals(95, (int) player.getTimePosition());
    }

    @Test
    public void seekBarDragShowsTheTimeAndSeeksOnRelease() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        SeekBar bar = (SeekBar) view(R.id.progressBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The test calls the listener in the order a touch would: start, change, stop. The time
        // label shows during the drag in HH:mm:ss, and the seek happens only on release.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(50);
        listener.onProgressChanged(bar, 50, true);
        assertEquals(View.VISIBLE, view(R.id.progressTime).getVisibility());
        assertEquals("00:00:50", text(R.id.progressTime));
        listener.onStopTrackingTouch(bar);
        assertEquals(View.GONE, view(R.id.progressTime).getVisibility());
        assertEquals(50, (int) player.getTimePosition());
    }

    @Test
    public void lockTapAndTheControllersHidingFiveSecondsAfterTheLastAction() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        view(R.id.btnScreenLock).performClick();
        // Locking forces portrait and shows the unlock icon; a second press returns to sensor
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.btn_selector_screen_unlock, Host.image(activity, R.id.btnScreenLock));
        view(R.id.btnScreenLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        Host.pass(5);
        // A tap on the tap target shows the hidden controller, and a tap on the controller itself
        // restarts its 5 s timer: it still shows after 4 s and is gone after 5.
        view(mainViewId()).performClick();
        assertEquals(View.VISIBLE, view(R.id.controller_layout).getVisibility());
        view(R.id.controller_layout).performClick();
        Host.pass(4);
        assertEquals(View.VISIBLE, view(R.id.controller_layout).getVisibility());
        Host.pass(1);
        assertEquals(View.GONE, view(R.id.controller_layout).getVisibility());
        view(mainViewId()).performClick();
        // Two more taps show and then hide the controller again, so the tap target toggles it.
        view(mainViewId()).performClick();
        assertEquals(View.GONE, view(R.id.controller_layout).getVisibility());
    }

    @Test
    public void eachErrorShowsOneDialogWhoseOkCloses() throws Exception {
        // A path the screen does not know and a bare host give the link error, 4004 gives no
        // stream found, and 5005 gives the playing error.
        String[][] cases = {
                { "svtplayer://" + SITE + "/nothing", Host.string(R.string.text_link_error) },
                { "svtplayer://" + SITE, Host.string(R.string.text_link_error) },
                { "svtplayer://" + SITE + "/video/4004", Host.string(R.string.text_link_no_stream_found_error) },
                { "svtplayer://" + SITE + "/video/5005", Host.string(R.string.text_playing_error) } };
        for (String[] c : cases) {
            // Resetting makes the shown-dialog count and the latest dialog refer only to this
            // case.
            ShadowDialog.reset();
            open(c[0]);
            assertTrue(Host.runUntil(() -> Host.dialog() != null));
            // The extra wait and idle give a second dialog time to appear, so the count of 1
            // proves that only one is shown.
            Thread.sleep(300);
            Host.idle();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertEquals(c[1], Host.message());
            Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertTrue(activity.isFinishing());
        }
        // The 5005 failure is logged with its HTTP 404 code under SvtPlayerActivity's tag,
        // whichever screen is tested.
        assertTrue(Host.logged(SvtPlayerActivity.TAG, "Videon kunde inte spelas, HTTP felkod[404]"));
    }

    @Test
    public void theStreamsEndAndBackCloseTheActivity() throws Exception {
        start("http://" + SITE + "/?play=/klipp/2002");
        // The 2002 stream ends within 25 s of clock, and its end finishes the activity.
        Host.pass(25);
        assertTrue(Host.runUntil(() -> activity.isFinishing()));

        start("svtplayer://" + SITE + "/video/1001");
        // Back stops the player and finishes the activity.
        activity.onBackPressed();
        assertFalse(player.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theVideosStatisticsReachThePlayerAsAnalyticsData() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        // Values from the 1001 video's statistics reach the player and show up as analytics "data"
        // log lines.
        assertTrue(Host.logged("MediaAnalytics", "data title=Natur - Skogens djur (1001)"));
        assertTrue(Host.logged("MediaAnalytics", "data show=Natur"));
    }
}
