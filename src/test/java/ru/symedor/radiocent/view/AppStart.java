package ru.symedor.radiocent.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;

/**
 * Starts the app as the launcher does (LoaderActivity) and waits until its loader has finished and closed it.
 * run() is a later start: the classic screen's remove-ads offer has been shown before, as the first start leaves it.
 */
public class AppStart {

    public static void run() throws InterruptedException {
        firstStart();
        FactoryService.getInstance(RuntimeEnvironment.getApplication()).getPropertiesMS().setShowedRemoveAds(true);
    }

    // the system's part of the main screen's bindService: PlayerService is created and hands over its binder
    public static ServiceController<PlayerService> bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                player.get().onBind(null));
        return player;
    }

    // Hands the requests that the app started PlayerService with to the service
    public static void deliver(ServiceController<PlayerService> player) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (PlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                player.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    // The last request that the app started this service with
    public static Intent lastStartedService(Class<?> service) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        return last;
    }

    public static void firstStart() throws InterruptedException {
        Activity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!loader.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!loader.isFinishing()) {
            throw new AssertionError("LoaderActivity did not finish");
        }
    }
}
