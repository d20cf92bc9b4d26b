package se.norsazo.svti.android.svtplayer.json;

/**
 * The "statistics" object of the video site's JSON document.
 */
public class Statistics
{
    /**
     * JsonUtil.getStatistics sets all five together or none of them, because any missing key
     * throws.
     */
    public String folderStructure;
    public String title;
    public String programId;
    public String category;
    public String mmsCategory;
}
