package se.norsazo.svti.android.svtplayer.json;

/**
 * One entry of "video.videoReferences": a stream URL and the player type it is meant for.
 */
public class VideoReference
{
    /**
     * This is "" rather than null when the matching entry has no "url".
     */
    public String url;
    public String playerType;
}
