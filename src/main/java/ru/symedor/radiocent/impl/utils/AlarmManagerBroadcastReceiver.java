package ru.symedor.radiocent.impl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

import ru.symedor.radiocent.view.AlarmActivity;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.FULL_WAKE_LOCK, "Radiocent wake up");
        wakeLock.acquire();
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Устанавливаем паузу в 9 секунд, чтоб дождаться активации экрана и
                // разблокировки (в своём потоке, не занимая главный)
                try {
                    TimeUnit.SECONDS.sleep(9);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Делаем активити, котороя предпринимает
                // предпреимает все необходимые действие при активации таймера
                Intent activityIntent = new Intent(context, AlarmActivity.class);
                // Важно! Без делагов будандет вызвано нехорошее исключение!
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
                wakeLock.release();
                result.finish();
            }
        }).start();
    }
}
