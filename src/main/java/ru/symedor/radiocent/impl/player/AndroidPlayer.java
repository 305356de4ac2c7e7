/*
 * Wraps one Android MediaPlayer as a process-wide singleton that plays radio stations and reports
 * its state to a PlayerListener. play() increments the customer counter and queues a RadioLoader
 * on a single-thread executor. The loader tries stream URLs, starts playback and queues a
 * GetterMetadata poller on a second executor. Both background tasks compare the counter they
 * captured with the current one, so a later play() or stop() makes stale work give up without
 * notifying the listener. stopService() shuts both executors down and releases the player, and the
 * next getInstance call builds a new one.
 */
package ru.symedor.radiocent.impl.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.PowerManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.impl.exception.NetworkException;
import ru.symedor.radiocent.impl.exception.PlayException;
import ru.symedor.radiocent.impl.player.utils.IcyStreamMeta;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.LogUtil;
import ru.symedor.radiocent.impl.utils.StationUrlHolder;
import ru.symedor.radiocent.player.IPlayer;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.symedor.radiocent.view.listener.PlayerListener;
import ru.obnolio.utilcommons.StringUtils;

public class AndroidPlayer implements IPlayer {
	private MediaPlayer mediaPlayer;
	/**
	 * Set to LOADING in playInner and to PLAY once a stream starts; stopInner sets it back to
	 * STOPPED.
	 */
	private PlayerMode mode = PlayerMode.STOPPED;
	/**
	 * When false, play() answers radio stations with ERROR_NETWORK instead of loading them.
	 */
	private boolean netIsAvailable = true;
	/**
	 * Generation counter: play() and stop() increment it, and each loader or poller keeps the
	 * value it was created with. A mismatch means a newer request has taken over. Example: play()
	 * makes it 1 and stop() makes it 2, so the loader holding 1 never starts playback.
	 */
	private int customer = 0;
	private ExecutorService channelLoaderExecutor;
	private ExecutorService metadataExecutor;
	private PlayerListener listener;
	/**
	 * Server-died and unknown errors both become ERROR_NETWORK, and other codes are ignored.
	 * Returning true marks the error as handled, so MediaPlayer does not also call a completion
	 * listener.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				sendErrorMsg(Player.ERROR_NETWORK);
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				sendErrorMsg(Player.ERROR_NETWORK);
				break;

			default:
				break;
			}
			return true;
		}
	};
	private Context context;
	private PropertiesManagementService propertiesMS;
	private INetworkManagementService networkMS;
	private IPlayable currentSource;
	private Object sourceBlock = new Object();
	/**
	 * Forwards the buffering percent as load progress; sendLoadMsg drops it while the stream is
	 * playing.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferinfUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			sendLoadMsg(percent);

		}
	};
	private MediaPlayer.OnTimedTextListener timedTextListener = new MediaPlayer.OnTimedTextListener() {

		@Override
		public void onTimedText(MediaPlayer mp, TimedText timedText) {
			LogUtil.logDebug("Text: " + timedText, this);

		}
	};

	// singleton
	public static AndroidPlayer getInstance(Context context) {
		// The context is used only when a new instance is built; callers that arrive later get the
		// existing player, whatever context they pass.
		if (player != null) {
			return player;
		} else {
			synchronized (AndroidPlayer.class) {
				player = new AndroidPlayer(context);
				return player;
			}
		}
	}

	/**
	 * Cleared by stopService, so the next getInstance call creates a fresh player.
	 */
	private static AndroidPlayer player;

