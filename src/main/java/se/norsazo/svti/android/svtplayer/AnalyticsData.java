/*
 * Holds one analytics event's descriptive fields as public mutable strings. The no-argument
 * constructor sets every field to an empty string, while the other constructor stores whatever it
 * receives, nulls included.
 */
package se.norsazo.svti.android.svtplayer;

public class AnalyticsData
{
    public String device;
    public String title;
    public String show;
    public String category;
    /**
     * Kept as text rather than as a number.
     */
    public String length;
    public String eventName;

    public String playerId;


    public AnalyticsData()
    {
        device = "";
        title = "";
        show = "";
        category = "";
        length = "";
        eventName = "";
        playerId = "";
    }

    public AnalyticsData( String device,
                          String title,
                          String show,
                          String category,
                          String length,
                          String eventName,
                          String playerId)
    {
        this.device = device;
        this.title = title;
        this.show = show;
        this.category = category;
        this.length = length;
        this.eventName = eventName;
        this.playerId = playerId;
    }

}
