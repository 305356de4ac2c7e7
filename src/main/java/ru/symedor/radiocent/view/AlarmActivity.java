/*
 * Alarm entry screen. On every resume it immediately redirects to the main player screen chosen by
 * the skin setting, passing ALARM_PARAM=true, and finishes itself. It also holds a player-service
 * binding path and a broadcast receiver that mirror player events into two text views. The
 * checkAlarm runnable uses that binding to start the alarm source: it connects and retries every
 * 10 seconds until a binder arrives, then plays songMS's alarm source if the player is stopped.
 */
package ru.symedor.radiocent.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;
import android.widget.Toast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.player.Player;
import ru.symedor.radiocent.impl.player.PlayerMode;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.obnolio.utilcommons.StringUtils;

public class AlarmActivity extends ActionBarActivity {
    public static final String ALARM_PARAM = "is_alarm";
    private IRadioStationManagementService radioMS;
    private PropertiesManagementService propertiesMS;
    private TextView currentSourceTV, currentSongTV;
    protected ISongManagementService songMS;
    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the activity, and checkAlarm runs there.
     */
    private Handler sleepHandler = new Handler();
    protected PlayerService.PlayerBinder playerBinder;
    protected boolean playerServiceBound;

    /**
     * Plays the alarm source once the player can be checked. Any NullPointerException or
     * IllegalMonitorStateException along the way is treated as "cannot tell," and the alarm source
     * is played directly.
     */
    private final Runnable checkAlarm = new Runnable() {
        @Override
        public void run() {
            // Fills the properties' song list in place from songMS only when it is empty, so a
            // list that already has songs is not duplicated.
            if (propertiesMS.getSongs().isEmpty()) {
                propertiesMS.getSongs().addAll(songMS.getAllSongs());
            }
            try {
                // Binding is asynchronous, so playerBinder is still null right after
                // connectToPlayerService. The runnable reposts itself after 10 × 1000 = 10000 ms
                // and checks again.
                if (playerBinder == null) {
                    connectToPlayerService();
                    sleepHandler.postDelayed(checkAlarm, 10 * 1000);
                    return;
                }
                // If getPlayerMode returns null, calling equals throws NullPointerException, and
                // the catch below still plays the alarm source.
                if (playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
                    PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                }
            } catch (NullPointerException | IllegalMonitorStateException e) {
                PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        final IFactoryService fs = FactoryService.getInstance(getApplicationContext());
        propertiesMS = fs.getPropertiesMS();
        radioMS = fs.getRadioStationMS();
        songMS = fs.getSongMS();

        setContentView(R.layout.alarm_activity_layout);

        currentSourceTV = (TextView) findViewById(R.id.currentSourceTitle);
        TypeFaceUtils.setBoldType(currentSourceTV, getAssets());

        currentSongTV = (TextView) findViewById(R.id.currentSongTitle);
        TypeFaceUtils.setNormalType(currentSongTV, getAssets());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A local variable that shadows the field, fetched again from the factory, because this
        // method only needs the skin setting.
        final PropertiesManagementService propertiesMS = FactoryService.getInstance(getApplicationContext()).getPropertiesMS();
        Intent playerIntent;
        // Skin 0 selects MainActivity; any other value selects ModernMainActivity.
        if (propertiesMS.getCurrentSkin() == 0) {
            playerIntent = new Intent(getApplicationContext(), MainActivity.class);
        } else {
            playerIntent = new Intent(getApplicationContext(), ModernMainActivity.class);
        }
        // NEW_TASK together with CLEAR_TOP means that if the target activity is already in its
        // task, the activities above it are cleared, so the alarm lands on one player screen.
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playerIntent.putExtra(ALARM_PARAM, true);
        startActivity(playerIntent);
        // Finishing right after the redirect keeps this screen out of the back stack.
        finish();
    }

    /**
     * Registers the receiver for broadcasts tagged with the main-activity action and binds to
     * PlayerService with BIND_AUTO_CREATE, which starts the service if it is not running. Any
     * exception from bindService is swallowed, which leaves playerBinder null so checkAlarm keeps
     * retrying.
     */
    private void connectToPlayerService() {
        final IntentFilter playerBroadCastFilter = new IntentFilter("ru.symedor.radiocent.MainActivity");
        registerReceiver(playerBroadcast, playerBroadCastFilter);
        final Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        try {
            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the binder to checkAlarm. On disconnect only the bound flag is cleared, and
     * playerBinder keeps its last value.
     */
    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            playerBinder = (PlayerService.PlayerBinder) iBinder;
            playerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            playerServiceBound = false;
        }
    };

    /**
     * Translates player broadcasts, keyed by the "action" extra, into the two text lines. Unknown
     * or empty actions are ignored, and a NullPointerException while handling one is swallowed, so
     * a missing view or extra drops that single update.
     */
    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    try {
                        // For a station, the name is shown and the station is added to history.
                        // For a song, only the title is shown. Either way the song line is cleared
                        // and the source is stored as current.
                        if (action.equals("play")) {
                            final IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                if (currentSource instanceof IRadioStation) {
                                    final IRadioStation rs = (IRadioStation) currentSource;
                                    currentSourceTV.setText(rs.getName());
                                    currentSongTV.setText("");
                                    radioMS.addHistory(rs);
                                } else if (currentSource instanceof ISong) {
                                    currentSourceTV.setText(currentSource.getName());
                                    currentSongTV.setText("");
                                }
                            }
                        } else if (action.equals("stop")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText("");
                        } else if (action.equals("load")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.loading);
                        } else if (action.equals("break_timer")) {

                        } else if (action.equals("connection")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.connecting);
                        } else if (action.equals("error")) {
                            // A missing error code defaults to -1, which matches no case, so no
                            // toast is shown.
                            final int errorCode = intent.getIntExtra("error_code", -1);
                            Toast toast = null;
                            switch (errorCode) {
                                case Player.ERROR_NETWORK:
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD_IS_IMPOSIBLE:
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.record_is_imposible), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_NEED_PLAY_RADIO:
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.need_start_radio), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD:
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.error_save_song), Toast.LENGTH_SHORT);
                                    break;
                            }
                            if (toast != null) toast.show();
                        } else if (action.equals("change_meta")) {
                            final IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                final String metaInfo = intent.getStringExtra("meta_info");
                                // Skips the redraw when the metadata already equals the displayed
                                // song text. The song line is cleared when the metadata is empty
                                // or equals the source name: source "Jazz FM" with meta "Jazz FM"
                                // shows "Jazz FM" with an empty song line.
                                if (metaInfo == null || !metaInfo.equals(currentSongTV.getText().toString())) {
                                    currentSourceTV.setText(currentSource.getName());
                                    if (!StringUtils.isEmpty(metaInfo) && !metaInfo.equals(currentSource.getName())) {
                                        currentSongTV.setText(metaInfo);
                                    } else {
                                        currentSongTV.setText("");
                                    }
                                }
                            }
                        } else if (action.equals("pause_timer")) {
                        } else if (action.equals("change_progress")) {
                        } else if (action.equals("rec_song_done")) {
                        } else if (action.equals("rec_start")) {

                        } else if (action.equals("rex_stop")) {

                        } else if (action.equals("refresh_source")) {

                        } else if (action.equals("change_timer_time")) {

                        }
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    };

    /**
     * Asks PlayerService, by broadcast, to start its connection, which lets the player push its
     * state back through the receiver above.
     */
    private void updateUIFromPlayer() {
        final Intent intent = new Intent("ru.symedor.radiocent.PlayerService");
        intent.putExtra("action", "start_connection");
        sendBroadcast(intent);
    }

}
