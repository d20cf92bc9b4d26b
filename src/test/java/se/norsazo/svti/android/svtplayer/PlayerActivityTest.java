/*
 * Runs the shared PlayerScreenTest checks against PlayerActivity and adds its own. The hooks name
 * the activity, state that this screen appends nothing to a stream URL that has a query, and send
 * taps to mainView. The extra tests check that a page link plays the iOS playlist with the bitrate
 * cap set on the player rather than in the URL, and that the quality menu and the stored
 * preference change that cap.
 */
package se.norsazo.svti.android.svtplayer;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norsazo.svti.android.svtplayer.Host.SITE;

/** PlayerActivity, whose controller is ControllerFragment (layouts player and controller). */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerScreenTest<PlayerActivity> {

    @Override
    protected Class<PlayerActivity> type() {
        return PlayerActivity.class;
    }

    @Override
    protected String addedRange() {
        // Empty because this screen leaves a URL such as "...?alt=1" as the JSON gave it.
        return "";
    }

    @Override
    protected int mainViewId() {
        return R.id.mainView;
    }

    @Test
    public void pageLinkPlaysTheIosStreamCappedByTheQuality() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        assertEquals("http://" + SITE + "/hls/1001.m3u8", Host.url(activity));
        // The URL carries no range; the default quality caps the player itself at 500000.
        assertEquals(500000, player.getCurrentBitrate());
        assertEquals("01:35", text(R.id.textTotalTime));
        assertTheControllerHidesAndThePositionIsFollowed();
    }

    @Test
    public void directPlaylistLinkReachesThePlayer() throws Exception {
        start("http://" + SITE + "/hls/1001.m3u8");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_selector_pause, Host.image(activity, R.id.btnPlay));
        assertEquals("01:35", text(R.id.textTotalTime));
    }

    @Test
    public void menuShowsAboutAndSettingsCapsThePlayerNowAndNextTime() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        shadowOf(activity).clickMenuItem(R.id.about);
        String about = ((TextView) Host.dialog().findViewById(R.id.aboutText)).getText().toString();
        assertTrue(about.startsWith("Player 1.0"));
        assertTrue(about.contains(player.getVersionDescription()));

        shadowOf(activity).clickMenuItem(R.id.settings);
        // Låg is checked before any choice; picking Automatisk stores its name under the
        // preference key and raises the cap to 1000000 at once.
        assertEquals(PlayerActivity.Quality.Låg.ordinal(), Host.dialog().getListView().getCheckedItemPosition());
        shadowOf(Host.dialog()).clickOnItem(PlayerActivity.Quality.Automatisk.ordinal());
        assertEquals("Automatisk", activity.getPreferences(Context.MODE_PRIVATE).getString(PlayerActivity.PREFERENCE_VIDEO_QUALITY, null));
        assertEquals(1000000, player.getCurrentBitrate());

        // A new activity reads the stored preference, so the raised cap holds without choosing
        // again.
        open("svtplayer://" + SITE + "/video/1001");
        assertEquals(1000000, player.getCurrentBitrate());
    }

    @Test
    public void automatiskOnALargeScreenLiftsTheLowCap() throws Exception {
        // On a 1280x800 dp screen Låg still caps at 500000, but Automatisk gives 0 instead of the
        // 1000000 seen on the default screen.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        start("svtplayer://" + SITE + "/video/1001");
        assertEquals(500000, player.getCurrentBitrate());
        shadowOf(activity).clickMenuItem(R.id.settings);
        shadowOf(Host.dialog()).clickOnItem(PlayerActivity.Quality.Automatisk.ordinal());
        assertEquals(0, player.getCurrentBitrate());
    }
}
