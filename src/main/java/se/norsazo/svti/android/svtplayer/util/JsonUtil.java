package se.norsazo.svti.android.svtplayer.util;

import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.norsazo.svti.android.svtplayer.json.Statistics;
import se.norsazo.svti.android.svtplayer.json.Video;
import se.norsazo.svti.android.svtplayer.json.VideoReference;

/**
 * Reads the video site's JSON document for one video: a "video" object with "videoReferences",
 * "live" and "dvr", and a "statistics" object.
 */
public class JsonUtil
{
    /**
     * Every failure below is logged under this tag.
     */
    public static final String TAG = JsonUtil.class.getSimpleName();

    /**
     * GETs the URL and returns the body, or "" on any failure; it never throws.
     */
    public static String getJsonResponse( String url )
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
            // Any status other than 200 counts as a failure, including other 2xx codes, and the
            // body is then not read.
            if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                Log.e( TAG, String.format( "Json query [%s], HTTP [%s]", url, conn.getResponseCode() ) );
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ( (n = in.read( buffer )) != -1 )
                out.write( buffer, 0, n );
            in.close();
            // The body is decoded as UTF-8, whatever charset the response declares.
            return out.toString( "UTF-8" );
        }
        catch( Exception e )
        {
            Log.e( TAG, String.format( "Json query [%s] failed", url ), e );
            return "";
        }
    }

    /**
     * The reference under "video.videoReferences" with the given player type, or null when there
     * is none or the JSON is unusable.
     */
    public static VideoReference getVideoReference( String playerType, String json )
    {
        try
        {
            // Text that is not JSON ("" included), or a missing "video" or "videoReferences",
            // throws here and the method returns null.
            JSONArray references = new JSONObject( json ).getJSONObject( "video" ).getJSONArray( "videoReferences" );
            for ( int i = 0; i < references.length(); i++ )
            {
                JSONObject reference = references.getJSONObject( i );
                // The first entry with the type wins. An entry without "playerType" compares as ""
                // and never matches a non-empty type.
                if ( playerType.equals( reference.optString( "playerType" ) ) )
                {
                    VideoReference videoReference = new VideoReference();
                    videoReference.url = reference.optString( "url" );
                    videoReference.playerType = playerType;
                    return videoReference;
                }
            }
        }
        catch( JSONException e )
        {
            Log.e( TAG, "No video references", e );
        }
        return null;
    }

    /**
     * The "video" object; both flags stay false when the JSON has none.
     */
    public static Video getVideo( String json )
    {
        Video video = new Video();
        try
        {
            JSONObject object = new JSONObject( json ).getJSONObject( "video" );
            // A missing key reads as false.
            video.live = object.optBoolean( "live" );
            video.dvr = object.optBoolean( "dvr" );
        }
        catch( JSONException e )
        {
            Log.e( TAG, "No video", e );
        }
        return video;
    }

    /**
     * Unlike the other readers, this throws JSONException when the JSON is unusable or any of the
     * five keys is missing, so the caller must handle it.
     */
    public static Statistics getStatistics( String json ) throws JSONException
    {
        JSONObject object = new JSONObject( json ).getJSONObject( "statistics" );
        Statistics statistics = new Statistics();
        statistics.folderStructure = object.getString( "folderStructure" );
        statistics.title = object.getString( "title" );
        statistics.programId = object.getString( "programId" );
        statistics.category = object.getString( "category" );
        statistics.mmsCategory = object.getString( "mmsCategory" );
        return statistics;
    }

    /**
     * The JSON query for a page link: svtplayer://HOST[:PORT]/video/ID/... gives
     * http://HOST[:PORT]/video/ID/...?output=json.
     */
    public static String buildJsonQuery( Uri uri )
    {
        String port = uri.getPort() > -1 ? ":" + uri.getPort() : "";
        // The scheme is always http, and the link's own query and fragment are dropped.
        return "http://" + uri.getHost() + port + uri.getPath() + "?output=json";
    }
}
