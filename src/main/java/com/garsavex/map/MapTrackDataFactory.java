/*
 * Parses a JSON response string into a map track and its list of waypoints. The two static methods
 * each parse the whole string on their own: one reads the "track" array and "track_color", the
 * other reads the "waypoints" array. The same response can therefore be passed to both. A missing
 * key or a value of the wrong type reaches the caller as JSONException.
 */
package com.garsavex.map;

import android.graphics.Color;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapTrackDataFactory {
    private static final String JSON_KEY_TRACK_POINTS = "track";
    private static final String JSON_KEY_WAY_POINTS = "waypoints";

    private static final String JSON_KEY_TRACK_COLOR = "track_color";
    
    private static final String JSON_KEY_LATITUDE = "lat";
    private static final String JSON_KEY_LONGITUDE = "lon";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_DESCRIPTION = "description";
    private static final String JSON_KEY_ICON = "icon";
    
    public static MapTrack getTrackFromJson(String responseString) throws JSONException {
        MapTrack track = new MapTrack();

        JSONObject trackObject = new JSONObject(responseString);
        JSONArray trackDataArray = trackObject.getJSONArray(JSON_KEY_TRACK_POINTS);
        // The list is presized to the array length, and points keep the array order, which is the
        // order the track is built in.
        List<MapPoint> trackPoints = new ArrayList<MapPoint>(trackDataArray.length());
        for (int i = 0; i < trackDataArray.length(); i++) {
            JSONObject pointJson = trackDataArray.getJSONObject(i);
            MapPoint point = new MapPoint(pointJson.getDouble(JSON_KEY_LATITUDE), pointJson.getDouble(JSON_KEY_LONGITUDE));
            trackPoints.add(point);
        }
        track.setPoints(trackPoints);
        
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000" gives
        // opaque red. An unparseable string throws IllegalArgumentException, not JSONException.
        String colorString = trackObject.getString(JSON_KEY_TRACK_COLOR);
        track.setTrackColor(Color.parseColor(colorString));

        return track;
    }
    
    public static List<MapWayPoint> getWayPointsFromJson(String responseString) throws JSONException {
        List<MapWayPoint> wayPoints = new ArrayList<MapWayPoint>();

        JSONObject trackObject = new JSONObject(responseString);
        JSONArray wayPointsDataJson = trackObject.getJSONArray(JSON_KEY_WAY_POINTS);
        for (int i = 0; i < wayPointsDataJson.length(); i++) {
            JSONObject wayPointJson = wayPointsDataJson.getJSONObject(i);        
            
            double latitude = wayPointJson.getDouble(JSON_KEY_LATITUDE);
            double longitude = wayPointJson.getDouble(JSON_KEY_LONGITUDE);
            
            // A waypoint is dropped and logged when either coordinate is exactly 0, e.g. lat=0.0,
            // lon=12.5 is skipped. Only the coordinates are checked here; title, description and
            // icon must all be present, or getString throws and the whole parse fails.
            if (latitude != 0 && longitude != 0) {
                MapWayPoint wayPoint = new MapWayPoint(latitude, longitude);
                
                wayPoint.setTitle(wayPointJson.getString(JSON_KEY_TITLE));
                wayPoint.setDescription(wayPointJson.getString(JSON_KEY_DESCRIPTION));
                wayPoint.setIconName(wayPointJson.getString(JSON_KEY_ICON));
                
                wayPoints.add(wayPoint);
            }
            else {
                TwLog.w(MapTrackDataFactory.class, "Skipping MapWayPoint with invalid coordinates: lat=" + latitude + ", long=" + longitude);
            }
        }
        
        return wayPoints;
    }

}
