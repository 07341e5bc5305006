/*
 * Creates the notification channel, decides whether reminders may be shown, and sets one wake-up
 * alarm per eligible favorite so that ReminderReceiver runs before the event starts. schedule is
 * the entry point used by both receivers. It first cancels the alarm of every event in state and
 * then adds alarms again from the current state, so repeated calls do not pile up alarms. It reads
 * the delivered store written by ReminderReceiver, so a start that was already reminded is
 * skipped.
 */
package eu.cytero.fan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Reminders { static final String CHANNEL="festival-reminders";
    /**
     * Called before each use; creating a channel that already exists keeps the settings the user
     * chose for it.
     */
    static void channel(Context c){c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"Favorite event reminders",NotificationManager.IMPORTANCE_HIGH));}
    /**
     * The channel is created first, so getNotificationChannel cannot return null here. The
     * permission only exists from API 33.
     */
    static boolean allowed(Context c){channel(c);NotificationManager m=c.getSystemService(NotificationManager.class);return(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")==PackageManager.PERMISSION_GRANTED)&&
            m.areNotificationsEnabled()&&m.getNotificationChannel(CHANNEL).getImportance()!=NotificationManager.IMPORTANCE_NONE;}
    /**
     * Below API 31 exact alarms need no special access; from API 31 on, the system can deny them.
     */
    static boolean exact(Context c){return Build.VERSION.SDK_INT<Build.VERSION_CODES.S||c.getSystemService(AlarmManager.class).canScheduleExactAlarms();}
    // A distinct data URI per event keeps each alarm's PendingIntent separate.
    private static PendingIntent alarm(Context c,String id){return PendingIntent.getBroadcast(c,0,new Intent(c,ReminderReceiver.class).setData(Uri.parse("cytero://reminder/" + Uri.encode(id))).putExtra("id",id),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
    /**
     * Each PendingIntent is rebuilt with the same data URI, so it matches the stored alarm; only
     * events still present in state are cleared.
     */
    static void cancel(Context c,JSONObject s)throws JSONException{JSONArray a=Store.events(s);AlarmManager m=c.getSystemService(AlarmManager.class);for(int i=0;i<a.length();i++)m.cancel(alarm(c,a.getJSONObject(i).getString("id")));}

    /**
     * EventTime.reminder picks the time: with lead 10 and start 20:00 it gives 19:50, and if it is
     * already 19:55 it gives now + 2 s. If the exact call still throws SecurityException, an
     * inexact alarm is set instead.
     */
    static void schedule(Context c,JSONObject s)throws JSONException{channel(c);cancel(c,s);if(!s.optBoolean("reminders")||!allowed(c))return;JSONArray a=Store.events(s);long now=System.currentTimeMillis();AlarmManager m=c.getSystemService(AlarmManager.class);for(int i=0;i<a.length();i++){JSONObject e=a.getJSONObject(i);String id=e.getString("id");if(!Store.favorite(s,id)||e.optBoolean("cancelled")||Store.blocked(s,e))continue;long start=Store.time(e.getString("start")),fire=EventTime.reminder(now,start,s.getInt("lead"),c.getSharedPreferences("delivered",Context.MODE_PRIVATE).getLong(id,-1));if(fire<0)continue;if(exact(c)){try{m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,fire,alarm(c,id));}catch(SecurityException ignored){m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,fire,alarm(c,id));}}else m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,fire,alarm(c,id));}}

    /**
     * Returns false without posting when allowed fails, so ReminderReceiver does not mark the
     * event as delivered. A tap reopens MainActivity, reusing the instance already on top.
     */
    static boolean notify(Context c,String id,String title,String text){if(!allowed(c))return false;PendingIntent open=PendingIntent.getActivity(c,0,new Intent(c,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    // The event id is the tag and the notification id is fixed at 1, so a second reminder for the
    // same event replaces the first.
    Notification n=new Notification.Builder(c,CHANNEL).setSmallIcon(R.drawable.pp_notification).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(open).setAutoCancel(true).build();c.getSystemService(NotificationManager.class).notify(id,1,n);return true;}
}
