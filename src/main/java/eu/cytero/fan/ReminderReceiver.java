/*
 * Handles a reminder alarm for one event. It reloads the saved state and drops the alarm when the
 * event is gone, blocked, cancelled or not favorited, when reminders are off, or when the event
 * has ended; otherwise it posts a notification.
 */
package eu.cytero.fan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * An alarm that fires more than 5 s before start minus lead only reschedules (lead 10, start
 * 20:00, fired 19:49). The start time is recorded as delivered only after notify succeeds, so a
 * moved event is reminded again.
 */
public class ReminderReceiver extends BroadcastReceiver{ @Override public void onReceive(Context context,Intent intent){try{JSONObject s=Store.load(context);String id=intent.getStringExtra("id");JSONObject e=Store.event(s,id);if(e==null||Store.blocked(s,e)||e.optBoolean("cancelled")||!s.optBoolean("reminders")||!Store.favorite(s,id))return;long start=Store.time(e.getString("start")),now=System.currentTimeMillis();if(now>=Store.time(e.getString("end")))return;SharedPreferences p=context.getSharedPreferences("delivered",Context.MODE_PRIVATE);if(p.getLong(id,-1)==start)return;if(start-s.getInt("lead")*60000L>now+5000){Reminders.schedule(context,s);return;}String when=now>=start?"Starting now":"Starts at "+e.getString("start").substring(11,16);if(Reminders.notify(context,id,e.getString("title"),when+(e.optString("location").isEmpty()?"":" · "+e.optString("location")))){p.edit().putLong(id,start).commit();}}catch(Exception e){Log.e("CyteRo","Reminder delivery failed",e);}}}
