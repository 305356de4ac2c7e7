package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.TimerManagerBroadcastReceiver;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.fragment.DownloadFragment;
import ru.symedor.radiocent.view.fragment.FavoriteFragment;
import ru.symedor.radiocent.view.fragment.HistoryFragment;
import ru.symedor.radiocent.view.fragment.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    private Application app;
    private PropertiesManagementService properties;
    private ServiceController<PlayerService> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        properties = FactoryService.getInstance(app).getPropertiesMS();
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void firstStartOpensMainActivityForSkin0() throws Exception {
        assertEquals(MainActivity.class.getName(), firstStart(0).getComponent().getClassName());
    }

    @Test
    public void firstStartOpensModernMainActivityForSkin1() throws Exception {
        assertEquals(ModernMainActivity.class, modernMain().getClass());
    }

    @Test
    public void notificationTapOpensTheModernMainScreenForSkin1() {
        properties.setCurrentSkin(1);
        Robolectric.buildActivity(NotificationClickActivity.class).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ModernMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void sleepTimerEndsInTheModernMainScreenWhichStopsThePlayer() {
        properties.setTimerStatus(true);
        // the alarm manager's part
        new TimerManagerBroadcastReceiver().onReceive(app, new Intent(app, TimerManagerBroadcastReceiver.class));
        Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ModernMainActivity.class.getName(), main.getComponent().getClassName());
        Activity modern = Robolectric.buildActivity(ModernMainActivity.class, main).create().get();
        assertTrue(modern.isFinishing());
        assertFalse(properties.isTimerOn());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop_service", stop.getStringExtra("action"));
    }

    @Test
    public void modernMainOpensTheSourcesWithFourTabsWhereAPickedStationPlays() throws Exception {
        StationFeedServer.start();
        Activity main = modernMain();
        main.findViewById(R.id.sourcesBtn).performClick();
        ModernSourcesActivity sources = Robolectric.buildActivity(ModernSourcesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        int[] tabs = {R.id.favoriteActionBarBtn, R.id.historyActionBarBtn, R.id.downloadActionBarBtn, R.id.searchActionBarBtn};
        Class<?>[] fragments = {FavoriteFragment.class, HistoryFragment.class, DownloadFragment.class, SearchFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            sources.getSupportActionBar().getCustomView().findViewById(tabs[i]).performClick();
            idle();
            assertEquals(fragments[i], sources.getSupportFragmentManager().findFragmentById(R.id.sourceFrame).getClass());
        }

        // the system's part: the network is up
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        ListView list = (ListView) sources.findViewById(R.id.radioList);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            idle();
        }
        int position = 1;
        while (!"034252".equals(((IRadioStation) list.getItemAtPosition(position)).getId())) {
            position++;
        }
        shadowOf(app).clearStartedServices();
        list.performItemClick(null, position, 0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("play", play.getStringExtra("action"));
        assertEquals("034252", ((IRadioStation) play.getParcelableExtra("source_param")).getId());

        player.withIntent(play).startCommand(0, 1);
        TextView shown = null;
        for (int i = 0; i < 200 && (shown == null || shown.getText().length() == 0); i++) {
            Thread.sleep(50);
            idle();
            shown = (TextView) sources.getSupportFragmentManager().findFragmentByTag("current_source_fragment").getView()
                    .findViewById(R.id.currentSourceTitle);
        }
        assertEquals("Norland Pop FM", shown.getText().toString());
        List<?> history = FactoryService.getInstance(app).getRadioStationMS().getAllHistory();
        assertEquals("034252", ((IRadioStation) history.get(0)).getId());
        PlayerUtils.stopPlayer(sources);
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    // The first start after the install, with this skin: the splash opens the main screen
    private Intent firstStart(int skin) throws Exception {
        properties.setCurrentSkin(skin);
        AppStart.run();
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity modernMain() throws Exception {
        Intent main = firstStart(1);
        // the system's part of the main screen's bindService: PlayerService is created and hands over its binder
        player = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                player.get().onBind(null));
        return Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                .setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
