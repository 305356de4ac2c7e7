package ru.symedor.radiocent.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;

/**
 * The classic main screen (skin 0) as the app starts it (AppStart), with the network up and PlayerService bound
 * (the system's part of bindService) and handed the intents the screen starts it with (deliver)
 */
class ClassicScreen {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<PlayerService> player;
    final ActivityController<MainActivity> controller;
    final MainActivity main;
    final ListView stations;

    ClassicScreen() throws Exception {
        AppStart.run();
        player = AppStart.bindPlayer();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        main = controller.get();
        // the system's part: the window is on screen (Robolectric leaves it GONE, and a Chronometer then does not tick)
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        stations = (ListView) main.findViewById(R.id.radio_list);
        await(() -> stations.getChildCount() > 2);
    }

    void deliver() {
        AppStart.deliver(player);
    }

    void close() {
        PlayerUtils.stopPlayer(main);
        deliver();
        player.destroy();
    }

    // the row of the list at this position
    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void awaitText(int id, String text) throws Exception {
        await(() -> text.equals(text(id)));
    }

    void awaitToast(int text) throws Exception {
        await(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(30);
            idle();
        }
        idle();
        assertTrue(condition.call());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
