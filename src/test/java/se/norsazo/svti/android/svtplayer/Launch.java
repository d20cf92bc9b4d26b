package se.norsazo.svti.android.svtplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.akamai.media.androidPlayer.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: hands the named activity an ACTION_VIEW intent with the
 * link, as Android does, runs the main looper until the player has started or an error shows
 * (10 s at most), and prints what the screen shows. Not a test: run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        String link = System.getProperty("link", "svtplayer://localhost:8000/video/1001");
        String name = System.getProperty("activity", "SvtPlayerActivity");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        VideoPlayerView player = (VideoPlayerView) activity.findViewById(R.id.playerView);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !player.isPlaying() && !player.isError() && ShadowDialog.getLatestDialog() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("activity:   " + name + " with " + link);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog:     " + shadowOf(dialog).getMessage());
        System.out.println("player url: " + ReflectionHelpers.getField(activity, "url"));
        System.out.println("total time: " + ((TextView) activity.findViewById(R.id.textTotalTime)).getText());
        System.out.println("live icon:  " + (activity.findViewById(R.id.iconLive).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
