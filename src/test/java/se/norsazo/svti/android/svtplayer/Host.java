package se.norsazo.svti.android.svtplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part, as the tests and the launcher need it: opens an activity with a link the way
 * Android does, and runs the main looper while the lookup and the player work on their threads.
 * The video site's stand-in must be serving on localhost:8000.
 */
public final class Host {
    /**
     * Tests and Launch build their links on this address.
     */
    static final String SITE = "localhost:8000";
    /**
     * This list is static and shared across tests; only closeAll empties it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    static <T extends Activity> T open(Class<T> type, String link) {
        // The link is the intent's data, the way Android delivers a tapped link.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        opened.add(controller);
        // setup() takes the activity through create, start and resume before it is returned.
        return controller.setup().get();
    }

    /** Destroys what was opened, so that no polling thread outlives its test. */
    static void closeAll() {
        for (ActivityController<?> controller : opened)
            controller.destroy();
        opened.clear();
    }

    /** Runs the main looper until done holds, 10 s of real time at most; says whether it held. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is real time, not looper time, because the lookup and the player run on
        // their own threads.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            idle();
            // The sleep gives those threads time to post results before the next idle.
            Thread.sleep(20);
        }
        // A final idle runs whatever was posted along with the result.
        idle();
        return true;
    }

    static void idle() {
        // This runs only the tasks due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock that the looper and the player's position share. */
    static void pass(int seconds) {
        // The paused looper's clock advances, and every task falling due on the way runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs until the player's start has reached the screen: the spinner has gone. */
    static boolean started(Activity activity) throws InterruptedException {
        return runUntil(() -> activity.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an image button shows. */
    static int image(Activity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The URL that the activity gave the player. */
    static String url(Activity activity) {
        // This reads the private field "url" by reflection, so renaming that field breaks it.
        return ReflectionHelpers.getField(activity, "url");
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    static AlertDialog dialog() {
        // This is null when no dialog has been shown since the last ShadowDialog reset.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }
}
