/*
 * Loads community-shared events from a server whose base address can come from a system property,
 * checks each event, and sends issue reports. fetch walks the paged list through get and passes
 * every entry through validate. It merges entries by id, so a later copy of the same id replaces
 * an earlier one. It then requests each favorited shared event that is missing from the list, and
 * turns a 404 into a cancelled placeholder. validate both checks an event and marks it as shared,
 * so the results are ready to keep in the community list.
 */
package eu.cytero.fan;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read once when the class loads; the default applies only when the property is unset.
 */
final class CommunityClient{ static final String BASE=System.getProperty("eu.cytero.fan.community","https://community.example");

/**
 * Returns null only for 404, so callers can tell a missing resource from an outage; every other
 * status except 200 throws.
 */
private static JSONObject get(String path)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(BASE+path).openConnection();
// Redirects are not followed, so any 3xx status ends in the exception below.
c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setInstanceFollowRedirects(false);
// Streams.read caps the body at 1,000,000 bytes before JSON parsing, and finally disconnects on
// every path.
try{int s=c.getResponseCode();if(s==404)return null;if(s!=200)throw new IllegalStateException("Community server unavailable ("+s+")." );try(InputStream in=c.getInputStream()){return new JSONObject(new String(Streams.read(in,1000000),StandardCharsets.UTF_8));}}finally{c.disconnect();}}

/**
 * eventId must be 36 characters of lowercase hex and hyphens, and id must be exactly that value
 * with the community- prefix.
 */
private static JSONObject validate(JSONObject e)throws Exception{String id=e.getString("eventId");if(!id.matches("[a-f0-9-]{36}")||!("community-"+id).equals(e.getString("id")))throw new IllegalArgumentException("Invalid community event.");
// The limits are 100, 150 and 1000 characters. Start and end go through Store.time, so a skipped
// or repeated daylight-saving time throws, and end must be strictly later. A present posterId must
// be 64 lowercase hex characters. The object is changed in place and returned.
if(e.getString("title").length()>100||e.getString("location").length()>150||e.optString("notes").length()>1000)throw new IllegalArgumentException("Invalid event details.");long s=Store.time(e.getString("start")),en=Store.time(e.getString("end"));if(en<=s)throw new IllegalArgumentException("Invalid event times.");if(!e.isNull("posterId")&&!e.getString("posterId").matches("[a-f0-9]{64}"))throw new IllegalArgumentException("Invalid poster identity.");e.put("publicUrl","https://community.example/events/"+id);e.put("shared",true);return e;}

/**
 * Input is checked before any connection opens. The trimmed reason needs at least 5 characters,
 * while the 500 cap applies to the untrimmed length. Only 201 counts as success.
 */
static void report(String id,String reason)throws Exception{if(!id.matches("[a-f0-9-]{36}")||reason.trim().length()<5||reason.length()>500)throw new IllegalArgumentException("Describe the issue in 5–500 characters.");HttpURLConnection c=(HttpURLConnection)new URL(BASE+"/api/events/"+id+"/report").openConnection();c.setRequestMethod("POST");c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setInstanceFollowRedirects(false);c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try{byte[] b=new JSONObject().put("reason",reason.trim()).toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(b.length);try(OutputStream o=c.getOutputStream()){o.write(b);}if(c.getResponseCode()!=201)throw new IllegalStateException("Could not send report. Try again later.");}finally{c.disconnect();}}

// Pages through the public list, then refreshes favorited shared events that no longer appear in it.
static List<JSONObject> fetch(JSONObject state)throws Exception{LinkedHashMap<String,JSONObject> merged=new LinkedHashMap<>();int page=0;for(;;){JSONObject r=get("/api/events?page="+page);if(r==null)throw new IllegalStateException("Community endpoint unavailable.");JSONArray a=r.getJSONArray("events");for(int i=0;i<a.length();i++){JSONObject e=validate(a.getJSONObject(i));merged.put(e.getString("id"),e);}if(r.isNull("nextPage"))break;int next=r.getInt("nextPage");if(next!=page+1||next>20)throw new IllegalStateException("Community list is too large. Browse it on the website.");page=next;}JSONArray fav=state.getJSONArray("community");for(int i=0;i<fav.length();i++){JSONObject e=fav.getJSONObject(i);String id=e.getString("id");if(!e.optBoolean("shared")||!Store.favorite(state,id)||merged.containsKey(id))continue;JSONObject fresh=get("/api/events/"+e.getString("eventId"));if(fresh==null){fresh=new JSONObject(e.toString());fresh.put("cancelled",true);fresh.put("title","Event unavailable");}merged.put(id,validate(fresh));}return new ArrayList<>(merged.values());}}
