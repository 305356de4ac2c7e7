package ru.symedor.radiocent.impl.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.tornelix.radioplayer.AACPlayer;
import com.tornelix.radioplayer.ArrayAACPlayer;
import com.tornelix.radioplayer.ArrayDecoder;
import com.tornelix.radioplayer.PlayerCallback;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.impl.domain.Song;
import ru.symedor.radiocent.impl.exception.CreateFactoryException;
import ru.symedor.radiocent.impl.exception.NetworkException;
import ru.symedor.radiocent.impl.exception.PlayException;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.utils.LogUtil;
import ru.symedor.radiocent.impl.utils.StationUrlHolder;
import ru.symedor.radiocent.player.IPlayer;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.symedor.radiocent.view.listener.PlayerListener;
import ru.obnolio.utilcommons.StringUtils;

@SuppressLint("HandlerLeak")
public class Player implements IPlayer, PlayerCallback {

	// Взять экземпляр плейера
	public static IPlayer getInstance(Context context, RecMode recMode, int[] eqParams, float reverb) {
		// Later calls ignore their arguments and return the existing player until stopService sets
		// the static field back to null.
		return player != null ? player : (player = new Player(context, recMode, eqParams, reverb));
	}
	
	// Ключ основной информации
	public static final String MAIN_INFORMATION_NM = "main";

	// Ключ информации об ошибке
	public static final String ERROR_INFORMATION_NM = "error";
	
	// Ключ статуса плеера
	public static final String PLAY_STATUS_NM = "status";
	
	// Статусы плеера
	public static final int
		STATUS_REFRESH_CURRENT_SOURCE = 9,
		STATUS_LOADING = 0,
		STATUS_PLAY = 1,
		STATUS_ERROR = 3,
		STATUS_REC_SONG_DONE = 4,
		STATUS_REC_STOP = 5,
		STATUS_REC_START = 6,
		STATUS_BREAKE_TIMER = 7,
		STATUS_PAUSE_TIMER = 8,
		STATUS_CONNECTION = 14,
		STATUS_TIME_FOR_TIMER = 13,
		STATUS_STOP = 2,
		STATUS_PROGRESS = 12;
	
	// Коды ошибок
	public static final int
		ERROR_NEED_PLAY_RADIO = 11,
		ERROR_NETWORK = 9,
		ERROR_RECORD_IS_IMPOSIBLE = 10,
		ERROR_RECORD = 15;
	
//	Режим плеера (остановлен, загрузка, играет, играет и записывает)
	private PlayerMode mode = PlayerMode.STOPPED;
	
// Режимы записи (одна песня/весь поток)
	private RecMode recMode = RecMode.REC_ONCE_SONG;
	
	// Блокировки ресурсов
	private Object
		sourceBlock = new Object(),
		userBlock = new Object(),
		lastBufferBlock = new Object();
	
	// Текущий пользователь канала BASS
	private BassUser currentUser;
	
	// Текущий источник
	private IPlayable currentSource;
	
	// Пул потока наблюдателя плеера
	private ExecutorService
		playerRunnerExecutor;
	
	// Пулы потоков для загрузки, остановки и запуска каналов
	private ExecutorService
		channelLoaderExecutor,
		channelStopExecutor,
		channelPlayExecutor;

	// Счетчик запросов: каналы с устаревшим значением останавливаются
	private int customer;

	// Сервисы по управлению записью, радиостанцией, свойствами и сетью
	private IFactoryService factory;
	private ISongManagementService songMS;
	private IRadioStationManagementService radioMS;
	private IPropertiesManagementService propertiesMS;
	private INetworkManagementService networkMS;
	
	// Флаговые переменные
	private boolean flagSong = false, netIsAvailable = true;
	
	// Базовое время для таймера
	private long  baseForTimer;
	
	// Временный файл
	private File tempFile;
	
	// Записываемая песня
	private ISong downloadingSong;

	// Путь к каталогу временных файлов
	private String tempFilePath;
	
	// Слушатель плеера
	private PlayerListener listener;
	
	// Плеер MMS
	private AACPlayer aacPlayer;
	
	// Радиостанция для перезапуска проигрывания
	protected IRadioStation stationForRestart;
	/**
	 * Set together with stationForRestart by makeRestart and by EndSync when the network is down;
	 * ChannelPlayer clears both once a station actually starts playing.
	 */
	protected boolean flagNeedRestart = false;

	// Длина загруженных данных потока
	protected int lastBufferLenght = 0;
	
	// Настройки эквалайзера и реверберации
	private float reverb;
	/**
	 * Gains for up to six EQ bands, applied in order to the bands built in BassUser.initFx;
	 * entries past the sixth are ignored, and a missing entry leaves its band at the gain it
	 * already has (0 after initFx).
	 */
	private int[] eqParams;

	// Контекст
	private Context context;
	
		
	// Конструктор
	private Player(Context context, RecMode recMode, int[] eqParams, float reverb) {
		this.context = context;
		this.eqParams = eqParams;
		this.reverb = reverb;
		// init() needs context for the native library and data directories, so the assignments
		// above must come first.
		init();
		this.recMode = recMode;
	}

