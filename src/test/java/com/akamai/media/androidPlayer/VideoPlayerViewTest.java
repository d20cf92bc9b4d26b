/*
 * Drives VideoPlayerView directly, with no activity around it: each test builds a fresh player on
 * the Robolectric application and starts an HLS playlist from localhost:8000 through play. The
 * tests cover seeking, the full-screen state, lifecycle calls, frame capture and the debug report.
 * Analytics effects are read back from the player's log lines under the MediaAnalytics tag. The
 * debug-report test runs its own HttpServer on a free port and hands the received request to the
 * test thread through a one-slot queue.
 */
package com.akamai.media.androidPlayer;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import se.norsazo.svti.android.svtplayer.Host;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library's own rules in VideoPlayerView, played against the video site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {
    private final VideoPlayerView player = new VideoPlayerView(RuntimeEnvironment.getApplication());

    /**
     * Pumps the main looper until the player either plays or reports an error; the assertion fails
     * if neither happens within Host.runUntil's 10 s, so no later check runs against a player that
     * never started.
     */
    private void play(String path) throws InterruptedException {
        player.playUrl("http://localhost:8000/hls/" + path);
        assertTrue(Host.runUntil(() -> player.isPlaying() || player.isError()));
    }

    /**
     * Gives the message text of each MediaAnalytics log line in order; tests compare only the last
     * few entries because setup may log earlier ones.
     */
    private List<String> analytics() {
        return ShadowLog.getLogsForTag("MediaAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void onDemandSeekIgnoresTargetsPastTheDuration() throws Exception {
        play("1001.m3u8");
        // 96 s lies past the end of this stream, so the seek is ignored and the position stays 0.
        player.seek(96, 0);
        assertEquals(0, (int) player.getTimePosition());
        player.seek(80, 0);
        // The second argument moves from the current position: 80 + 20 = 100 is past the end and
        // is ignored, while 80 + 10 below reaches 90.
        player.seek(0, 20);
        assertEquals(80, (int) player.getTimePosition());
        player.seek(0, 10);
        assertEquals(90, (int) player.getTimePosition());
        // An on-demand stream reports 0 as its DVR position.
        assertEquals(0, player.getPositionInDVR());
    }

    @Test
    public void liveSeekGoesBackFromTheLiveEdgeWithinTheDvrWindow() throws Exception {
        play("3003.m3u8");
        // The live stream starts at DVR position 60; the target 61 lies beyond that and leaves the
        // position unchanged, while (47, 5) lands at 10.
        assertEquals(60, player.getPositionInDVR());
        player.seek(61, 0);
        assertEquals(60, player.getPositionInDVR());
        player.seek(47, 5);
        assertEquals(10, player.getPositionInDVR());
    }

    @Test
    public void fullScreenTogglesOnlyOnAChangeAndTellsAnalyticsTheResult() {
        player.setMediaAnalyticsConfigUrl("http://localhost:8000/config.xml");
        player.setFullScreen(true);
        // The second true call changes no state, yet analytics still logs it: the last three
        // messages are "fullScreen true" twice, then "fullScreen false".
        player.setFullScreen(true);
        assertTrue(player.isFullScreen());
        player.setFullScreen(false);
        assertFalse(player.isFullScreen());
        List<String> events = analytics();
        assertEquals(List.of("fullScreen true", "fullScreen true", "fullScreen false"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void lifecycleTellsAnalyticsBackgroundAndClose() {
        player.setMediaAnalyticsConfigUrl("http://localhost:8000/config.xml");
        // onPause, onResume and onDestroy map, in that order, to enterBackground, exitBackground
        // and an Application_Close error event.
        player.onPause();
        player.onResume();
        player.onDestroy();
        List<String> events = analytics();
        assertEquals(List.of("enterBackground", "exitBackground", "error Application_Close"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureFrameGivesTheRequestedSizeOnceAStreamPlays() throws Exception {
        // With no stream loaded there is no frame, so the result is null; once playing, the bitmap
        // has the requested 320x200 size.
        assertNull(player.captureFrame(320, 180));
        play("1001.m3u8");
        Bitmap frame = player.captureFrame(320, 200);
        assertEquals(320, frame.getWidth());
        assertEquals(200, frame.getHeight());
    }

    @Test
    public void stopPostsTheDebugReportWithThePlaceholdersFilled() throws Exception {
        // Holds the single expected report; poll below waits up to 10 s for the handler to add it.
        BlockingQueue<String[]> reports = new ArrayBlockingQueue<String[]>(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // debug URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the multipart body is compared exactly as
            // sent.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            reports.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getQuery(), body });
        });
        server.start();
        try {
            player.setDebugUrl("http://localhost:" + server.getAddress().getPort() + "/report?device=%DEVICE&time=%TIME&code=%ERRORCODE");
            player.setDebugingActive(true);
            play("5005.m3u8");
            player.stop();
            String[] report = reports.poll(10, TimeUnit.SECONDS);
            assertEquals("POST", report[0]);
            // The placeholders must be filled: the device value with no % or &, the time as
            // digits, and 404 as the code, the HTTP error that the 5005 stream produces.
            assertTrue(report[1], report[1].matches("device=[^%&]+&time=\\d+&code=404"));
            // The body is multipart with the boundary "*****": it opens with "--*****", closes
            // with "--*****--", and carries the played URL on its own line.
            assertTrue(report[2].startsWith("--*****\r\n"));
            assertTrue(report[2].contains("Url: http://localhost:8000/hls/5005.m3u8\r\n"));
            assertTrue(report[2].endsWith("--*****--\r\n"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
