package ru.symedor.radiocent.impl.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.symedor.radiocent.view.AppStart;

/**
 * PlayerService as the app drives it, for the player's job tests: created after the app's start (createService),
 * handed the intents that the app starts it with (deliver), its broadcasts to the main screen gathered (await).
 */
abstract class DrivenPlayerService {

    Application app;
    Activity activity;
    ServiceController<PlayerService> service;
    final List<Intent> events = new CopyOnWriteArrayList<Intent>();

    void createService() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("ru.symedor.radiocent.MainActivity"));
        shadowOf(app).clearStartedServices();
        service = Robolectric.buildService(PlayerService.class).create();
    }

    void deliver() {
        AppStart.deliver(service);
    }

    // Waits for the player's broadcast with this action (and meta_info), and takes it off the list
    Intent await(String action, String meta) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent e : events) {
                if (action.equals(e.getStringExtra("action")) && (meta == null || meta.equals(e.getStringExtra("meta_info")))) {
                    events.remove(e);
                    return e;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + action + " " + meta);
    }
}