	@Override
	public void changeProxyServerPreferences() {
		// Builds the proxy string as login:password@host:port, so login u, password p, address h
		// and port 8080 give u:p@h:8080. A disabled proxy or an empty address sets an empty
		// string.
		if (propertiesMS.proxyIsEnabled()) {
			StringBuilder proxyAddr = new StringBuilder();
			if (!StringUtils.isEmpty(propertiesMS.getProxyAddress())) {
				StringBuilder proxyInfo = new StringBuilder();
				proxyAddr.append(propertiesMS.getProxyAddress().trim());
				if (!StringUtils.isEmpty(propertiesMS.getProxyPort()))
					proxyAddr.append(":").append(propertiesMS.getProxyPort().trim());
				if (propertiesMS.proxyAuthIsEnabled()) {
					StringBuilder auth = new StringBuilder();
					if (!StringUtils.isEmpty(propertiesMS.getProxyAuthLogin())) {
						auth.append(propertiesMS.getProxyAuthLogin());
						auth.append(":").append(propertiesMS.getProxyAuthPassword());
						proxyInfo.append(auth).append("@");
					}
				}
				proxyInfo.append(proxyAddr);
				if (proxyInfo.length() > 0)
					BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxyInfo.toString());
				else BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, "");
			} else BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, "");
		} else
			BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, "");
	}
	
	@Override
	public synchronized boolean currentSourceIsSong() {
		// True for local songs and also for AAC (mms) streams via playerStarted; recording and
		// saving refuse while it is set.
		return flagSong;
	}
	
	@Override
	public synchronized Long getBaseForTimer() {
		return baseForTimer;
	}
	
	@Override
	public synchronized IPlayable getCurrentSource() {
		return currentSource;
	}

	public int getLastBufferLenght() {
		synchronized (lastBufferBlock) {
			return lastBufferLenght;
		}
	}
	
	@Override
	public int getMaxBufferSize() {
		// Half of the configured minimum free space, in the unit getMinFreeSpace uses.
		return propertiesMS.getMinFreeSpace() / 2;
	}
	
	@Override
	public synchronized PlayerMode getMode() {
		return mode;
	}
	
	public synchronized RecMode getRecMode() {
		return recMode;
	}

	@Override
	public synchronized void pause() {
		// The recording is finalized before pausing, so the partial song is saved and the UI
		// leaves record state.
		if (mode.equals(PlayerMode.PLAY_AND_REC)) {
			saveCurrentSong();
			sendRecStopMsg();
		}
		BASS.BASS_Pause();
		if (aacPlayer != null)
			aacPlayer.stop();
		sendBreakeTimerMsg();
	}

	@Override
	public synchronized void play(IPlayable source) throws PlayException {
		printDebug("play");
		if (source == null)
			throw new PlayException("Parameters is null");
		// Local songs play even offline; only stations are refused without network. The increment
		// invalidates every task started for the previous request.
		if (netIsAvailable || !(source instanceof IRadioStation)) {
			customer++;
			playInner(source);
		} else sendErrorMsg(ERROR_NETWORK);
	}

	@Override
	public void playerException(Throwable t) {
		Log.d("RadioLog", "aac exception");
		sendErrorMsg(ERROR_NETWORK);
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs, short[] buff) {
	}

	@Override
	public void playerStarted() {
		// Called by the AAC player when an mms stream starts; setting flagSong makes that stream
		// count as non-recordable.
		flagSong = true;
		streamSuccess();
		sendPlayMsg();
	}

	@Override
	public void playerStopped(int perf) {
		flagSong = false;
		sendStopMsg();
	}

	@Override
	public void refreshEQ(int[] eqParams, float reverb) {
		// The new values are stored first so a channel created later picks them up in initFx. The
		// live channel is updated only when it is a real handle, not 0 (failure) or -1 (loader
		// placeholder).
		this.eqParams = eqParams;
		this.reverb = reverb;
		BassUser user = getCurrentUser();
		if (user != null)
			if (user.channel != 0 && user.channel != -1)
				user.refreshEQ();
	}

	@Override
	public void refreshUIInfo() {
		IPlayable source = getCurrentSource();
		// With no source, the UI is told either that a connection is in progress or that playback
		// stopped. A station being recorded shows the recorded song's title instead of the
		// station.
		if (source == null)
			if (mode == PlayerMode.LOADING)
				sendConnectionMsg();
			else sendStopMsg();
		else {
			if (source instanceof ISong)
				sendMetaMsg((ISong) source);
			if (source instanceof IRadioStation)
				if (downloadingSong == null) 
					sendMetaMsg(source);
				else sendMetaMsg(downloadingSong);	
		}
	}

	@Override
	public void rewind(int percent) {
		BassUser user = getCurrentUser();
		if (user != null)
			if (user.channel != 0 && user.channel != -1) {
				// Seeks to a percentage of the track length; for a 200 s track, percent 30 gives
				// time 60 s. From a current position of 20 s, the timer shifts by 40000 ms. BASS
				// returns -1.0 when the length is unknown, and seeking is done only for songs.
				double full = BASS.BASS_ChannelBytes2Seconds(user.channel, 
						BASS.BASS_ChannelGetLength(user.channel, 0));
				double current = BASS.BASS_ChannelBytes2Seconds(user.channel, 
						BASS.BASS_ChannelGetPosition(user.channel, 0));
				if (full != -1.0  &&  flagSong) {
					double time = full / 100 * percent;
					BASS.BASS_ChannelSetPosition(user.channel, 
							BASS.BASS_ChannelSeconds2Bytes(user.channel, time), 0);
					sendTimeForTimer((int) ((time - current) * 1000));
				}
			}
	}

	public void setCurrentSource(IPlayable source) {
		synchronized (sourceBlock) {
			currentSource = source;	
		}
	}

	@Override
	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setMode(PlayerMode mode) {
		// Switching to plain PLAY ends any recording and saves the song in progress.
		if (mode.equals(PlayerMode.PLAY)) {
			if (this.downloadingSong != null)
				saveCurrentSong();
			sendRecStopMsg();
		}
		if (mode.equals(PlayerMode.PLAY_AND_REC)) {
			// Recording is refused for local songs and mms streams, and mode stays unchanged on
			// every early return.
			if (flagSong) {
				sendRecStopMsg();
				sendErrorMsg(ERROR_RECORD_IS_IMPOSIBLE);
				return;
			}
			IPlayable source = getCurrentSource();
			if (source == null || mode.equals(PlayerMode.STOPPED)) {
				sendRecStopMsg();
				// The listener is called directly, bypassing sendErrorMsg's suppression in STOPPED
				// mode.
				if (listener != null) listener.onError(ERROR_NEED_PLAY_RADIO);
				return;
			}
			// Stream recording always restarts from an empty file. Song recording keeps the
			// already buffered part of a titled song and resets the file only when the title is
			// empty.
			if (recMode.equals(RecMode.REC_STREAM)) {
				breakeTempFile();
				sendBreakeTimerMsg();
			} else {
				if (this.downloadingSong != null) {
					if (StringUtils.isEmpty(downloadingSong.getName())) {
						breakeTempFile();
						sendBreakeTimerMsg();
					}
				}
			}
			sendRecStartMsg();
		} 
		this.mode = mode;
	}

	@Override
	public void setNetBuffer(int buffer) {
		// BASS takes this buffer length in milliseconds, so the argument is in seconds; 5 becomes
		// 5000.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, buffer * 1000);
	}
	
	@Override
	public synchronized void setNetworkAvailable(boolean flag) {
		netIsAvailable = flag;
	}
	
	@Override
	public synchronized void setRecMode(RecMode recMode) {
		if (recMode.equals(RecMode.REC_STREAM)) {
			// Entering stream mode resets the temp file so the recording begins at the moment of
			// the switch.
			tempFile = getEmptyTempFile();
			sendBreakeTimerMsg();
		}
		this.recMode = recMode;
	}

	@Override
	public void setVolume(float volume) {
		BASS.BASS_SetVolume(volume);
	}

	@Override
	public void start() {
		// Resumes after pause(); the AAC player was stopped there, so an mms station is restarted
		// from its URL.
		BASS.BASS_Start();
		IPlayable source = getCurrentSource();
		if (aacPlayer != null && source != null &&
				source instanceof IRadioStation) 
			aacPlayer.playAsync(((IRadioStation)source).getUrl()); 
	}

	@Override
	public synchronized void startService() {
		BASS.BASS_Start();
		startReceiverServices();
	}

	@Override
	public synchronized void stop() {
		// Invalidates pending tasks before stopping, so loaders still in flight free their
		// channels instead of starting playback.
		customer++;
		stopInner();	
	}

	@Override
	public synchronized void stopService() {
		BASS.BASS_Stop();
		stopReceiverServices();
		// BASS output is only stopped, not freed; the next getInstance builds a new Player.
		player = null;
	}	
	

	// Обработка смены песни: сохранение записанной песни и сброс временного файла
	private synchronized void analysisSong(Song song) {
		// Called from doMeta on each metadata change. While recording songs, a valid previous song
		// with a different title is saved and the file reset; a first or changed title only resets
		// the file. REC_ONCE_SONG drops back to PLAY at the first title change. Outside recording,
		// the file is reset on every call. The new song points at tempFile, which StatusProc keeps
		// appending to.
		if (mode.equals(PlayerMode.PLAY_AND_REC)) {
			if (!recMode.equals(RecMode.REC_STREAM)) {
				if (this.downloadingSong != null && 
						songMS.songIsValid(downloadingSong) 
						&& !this.downloadingSong.equals(song)) {
					saveCurrentSong();
					breakeTempFile();
				} else if (this.downloadingSong == null || !this.downloadingSong.equals(song))
						breakeTempFile();
				if (recMode.equals(RecMode.REC_ONCE_SONG) && !this.downloadingSong.equals(song)) {
					mode = PlayerMode.PLAY;
					sendRecStopMsg();
				}	
			}
		} else breakeTempFile();
		downloadingSong = song;
		downloadingSong.setFile(tempFile);
		sendMetaMsg(downloadingSong);
	}
	
	// Инициализация BASS + загрузка плагинов
	private void bassInit() {
		// Device -1 selects the default output, at 44100 Hz.
		BASS.BASS_Init(-1, 44100, 0);
//	Таймаут соединения
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_TIMEOUT, 5000);
//	Таймаут чтения данных
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_READTIMEOUT, 10000);
//	Обработка плейлистов в URL
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
//	Обработка DSP/FX в формате float
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP, 1);
//	Установка UserAgent
		BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, propertiesMS.getUserAgent());
