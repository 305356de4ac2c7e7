/*
 * Runs the radio player as an Android service. onCreate calls init, which builds the player from
 * stored properties, makes this service its listener and registers the connectivity, command and
 * phone-call receivers; it then takes a wake lock and a Wi-Fi lock that are held until onDestroy.
 * Commands arrive three ways: started intents in onStartCommand, broadcasts with the
 * PLAYER_CLASS_NAME action in playerBroadcast, and direct calls through PlayerBinder. Player
 * events come back through the listener methods, which rebroadcast them to the main-screen and
 * widget actions as intents keyed by an "action" extra. Play and metadata events also rebuild the
 * foreground notification, and stop leaves a plain ongoing one under the same id.
 */
package ru.symedor.radiocent.impl.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.impl.exception.PlayException;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.player.IPlayer;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.view.NotificationClickActivity;
import ru.symedor.radiocent.view.listener.PlayerListener;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.network.ConnectivityReceiver;

public class PlayerService extends Service implements PlayerListener {

    /**
     * Built around the player in init so that network changes reach it; registered there and
     * unregistered in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Null until init and null again after onDestroy. Broadcast commands call checkPlayerLife
     * before using it, while onStartCommand relies on onCreate having run init.
     */
    private IPlayer player;
    private IFactoryService factory;
    private PropertiesManagementService propertiesMS;
    /**
     * Set by a bound client through PlayerBinder; when it is null, onChangeAudioData drops the
     * audio bytes.
     */
    private ChangeAudioDataListener changeAudioDataListener;

    /**
     * Partial wake lock, so the CPU keeps running with the screen off; acquired in onCreate
     * without a timeout and released only in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Held in full Wi-Fi mode so the radio stays connected for streaming while the device is idle.
     */
    private WifiManager.WifiLock wifiLock;

    private NotificationManager mNotificationManager;
    /**
     * Replaced by onPlay, onMetaChange and onStop each time; it is never edited in place.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Shared by startForeground and notify, so each new notification replaces the one already
     * shown.
     */
    private static final int  NOTIFICATION_ID = 1000;

    /**
     * Receives the raw audio bytes that the player hands to onChangeAudioData.
     */
    public interface ChangeAudioDataListener {
        public void audioDataChange(byte[] newData);
    }

    /**
     * Handed out by onBind; its methods work on the service's own fields, so every bound client
     * sees and changes the same player.
     */
    public class PlayerBinder extends Binder {

        public void setOnAudioDataChangeListener(ChangeAudioDataListener listener) {
            changeAudioDataListener = listener;
        }

        /**
         * Throws IllegalMonitorStateException when player is null, which after onCreate happens
         * only once onDestroy has run.
         */
        public boolean currentSourceIsSong() {
            if (player != null)
                return player.currentSourceIsSong();
            throw new IllegalMonitorStateException("Player not initialized");
        }

        public void setMode(PlayerMode mode) {
            if (player != null)
                player.setMode(mode);
            else
                throw new IllegalMonitorStateException("Player not initialized");
        }

        public PlayerMode getPlayerMode() {
            if (player != null)
                return player.getMode();
            else
                throw new IllegalMonitorStateException("Player not initialized");
        }

        /**
         * Unlike the other binder methods, a missing player is ignored here. init passes the
         * stored volume divided by 100, so 75 becomes 0.75.
         */
        public void setVolume(float value) {
            if (player != null) {
                player.setVolume(value);
            }
        }
    }


