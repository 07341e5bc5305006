/*
 * Builds the one screen in code around a single state JSONObject loaded from Store. Every change
 * goes through act, which saves the state, reschedules reminders from it and redraws the list, so
 * the screen always shows what was just saved. Downloads and community calls run on a plain thread
 * via bg and return to the UI thread through act. Any failure ends in a dialog showing the
 * exception's message.
 */
package eu.cytero.fan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one screen: reminder settings and online updates above the shows and community events.
 * Every change is saved, then reminders are scheduled again; network work runs off the UI thread.
 */
public class MainActivity extends Activity{ static final String TIMETABLE=System.getProperty("eu.cytero.fan.timetable","https://festival.example/timetable"),POST="android.permission.POST_NOTIFICATIONS";
/**
 * Lambdas that may throw checked exceptions such as JSONException; act and bg catch them and show
 * the message.
 */
interface Act{void run()throws Exception;} interface Got<T>{void got(T t)throws Exception;}
/**
 * s is the state every handler edits; render refills list and sets updated from it.
 */
private JSONObject s;private LinearLayout list;private TextView updated;

/**
 * The permission is requested only on Android 13 and later and only while not granted; the flag is
 * saved either way.
 */
@Override protected void onCreate(Bundle b){super.onCreate(b);s=Store.load(this);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);CheckBox rem=new CheckBox(this);rem.setText("Reminders");rem.setChecked(s.optBoolean("reminders"));rem.setOnClickListener(v->act(()->{s.put("reminders",rem.isChecked());if(rem.isChecked()&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(POST)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{POST},1);}));root.addView(rem);
// A stored lead outside these values, or none (optInt gives 0), leaves no button checked.
RadioGroup lead=new RadioGroup(this);lead.setOrientation(LinearLayout.HORIZONTAL);for(int m:new int[]{5,10,15,30,60}){RadioButton r=new RadioButton(this);r.setText(m+" min");lead.addView(r);r.setChecked(s.optInt("lead")==m);r.setOnClickListener(v->act(()->s.put("lead",m)));}root.addView(lead);
// On success the parsed shows replace the stored ones, and the update line is stamped in
// EventTime.ZONE. Passing TIMETABLE lets the failure dialog offer the official page.
root.addView(button("Update timetable",v->bg(()->TimetableParser.parse(download()),shows->{JSONArray a=new JSONArray();for(TimetableParser.Show x:shows)a.put(new JSONObject().put("id",x.id()).put("title",x.title()).put("start",x.start()).put("end",x.end()).put("country",x.country()));s.put("shows",a);s.put("updated","Official timetable updated · "+DateTimeFormatter.ofPattern("d MMMM yyyy HH:mm",Locale.ENGLISH).format(ZonedDateTime.now(EventTime.ZONE)));},TIMETABLE)));
root.addView(button("Community events",v->bg(()->CommunityClient.fetch(s),l->s.put("community",new JSONArray(l)),null)));
// render runs last, once list and updated exist.
root.addView(updated=new TextView(this));root.addView(list=new LinearLayout(this));list.setOrientation(LinearLayout.VERTICAL);ScrollView sv=new ScrollView(this);sv.addView(root);setContentView(sv);render();}

/**
 * An empty act saves, reschedules and redraws once the permission answer arrives, so a grant takes
 * effect without another click.
 */
@Override public void onRequestPermissionsResult(int code,String[] p,int[] r){act(()->{});}

