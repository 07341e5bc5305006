/*
 * Rebuilds all reminder alarms after a reboot, an app update, or a change in exact-alarm
 * permission, because the system clears set alarms on reboot and update.
 */
package eu.cytero.fan;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

/**
 * A missing action or any other action is ignored; failures are logged rather than thrown.
 */
public class RestoreReceiver extends BroadcastReceiver{ @Override public void onReceive(Context context,Intent intent){String a=intent.getAction()==null?"":intent.getAction();if(Set.of(Intent.ACTION_BOOT_COMPLETED,Intent.ACTION_MY_PACKAGE_REPLACED,AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).contains(a)){try{Reminders.schedule(context,Store.load(context));}catch(Exception e){Log.e("CyteRo","Reminder restore failed",e);}}}}
