package se.norsazo.svti.android.svtplayer.json;

/**
 * The "video" object of the video site's JSON document.
 */
public class Video
{
    /**
     * Both stay false unless the "video" object sets them.
     */
    public boolean live;
    public boolean dvr;
}