//	Установка прокси
		changeProxyServerPreferences();
//  Загрузка плагинов
		String libPath = context.getApplicationInfo().nativeLibraryDir;
		// An ExceptionInInitializerError from the BASS class is swallowed, skipping the remaining
		// plugin loads without aborting init.
		try {
			BASS.BASS_PluginLoad(libPath + "/libbass_aac.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbass_alac.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbass_ape.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbassflac.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbassmidi.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbassmix.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbassopus.so", 0);
			BASS.BASS_PluginLoad(libPath + "/libbasswv.so", 0);	
		} catch (ExceptionInInitializerError error) { }
	}
		
	/**
	 * Titles shorter than three characters count as missing. Radio name and bitrate come from HTTP
	 * headers first and ICY headers as a fallback, and a non-numeric bitrate is ignored. The
	 * bitrate is saved only when the station's stored value is "-1" and no network update is
	 * running. Every station metadata event ends in analysisSong.
	 */
	private void doMeta(int channel) {
	    IPlayable source = getCurrentSource();
	    if (source == null) return;
	    IRadioStation station = null;
	    boolean isRadio = source instanceof IRadioStation;
	    if (isRadio)
	    	station = (IRadioStation) source;
	    String streamTitle = TagHelper.getTitle(BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_META),
	    										station);
	    if (streamTitle != null && streamTitle.length() < 3)
		    streamTitle = null;
	    String radioName = null;
		Integer bitrate = null;
	    Map<String, String> tags = TagHelper.getTags(BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_HTTP));
	    if (tags != null) {
	    	radioName = tags.get(TagHelper.RADIO_NAME);
	    	if (tags.get(TagHelper.BITRATE) != null)
	    		try {
	    			bitrate = Integer.parseInt(tags.get(TagHelper.BITRATE));	
	    		} catch (NumberFormatException error) {}
	    }
	    tags = TagHelper.getTags(BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_ICY));
	    if (tags != null) {
	    	if (StringUtils.isEmpty(radioName))
	    		radioName = tags.get(TagHelper.RADIO_NAME);
	    	if (bitrate == null)
	    		if (tags.get(TagHelper.BITRATE) != null)
		    		try {
		    			bitrate = Integer.parseInt(tags.get(TagHelper.BITRATE));	
		    		} catch (NumberFormatException error) {}
	    }
	    if (isRadio) {
	    	if (bitrate != null)
	    		if (station != null)
		    		if (station.getBitrate() != null)
			    		if (station.getBitrate().equals("-1")) 
			    			if (!networkMS.isUpdating()) {
	    						radioMS.saveBitrate(station, bitrate);
	    						station.setBitrate(bitrate.toString());
			    			}
	    	Song song = new Song(streamTitle, tempFile, station, 0L);
	    	analysisSong(song);
	    }
	}
	
	private BassUser getCurrentUser() {
		// A lock separate from the object monitor lets BASS callbacks read the user without
		// waiting on the synchronized methods.
		synchronized (userBlock) {
			return currentUser;
		}
	}
	
	/**
	 * Deletes the previous temp file and creates an empty song_buffer.mp3 in tempFilePath; a
	 * creation failure is only logged, and the File is returned either way.
	 */
	private File getEmptyTempFile() {
		if (tempFile != null && tempFile.exists())
			tempFile.delete();
		File temp = new File(tempFilePath + File.separator + "song_buffer.mp3");
			try {
				temp.createNewFile();
			} catch (IOException e) {
				Log.e("RadioLog", e.getMessage());
			}
		return temp;
	}
	
