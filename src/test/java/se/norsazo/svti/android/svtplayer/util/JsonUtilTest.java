/*
 * Checks JsonUtil's failure paths: getJsonResponse gives "" for a refused connection, a failed
 * request and an empty URL, and neither parser throws on empty or empty-object JSON.
 */
package se.norsazo.svti.android.svtplayer.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.svti.android.svtplayer.json.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void aFailedLookupGivesAnEmptyResultWithoutThrowing() {
        // Port 1 refuses the connection, 9999 fails the status check, and "" fails while building
        // the URL; each case is caught and logged.
        assertEquals("", JsonUtil.getJsonResponse("http://localhost:1/video/1001?output=json"));
        assertEquals("", JsonUtil.getJsonResponse("http://localhost:8000/video/9999?output=json"));
        assertEquals("", JsonUtil.getJsonResponse(""));
    }

    @Test
    public void unusableJsonGivesNoReferenceAndAVideoThatIsNeitherLiveNorDvr() {
        // "" fails to parse, and "{}" parses but has no "video" object, so the reference is null
        // and both flags keep false.
        assertNull(JsonUtil.getVideoReference("ios", ""));
        Video video = JsonUtil.getVideo("{}");
        assertFalse(video.live);
        assertFalse(video.dvr);
    }
}
