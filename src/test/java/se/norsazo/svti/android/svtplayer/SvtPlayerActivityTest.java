/*
 * Runs the shared PlayerScreenTest checks against SvtPlayerActivity, which puts the bitrate range
 * into the stream URL as a b= parameter. Its hooks name mainLayout as the tap target and
 * "&b=100-500" as the range appended after an existing query. The extra tests cover page and
 * direct links, the toast after a fast-forward, the about text and the quality setting. They also
 * cover calculateMaxBitrate, which is reached by reflection after the quality field and the screen
 * qualifiers have been set.
 */
package se.norsazo.svti.android.svtplayer;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norsazo.svti.android.svtplayer.Host.SITE;

/** SvtPlayerActivity, with the controller in the activity (layout main). */
@RunWith(RobolectricTestRunner.class)
public class SvtPlayerActivityTest extends PlayerScreenTest<SvtPlayerActivity> {

    @Override
    protected Class<SvtPlayerActivity> type() {
        return SvtPlayerActivity.class;
    }

    @Override
    protected String addedRange() {
        // The default Låg range, joined with & because the URL already has "?alt=1".
        return "&b=100-500";
    }

    @Override
    protected int mainViewId() {
        return R.id.mainLayout;
    }

    @Test
    public void pageLinkPlaysTheIosStreamWithTheBitrateRange() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        // A page link gets the default range as the URL's only query.
        assertEquals("http://" + SITE + "/hls/1001.m3u8?b=100-500", Host.url(activity));
        assertEquals("01:35", text(R.id.textTotalTime));
        assertTheControllerHidesAndThePositionIsFollowed();
    }

    @Test
    public void directPlaylistLinkPlaysAsItIs() throws Exception {
        start("http://" + SITE + "/hls/1001.m3u8");
        // A link straight to a playlist is played with no range added.
        assertEquals("http://" + SITE + "/hls/1001.m3u8", Host.url(activity));
        assertEquals("01:35", text(R.id.textTotalTime));
    }

    @Test
    @Override
    public void playPauseAndSkipsClampedToTheStream() throws Exception {
        super.playPauseAndSkipsClampedToTheStream();
        // After the clamped fast-forward this screen toasts the end position, 95 s, in HH:mm:ss.
        assertEquals("00:01:35", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheAppAndThePlayerVersion() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        shadowOf(activity).clickMenuItem(R.id.about);
        String about = ((TextView) Host.dialog().findViewById(R.id.aboutText)).getText().toString();
        assertTrue(about.startsWith("Player"));
        assertTrue(about.contains(player.getVersionDescription()));
        // The about text carries both the player's version description and the player's own about
        // text.
        assertTrue(about.contains(player.about()));
        assertTrue(about.contains("http://mediadev.edgesuite.net/akamaiffmpeg/"));
    }

    @Test
    public void settingsStoresTheQualityAndCapsThePlayerNowAndNextTime() throws Exception {
        start("svtplayer://" + SITE + "/video/1001");
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SvtPlayerActivity.Quality.Låg.ordinal(), Host.dialog().getListView().getCheckedItemPosition());
        shadowOf(Host.dialog()).clickOnItem(SvtPlayerActivity.Quality.Automatisk.ordinal());
        assertEquals("Automatisk", activity.getPreferences(Context.MODE_PRIVATE).getString(SvtPlayerActivity.PREFERENCE_VIDEO_QUALITY, null));
        // The cap here is in the units of the b= range: Automatisk sets 1000, and the next start
        // builds "b=100-1000" from the stored preference.
        assertEquals(1000, player.getCurrentBitrate());

        start("svtplayer://" + SITE + "/video/1001");
        assertEquals("http://" + SITE + "/hls/1001.m3u8?b=100-1000", Host.url(activity));
    }

    @Test
    public void maxBitrateIsTheLowerOfTheQualityAndScreenCaps() {
        open("http://" + SITE + "/hls/1001.m3u8");
        // Låg gives 500 on every screen; Automatisk gives 1000 on a 320x470 dp screen, 500 on a
        // 240x320 dp one and -1 on a 1280x800 dp one.
        assertEquals(500, maxBitrate(SvtPlayerActivity.Quality.Låg, "w320dp-h470dp"));
        assertEquals(1000, maxBitrate(SvtPlayerActivity.Quality.Automatisk, "w320dp-h470dp"));
        assertEquals(500, maxBitrate(SvtPlayerActivity.Quality.Automatisk, "w240dp-h320dp"));
        assertEquals(500, maxBitrate(SvtPlayerActivity.Quality.Låg, "w1280dp-h800dp"));
        assertEquals(-1, maxBitrate(SvtPlayerActivity.Quality.Automatisk, "w1280dp-h800dp"));
    }

    private int maxBitrate(SvtPlayerActivity.Quality quality, String qualifiers) {
        // Sets the qualifiers before the call so the calculation sees the new screen, then writes
        // the private quality field and calls the private method without going through the menu.
        RuntimeEnvironment.setQualifiers(qualifiers);
        ReflectionHelpers.setField(activity, "quality", quality);
        return ReflectionHelpers.callInstanceMethod(activity, "calculateMaxBitrate");
    }
}