//	Инициализация используемых компонентов
	private void init() {
		try {
			// The services must be fetched before bassInit, because it reads the user agent and
			// proxy settings from propertiesMS.
			factory = FactoryService.getInstance();
		} catch (CreateFactoryException e) {
			Log.e("RadioLog", e.getDescription());
		}
		songMS = factory.getSongMS();
		radioMS = factory.getRadioStationMS();
		propertiesMS = factory.getPropertiesMS(null);
		networkMS = factory.getNetworkMS();
		bassInit();
		// Falls back to a temp folder in the app data directory when no cache directory is
		// configured, and creates the folder if absent.
		if (propertiesMS.getCachDirectory() == null)
			tempFilePath = context.getApplicationInfo().dataDir + File.separator + "temp";
		else tempFilePath = propertiesMS.getCachDirectory().getPath();
		File path = new File(tempFilePath);
		if (!path.exists()) path.mkdirs();
		// Separate pools mean a loader blocked on a slow connection does not delay freeing or
		// starting other channels.
		channelLoaderExecutor = Executors.newFixedThreadPool(10);
		channelStopExecutor = Executors.newFixedThreadPool(5);
		channelPlayExecutor = Executors.newFixedThreadPool(5);
	}
	
	private void playInner(IPlayable source) {
		printDebug("playInner");
		// stopInner ends in STOPPED mode, so mode must be set to LOADING before sendLoadMsg, or
		// the message would be suppressed.
		stopInner();
		mode = PlayerMode.LOADING;
		sendLoadMsg(0L);
		if (source instanceof IRadioStation) 
			playRadio((IRadioStation) source);
		if (source instanceof ISong)
			playSong((ISong) source);	
	}

	private void playMMS(String url) {
		sendConnectionMsg();
		aacPlayer = new ArrayAACPlayer(ArrayDecoder.create(8), 
				Player.player, 1900, 700);
		aacPlayer.playAsync(url);
	}

