/*
 * Runs the player through PlayerService against the local station feed and BASS. The tests cover
 * feed playback and song titles, failing addresses, recording one song or the whole stream,
 * playing recorded files with a seek, equalizer and reverb values, and shutting down the observer.
 * One test also covers the MediaPlayer-based AndroidPlayer. Each test starts the app and the
 * service in startService and stops the player and the service in stopService. Helpers read
 * private fields by reflection and check recorded files by their byte count at 16000 bytes per
 * second.
 */
package ru.symedor.radiocent.impl.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.AppStart;

/**
 * The player jobs through PlayerService as the app drives it, against the stand-in station feed and BASS.
 * The feed's StreamTitle changes every 2 s (titles from stubs/feed/titles.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobTest extends DrivenPlayerService {

    private IFactoryService factory;
    private PlayerService.PlayerBinder binder;

    /**
     * The property is set before the server starts, once per class, so every test sees the same 2
     * s title period.
     */
    @BeforeClass
    public static void feed() throws Exception {
        System.setProperty("feed.titlePeriod", "2000");
        StationFeedServer.start();
    }

    @Before
    public void startService() throws Exception {
        AppStart.run();
        createService();
        factory = FactoryService.getInstance(app);
        // The binder is kept so tests can read and set the player mode without a bound activity.
        binder = (PlayerService.PlayerBinder) service.get().onBind(null);
    }

    @After
    public void stopService() throws Exception {
        // The stop goes through PlayerUtils and deliver like any other command, before the service
        // is destroyed.
        PlayerUtils.stopPlayer(activity);
        deliver();
        service.destroy();
    }

    @Test
    public void playsAStationFromItsFeedAddressShowsTheSongsAndStops() throws Exception {
        PlayerUtils.playSource(station("034252"), activity);
        deliver();
        IRadioStation playing = (IRadioStation) await("play", null).getParcelableExtra("source_param");
        // the highest of the PLS's bitrates (64, 128) is tried first
        assertEquals("http://stream.station-feed.example/stream/101/128", playing.getUrl());
        await("change_meta", "Aurora Lane - Northern Lights");
        // sent in cp1251, as Russian stations do
        await("change_meta", "Белые Ночи - Летний вечер");
        PlayerUtils.stopPlayer(activity);
        deliver();
        await("stop", null);
        assertEquals(PlayerMode.STOPPED, binder.getPlayerMode());
    }

    @Test
    public void aStationWhoseAddressesAllFailEndsInTheNetworkError() throws Exception {
        PlayerUtils.playSource(station("034247"), activity);
        deliver();
        assertEquals(Player.ERROR_NETWORK, await("error", null).getIntExtra("error_code", -1));
    }

    @Test
    public void recordsOneSongUntilTheTitleChanges() throws Exception {
        // With a valid length of 1 s, a 2 s song is long enough to be kept; the default 30 s would
        // drop it, as aSongShorterThanTheValidLengthIsNotKept shows.
        factory.getSongMS().setValidLengthSong(1);
        playAndRecord(RecMode.REC_ONCE_SONG);
        await("rec_song_done", null);
        await("rex_stop", null);
        // get(0) reads the first song the song service lists.
        ISong song = factory.getSongMS().getAllSongs().get(0);
        assertEquals("Aurora Lane - Northern Lights", song.getName());
        // the song's 2 s less the first block, read before the song began
        assertStreamBytes(song.getFile(), 2);
        assertEquals(PlayerMode.PLAY, binder.getPlayerMode());
    }

    @Test
    public void recordsTheStreamUntilStopAndNamesItAfterTheSongOnAir() throws Exception {
        factory.getSongMS().setValidLengthSong(1);
        playAndRecord(RecMode.REC_STREAM);
        // start is taken before waiting for the title change, so the expected length counts from
        // here to the stop.
        long start = System.currentTimeMillis();
        await("change_meta", "The Pebbles - Quiet Harbour");
        Thread.sleep(1500);
        PlayerUtils.stopPlayer(activity);
        deliver();
        await("rec_song_done", null);
        ISong song = factory.getSongMS().getAllSongs().get(0);
        assertEquals("The Pebbles - Quiet Harbour", song.getName());
        // The expected seconds are the elapsed time; for example, 3700 ms gives 3.7, with bounds
        // of 47200 to 75200 bytes.
        assertStreamBytes(song.getFile(), (System.currentTimeMillis() - start) / 1000d);
    }

    @Test
    public void aSongShorterThanTheValidLengthIsNotKept() throws Exception {
        // the valid length stays at its default, 30 s
        playAndRecord(RecMode.REC_ONCE_SONG);
        // rex_stop is the signal that recording has ended; only after it do the song list and the
        // events reflect the result.
        await("rex_stop", null);
        assertTrue(factory.getSongMS().getAllSongs().isEmpty());
        // A done event must not reach events even though the recording ran.
        for (Intent e : events) {
            assertFalse("rec_song_done".equals(e.getStringExtra("action")));
        }
    }

    @Test
    public void playsARecordedSongSeeksAndGoesOnToTheNextAtItsEnd() throws Exception {
        List<ISong> songs = recordedSongs();
        PlayerUtils.playSource(songs.get(0), activity);
        deliver();
        // await removes the matched event, so the next await for "play" can only match the
        // following song.
        assertEquals("First", ((IPlayable) await("play", null).getParcelableExtra("source_param")).getName());
        long seek = System.currentTimeMillis();
        broadcast(new Intent("ru.symedor.radiocent.PlayerService").putExtra("action", "seekbar_change")
                .putExtra("load_percen", 90));
        // 4 s long, 0.4 s left after the seek
        assertEquals("Second", ((IPlayable) await("play", null).getParcelableExtra("source_param")).getName());
        // Playing all 4 s from the start would take longer than 2.5 s, so this bound shows that
        // the seek to 90% took effect.
        assertTrue(System.currentTimeMillis() - seek < 2500);
    }

    @Test
    public void equalizerAndReverbSettingsReachTheChannelsEffects() throws Exception {
        PlayerUtils.playSource(recordedSongs().get(0), activity);
        deliver();
        await("play", null);
        // The stored band 310 with gain 6 is expected back as fCenter 310 and fGain 6.
        factory.getPropertiesMS().setEQ(310, 6);
        factory.getPropertiesMS().setEQReverb(10);
        broadcast(new Intent("ru.symedor.radiocent.PlayerService").putExtra("action", "refresh_eq"));
        // field(null, Player.class, ...) reads the static "player" field; its currentUser is then
        // read from that object's runtime class.
        Object user = field(field(null, Player.class, "player"), null, "currentUser");
        BASS.BASS_DX8_PARAMEQ eq = new BASS.BASS_DX8_PARAMEQ();
        // Only element 1 of the fx array is checked.
        assertTrue(BASS.BASS_FXGetParameters(((int[]) field(user, null, "fx"))[1], eq));
        assertEquals(310f, eq.fCenter, 0);
        assertEquals(6f, eq.fGain, 0);
        BASS.BASS_DX8_REVERB reverb = new BASS.BASS_DX8_REVERB();
        assertTrue(BASS.BASS_FXGetParameters((Integer) field(user, null, "mReverb"), reverb));
        // The expected mix is 20·log10(10/20), about -6.0206, which must match within 1e-4.
        assertEquals(20 * Math.log10(10 / 20d), reverb.fReverbMix, 1e-4);
    }

    @Test
    public void destroyingTheServiceEndsThePlayersObserver() throws Exception {
        // The executor is read before destroy, since it is reached through the player instance
        // that destroy may shut down.
        ExecutorService observer = (ExecutorService) field(field(null, Player.class, "player"), null, "playerRunnerExecutor");
        service.destroy();
        // awaitTermination returns true only once the executor is shut down and its tasks have
        // ended within 3 s.
        assertTrue(observer.awaitTermination(3, TimeUnit.SECONDS));
        // A new service lets the @After stopService destroy a live service.
        service = Robolectric.buildService(PlayerService.class).create();
    }

    // The MediaPlayer version of the player (no app screen plays with it), heard through the service's broadcasts
    @Test
    public void theMediaPlayerVersionPlaysTheFirstAddressThatStartsReportsErrorsAndStartsAgainAfterItsService()
            throws Exception {
        String url = "http://stream.station-feed.example/stream/101/";
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay. Only these two
        // addresses are known to the shadow MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + 128), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + 64), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AndroidPlayer player = AndroidPlayer.getInstance(app);
        player.setListener(service.get());
        player.play(station("034252"));
        assertEquals(url + 128, ((IRadioStation) await("play", null).getParcelableExtra("source_param")).getUrl());
        // Imitates a MEDIA_ERROR_SERVER_DIED error on the player's private MediaPlayer.
        shadowOf((MediaPlayer) field(player, null, "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(Player.ERROR_NETWORK, await("error", null).getIntExtra("error_code", -1));
        // none of Pop Express's addresses is known to the MediaPlayer
        player.play(station("034247"));
        assertEquals(Player.ERROR_NETWORK, await("error", null).getIntExtra("error_code", -1));
        assertEquals(PlayerMode.STOPPED, player.getMode());
        // The first play was taken off the list by await, so any "play" left here would have come
        // from the second station.
        for (Intent e : events) {
            assertFalse("play".equals(e.getStringExtra("action")));
        }
        // The service is stopped on the instance the test holds; the instance getInstance returns
        // is then stopped and its service stopped too.
        player.stopService();
        AndroidPlayer.getInstance(app).stop();
        AndroidPlayer.getInstance(app).stopService();
    }

    private IRadioStation station(String stationId) {
        return factory.getRadioStationMS().getRadioStationById(stationId);
    }

    // Plays Norland Pop FM and, once its first song is on, starts recording as the main screen does (the events so far
    // are dropped: starting to play also sends rex_stop)
    private void playAndRecord(RecMode mode) throws Exception {
        // Once the first title arrives, the recording mode is broadcast before the binder switches
        // the mode to PLAY_AND_REC.
        PlayerUtils.playSource(station("034252"), activity);
        deliver();
        await("change_meta", "Aurora Lane - Northern Lights");
        broadcast(new Intent("ru.symedor.radiocent.PlayerService").putExtra("action", "set_rec_mode")
                .putExtra("rec_mode", mode.name()));
        binder.setMode(PlayerMode.PLAY_AND_REC);
        await("rec_start", null);
        // Cleared after rec_start, so later awaits and the event scan only see what recording
        // produced.
        events.clear();
    }

    // The file holds the stream's audio bytes (frames, no ICY metadata) of about these seconds at 128 kbit/s
    private static void assertStreamBytes(File file, double seconds) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // At 16000 bytes per second, 2 s must fall between 20000 and 48000 bytes.
        assertTrue(bytes.length + " bytes", bytes.length > (seconds - 0.75) * 16000 && bytes.length < (seconds + 1) * 16000);
        // ISO-8859-1 maps every byte to one char, so contains searches the raw bytes.
        assertFalse(new String(bytes, "ISO-8859-1").contains("StreamTitle"));
        assertTrue(new String(bytes, "ISO-8859-1").contains("\u00ff\u00fb\u0094\u00c0"));
    }

    // Two recorded songs of 4 s (64000 bytes at 128 kbit/s), listed as the main screen lists them
    private List<ISong> recordedSongs() throws Exception {
        // Written where the song service lists recorded files, under external storage.
        File records = new File(Environment.getExternalStorageDirectory(), "radiocent/records");
        records.mkdirs();
        String[] names = {"Second", "First"};
        for (int i = 0; i < names.length; i++) {
            File song = new File(records, names[i] + ".mp3");
            // 64000 zero bytes is 4 s at 16000 bytes per second.
            Files.write(song.toPath(), new byte[64000]);
            // Second gets the earlier modification time and First one second later; the tests
            // expect First to play first and Second after it.
            song.setLastModified(1000000000000L + i * 1000);
        }
        List<ISong> songs = factory.getPropertiesMS().getSongs();
        // The property list comes first, and the song service's songs are appended after it.
        songs.addAll(factory.getSongMS().getAllSongs());
        return songs;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // idle() runs the receivers on the main looper, so the broadcast has been handled before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * With a null type the field is looked up on the object's runtime class; with a null object, a
     * type must be given and the field read is static. getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object object, Class<?> type, String name) throws Exception {
        Field f = (type == null ? object.getClass() : type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }
}
