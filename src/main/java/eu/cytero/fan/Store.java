/*
 * Keeps the whole app state as one JSON object, saved as a string in private preferences. It holds
 * the official shows, shared community events, favorite ids, block lists, reminder settings and
 * band notes. Callers load the object, change it and save it back. The helpers here search events
 * across both the shows and community lists.
 */
package eu.cytero.fan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store { static final ZoneId ZONE=EventTime.ZONE;
    // Falls back to the bundled timetable with default settings when nothing is saved yet.
    static JSONObject load(Context c){try{SharedPreferences p=c.getSharedPreferences("festival",Context.MODE_PRIVATE);String s=p.getString("state",null);if(s!=null)return new JSONObject(s);try(InputStream in=c.getAssets().open("schedule.json")){JSONObject o=new JSONObject();o.put("shows",new JSONArray(new String(Streams.read(in,100000),StandardCharsets.UTF_8)));o.put("favorites",new JSONArray());o.put("community",new JSONArray());o.put("reminders",false);o.put("lead",10);o.put("bandNotes",new JSONObject());o.put("updated","Bundled official timetable · 2 October 2026");return o;}}catch(Exception e){throw new IllegalStateException("Cannot read saved festival data",e);}}
    /**
     * commit writes synchronously; a false result is turned into an exception so that a failed
     * write is not silent.
     */
    static void save(Context c,JSONObject o){if(!c.getSharedPreferences("festival",Context.MODE_PRIVATE).edit().putString("state",o.toString()).commit())throw new IllegalStateException("Could not save data");}
    /**
     * Shows come before community events. Both keys must exist, or a JSONException is thrown.
     */
    static JSONArray events(JSONObject s)throws JSONException{JSONArray r=new JSONArray();for(String k:new String[]{"shows","community"}){JSONArray a=s.getJSONArray(k);for(int i=0;i<a.length();i++)r.put(a.getJSONObject(i));}return r;}
    /**
     * Linear scan over plain id strings.
     */
    static boolean favorite(JSONObject s,String id)throws JSONException{JSONArray a=s.getJSONArray("favorites");for(int i=0;i<a.length();i++)if(id.equals(a.getString(i)))return true;return false;}
    // Only shared events can be blocked, either by their poster or individually.
    static boolean blocked(JSONObject s,JSONObject e){if(!e.optBoolean("shared"))return false;String poster=e.optString("posterId",""),event=e.optString("id");for(String k:new String[]{"blockedPosters","hiddenEvents"}){JSONArray a=s.optJSONArray(k);if(a==null)continue;String target=(k.equals("blockedPosters")?poster:event);if(target.isEmpty())continue;for(int i=0;i<a.length();i++)if(target.equals(a.optString(i)))return true;}return false;}
    /**
     * Converts a local date-time string to epoch milliseconds in the Netherlands zone; a time
     * skipped or repeated by daylight saving throws.
     */
    static long time(String s){return EventTime.parse(s);}
    /**
     * Returns the first match in the order of events, or null when no event has that id.
     */
    static JSONObject event(JSONObject s,String id)throws JSONException{JSONArray a=events(s);for(int i=0;i<a.length();i++)if(id.equals(a.getJSONObject(i).getString("id")))return a.getJSONObject(i);return null;}
}