// One row per event that isn't hidden or blocked: its text, a favorite toggle, and the actions that fit its kind.
private void render(){list.removeAllViews();updated.setText(s.optString("updated"));try{JSONArray a=Store.events(s);JSONObject notes=s.getJSONObject("bandNotes");for(int i=0;i<a.length();i++){JSONObject e=a.getJSONObject(i);if(Store.blocked(s,e))continue;String id=e.getString("id"),note=notes.optString(id),start=e.getString("start"),where=e.optString("country")+e.optString("location");
// Each row is tagged with its event id. Times are cut from "yyyy-MM-ddTHH:mm" strings, so
// "2026-10-02T19:00" gives "Fri 19:00". When country and location are both empty, the brackets are
// left out.
LinearLayout row=new LinearLayout(this),bar=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setTag(id);TextView t=new TextView(this);t.setText(LocalDateTime.parse(start).getDayOfWeek().getDisplayName(TextStyle.SHORT,Locale.ENGLISH)+" "+start.substring(11,16)+"–"+e.getString("end").substring(11,16)+"  "+e.getString("title")+(where.isEmpty()?"":" ("+where+")")+(e.optBoolean("cancelled")?" · CANCELLED":"")+(note.isEmpty()?"":"\nNote: "+note));row.addView(t);row.addView(bar);
// Unticking removes every copy of the id, walking backwards so that remove(j) only shifts entries
// already checked.
CheckBox f=new CheckBox(this);f.setText("Favorite");f.setChecked(Store.favorite(s,id));f.setOnClickListener(v->act(()->{JSONArray fv=s.getJSONArray("favorites");if(f.isChecked())fv.put(id);else for(int j=fv.length()-1;j>=0;j--)if(id.equals(fv.getString(j)))fv.remove(j);}));bar.addView(f);
// Official shows get a note, written into the bandNotes object held by s so that act's save keeps
// it. Community events get Open, Report (sent by eventId), Hide and, only with a poster id, Block
// poster. An exception ends the loop, so the rows after it are left out.
if(!e.optBoolean("shared"))bar.addView(button("Band note",v->ask("Band note",note,n->notes.put(id,n))));else{bar.addView(button("Open",v->open(e.optString("publicUrl"))));bar.addView(button("Report",v->ask("Report this event","",r->bg(()->{CommunityClient.report(e.getString("eventId"),r);return r;},x->tell("Report sent. Thank you.",null),null))));bar.addView(button("Hide",v->act(()->arr("hiddenEvents").put(id))));if(!e.isNull("posterId"))bar.addView(button("Block poster",v->act(()->arr("blockedPosters").put(e.getString("posterId")))));}list.addView(row);}}catch(Exception e){tell(e.getMessage(),null);}}

/**
 * Save and reschedule run only if the change succeeded, but render always runs, even from partly
 * changed state.
 */
private void act(Act a){try{a.run();Store.save(this,s);Reminders.schedule(this,s);}catch(Exception e){tell(e.getMessage(),null);}render();}
/**
 * Views are touched only on the UI thread. The result is applied through act, so it is saved like
 * a click. A failure of work shows url's button when url is not null.
 */
private <T> void bg(Callable<T> work,Got<T> done,String url){new Thread(()->{try{T r=work.call();runOnUiThread(()->act(()->done.got(r)));}catch(Exception e){runOnUiThread(()->tell(e.getMessage(),url));}}).start();}
private JSONArray arr(String k)throws JSONException{if(!s.has(k))s.put(k,new JSONArray());return s.getJSONArray(k);}
/**
 * Each timeout is 12 seconds. Streams.read throws past 1,000,000 bytes, and the connection is
 * closed even when reading fails.
 */
private static String download()throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(TIMETABLE).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(12000);try(InputStream in=c.getInputStream()){return new String(Streams.read(in,1000000),StandardCharsets.UTF_8);}finally{c.disconnect();}}
private Button button(String text,View.OnClickListener l){Button b=new Button(this);b.setText(text);b.setOnClickListener(l);return b;}
private void open(String url){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}
/**
 * OK passes the field's text to ok inside act, so the change is saved and rescheduled; Cancel does
 * nothing.
 */
private void ask(String title,String text,Got<String> ok){EditText e=new EditText(this);e.setText(text);new AlertDialog.Builder(this).setTitle(title).setView(e).setPositiveButton("OK",(d,w)->act(()->ok.got(e.getText().toString()))).setNegativeButton("Cancel",null).show();}
// A failed timetable update also offers the official page in the browser.
private void tell(String m,String url){AlertDialog.Builder d=new AlertDialog.Builder(this).setMessage(m).setPositiveButton("OK",null);if(url!=null)d.setNeutralButton("Open official timetable",(x,w)->open(url));d.show();}}
