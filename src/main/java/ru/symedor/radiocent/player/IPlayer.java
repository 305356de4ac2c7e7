package ru.symedor.radiocent.player;

import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.impl.exception.PlayException;
import ru.symedor.radiocent.impl.player.PlayerMode;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.view.listener.PlayerListener;
import ru.obnolio.utilcommons.network.INetworkObserver;

/**
 * The Interface IPlayer.
 */
public interface IPlayer extends INetworkObserver {

    /**
     * Start service.
     */
    void startService();

    /**
     * Stop service.
     */
    void stopService();

    /**
     * Sets the volume.
     */
    void setVolume(float volume);

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    PlayerMode getMode();

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    void setMode(PlayerMode mode);

    /**
     * Rewind.
     *
     * @param percent the position to go to, in percent of the length
     */
    void rewind(int percent);

    /**
     * Sets the rec mode.
     *
     * @param recMode the new rec mode
     */
    void setRecMode(RecMode recMode);

    /**
     * Refresh ui info.
     */
    void refreshUIInfo();

    /**
     * Refresh eq.
     *
     * @param settings the settings
     */
    void refreshEQ(int[] settings, float reverb);

    /**
     * Start playing
     */
    void start();

    /**
     * Stop
     */
    void stop();

    /**
     * pause
     */
    void pause();

    /**
     * Plays the given source
     */
    void play(IPlayable source) throws PlayException;

    /**
     * Applies changed proxy server preferences
     */
    void changeProxyServerPreferences();

    /**
     * Sets player listener
     *
     * @param listener instance of PlayerListener
     */
    void setListener(PlayerListener listener);

    /**
     * Get max buffer size
     *
     * @return int max buffer size
     */
    int getMaxBufferSize();

    /**
     * Sets network buffer
     *
     * @param netBuffer - the preset of player buffer size
     */
    void setNetBuffer(int netBuffer);

    /**
     * Get current timer base
     *
     * @return long base
     */
    Long getBaseForTimer();

    /**
     * Get current object play
     *
     * @return IPlayable current Object
     */
    IPlayable getCurrentSource();

    /**
     * Check if current is song
     *
     * @return true if current source is song, false if radio station
     */
    boolean currentSourceIsSong();
}
