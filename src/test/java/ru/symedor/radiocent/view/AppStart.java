package ru.symedor.radiocent.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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
