/*
 * Keeps a no-title dialog in step with the player for a network source, using a bold source title,
 * a song line with stream meta info and a chronometer. A receiver for
 * "ru.symedor.radiocent.MainActivity" broadcasts, registered only from onResume to onPause,
 * switches on each intent's "action" extra to update those views. onResume also broadcasts a
 * "start_connection" request so the player can report its current state. The play button replays
 * the source that the last "play" or "change_meta" broadcast stored in the properties service, and
 * stop halts the player and closes the dialog.
 */
package ru.symedor.radiocent.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.player.Player;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Unlike a dialog with a seek bar, this one has no progress control, so "change_progress"
 * broadcasts are ignored.
 */
public class CurrentNetSourceFragment extends DialogFragment {

    /**
     * Shows the name of the playing station or song in bold, and is blanked while loading,
     * connecting or stopped.
     */
    protected TextView currentSourceTV;
    /**
     * Shows the stream's meta info, a loading or connecting status, or stays empty when there is
     * no separate meta to show.
     */
    protected TextView currentSongTV;
    /**
     * Its base comes from the player's "time_for_timer_param" extra when present, otherwise from
     * the current elapsed realtime, which shows 00:00.
     */
    private Chronometer timer;

    /**
     * Both services are fetched in onCreate and stay null before it, so the receiver and the click
     * listener depend on onCreate having run.
     */
    private PropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioMS;

    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {

        // Ignores a null intent or an empty "action" extra; an unmatched action changes nothing.
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    // A NullPointerException anywhere below is caught and dropped, so that
                    // broadcast ends quietly with any updates already made.
                    try {
                        // process play
                        if (action.equals("play")) {
                            // when player first start
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            // A "play" without a parcelable source leaves stored source, timer and
                            // text views as they were.
                            if (currentSource != null) {
                                // Storing the source here is what lets the play button restart it
                                // later.
                                propertiesMS.setCurrentSource(currentSource);

                                // With no timer extra the base is now, so the count starts at
                                // 00:00.
                                timer.setBase(intent.getLongExtra("time_for_timer_param", SystemClock
                                        .elapsedRealtime()));
                                timer.start();

                                // Radio stations are also added to history; either kind clears the
                                // song line, and any other IPlayable leaves both text views
                                // unchanged.
                                if (currentSource instanceof IRadioStation) {
                                    IRadioStation rs = (IRadioStation) currentSource;
                                    currentSourceTV.setText(rs.getName());
                                    currentSongTV.setText("");
                                    radioMS.addHistory(rs);
                                } else if (currentSource instanceof ISong) {
                                    currentSourceTV.setText(currentSource.getName());
                                    currentSongTV.setText("");
                                }
                            }
                            // process stop
                        } else if (action.equals("stop")) {
                            // when player stop
                            currentSourceTV.setText("");
                            currentSongTV.setText("");
                            timer.stop();
                            // Rebasing to now after stopping makes the frozen display read 00:00.
                            timer.setBase(SystemClock.elapsedRealtime());

                            // process load
                        } else if (action.equals("load")) {

                            // The source title is cleared and the status shown on the song line
                            // until a name arrives.
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.loading);
                            // process break_timer
                        } else if (action.equals("break_timer")) {
                            // Restarts the count from zero without stopping the chronometer.
                            timer.setBase(SystemClock.elapsedRealtime());
                            // process connection
                        } else if (action.equals("connection")) {
                            currentSourceTV.setText("");
                            // Same layout as loading: empty title, status text on the song line.
                            currentSongTV.setText(R.string.connecting);
                            // process error
                        } else if (action.equals("error")) {
                            // A missing code reads as -1 and, like any code not listed, falls to
                            // the default branch.
                            int errorCode = intent.getIntExtra("error_code", -1);
                            Toast toast;

                            switch (errorCode) {
                            case Player.ERROR_NETWORK:
                                toast = Toast.makeText(getActivity(),
                                        getString(R.string.network_error), Toast.LENGTH_SHORT);
                                break;
                            case Player.ERROR_RECORD_IS_IMPOSIBLE:
                                toast = Toast.makeText(getActivity(),
                                        getString(R.string.record_is_imposible), Toast.LENGTH_SHORT);
                                break;
                            case Player.ERROR_NEED_PLAY_RADIO:
                                toast = Toast.makeText(getActivity(),
                                        getString(R.string.need_start_radio), Toast.LENGTH_SHORT);
                                break;
                            case Player.ERROR_RECORD:
                                toast = Toast.makeText(getActivity(),
                                        getString(R.string.error_save_song), Toast.LENGTH_SHORT);
                                break;
                            default:
                                // Returning skips the toast for unknown codes and keeps toast
                                // definitely assigned before show is called.
                                return;
                            }
                            toast.show();
                            // process change_meta
                        } else if (action.equals("change_meta")) {
                            // Only a non-null source is handled; it replaces the stored one before
                            // any comparison.
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                // change author and song
                                String metaInfo = intent.getStringExtra("meta_info");
                                // Meta equal to the current song line is skipped so repeated
                                // metadata does not reset the timer; null meta always passes.
                                if (metaInfo == null
                                        || !metaInfo.equals(currentSongTV.getText().toString())) {
                                    currentSourceTV.setText(currentSource.getName());

                                    // Empty meta, or meta equal to the source name, clears the
                                    // song line because the title already shows that name; for
                                    // example meta "Artist - Track" on "Rock FM" shows both lines,
                                    // while meta "Rock FM" leaves only the title.
                                    if (StringUtils.isEmpty(metaInfo)
                                            || metaInfo.equals(currentSource.getName())) {
                                        currentSongTV.setText("");
                                    } else {
                                        currentSongTV.setText(metaInfo);
                                    }

                                    // change timer source
                                    timer.setBase(intent.getLongExtra("time_for_timer_param",
                                            SystemClock.elapsedRealtime()));
                                    // Rebasing and restarting happen only when the displayed meta
                                    // changed.
                                    timer.start();
                                }
                            }
                            // process pause_timer
                        } else if (action.equals("pause_timer")) {
                            // Stopping freezes the display but keeps the base, so a later start
                            // without a new base counts from that same base.
                            timer.stop();
                            // change_progress
                        } else if (action.equals("change_progress")) {
                            // rec_song_done
                        } else if (action.equals("rec_song_done")) {
                            // rec_start
                        } else if (action.equals("rec_start")) { // red timer while recording
                            // Recording turns the timer red; only a "rex_stop" broadcast sets it
                            // back to white.
                            timer.setTextColor(Color.RED);

                            // rex_stop
                        } else if (action.equals("rex_stop")) {
                            timer.setTextColor(Color.WHITE);

                            // refresh_source
                        } else if (action.equals("refresh_source")) {

                            // change_timer_time
                        } else if (action.equals("change_timer_time")) {
                            // Any value other than -1, including 0, becomes the new base without
                            // starting or stopping the chronometer.
                            long time = intent.getLongExtra("time_for_timer_param", -1);
                            if (time != -1) {
                                timer.setBase(time);
                            }
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {

        // Play does nothing until a source has been stored; stop asks the player to stop and then
        // closes this dialog.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.playBtn:
                if (propertiesMS.getCurrentSource() != null) {
                    PlayerUtils.playSource(propertiesMS.getCurrentSource(), getActivity());
                }
                break;
            case R.id.stopBtn:
                PlayerUtils.stopPlayer(getActivity());
                dismiss();
                break;
            default:
                break;
            }
        }

    };

    // ===========================================================
    // Constructors
    // ===========================================================

    public static CurrentNetSourceFragment getInstance() {
        // Theme 0 with STYLE_NO_TITLE keeps the default dialog theme and only hides the title.
        CurrentNetSourceFragment fragment = new CurrentNetSourceFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    // ===========================================================
    // Lifecycle
    // ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both services come from the factory for the hosting activity.
        IFactoryService factoryService = FactoryService.getInstance(getActivity());
        propertiesMS = factoryService.getPropertiesMS();
        radioMS = factoryService.getRadioStationMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fade animation is set on the dialog window each time the view is built.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        View view = inflater.inflate(R.layout.current_net_source_fragment_layout, container, false);

        AssetManager assets = getActivity().getAssets();
        currentSourceTV = (TextView) view.findViewById(R.id.currentSourceTitle);
        // The source title uses the bold face and the song line and timer the normal one.
        TypeFaceUtils.setBoldType(currentSourceTV, assets);

        currentSongTV = (TextView) view.findViewById(R.id.currentSongTitle);
        TypeFaceUtils.setNormalType(currentSongTV, assets);

        timer = (Chronometer) view.findViewById(R.id.timer);
        TypeFaceUtils.setNormalType(timer, assets);

        // Both buttons share one listener that dispatches on the view id.
        view.findViewById(R.id.stopBtn).setOnClickListener(playClickListener);
        view.findViewById(R.id.playBtn).setOnClickListener(playClickListener);

        return view;
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught so onPause still reaches super.
        try {
            getActivity().unregisterReceiver(playerBroadcast);
        } catch (IllegalArgumentException e) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the "start_connection" request goes out, so a reply
        // sent at once is still caught.
        IntentFilter playerBroadCastFilter = new IntentFilter("ru.symedor.radiocent.MainActivity");
        getActivity().registerReceiver(playerBroadcast, playerBroadCastFilter);
        updateUIFromPlayer();
    }

    // ===========================================================
    // Other
    // ===========================================================

    private void updateUIFromPlayer() {
        // Any reply comes back as ordinary broadcasts handled by playerBroadcast, not as a return
        // value.
        Intent intent = new Intent("ru.symedor.radiocent.PlayerService");
        intent.putExtra("action", "start_connection");
        getActivity().sendBroadcast(intent);
    }

}