//	Подготовка станции к проигрыванию
	private void playRadio(IRadioStation station) {
		sendConnectionMsg();
	    flagSong = false;
	    // The loader captures the current customer value, so a later play or stop turns it stale.
	    channelLoaderExecutor.execute(new ChannelLoader(station, customer));
	}
	
//	Подготовка песни к проигрыванию
	private void playSong(ISong song) {
		if (song.getFile() == null) {
			// The error is sent before stopInner because sendErrorMsg is silent once mode is
			// STOPPED.
			sendErrorMsg(-1);
			stopInner();
			return;
		}
		flagSong = true;
		int channel = BASS.BASS_StreamCreateFile(song.getFile().getPath(), 0, 0, 0);
		// BASS returns 0 when the file cannot be opened, and then nothing further is done. On
		// success, EndSync at the end of the file leads to the next song.
		if (channel != 0) {
			BASS.BASS_ChannelPlay(channel, false);
			BassUser user = new BassUser(customer, channel);
			BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, EndSync, user);
			mode = PlayerMode.PLAY;
			setCurrentUser(user);
			setCurrentSource(song);
			sendPlayMsg();
			new AudioDataReceiver(user).start();
		}
	}

	private void printDebug(Object obj) {
	}
	
	private void reset() {	
		// Clears the source, forgets the recorded song and empties the temp file.
		setCurrentSource(null);
		downloadingSong = null;
		breakeTempFile();	
	}
	
	private void saveCurrentSong() {
		// Saves only a song that songMS accepts as valid, and only while the source is a station
		// stream.
		if (downloadingSong != null)
			if (songMS.songIsValid(downloadingSong) && !flagSong)
				if (songMS.saveSong(downloadingSong)) sendRecSongDone();
				else sendErrorMsg(ERROR_RECORD);
	}
	
	private void sendBreakeTimerMsg() {
		if (listener != null) listener.onBreakTimer();
	}
	
	private void sendConnectionMsg() {
		if (listener != null)
			listener.onConnection();
	}
	
	private void sendErrorMsg(Integer error) {
		// Errors, stop and load messages are suppressed in STOPPED mode, which is why callers send
		// them before stopInner.
		if (!mode.equals(PlayerMode.STOPPED) && listener != null)
			listener.onError(error);
	}
	
	private void sendLoadMsg(Long percent) {
		// Load progress is only for stations; songs report progress through setProgress.
		if (!mode.equals(PlayerMode.STOPPED) && !flagSong && listener != null)
			listener.onLoad(percent);
	}

	private void sendMetaMsg(IPlayable source) {
		if (!mode.equals(PlayerMode.STOPPED)) {
			String meta = source.getName();
			if (listener != null)
				listener.onMetaChange(source, meta);
		}
	}

	/**
	 * When the title is empty the current source's name is used; the listener always receives the
	 * current source, such as the station, not the song object.
	 */
	private void sendMetaMsg(ISong song) {
		if (!mode.equals(PlayerMode.STOPPED)) {
			String meta = song.getName();
			IPlayable source = getCurrentSource();
			if (StringUtils.isEmpty(meta) && source != null)
				meta = source.getName();
			if (listener != null)
				listener.onMetaChange(source, meta);
		}
	}
	
	private void sendPauseTimerMsg() {
		if (listener != null) listener.onPauseTimer();
	}
	
	private void sendPlayMsg() {
		IPlayable source = getCurrentSource();
		if (listener != null)
			listener.onPlay(source);
	}
	
	private void sendProgressMSG(Long progress) {
		if (listener != null)
			listener.onProgressChange(progress);
	}
	
	private void sendRecSongDone() {
		if (listener != null)
			listener.onRecSongDone();
	}
	
	private void sendRecStartMsg() {
		if (listener != null)
			listener.onRecStart();
	}

	private void sendRecStopMsg() {
		if (listener != null)
			listener.onRecStop();
	}

	private void sendStopMsg() {
		if (!mode.equals(PlayerMode.STOPPED) && listener != null)
			listener.onStop();
	}
	
	private void sendTimeForTimer(int time) {
		// Subtracting moves the timer base back; a 40000 ms forward seek makes the elapsed time
		// appear 40 s longer.
		baseForTimer -= time;
		if (listener != null) listener.onChangeTimerTime(baseForTimer);
	}
	
	private void setCurrentUser(BassUser user) {
		synchronized (userBlock) {
			this.currentUser = user;
		}
	}
	
	private void setLastBufferLenght(int lenght) {
		synchronized (lastBufferBlock) {
			lastBufferLenght = lenght;
		}
	}
	
	private synchronized void startReceiverServices() {
		// Any executor not yet terminated is shut down with interrupts before a new observer
		// starts.
		if (playerRunnerExecutor != null && (!playerRunnerExecutor.isShutdown() || !playerRunnerExecutor.isTerminated()))
			playerRunnerExecutor.shutdownNow();
	    playerRunnerExecutor = Executors.newSingleThreadExecutor();
	    try {
	    	// The observer runs alone at minimum priority; a PlayException from its constructor is
	    	// only logged, leaving no observer running.
	    	PlayerObserver runner = new PlayerObserver(this, factory);
	    	runner.setPriority(Thread.MIN_PRIORITY);
			playerRunnerExecutor.execute(runner);
		} catch (PlayException e) {
			Log.e("RadioLog", "Player runner. " + e.getMessage());
		}
	}

	private synchronized void stopInner() {
		printDebug("stop");
		// The recording is saved before reset(), because reset clears downloadingSong and empties
		// the temp file.
		if (mode.equals(PlayerMode.PLAY_AND_REC)) {
			saveCurrentSong();
			breakeTempFile();
			sendRecStopMsg();
		}
		reset();
		BassUser user = getCurrentUser();
		if (user != null)
			if (user.channel != 0 && user.channel != -1) 
				try {
					// The channel is freed on the stop pool, so the caller holding the monitor
					// does not block on BASS; a rejected task is ignored.
					channelStopExecutor.execute(new ChannelStopper(user.channel));
				} catch (RejectedExecutionException exception) { }
		setCurrentUser(null);
		if (aacPlayer != null) {
			aacPlayer.stop();
			aacPlayer = null;
		}
		sendStopMsg();
		// sendStopMsg goes out before mode becomes STOPPED, since it is suppressed afterwards.
		setMode(PlayerMode.STOPPED);
	}
	
	private synchronized void stopReceiverServices() {
		if (playerRunnerExecutor != null && (!playerRunnerExecutor.isShutdown() || 
				!playerRunnerExecutor.isTerminated()))
			playerRunnerExecutor.shutdownNow();
	}
	
	private void streamSuccess() {
		IPlayable source = getCurrentSource();
		// Switches to PLAY only if a source has been set.
		if (source != null)
			setMode(PlayerMode.PLAY);
	}
	

	/**
	 * Сброс временного файла, базового времени таймера и длины буфера
	 */
	protected void breakeTempFile() {
		// Restarts the timer base at the current elapsed realtime, so the record timer counts from
		// zero.
		baseForTimer = SystemClock.elapsedRealtime();
		tempFile = getEmptyTempFile();
		setLastBufferLenght(0);
	}
	
	protected long getTempFileLength() {
		return tempFile == null ? 0 : tempFile.length();
	}
	
	protected void makeRestart(IRadioStation station) {
		stationForRestart = station;
		flagNeedRestart = true;
	}
	
	/**
	 * For songs, reports played bytes as a percentage of the file: 125000 played of 500000 gives
	 * 125000 / 5000 = 25.
	 */
	protected void setProgress() {
		BassUser user = getCurrentUser();
		if (user != null)
			if (user.channel != 0 && user.channel != -1) {
				long dload = BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_END);
				long played = BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_CURRENT);
				if (dload != 0 && dload != -1 && played != -1 && flagSong) {
					long percent = played / (dload / 100);
					sendProgressMSG(percent);	
				}	
		}
	}
	
	/**
	 * Polls FFT data from a channel on its own thread and forwards it to the listener for
	 * visualization.
	 */
	private class AudioDataReceiver implements Runnable {

		private int channel;
		private int mCustomer;
		
		public AudioDataReceiver(BassUser user) {
			this.channel = user.channel;
			this.mCustomer = user.id;
		}
		
		@Override
		public void run() {
			// A receiver created for a stale request exits at once.
			if (mCustomer == customer) {
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				buffer.order(null);
				int res = BASS.BASS_ChannelGetData(channel, buffer, BASS.BASS_DATA_FFT256);
				byte[] bytes = new byte[256];
				buffer.get(bytes);
				// Polls every 100 ms until BASS_ChannelGetData returns -1, for example after
				// ChannelStopper freed the channel. Each positive read forwards a 256-byte array;
				// the loop never checks customer again.
				while(res != -1) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (res > 0) {
						buffer.get(bytes);
						if (listener != null)
							listener.onChangeAudioData(bytes);
						buffer.clear();
					}
					res = BASS.BASS_ChannelGetData(channel, buffer, BASS.BASS_DATA_FFT256);
				}
				LogUtil.logDebug("Stop audiodata receiver", this);	
			} else Thread.currentThread().interrupt();
			
		}
		
		public void start() {
			Thread thread = new Thread(this);
			thread.start();
		}
		
	}
	
	/**
	 * id is the customer value of the request that created the channel. channel is -1 until
	 * ChannelLoader has a stream and 0 when BASS failed to create one.
	 */
	private class BassUser {
		
		int id,
			channel;
		private int[] fx = new int[6];
		private int mReverb;
		
		public BassUser(int id, int channel) {
			this.id = id;
			this.channel = channel;
			if (channel != 0 && channel != -1)	
				initFx();
		}
		
		/**
		 * Adds six parametric EQ bands at 100, 310, 600, 1000, 5000 and 13000 Hz, each with
		 * bandwidth 18 and gain 0, plus a reverb effect. It then applies the current eqParams and
		 * reverb.
		 */
		public void initFx() {
			fx[0] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
	        fx[1] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
	        fx[2] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
	        fx[3] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
	        fx[4] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
	        fx[5] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
	        mReverb = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_REVERB, 0);
			BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
			p.fGain = 0;
			p.fBandwidth = 18;
			p.fCenter = 100;
			BASS.BASS_FXSetParameters(fx[0], p);
			p.fCenter = 310;
			BASS.BASS_FXSetParameters(fx[1], p);
			p.fCenter = 600;
			BASS.BASS_FXSetParameters(fx[2], p);
			p.fCenter = 1000;
			BASS.BASS_FXSetParameters(fx[3], p);
			p.fCenter = 5000;
			BASS.BASS_FXSetParameters(fx[4], p);
			p.fCenter = 13000;
			BASS.BASS_FXSetParameters(fx[5], p);
			refreshEQ();
		}
		
		public void refreshEQ() {
			printDebug("Refresh EQ");
			BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
			for (int i = 0; i < fx.length; i++)
				if (i < eqParams.length) {
					// Current parameters are read back so only the gain changes and each band
					// keeps its centre and bandwidth.
					BASS.BASS_FXGetParameters(fx[i], p);
					p.fGain = eqParams[i];
					BASS.BASS_FXSetParameters(fx[i], p);
				}
			BASS.BASS_DX8_REVERB pr = new BASS.BASS_DX8_REVERB();
			BASS.BASS_FXGetParameters(mReverb, pr);
			pr.fReverbMix = reverb;
			BASS.BASS_FXSetParameters(mReverb, pr);
		}
		
	}
	
	/**
	 * Resolves a station address, creates the BASS stream off the caller's thread and passes it to
	 * ChannelPlayer, or frees it if the request is stale.
	 */
	private class ChannelLoader extends Thread {

		private int mChannel = 0;
		private IRadioStation mStation;
		private BassUser user;
		
		protected ChannelLoader(IRadioStation station, int owner) {
			// The loader works on its own RadioStation built from the given one; fallback
			// addresses are set on that object.
			this.mStation = new RadioStation(station);	
			user = new BassUser(owner, -1);
		}
		
		@Override
		public void run() {
			// After a successful lookup mChannel stays 0, so the loop below takes addresses from
			// StationUrlHolder.
			if (mStation.getUrl() == null) {
				try {
					networkMS.getRadioUrl(mStation);
				} catch (NetworkException e) {
					if (user.id == customer) {
						sendErrorMsg(ERROR_NETWORK);
						stopInner();
					}
					return;
				}
			} else if (mStation.getUrl().contains("mms://")) {
						if (user.id == customer)
							playMMS(mStation.getUrl());
						return;
					} else 
						mChannel = BASS.BASS_StreamCreateURL(mStation.getUrl(), 0, 
								BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_BLOCK 
								| BASS.BASS_STREAM_RESTRATE | BASS.BASS_STREAM_AUTOFREE, 
								StatusProc, user);
			// While the request is current and no channel exists, each fallback address is tried,
			// and its user agent is set globally. An mms address switches to the AAC player.
			// Without a channel this reports a network error; with one, a current request gets EQ
			// and ChannelPlayer, and a stale one frees it.
			while (true) {
				// Пока канал не создан, перебираем запасные адреса станции
				if (user.id == customer && mChannel == 0) {
					Map<String, String> nextUrl = StationUrlHolder.getNextUrl();
					if (nextUrl != null) {
						String url = nextUrl.get(StationUrlHolder.URL);
						if (url.contains("mms://")) {
							playMMS(url);
							break;
						} else mStation.setUrl(url);
						propertiesMS.setUserAgent(nextUrl.get(StationUrlHolder.USER_AGENT));
						BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, 
								propertiesMS.getUserAgent());
						mChannel = BASS.BASS_StreamCreateURL(mStation.getUrl(), 0, 
								BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_BLOCK 
								| BASS.BASS_STREAM_RESTRATE | BASS.BASS_STREAM_AUTOFREE, 
								StatusProc, user);
						continue;
					}
				}
				if (mChannel == 0) {	
					if (user.id == customer) {
						sendErrorMsg(ERROR_NETWORK);	
						stopInner();
					}
					break;	
				}
				if (user.id == customer) {
					user.channel = mChannel;
					user.initFx();
					channelPlayExecutor.execute(
							new ChannelPlayer(mStation, user));
					break;
				}
				channelStopExecutor.execute(
						new ChannelStopper(mChannel));
				break;
			}
		}
	}
	
	private class ChannelPlayer implements Runnable {

		private IRadioStation mStation;
		private BassUser user;
		
		public ChannelPlayer(IRadioStation station, BassUser user) {
			this.mStation = new RadioStation(station);
			this.user = user;
		}
		
		@Override
		public void run() {
			if (user.channel != 0 && user.channel != -1) {
	    		long position = BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_BUFFER);
	    		long dload = BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_END);
	    		// Buffered bytes as a percentage of the total: 30000 of 100000 gives 30. At or
	    		// below 75 while still connected, progress is reported and the task re-queues
	    		// itself, so playback waits for more than 75%.
	    		long progress = (100 * position) / dload;
	    		if (progress <= 75 && BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_CONNECTED) != 0) {
	    			sendLoadMsg(progress);
	    			if (channelPlayExecutor != null && !channelPlayExecutor.isShutdown())
	    				if (user.id == customer)
	    					channelPlayExecutor.execute(new ChannelPlayer(mStation, user));
	    		} else {
	    			// Metadata and Ogg change events both go to MetaSync; the end of stream goes
	    			// to EndSync.
	    			BASS.BASS_ChannelSetSync(user.channel, BASS.BASS_SYNC_META, 0, MetaSync, user);
	    	        BASS.BASS_ChannelSetSync(user.channel, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, user);
	    	        BASS.BASS_ChannelSetSync(user.channel, BASS.BASS_SYNC_END, 0, EndSync, user);
	    	        // Only the current request becomes the current user and source; a request
	    	        // superseded during buffering frees its channel.
	    	        if (user.id == customer) {
	    	        	setCurrentUser(user);
					    setCurrentSource(mStation);   
						BASS.BASS_ChannelPlay(user.channel, true);
						sendPlayMsg();
						streamSuccess();
						doMeta(user.channel);
						flagNeedRestart = false;
						stationForRestart = null;
						new AudioDataReceiver(user).start();
	    	        } else 
	    	        	channelStopExecutor.execute(new ChannelStopper(user.channel));
	    		}
	        } else {
	    		// An invalid channel is reported as a network error without checking the request
	    		// id.
	    		sendErrorMsg(ERROR_NETWORK);
	    		stopInner();
	        }
		}
	}
	
	private class ChannelStopper implements Runnable {
		
		private final int mChannel;

	    ChannelStopper(int channel) {
	        mChannel = channel;
	    }

	    @Override
		public void run() {
	    	// Volume drops to 0 first so the channel falls silent at once. Both free calls are
	    	// made because the handle may be either a music or a stream channel.
	    	BASS.BASS_ChannelSetAttribute(mChannel, BASS.BASS_ATTRIB_VOL, 0);
	    	BASS.BASS_MusicFree(mChannel);
	        BASS.BASS_StreamFree(mChannel);
	        BASS.BASS_ChannelStop(mChannel);
	    }
	}
	

	/**
	 * Runs for each downloaded block. A stale request frees its channel; a current one adds the
	 * length to the running total and appends the bytes to tempFile unless recording is locked.
	 * Write errors are swallowed.
	 */
	private BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
	    @Override
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
	        if (((BassUser) user).id != customer) {
	        	channelStopExecutor.execute(new ChannelStopper(((BassUser) user).channel));	
	        } else {
	        	int bufferLength = getLastBufferLenght();
	        	bufferLength += length;
	        	setLastBufferLenght(bufferLength);
	        	if (!propertiesMS.recordIsLocked()) {
	        		FileOutputStream fos = null;
		        	try {
			            byte[] data = new byte[length];
			            buffer.get(data);
			            fos = new FileOutputStream(tempFile, true);
		           	 	fos.write(data);
		           	 	fos.flush();
		        	} catch (Exception ex) {
		        	} finally {
		        		if (fos != null)
		        			try {
		        				fos.close();
		        			} catch (IOException ex) { }
		        	}
	        	}
	        }
	    }
	};
	
	/**
	 * Runs on metadata changes; a stale channel is freed, and the current one is re-read through
	 * doMeta.
	 */
	private BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
	    @Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
	        if (((BassUser) user).id != customer) 		 
	        	channelStopExecutor.execute(new ChannelStopper(((BassUser) user).channel));
	        else doMeta(channel);
	    }
	};
	
	/**
	 * Only the current request reacts. A finished song stops and plays songMS's next song if one
	 * exists. An ended station reconnects when the network is available, or otherwise stops and is
	 * remembered for a restart. The source is read before stopInner because stopInner clears it.
	 */
	private BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
	    @Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
	        printDebug("end");
	        if (((BassUser) user).id == customer) {
	        	IPlayable source = getCurrentSource();
	        	if (source != null) {
	        		if (flagSong && source instanceof ISong) {
	        			ISong nextSong = songMS.getNextSong((ISong) source);
	        			stopInner();
	        			if (nextSong != null)
	        				playInner(nextSong);
	        		} else {
	        				if (netIsAvailable)
	        					playInner(source);
	        				else {
	        					stopInner();
	        					flagNeedRestart = true;
	        					stationForRestart = new RadioStation((IRadioStation) source);
	        				}
	        		} 
	        	}
	        }
	    }
	};

	/**
	 * Holder for the single instance; stopService sets it to null.
	 */
	private static Player player;
	
}