    /**
     * Dispatches on the "action" string extra. An empty or unknown action does nothing, and each
     * known branch first rebuilds the player if needed.
     */
    private BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
            String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    if (action.equals("refresh_proxy")) {
                        checkPlayerLife();
                        player.changeProxyServerPreferences();
                        return;
                    } else if (action.equals("refresh_eq")) {
                        checkPlayerLife();
                        // Levels and reverb are read again from properties, so values saved
                        // elsewhere take effect on the running player.
                        int[] eqParams = getEQParams();
                        float reverb = getEQReverb();
                        player.refreshEQ(eqParams, reverb);
                        return;
                    } else if (action.equals("play")) {
                        checkPlayerLife();
                        IPlayable source = intent.getParcelableExtra("source_param");
                        try {
                            player.play(source);
                        } catch (PlayException e) {
                            // A failed play is only printed; no error broadcast is sent from here.
                            e.printStackTrace();
                        }
                        return;
                    } else if (action.equals("stop")) {
                        checkPlayerLife();
                        player.stop();
                        return;
                    } else if (action.equals("start_connection")) {
                        checkPlayerLife();
                        player.refreshUIInfo();
                        return;
                    } else if (action.equals("seekbar_change")) {
                        checkPlayerLife();
                        // Uses the same "load_percen" key that onProgressChange sends back out; a
                        // missing extra seeks to 0.
                        int percent = intent.getIntExtra("load_percen", 0);
                        printDebug("Seek percent " + percent);
                        player.rewind(percent);
                        return;
                    } else if (action.equals("set_rec_mode")) {
                        checkPlayerLife();
                        String rec = intent.getStringExtra("rec_mode");
                        if (!StringUtils.isEmpty(rec)) {
                            // valueOf throws IllegalArgumentException unless the text matches a
                            // RecMode constant name exactly, for example "REC_STREAM".
                            RecMode recMode = RecMode.valueOf(rec);
                            player.setRecMode(recMode);
                        }
                        return;
                    } else if(action.equals("set_net_buffer_lenght")) {
                        checkPlayerLife();

                        // A value of -1 marks an absent extra and leaves the buffer unchanged.
                        int length = intent.getIntExtra("rec_mode",-1);
                        if (length != -1) {
                            player.setNetBuffer(length);
                        }
                        return;
                    } else if (action.equals("player_pause")) {
                        checkPlayerLife();
                        player.pause();
                    } else if (action.equals("player_start")) {
                        checkPlayerLife();
                        player.start();
                    }
                }
            }
        }
    };

    /**
     * Pauses playback for a ringing or answered call and resumes it when the phone goes idle;
     * registered in init and removed in onDestroy with LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // a call paused the player: it plays on when the call ends
        private boolean pausedByCall;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state){
                case TelephonyManager.CALL_STATE_OFFHOOK: //Call is established
                    if(player != null) {
                        player.pause();
                        pausedByCall = true;
                    }
                break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if(player != null) {
                        player.pause();
                        pausedByCall = true;
                    }
                break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // The flag is cleared before start, so a later IDLE with no call in between
                    // does not restart playback.
                    if(player != null && pausedByCall) {
                        pausedByCall = false;
                        player.start();
                    }
                break;
            }
        }
    };

    public PlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Creates a new binder on each bind; all of them share this service's state.
        return new PlayerBinder();
    }

    @Override
    public void onChangeAudioData(byte[] data) {
        if (changeAudioDataListener != null) {
            changeAudioDataListener.audioDataChange(data);
        }
    }

    /**
     * Sends the new song name and timer base to both receivers, then rebuilds the foreground
     * notification with the song name and a stop action.
     */
    @Override
    public void onMetaChange(IPlayable source, String songName) {
        if (player != null) {
            for (Intent intent : getBroadcastIntents()) {
                intent.putExtra("action", "change_meta");
                intent.putExtra("meta_info", songName);
                intent.putExtra("source_param", source);
                intent.putExtra("time_for_timer_param", player.getBaseForTimer());
                this.sendBroadcast(intent);
            }
            mBuilder = new NotificationCompat.Builder(this)
                    .addAction(R.drawable.ic_action_stop_notification, getString(R.string.stop_action),
                            getStopPendingIntent()).setSmallIcon(R.drawable.ic_stat_logo)
                    .setContentTitle(getString(R.string.radiocent_app_name))
                    .setContentText(songName);
            setNotificationAreaClickable(mBuilder);
        }
    }

    @Override
    public void onPlay(IPlayable source) {
        if (source != null && player != null) {
            for (Intent intent : getBroadcastIntents()) {
                intent.putExtra("action", "play");
                intent.putExtra("source_param", source);
                // Falls back to the current elapsed-realtime clock when the player has no timer
                // base, so receivers always get a long.
                intent.putExtra("time_for_timer_param",
                        player.getBaseForTimer() == null
                                ? SystemClock.elapsedRealtime()
                                : player.getBaseForTimer().longValue());
                this.sendBroadcast(intent);
            }
            // Drops the previous foreground notification before setNotificationAreaClickable posts
            // the new one under the same id.
            stopForeground(true);
            mBuilder = new NotificationCompat.Builder(this)
                    .addAction(R.drawable.ic_action_stop_notification, getString(R.string.stop_action),
                            getStopPendingIntent()).setSmallIcon(R.drawable.ic_stat_logo)
                    .setContentTitle(getString(R.string.radiocent_app_name))
                    .setContentText(source.getName());
            setNotificationAreaClickable(mBuilder);
        }
    }

    @Override
    public void onProgressChange(Long percent) {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "change_progress");
            // percent is boxed, so receivers read it as a Long.
            intent.putExtra("load_percen", percent);
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onLoad(Long percent) {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "load");
            intent.putExtra("load_percen", percent);
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onRefreshSource() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "refresh_source");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onError(int error_code) {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "error");
            intent.putExtra("error_code", error_code);
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onRecSongDone() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "rec_song_done");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onRecStart() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "rec_start");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onRecStop() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "rex_stop");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "stop");
            this.sendBroadcast(intent);
        }
        // stopForeground(false) keeps the notification on screen while the service leaves the
        // foreground. The ongoing one posted by notify under the same id then replaces it, this
        // time without the stop action.
        PlayerService.this.stopForeground(false);
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setContentTitle(getString(R.string.radiocent_app_name))
                .setOngoing(true);
        mBuilder.setContentIntent(getNotificationPandingIntent());

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onBreakTimer() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "break_timer");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onChangeTimerTime(long currentTime) {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "change_timer_time");
            intent.putExtra("time_for_timer_param", currentTime);
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onPauseTimer() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "pause_timer");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public void onConnection() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "connection");
            this.sendBroadcast(intent);
        }
    }

    /**
     * init runs first, so the player and receivers exist before any command arrives. The locks
     * stay held for the whole life of the service, including while playback is stopped.
     */
    @Override
    public void onCreate() {
        init();
        initNotificationManager();
        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Radiocent wake lock");
        wakeLock.acquire();

        WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock  = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Radiocent wifi lock");
        wifiLock.acquire();
        super.onCreate();
    }

    /**
     * Handles commands from PlayerUtils and from the notification's stop action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("action");

            if (StringUtils.isEmpty(action)) {
                return super.onStartCommand(intent, flags, startId);
            } else if (action.equals("play")) {
                // A request without a date defaults to now, so it always passes the age check.
                long requestDate = intent.getLongExtra("date", new Date().getTime());
                // Play requests older than five minutes are ignored
                if (new Date().getTime() - requestDate > 1000 * 60 * 5) {
                    // Example: a date six minutes old gives 360000 ms, which is above the 300000
                    // ms limit, so the request is dropped and not redelivered.
                    return Service.START_NOT_STICKY;
                }
                IPlayable source = intent.getParcelableExtra("source_param");
                printDebug(source);
                try {
                    player.play(source);
                } catch (PlayException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("stop")) {
                player.stop();
            } else if (action.equals("stop_service")) {
                player.stop();
                // stopSelf ends the service; onDestroy then releases the receivers, the player and
                // the locks.
                stopSelf();
            }

            // With START_REDELIVER_INTENT, a killed service gets its last intent again. The date
            // check above keeps a redelivered play from starting a stale source.
            return Service.START_REDELIVER_INTENT;
        }
        // A null intent arrives when the system restarts a sticky service.
        return Service.START_STICKY;
    }

    /**
     * Rebuilds the player through init, the same path onCreate takes, which also registers the
     * receivers and the phone listener again.
     */
    private void checkPlayerLife() {
        if (player == null) {
            init();
        }
    }

    /**
     * Builds fresh intents on every call, so extras put for one event never carry over to the
     * next. One targets the main-screen action and the other the widget action.
     */
    private Intent[] getBroadcastIntents() {
        return new Intent[]{new Intent("ru.symedor.radiocent.MainActivity"), new Intent("ru.symedor.radiocent.widget")};
    }

    /**
     * Six values are read by these keys in this fixed order; Player.getInstance and refreshEQ take
     * them by position.
     */
    private int[] getEQParams() {
        return new int[] {
            propertiesMS.getEQParam(100),
            propertiesMS.getEQParam(310),
            propertiesMS.getEQParam(600),
            propertiesMS.getEQParam(1000),
            propertiesMS.getEQParam(5000),
            propertiesMS.getEQParam(13000),
        };
    }

    /** The reverb setting in decibels (-96 when it is off), as the player takes it. */
    private float getEQReverb() {
        // Example: a stored 20 gives 20·log10(1) = 0, a stored 2 gives 20·log10(0.1) = -20, and a
        // stored 0 maps to -96.
        return (float) (propertiesMS.getEQReverb() != 0
                ? 20d * Math.log10(propertiesMS.getEQReverb() / 20d)
                : -96d);
    }

    @Override
    public void onDestroy() {
        // Undoes init: the receivers and the phone listener go first, then the player, the
        // notifications and the locks.
        unregisterReceiver(playerBroadcast);
        unregisterReceiver(connectivityReceiver);
        ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        player.stopService();
        player = null;
        mNotificationManager.cancelAll();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        super.onDestroy();
    }

    /**
     * Order matters. Properties must exist before the player is built from them, and the listener
     * is set before startService so that early events reach this service. The receivers are
     * registered last, once the player they call into exists.
     */
    private void init() {
        factory = FactoryService.getInstance(getApplicationContext());
        propertiesMS = factory.getPropertiesMS();
        player = Player.getInstance(this.getApplicationContext(),
                propertiesMS.getCurrentRecMode(),
                getEQParams(),
                getEQReverb());
        player.setNetBuffer(propertiesMS.getNetBuffer());
        player.setListener(this);
        player.startService();
        player.setVolume(propertiesMS.getCurrentVolume() / 100.0f);
        connectivityReceiver = new ConnectivityReceiver(player);
        IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(connectivityReceiver, connectivityFilter);
        // Command broadcasts must carry PLAYER_CLASS_NAME as their action to be delivered to
        // playerBroadcast.
        IntentFilter playerBroadcastFilter = new IntentFilter(PLAYER_CLASS_NAME);
        this.registerReceiver(playerBroadcast, playerBroadcastFilter, PLAYER_CONTROL_PERMISSION, null);
        TelephonyManager telephonyManager =
                ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
        // Call-state changes reach phoneStateListener from here on.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void printDebug(Object obj) {
    }

    /**
     * The intent action that command broadcasts must use.
     */
    private static final String PLAYER_CLASS_NAME = "ru.symedor.radiocent.PlayerService";
    // Signature permission the app holds: no other app's broadcast reaches playerBroadcast
    private static final String PLAYER_CONTROL_PERMISSION = "ru.symedor.radiocent.permission.PLAYER_CONTROL";

    /**
     * Получаю менеджер уведомлений, через который показывается уведомление плеера.
     */
    private void initNotificationManager() {
        mNotificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * FLAG_CANCEL_CURRENT cancels the earlier pending intent each time a notification is built, so
     * only the newest one opens NotificationClickActivity.
     */
    private PendingIntent getNotificationPandingIntent() {
        Intent userIntent = new Intent(getApplicationContext(),
                NotificationClickActivity.class);
        return PendingIntent.getActivity(this, 0, userIntent
                , PendingIntent.FLAG_CANCEL_CURRENT );
    }

    /**
     * Routes the notification's stop button to the "stop" branch of onStartCommand. PendingIntent
     * matching ignores extras, so this and getStopServicePendingIntent share one pending intent
     * (same component, request code 0), and FLAG_UPDATE_CURRENT makes the last caller's extras
     * win.
     */
    private PendingIntent getStopPendingIntent() {
        Intent intent = new Intent(getApplicationContext(),
                PlayerService.class);
        intent.putExtra("action", "stop");
        return PendingIntent.getService(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getStopServicePendingIntent() {
        Intent intent = new Intent(getApplicationContext(),
                PlayerService.class);
        intent.putExtra("action", "stop_service");
        return PendingIntent.getService(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the click intent and makes the service foreground with this notification; used by
     * onPlay and onMetaChange.
     */
    private void setNotificationAreaClickable(NotificationCompat.Builder mBuilder) {
        mBuilder.setContentIntent(getNotificationPandingIntent());
        PlayerService.this.startForeground(NOTIFICATION_ID,
                mBuilder.build());
    }
}