	private AndroidPlayer(Context context) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferinfUpdateListener);
		mediaPlayer.setOnTimedTextListener(timedTextListener);

		// A partial wake lock held during playback keeps the CPU running while the screen is off.
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

		// The loader uses the network service to resolve station URLs and the properties service
		// to store the user agent.
		IFactoryService factoryService = FactoryService.getInstance(context);
		networkMS = factoryService.getNetworkMS();
		propertiesMS = factoryService.getPropertiesMS();
		this.context = context;
		// one loader at a time: the loaders share the one MediaPlayer
		channelLoaderExecutor = Executors.newSingleThreadExecutor();

		// Pollers run one after another on this single thread, each until its counter goes stale,
		// so a poller never delays the next station's loader.
		metadataExecutor = Executors.newSingleThreadExecutor();
	}

	public void setNetworkAvailable(boolean isNetworkAvail) {

	}

	public void startService() {

	}

	public void start() {

	}

	/**
	 * Interrupts the tasks on both executors and releases the MediaPlayer. Nothing that touches
	 * mediaPlayer may be called afterwards.
	 */
	public void stopService() {
		channelLoaderExecutor.shutdownNow();
		metadataExecutor.shutdownNow();
		mediaPlayer.release();
		mediaPlayer = null;
		player = null;
	}

	@Override
	public void setNetBuffer(int netBuffer) {

	}

	public void changeProxyServerPreferences() {

	}

	@Override
	public void stop() {
		// Incrementing first makes any running loader or poller see a stale counter.
		customer++;
		stopInner();

	}

	public void play(IPlayable source) throws PlayException {
		if (source == null) {
			throw new PlayException("Parameters is null");
		}

		if (!netIsAvailable && source instanceof IRadioStation) {
			sendErrorMsg(Player.ERROR_NETWORK);
			return;
		}

		// The new generation is set before stopInner, so the previous loader cannot start the old
		// stream after it.
		customer++;
		playInner(source);

	}

	private void playInner(IPlayable source) {
		// Resets the MediaPlayer to idle and reports 0% loading before dispatching on the source
		// type. A source that is neither a radio nor a song stays in LOADING mode.
		stopInner();

		mode = PlayerMode.LOADING;
		sendLoadMsg(0);

		if (source instanceof IRadioStation) {
			playRadio((IRadioStation) source);
		}

		if (source instanceof ISong) {
			playSong((ISong) source);
		}
	}

	private void playSong(ISong source) {

	}

	private void playRadio(IRadioStation source) {
		sendConnectionMsg();
		// The loader captures the counter at construction, that is, the generation play() has just
		// created.
		channelLoaderExecutor.execute(new RadioLoader(source, customer));
	}

	/**
	 * Loads one station on the loader thread. If the station already has a URL, it tries that one
	 * first. If not, it asks the network service for one and then walks StationUrlHolder's entries
	 * until one prepares.
	 */
	private class RadioLoader extends Thread {
		private IRadioStation mStation;
		private int mCustomer;

		protected RadioLoader(IRadioStation source, int customer) {
			mStation = new RadioStation(source);
			mCustomer = customer;
		}

		@Override
		public void run() {
			if (mStation.getUrl() == null) {

				try {
					// On success, control goes to the URL loop below rather than playing
					// mStation's URL directly.
					networkMS.getRadioUrl(mStation);
				} catch (NetworkException e) {
					if (mCustomer == customer) {
						stopInner();
						sendErrorMsg(Player.ERROR_NETWORK);
					}
					return;
				}
			} else {
				// пытаемся включить текущее
				try {
					mediaPlayer.setDataSource(mStation.getUrl());
					// prepare() blocks this thread until the stream is ready or fails.
					mediaPlayer.prepare();
					// Checked again after the blocking prepare, because play() or stop() may have
					// moved the counter meanwhile; a stale loader returns without starting.
					if (mCustomer == customer) {
						mediaPlayer.start();

						// The poller gets the same counter, so it ends together with this
						// playback.
						metadataExecutor.execute(new GetterMetadata(mCustomer,
								mStation.getUrl()));

						setCurrentSource(mStation);
						sendPlayMsg();
						setMode(PlayerMode.PLAY);
					}
					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			Map<String, String> nextUrl;

			// try the next known stream URLs until one starts or playback is superseded
			while (mCustomer == customer && (nextUrl = StationUrlHolder.getNextUrl()) != null) {
				// Each entry carries a URL and a user agent; the user agent is stored in
				// properties before the prepare.
				mStation.setUrl(nextUrl.get(StationUrlHolder.URL));
				propertiesMS.setUserAgent(nextUrl.get(StationUrlHolder.USER_AGENT));
				
				try {
					// a failed URL leaves the player initialized or in error: back to idle first
					mediaPlayer.reset();
					mediaPlayer.setDataSource(mStation.getUrl());
					mediaPlayer.prepare();
					if (mCustomer == customer) {
						mediaPlayer.start();

						metadataExecutor.execute(new GetterMetadata(mCustomer,
								mStation.getUrl()));

						setCurrentSource(mStation);
						sendPlayMsg();
						setMode(PlayerMode.PLAY);
					}
					// Returns both on success and on a stale counter; only a failed attempt
					// continues the loop.
					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// no URL started
			if (mCustomer == customer) {
				// Only a loader that is still current reports the error; a superseded one ends
				// silently.
				stopInner();
				sendErrorMsg(Player.ERROR_NETWORK);
			}
		}
	}

	@Override
	public void refreshEQ(int[] params, float reverb) {

	}

	@Override
	public void pause() {

	}

	@Override
	public void setMode(PlayerMode mode) {
		this.mode = mode;
	}

	@Override
	public synchronized IPlayable getCurrentSource() {
		return currentSource;
	}

	@Override
	public Long getBaseForTimer() {
		return null;
	}

	@Override
	public void setRecMode(RecMode recMode) {

	}

	@Override
	public boolean currentSourceIsSong() {
		return false;
	}

	@Override
	public int getMaxBufferSize() {
		return 0;
	}

	@Override
	public void rewind(int percentForRewind) {

	}

	@Override
	public void setVolume(float newVolume) {

	}

	public void setCurrentSource(IPlayable newSource) {
		synchronized (sourceBlock) {
			currentSource = newSource;
		}
	}

	/**
	 * Replays the current state to the listener. With no source it sends connection while LOADING
	 * and stop otherwise; with a source it sends the source's name as metadata, and only while
	 * MediaPlayer reports playing.
	 */
	public void refreshUIInfo() {

		IPlayable source = getCurrentSource();
		if (source == null) {
			if (mode == PlayerMode.LOADING) {
				sendConnectionMsg();
			} else {
				sendStopMsg();
			}
		} else {
			if (source instanceof ISong) {
				sendMetaMsg((ISong) source);
			}
			if (source instanceof IRadioStation) {
				// The static type here is IPlayable, so this call resolves to
				// sendMetaMsg(IPlayable).
				sendMetaMsg(source);
			}
		}
	}

	public PlayerMode getMode() {
		return mode;
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Each send helper does nothing when no listener is set.
	 */
	private void sendErrorMsg(Integer error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	private void sendConnectionMsg() {
		if (listener != null) {
			listener.onConnection();
		}
	}

	private void sendLoadMsg(long percent) {

		// Progress is suppressed while playing. Example: playInner's sendLoadMsg(0) runs right
		// after stopInner's reset, when isPlaying() is false, so the listener receives 0.
		if (!mediaPlayer.isPlaying() && listener != null) {
			listener.onLoad(percent);
		}
	}

	private void sendMetaMsg(IPlayable source) {
		if (mediaPlayer.isPlaying()) {
			String meta = source.getName();
			if (listener != null) {
				listener.onMetaChange(source, meta);
			}
		}
	}

	/**
	 * When the song has no name, the current source's name is used, and the change is reported
	 * against the current source, not the song.
	 */
	private void sendMetaMsg(ISong source) {
		if (mediaPlayer.isPlaying()) {
			String meta = source.getName();
			IPlayable currentSource = this.getCurrentSource();
			if (StringUtils.isEmpty(meta) && currentSource != null) {
				meta = currentSource.getName();
			}

			if (listener != null) {
				listener.onMetaChange(currentSource, meta);
			}
		}
	}

	/**
	 * An empty stream title falls back to the source's own name through sendMetaMsg(IPlayable).
	 */
	private void sendMetaMsg(String metadata, IPlayable source) {

		if (mediaPlayer.isPlaying()) {
			if (StringUtils.isEmpty(metadata)) {
				sendMetaMsg(source);
			} else {
				if (listener != null) {
					listener.onMetaChange(source, metadata);
				}
			}
		}

	}

	private void sendPlayMsg() {
		IPlayable source = getCurrentSource();

		if (listener != null) {
			listener.onPlay(source);
		}
	}

	/**
	 * After stopInner's stop and reset, isPlaying() is false, so the stop message goes out.
	 */
	private void sendStopMsg() {
		if (!mediaPlayer.isPlaying() && listener != null) {
			listener.onStop();
		}
	}

	/**
	 * Polls ICY metadata from the stream URL while its counter is current, decodes the title
	 * against the current station and notifies only when the title changes. It sleeps 1 s after a
	 * non-empty title and 10 s after an empty one. A URL, I/O or interrupt error ends polling for
	 * this playback.
	 */
	private class GetterMetadata implements Runnable {
		public int mCustomer;
		public String url;
		/**
		 * Starts empty, so an empty first title counts as unchanged and is not sent.
		 */
		public String metadata = "";

		public GetterMetadata(int customer, String url) {
			mCustomer = customer;
			this.url = url;
		}

		public void run() {
			while (mCustomer == customer) {
				try {
					IcyStreamMeta icy = new IcyStreamMeta(new URL(url));
					String title = TagHelper.decodeString(icy.getTitle(),
							(IRadioStation) getCurrentSource());
					if (!title.equals(metadata)) {
						metadata = title;

						sendMetaMsg(metadata, getCurrentSource());
						LogUtil.logDebug("Change Stream Metadata: " + metadata,
								this);
					}

					if (StringUtils.isEmpty(title)) {
						TimeUnit.SECONDS.sleep(10);
					} else {
						TimeUnit.SECONDS.sleep(1);
					}

				} catch (MalformedURLException e) {
					LogUtil.logDebug("Metadata ERROR!!!", this);
					e.printStackTrace();
					break;
				} catch (IOException e) {
					LogUtil.logDebug("Metadata ERROR!!!", this);
					e.printStackTrace();
					break;
				} catch (InterruptedException e) {
					LogUtil.logDebug("Metadata ERROR!!!", this);
					e.printStackTrace();
					break;
				}
			}
		}
	}

	private synchronized void stopInner() {
		// Runs from the caller's thread and from the loader thread. reset() returns MediaPlayer to
		// idle, so the next setDataSource is accepted.
		mediaPlayer.stop();
		mediaPlayer.reset();
		setMode(PlayerMode.STOPPED);
		currentSource = null;
		sendStopMsg();
	}
}
