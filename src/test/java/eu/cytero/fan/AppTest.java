/*
 * Drives MainActivity under Robolectric as a user would. Tests click rows and buttons found by tag
 * and label, answer dialogs, then check rows, saved state, scheduled alarms and posted
 * notifications. A separate JVM runs stubs/FestivalStub.java on copies of its data files, so a
 * test can edit a copy and put it back. Worker-thread results arrive through the main looper,
 * which until idles while polling, and every line the stub prints, reports included, lands in log.
 */
package eu.cytero.fan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs, run from the app's start, with the stand-in server of stubs/ on the port that the build names. */
@RunWith(RobolectricTestRunner.class)
public class AppTest{ static final String C1="community-5eed0000-0000-4000-8000-000000000001",C2="community-5eed0000-0000-4000-8000-000000000002",C3="community-5eed0000-0000-4000-8000-000000000003";
/**
 * log is appended by a reader thread while tests read it, hence the synchronized list.
 */
static Process stub;static Path dir;static final List<String> log=Collections.synchronizedList(new ArrayList<>());

@BeforeClass public static void startStub()throws Exception{dir=Files.createTempDirectory("stub");for(String f:new String[]{"events.json","timetable.html"})Files.copy(Path.of("stubs",f),dir.resolve(f));stub=new ProcessBuilder(Path.of(System.getProperty("java.home"),"bin","java").toString(),"stubs/FestivalStub.java",System.getProperty("eu.cytero.fan.community").replaceAll(".*:",""),dir.toString()).redirectErrorStream(true).start();BufferedReader r=new BufferedReader(new InputStreamReader(stub.getInputStream()));assertTrue(r.readLine().startsWith("listening"));new Thread(()->{try{for(String l;(l=r.readLine())!=null;)log.add(l);}catch(Exception ignored){}}).start();}
@AfterClass public static void stopStub(){stub.destroy();}

/**
 * setup runs create, start and resume, so onCreate has already rendered the list.
 */
static MainActivity start(){return Robolectric.buildActivity(MainActivity.class).setup().get();}
/**
 * Depth-first, parent before children; returns the first match or null.
 */
static View find(View v,Predicate<View> p){if(p.test(v))return v;if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){View r=find(((ViewGroup)v).getChildAt(i),p);if(r!=null)return r;}return null;}
/**
 * Buttons and check boxes are TextViews, so they match by the start of their text.
 */
static Predicate<View> label(String t){return v->v instanceof TextView&&((TextView)v).getText().toString().startsWith(t);}
static View row(MainActivity a,String id){return a.getWindow().getDecorView().findViewWithTag(id);}
static String text(MainActivity a,String id){return((TextView)((ViewGroup)row(a,id)).getChildAt(0)).getText().toString();}
/**
 * Searches the row, or the whole window when id is null, then idles so posted work runs.
 */
static void click(MainActivity a,String id,String label){find(id==null?a.getWindow().getDecorView():row(a,id),label(label)).performClick();idle();}
/**
 * MainActivity tags only its rows, so this lists the rendered event ids in screen order.
 */
static List<String> ids(View v,List<String> out){if(v.getTag() instanceof String)out.add((String)v.getTag());if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)ids(((ViewGroup)v).getChildAt(i),out);return out;}
static List<String> ids(MainActivity a){return ids(a.getWindow().getDecorView(),new ArrayList<>());}
static void idle(){shadowOf(Looper.getMainLooper()).idle();}
/**
 * Polls up to 500 times, 20 ms apart (about 10 s), idling the looper each time so worker callbacks
 * run. It fails if the condition never holds.
 */
static void until(BooleanSupplier c)throws Exception{for(int i=0;i<500&&!c.getAsBoolean();i++){Thread.sleep(20);idle();}assertTrue(c.getAsBoolean());}
/**
 * Empty when no dialog has been shown.
 */
static String message(){AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();return d==null?"":String.valueOf(shadowOf(d).getMessage());}
static void answer(String text){AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();((EditText)find(d.getWindow().getDecorView(),v->v instanceof EditText)).setText(text);d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();idle();}
/**
 * Reads the state back from storage, not from the activity.
 */
