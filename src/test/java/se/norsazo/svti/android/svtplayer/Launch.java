package se.norsazo.svti.android.svtplayer;

import android.app.Activity;
import android.view.View;

import com.akamai.media.androidPlayer.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app: hands the named activity an ACTION_VIEW intent with the
 * link, as Android does, runs the main looper until the player has started or an error shows
 * (10 s at most), and prints what the screen shows. Not a test: run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The -Dlink and -Dactivity system properties override these defaults.
        String link = System.getProperty("link", "svtplayer://" + Host.SITE + "/video/1001");
        String name = System.getProperty("activity", "SvtPlayerActivity");
        // The activity name is resolved within this package.
        Activity activity = Host.open(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class), link);
        VideoPlayerView player = (VideoPlayerView) activity.findViewById(R.id.playerView);
        // The result is ignored, so a timeout still prints what the screen shows.
        Host.runUntil(() -> player.isPlaying() || player.isError() || Host.dialog() != null);
        // The pause gives work posted just after the condition, such as a dialog, time to reach
        // the screen.
        Thread.sleep(200);
        Host.idle();

        System.out.println("activity:   " + name + " with " + link);
        if (Host.dialog() != null && Host.dialog().isShowing())
            System.out.println("dialog:     " + Host.message());
        System.out.println("player url: " + Host.url(activity));
        System.out.println("total time: " + Host.text(activity, R.id.textTotalTime));
        System.out.println("live icon:  " + (activity.findViewById(R.id.iconLive).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
