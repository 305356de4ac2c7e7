/*
 * Restores the daily alarm after the device boots and stops the player service in both cases. If
 * the stored alarm is on, it builds today's date at the stored hour and minute, moves it to
 * tomorrow if that time has already passed, and registers a daily repeating RTC_WAKEUP alarm that
 * fires AlarmManagerBroadcastReceiver.
 */
package ru.symedor.radiocent.impl.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /********** START (получаем системный сигнал о запуске) **********/
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            IPropertiesManagementService propertiesMS = FactoryService.getInstance(context)
                    .getPropertiesMS();
            // Восстанавливаем будильник, если он был включён
            if (!propertiesMS.isAlarmOn()) {
                playerServiceStop(context);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, propertiesMS.getAlarmHour());
                cal.set(Calendar.MINUTE, propertiesMS.getAlarmMinute());
                // Only seconds are zeroed; the milliseconds keep the current value.
                cal.set(Calendar.SECOND, 0);
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context,
                        AlarmManagerBroadcastReceiver.class);
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                        context, 0, alarmIntent, 0);
                // The PendingIntent matches one created earlier with the same receiver and request
                // code 0, so any alarm still registered for it is removed before the new one is
                // set.
                alarmManager.cancel(alarmPendingIntent);
                // Example: booting at 08:30 with the alarm at 07:00 gives 07:00 today, which is in
                // the past, so it becomes 07:00 tomorrow. A lenient Calendar rolls day 32 over to
                // the first of the next month.
                if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                    cal.set(Calendar.DAY_OF_MONTH,
                            cal.get(Calendar.DAY_OF_MONTH) + 1);
                }
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        alarmPendingIntent);
                propertiesMS.setAlarmOn(true);
                playerServiceStop(context);
            }
        }
    }
    
    /**
     * Asks PlayerService to stop by sending STOP_SERVICE_ACTION in the ACTION_PARAM extra through
     * startService.
     */
    private void playerServiceStop(Context context) {
        Intent serviceIntent = new Intent(context,
                PlayerService.class);
        serviceIntent.putExtra(ConnectionParamsHolder.ACTION_PARAM, ConnectionParamsHolder.STOP_SERVICE_ACTION);
        context.startService(serviceIntent);
    }
}