static JSONObject saved(){return Store.load(RuntimeEnvironment.getApplication());}
static List<ShadowAlarmManager.ScheduledAlarm> alarms(){return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();}
static void grant(){shadowOf((Application)RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");}
/**
 * C1's row appears once the fetch result has been applied.
 */
static void community(MainActivity a)throws Exception{click(a,null,"Community events");until(()->row(a,C1)!=null);}

/**
 * The 14 rows come from the bundled timetable, before any download.
 */
@Test public void startListsTheBundledTimetable(){MainActivity a=start();assertEquals(14,ids(a).size());assertNotNull(find(a.getWindow().getDecorView(),label("Bundled official timetable · 2 October 2026")));assertEquals("Fri 19:00–19:45  Iron Lanterns (NL)",text(a,"band-iron-lanterns"));}

/**
 * Iron Lanterns is ticked and then unticked, so only Grey Harbour must survive the restart.
 */
@Test public void favoritesAreKeptAfterRestart()throws Exception{MainActivity a=start();click(a,"band-iron-lanterns","Favorite");click(a,"band-grey-harbour","Favorite");click(a,"band-iron-lanterns","Favorite");a=start();assertEquals("[\"band-grey-harbour\"]",saved().getJSONArray("favorites").toString());}

@Test public void bandNoteIsShownAndKept(){MainActivity a=start();click(a,"band-lumen-drift","Band note");answer("Front row, left side");assertTrue(text(a,"band-lumen-drift").endsWith("\nNote: Front row, left side"));assertTrue(text(start(),"band-lumen-drift").endsWith("\nNote: Front row, left side"));}

/**
 * No alarm is set while the permission is not granted. After the grant, a 15-minute lead turns a
 * 19:00 start into 18:45.
 */
@Test public void remindersFollowTheFavoritesAndLead()throws Exception{MainActivity a=start();click(a,"band-iron-lanterns","Favorite");click(a,"band-saint-avalon","Favorite");click(a,null,"15 min");click(a,null,"Reminders");assertEquals(0,alarms().size());assertEquals("android.permission.POST_NOTIFICATIONS",shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);grant();a.onRequestPermissionsResult(1,new String[]{"android.permission.POST_NOTIFICATIONS"},new int[]{0});idle();
assertEquals(List.of(Store.time("2026-10-02T18:45"),Store.time("2026-10-04T16:45")),alarms().stream().map(x->x.triggerAtTime).sorted().toList());click(a,null,"Reminders");assertEquals(0,alarms().size());}

/**
 * 18:50 is 10 minutes before Iron Lanterns' 19:00 start, because no lead was picked.
 */
@Test public void alarmPostsOneNotification()throws Exception{grant();MainActivity a=start();click(a,"band-iron-lanterns","Favorite");click(a,"band-grey-harbour","Favorite");click(a,null,"Reminders");NotificationManager n=a.getSystemService(NotificationManager.class);ShadowAlarmManager.ScheduledAlarm first=alarms().stream().filter(x->x.triggerAtTime==Store.time("2026-10-02T18:50")).findFirst().get(),second=alarms().stream().filter(x->x!=first).findFirst().get();
// Sending the same alarm again after cancelAll posts nothing, so each alarm notifies once.
SystemClock.setCurrentTimeMillis(first.triggerAtTime);first.operation.send();idle();assertEquals(1,shadowOf(n).getAllNotifications().size());assertEquals("Starts at 19:00",shadowOf(n).getAllNotifications().get(0).extras.getString("android.text"));n.cancelAll();first.operation.send();idle();assertEquals(0,shadowOf(n).getAllNotifications().size());
// The second alarm is cancelled, then sent at the first one's time. Nothing is posted, and
// afterwards the second's time is the only one scheduled.
a.getSystemService(AlarmManager.class).cancel(second.operation);second.operation.send();idle();assertEquals(0,shadowOf(n).getAllNotifications().size());assertEquals(List.of(second.triggerAtTime),alarms().stream().map(x->x.triggerAtTime).toList());}

/**
 * Each pass removes the one alarm and broadcasts to RestoreReceiver. The three named actions bring
 * the alarm back, and "other" does not.
 */
@Test public void restoreReschedulesOnItsThreeActions()throws Exception{grant();MainActivity a=start();click(a,"band-iron-lanterns","Favorite");click(a,null,"Reminders");AlarmManager m=a.getSystemService(AlarmManager.class);for(String action:new String[]{Intent.ACTION_BOOT_COMPLETED,Intent.ACTION_MY_PACKAGE_REPLACED,AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,"other"}){m.cancel(alarms().get(0).operation);a.sendBroadcast(new Intent(action).setClass(a,RestoreReceiver.class));idle();assertEquals(action,action.equals("other")?0:1,alarms().size());}}

/**
 * Wild Orchids appears and Copper Tide goes. The row count stays 14, and Lumen Drift moves to
 * Saturday.
 */
@Test public void updateTimetableFromTheWebsite()throws Exception{MainActivity a=start();click(a,null,"Update timetable");until(()->row(a,"band-wild-orchids")!=null);assertNull(row(a,"band-copper-tide"));assertEquals(14,ids(a).size());assertTrue(text(a,"band-lumen-drift").startsWith("Sat 17:45–18:45"));assertNotNull(find(a.getWindow().getDecorView(),label("Official timetable updated · ")));
// The stub reads the file on each request, so changing the year makes the next update fail.
// finally restores the copy for later tests.
Path page=dir.resolve("timetable.html");String html=Files.readString(page);Files.writeString(page,html.replace("2026","2025"));try{click(a,null,"Update timetable");until(()->message().equals("This app supports the 2026 edition only."));}finally{Files.writeString(page,html);}}

@Test public void communityEventsFollowTheShows()throws Exception{grant();MainActivity a=start();community(a);List<String> ids=ids(a);assertEquals(19,ids.size());assertTrue(ids.subList(14,19).stream().allMatch(x->x.startsWith("community-")));click(a,C3,"Favorite");
// With C3 removed from the server, refetching keeps its row, marked unavailable and cancelled, and
// that cancelled favorite gets no alarm.
Path events=dir.resolve("events.json");String json=Files.readString(events);Files.writeString(events,json.replaceAll(".*000000000003.*\n",""));try{click(a,null,"Community events");until(()->text(a,C3).contains("Event unavailable"));}finally{Files.writeString(events,json);}assertTrue(text(a,C3).contains("CANCELLED"));click(a,null,"Reminders");assertEquals(0,alarms().size());}

/**
 * "bad" is refused before sending, so the stub logs only the valid report. The log shows the event
 * id without the community- prefix and the reason as JSON.
 */
@Test public void reportReachesTheServerOnlyWithAReason()throws Exception{MainActivity a=start();community(a);click(a,C2,"Report");answer("bad");until(()->message().equals("Describe the issue in 5–500 characters."));click(a,C2,"Report");answer("Wrong location given");until(()->message().equals("Report sent. Thank you.")&&log.size()==1);assertEquals(List.of("report 5eed0000-0000-4000-8000-000000000002 {\"reason\":\"Wrong location given\"}"),log);}

/**
 * After the restart, hiding C2 and blocking C1's poster have removed three rows, C3 included, and
 * all three alarms.
 */
@Test public void hiddenAndBlockedEventsLeaveForGood()throws Exception{grant();MainActivity a=start();community(a);for(String id:new String[]{C1,C2,C3})click(a,id,"Favorite");click(a,null,"Reminders");assertEquals(3,alarms().size());click(a,C2,"Hide");click(a,C1,"Block poster");List<String> ids=ids(start());assertEquals(16,ids.size());assertFalse(ids.contains(C1)||ids.contains(C2)||ids.contains(C3));assertEquals(0,alarms().size());}

@Test public void openShowsThePublicPage()throws Exception{MainActivity a=start();community(a);click(a,C1,"Open");Intent i=shadowOf(a).getNextStartedActivity();assertEquals(Intent.ACTION_VIEW,i.getAction());assertEquals("https://community.example/events/5eed0000-0000-4000-8000-000000000001",i.getDataString());}
}
